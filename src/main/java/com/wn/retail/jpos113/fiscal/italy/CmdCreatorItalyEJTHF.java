/*
 * Builds the command sequences for the EJTHF variant on top of CmdCreatorItalyOld. It adds power
 * mode set and get, a receipt begin delegated to commonCmds, and a total line that can carry a
 * refund transaction ID. It overrides the non-fiscal print with a template holding only the print
 * line. It also installs PrinterSeqCreatorEJTHF, which limits inline barcodes to six symbologies
 * before handing them to the inherited barcode builder.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * 
 * Class for creating italian fiscal command escape sequences.
 * 
 */
final class CmdCreatorItalyEJTHF extends CmdCreatorItalyOld
{
    
    protected CmdCreatorItalyEJTHF( final CmdSetItalyEJTHF cmdSet ) {
        super(cmdSet);
    }

    
    /**
     * PowerMode is inserted as given, without codepage mapping. createGET_POWER_MODE reads the
     * mode back through a parameterless template.
     */
    EscSequence createSET_POWER_MODE( final String PowerMode ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_POWER_MODE);
        return new EscSequence(cmdSet().SET_POWER_MODE
                , assembler.start()
                        .insertParameter("PowerMode", PowerMode)
                        .end());
    }


    EscSequence createRECEIPT_BEGIN( final String ReceiptType ) {
        return commonCmds.createRECEIPT_BEGIN(ReceiptType);
    }
    
    
    EscSequence createGET_POWER_MODE() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_POWER_MODE);
        return new EscSequence(cmdSet().GET_POWER_MODE
                , assembler.start()
                        .end());
    }


    /**
     * Unlike the inherited createTOTAL_LINE, which skips the optional part, this fills it with the
     * refund transaction ID after OEM codepage mapping.
     */
    final EscSequence createTOTAL_LINE( final String TotalValue, final String RefundTransactionID ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().TOTAL_LINE);
        return new EscSequence(cmdSet().TOTAL_LINE
                , assembler.start()
                        .insertParameter("TotalValue", TotalValue)
                        .enterOptional("RefundTransactionID", cmdSet().mapToOEMCodepage(RefundTransactionID))
                        .end());
    }
    
    
    /**
     * The EJTHF template holds just the print line, which passes through UPOS escape replacement
     * without codepage mapping.
     */
    @Override
    final EscSequence createNONFISCAL_PRINT( final String Station, final String PrintLine ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_PRINT);
        return new EscSequence(cmdSet().NONFISCAL_PRINT
                , assembler.start()
                        .insertParameter("PrintLine", uposEscapeSeqReplacer().replace(PrintLine))
                        .end());
    }


    
    /**
     * Supplies PrinterSeqCreatorEJTHF as this creator's formatting helper, so the symbology filter
     * below applies to inline barcodes.
     */
    @Override
    protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
        return new PrinterSeqCreatorEJTHF();
    }


    
    private class PrinterSeqCreatorEJTHF extends PrinterSeqCreatorItalyOld {

        
        private PrinterSeqCreatorEJTHF() {
            super();
        }

        

        @Override
        public String createPrintInlineBarcode( int symbology
                                              , final int height
                                              , final int width
                                              , final int alignment
                                              , final int textPosition
                                              , String code ) {
            // Symbologies 101 to 104, 106 and 108 go to the inherited builder, which maps each one
            // to a barcode system letter. Any other value yields null, meaning no sequence is
            // produced.
            switch (symbology) {
              case 101: // UPC-A
              case 102: // UPC-E
              case 103: // EAN-8
              case 104: // EAN-13
              case 106: // ITF
              case 108: // Code 39
                  return super.createPrintInlineBarcode( symbology, height, width, alignment, textPosition, code );
              default:
                  return null; // other symbologies are not supported
            }
        }

    }
    
}
