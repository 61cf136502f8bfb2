/*
 * Builds commands for the ND77 variant of the Romania printer by reusing the Romania command
 * creator and changing two things. Escape sequence generation goes through a private creator that
 * hands each formatting mode to a shared ND77 sequence creator. Each VAT rate exactly three
 * characters long gets a leading zero before the common SET_VATRATES command is built.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorND77;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Fiscal commands for Romania ND77 printer.
 */
final class CmdCreatorRomaniaND77 extends CmdCreatorRomania {

    CmdCreatorRomaniaND77(final CmdSet cmdSet) {
        super(cmdSet);
    }

    /**
     * Wraps one PrinterSeqCreatorND77 and passes every overridden call to it with the same
     * arguments, so reset, feed and mode sequences match that creator's output.
     */
    private static final class PrinterSeqCreatorND77Romania extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
        private final UPOSEscapeSeqReplacer.PrinterSeqCreator printerSeqCreatorND77 = new PrinterSeqCreatorND77();

        @Override
        public void reset() {
            printerSeqCreatorND77.reset();
        }

        @Override
        public String createBoldModeSelection() {
            return printerSeqCreatorND77.createBoldModeSelection();
        }

        @Override
        public String createDoubleHighAndWideModeSelection() {
            return printerSeqCreatorND77.createDoubleHighAndWideModeSelection();
        }

        @Override
        public String createDoubleWideModeSelection() {
            return printerSeqCreatorND77.createDoubleWideModeSelection();
        }

        @Override
        public String createDoubleHighModeSelection() {
            return printerSeqCreatorND77.createDoubleHighModeSelection();
        }

        @Override
        public String createFeedLines(int numberOfLines) {
            return printerSeqCreatorND77.createFeedLines(numberOfLines);
        }

        @Override
        public String createNormalModeSelection() {
            return printerSeqCreatorND77.createNormalModeSelection();
        }

        @Override
        public String createSingleHighAndWideModeSelection() {
            return printerSeqCreatorND77.createSingleHighAndWideModeSelection();
        }

        @Override
        public String createUnderlineModeSelection(int thickness) {
            return printerSeqCreatorND77.createUnderlineModeSelection(thickness);
        }
    }

    /**
     * Created once per command creator; buildPrinterSeqCreator returns this same object on every
     * call rather than a new one.
     */
    private final PrinterSeqCreatorND77Romania printSeqCreator = new PrinterSeqCreatorND77Romania();

    @Override
    protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
        return printSeqCreator;
    }

    @Override
    EscSequence createSET_VATRATES(String VATRate_1, String VATRate_2, String VATRate_3, String VATRate_4){
        // Only a length of exactly three is padded: "190" becomes "0190", while "1900" or "5" pass
        // through unchanged. A null rate throws NullPointerException here.
        if (VATRate_1.length() == 3) {
            VATRate_1 = "0" + VATRate_1;
        }
        if (VATRate_2.length() == 3) {
            VATRate_2 = "0" + VATRate_2;
        }
        if (VATRate_3.length() == 3) {
            VATRate_3 = "0" + VATRate_3;
        }
        if (VATRate_4.length() == 3) {
            VATRate_4 = "0" + VATRate_4;
        }
        
        return super.createSET_VATRATES(VATRate_1, VATRate_2, VATRate_3, VATRate_4);
    }
    

}
