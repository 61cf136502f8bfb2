package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorEJ210;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Command set creator for Turkey printer models.
 * See <code>AbstractCmdCreator.buildPrinterSeqCreator()</code>.
 * This class has its own <code>PrinterSeqCreator</code> which leaves inline barcode and bitmap printing to the <code>PrinterSeqCreatorEJ210</code>.
 */
class CmdCreatorTurkeyEJ210 extends CmdCreatorTurkey {
    /**
     * Call the base constructor, see its documentation.
     *
     * @param cmdSet See <code>AbstractCmdCreator</code>
     */
    CmdCreatorTurkeyEJ210(final CmdSet cmdSet) {
        super(cmdSet);
    }

    /**
     * Implementation of <code>PrinterSeqCreatorBase</code> for Turkey printer models.
     * It delegates inline barcode and bitmap printing to the <code>PrinterSeqCreatorEJ210</code>.
     */
    private final class PrinterSeqCreatorEJ210Turkey extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
        private final PrinterSeqCreatorEJ210 printerSeqCreatorEJ210 = new PrinterSeqCreatorEJ210();

        @Override
        public final String createPrintInlineBarcode(final int symbology, final int height, final int width, final int alignment, final int textPosition, final String code) {
            return printerSeqCreatorEJ210.createPrintInlineBarcode(symbology, height, width, alignment, textPosition, code);
        }

        @Override
        public final String createPrintBitmap(int bitmapNumber) {
            return printerSeqCreatorEJ210.createPrintBitmap(bitmapNumber);
        }
    }

    @Override
    protected final UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
        return new PrinterSeqCreatorEJ210Turkey();
    }

}
