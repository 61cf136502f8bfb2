/*
 * Builds printer commands for the TH-F variant of the Romanian printers and supplies the sequence
 * creator that turns UPOS escape requests into device strings. Inline barcodes are built through a
 * barcode-print command assembler with a clamped height. Italic, center and right-justify requests
 * yield null. The other style, feed and bitmap requests are delegated to a TH230 sequence creator,
 * whose reset also serves the normal-mode request.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Needs PrinterSeqCreatorTH230 for printing of DS bitmaps (only for TH-F)
 * 
 */
final class CmdCreatorRomaniaTHF extends CmdCreatorRomania {

    /**
     * Passes the command set up to the Romanian creator unchanged.
     */
    CmdCreatorRomaniaTHF(final CmdSet cmdSet) {
        super(cmdSet);
    }

    /**
     * Each call creates a new inner instance; being an inner class, it can reach
     * createBARCODE_PRINT of this creator.
     */
    @Override
    protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
        return new PrinterSeqCreatorRomaniaTHF();
    }


    // --- BARCODE -------------------------------------------------------------

    private final CmdAssembler barcodePrintCmdAssembler  = new CmdAssembler( "");

    /**
     * Height keeps only its low 8 bits, so 300 would become 44 (300 - 256); the caller therefore
     * clamps it first. Each call runs the start, insert and end chain on the one shared assembler.
     */
    EscSequence createBARCODE_PRINT(final char barcodeSystem, final int height, final char length, final String code) {
        return EscSequence.createEscSequence("BARCODE_PRINT", barcodePrintCmdAssembler.start()
            .insertParameter("height", Character.toString((char)(height & 0xff)))
            .insertParameter("barcodeSystem", Character.toString(barcodeSystem)).insertParameter("length", Character.toString(length))
            .insertParameter("code", code).end(), false);
    }

    /**
     * Special rewrite for TH-F, which supports enhanced DS commands<br>
     * The TH-F does not support the following DS commands:
     * italic, right justify, center
     * 
     */
    private class PrinterSeqCreatorRomaniaTHF extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
        // delegate for the DS commands shared with the TH230
        protected final PrinterSeqCreatorTH230 printerSeqCreatorTH230 = new PrinterSeqCreatorTH230();

        /**
         * Only symbology 104 produces a sequence and any other returns null; width, alignment and
         * textPosition are not used.
         */
        @Override
        public String createPrintInlineBarcode(final int symbology, final int height, final int width, final int alignment,
                final int textPosition, final String code) {
            if ( 104 == symbology) {
                int realHeightTHF = height;
                // Clamps height into 1..254 before it is cut to a byte: 500 becomes 254 (0xFE), 0
                // becomes 1, and 100 stays 100.
                if (realHeightTHF > 0xFE) {
                    realHeightTHF = 0xFE;
                }
                if (realHeightTHF < 1) {
                    realHeightTHF = 1;
                }
                // Barcode system is fixed to 'C', and the length is the low byte of the code
                // length, so a 300-character code would report 44.
                return createBARCODE_PRINT( 'C', realHeightTHF, (char)(code.length() & 0xff), code).sequenceString();
            }
            return null;
        }

        /**
         * Only the delegate is reset; this class keeps no mode state of its own.
         */
        @Override
        public void reset() {
            printerSeqCreatorTH230.reset();
        }

        /**
         * Null marks the request as unsupported, as for center and right-justify below.
         */
        @Override
        public String createItalicModeSelection() {
            return null;
        }

        @Override
        public String createCenterModeSelection() {
            return null;
        }

        @Override
        public String createRightJustifyModeSelection() {
            return null;
        }

        @Override
        public String createNormalModeSelection() {
            // Normal mode emits nothing and only clears the delegate's state before the next style
            // request.
            reset();
            return "";
        }

        @Override
        public String createBoldModeSelection() {
            return printerSeqCreatorTH230.createBoldModeSelection();
        }

        @Override
        public String createDoubleHighAndWideModeSelection() {
            return printerSeqCreatorTH230.createDoubleHighAndWideModeSelection();
        }

        @Override
        public String createDoubleWideModeSelection() {
            return printerSeqCreatorTH230.createDoubleWideModeSelection();
        }

        @Override
        public String createDoubleHighModeSelection() {
            return printerSeqCreatorTH230.createDoubleHighModeSelection();
        }

        @Override
        public String createFeedLines(final int numberOfLines) {
            return printerSeqCreatorTH230.createFeedLines(numberOfLines);
        }

        @Override
        public String createSingleHighAndWideModeSelection() {
            return printerSeqCreatorTH230.createSingleHighAndWideModeSelection();
        }

        @Override
        public String createUnderlineModeSelection(final int thickness) {
            return printerSeqCreatorTH230.createUnderlineModeSelection(thickness);
        }

        @Override
        public String createPrintBitmap(final int bitmapNumber) {
            // Bitmaps use the TH230 sequence, which is why the delegate is needed beyond style
            // modes.
            return printerSeqCreatorTH230.createPrintBitmap(bitmapNumber);
        }

    }
}
