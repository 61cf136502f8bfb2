/*
 * Builds command sequences shared by older Italian fiscal printer models. It provides a DAY_BEGIN
 * and a restricted free print that differ from CmdCreatorItaly, two cut commands, totalizer and
 * counter queries, tender-not-paid, four final report commands, and a barcode print built from a
 * fixed template. The query builders insert their integer index as decimal text.
 * PrinterSeqCreatorItalyOld changes the inherited formatting creator: it returns null for center,
 * right justify and italic, resets before giving its own normal mode sequence, and turns UPOS
 * inline barcode requests into createBARCODE_PRINT calls.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * 
 * Class for creating italian fiscal command escape sequences.
 * 
 */
abstract class CmdCreatorItalyOld extends CmdCreatorItaly
{

    
    protected CmdCreatorItalyOld( final CmdSet cmdSet ) {
        super(cmdSet);
    }

    
    /**
     * A final override that inserts the header exactly as given, with neither the OEM codepage
     * mapping nor the UPOS escape replacement that the base version applies.
     */
    @Override
    final EscSequence createDAY_BEGIN( final String ReceiptHeader ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_BEGIN);
        return new EscSequence(cmdSet().DAY_BEGIN
                , assembler.start()
                        .insertParameter("ReceiptHeader", ReceiptHeader)
                        .end());
    }


    @Override
    EscSequence createFREEPRINT_RESTRICTED( final String PrintLine ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_RESTRICTED);
        return new EscSequence(cmdSet().FREEPRINT_RESTRICTED
                , assembler.start()
                        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
                        .end());
    }

    
    /**
     * Both cut commands use parameterless templates, so the assembler is only started and ended.
     */
    EscSequence createSPECIAL_PRINT_HEADER_CUT() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_PRINT_HEADER_CUT);
        return new EscSequence(cmdSet().SPECIAL_PRINT_HEADER_CUT
                , assembler.start()
                        .end());
    }

    
    EscSequence createSPECIAL_CUT_PRINT_HEADER() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CUT_PRINT_HEADER);
        return new EscSequence(cmdSet().SPECIAL_CUT_PRINT_HEADER
                , assembler.start()
                        .end());
    }
   

    /**
     * GetIndex is written as decimal text, for example 3 becomes "3". The day totalizer, fiscal
     * counter, grand totalizer, memory counter and button queries below follow the same pattern.
     */
    EscSequence createGET_RECEIPT_TOTALIZER( final int GetIndex ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_RECEIPT_TOTALIZER);
        return new EscSequence(cmdSet().GET_RECEIPT_TOTALIZER
                , assembler.start()
                        .insertParameter("GetIndex", Integer.toString(GetIndex))
                        .end());
    }

    
    EscSequence createGET_DAY_TOTALIZER( final int GetIndex ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_DAY_TOTALIZER);
        return new EscSequence(cmdSet().GET_DAY_TOTALIZER
                , assembler.start()
                        .insertParameter("GetIndex", Integer.toString(GetIndex))
                        .end());
    }

    
    EscSequence createGET_DAY_FISCAL_CNT( final int GetIndex ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_DAY_FISCAL_CNT);
        return new EscSequence(cmdSet().GET_DAY_FISCAL_CNT
                , assembler.start()
                        .insertParameter("GetIndex", Integer.toString(GetIndex))
                        .end());
    }

    
    EscSequence createGET_GRAND_TOTALIZER( final int GetIndex ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_GRAND_TOTALIZER);
        return new EscSequence(cmdSet().GET_GRAND_TOTALIZER
                , assembler.start()
                        .insertParameter("GetIndex", Integer.toString(GetIndex))
                        .end());
    }


    EscSequence createGET_MFMEM_CNT( final int GetIndex ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_MFMEM_CNT);
        return new EscSequence(cmdSet().GET_MFMEM_CNT
                , assembler.start()
                        .insertParameter("GetIndex", Integer.toString(GetIndex))
                        .end());
    }


    EscSequence createGET_BUTTON( final int GetIndex ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_BUTTON);
        return new EscSequence(cmdSet().GET_BUTTON
                , assembler.start()
                        .insertParameter("GetIndex", Integer.toString(GetIndex))
                        .end());
    }


    EscSequence createGET_ERROR_LIST() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_ERROR_LIST);
        return new EscSequence(cmdSet().GET_ERROR_LIST
                , assembler.start()
                        .end());
    }

    
    /**
     * The print line is mapped to the OEM codepage, while the tender value goes in unchanged.
     */
    EscSequence createTENDER_NOT_PAID( final String PrintLine
                                     , final String TenderValue ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().TENDER_NOT_PAID);
        return new EscSequence(cmdSet().TENDER_NOT_PAID
                , assembler.start()
                        .insertParameter("PrintLine", cmdSet().mapToOEMCodepage(PrintLine))
                        .insertParameter("TenderValue", TenderValue)
                        .end());
    }

    
    /**
     * One assembler, built from a fixed template rather than taken from the CmdSet, serves every
     * barcode print of this creator. Its four placeholders are filled by name on each call.
     */
    private final CmdAssembler barcodePrintCmdAssembler = new CmdAssembler("\u001Dh<height>\u001Dk<barcodeSystem><length><code>");
    

    
    /**
     * Only the low 8 bits of height are kept, as one char: 254 gives char 254, while 300 would
     * give 44. barcodeSystem and length are inserted as single chars and the code as text. The
     * result is made through EscSequence.createEscSequence under the fixed name BARCODE_PRINT
     * instead of a CmdSet command identifier.
     */
    EscSequence createBARCODE_PRINT( final char barcodeSystem
                                   , final int height
                                   , final char length
                                   , final String code ) {
        return EscSequence.createEscSequence("BARCODE_PRINT"
                , barcodePrintCmdAssembler.start()
                        .insertParameter("height", Character.toString((char)(height & 0xFF)))
                        .insertParameter("barcodeSystem", Character.toString(barcodeSystem))
                        .insertParameter("length", Character.toString(length))
                        .insertParameter("code", code)
                        .end()
                , false
                );
    }

    
    /**
     * Formatting creator for the older models. Methods not overridden here still go to the TH230
     * delegate.
     */
    abstract class PrinterSeqCreatorItalyOld extends PrinterSeqCreatorItaly{
        
        
        PrinterSeqCreatorItalyOld() {
            super();
        }
        

        
        /**
         * Returning null here and in the two alignment selections below means no sequence is
         * produced for these modes.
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
            // reset() runs first so the TH230 delegate starts from its reset state. Then a fixed
            // sequence is returned in place of the delegate's normal mode.
            reset();
            return "\u001b!\0";
        }

        
        @Override
        public String createPrintInlineBarcode( int symbology
                                              , final int height
                                              , final int width
                                              , final int alignment
                                              , final int textPosition
                                              , String code ) {
            
            final char barCodeSystem;
            switch (symbology) {
              case 101: // UPC-A
                  barCodeSystem = 'A';
                  break;
              case 102: // UPC-E
                  barCodeSystem = 'B';
                  // A UPC-E code shorter than 11 characters is converted by convertUPCE2UPCA
                  // before printing. Codes of 11 or more characters are kept as given.
                  if(code.length() < 11) { //convert UPCE -> UPCA
                      code = convertUPCE2UPCA(code);
                  }
                  break;
              case 103: // EAN-8
                  barCodeSystem = 'D';
                  break;
              case 104: // EAN-13
                  barCodeSystem = 'C';
                  break;
              case 106: // ITF
                  barCodeSystem = 'F';
                  break;
              case 108: // Code 39
                  barCodeSystem = 'E';
                  break;
              default:
                  return null; // other symbologies are not supported
            }
            // Clamps height to the range 1 to 254 so it fits the one-char height field: 300
            // becomes 254, 0 or -5 becomes 1, and 80 stays 80.
            final int realHeight;
            if(height > 254) {
                realHeight = 254;
            }
            else 
            if(height < 1) {
                realHeight = 1;
            }
            else {
                realHeight = height;
            }
            // The length char is code.length() masked to 8 bits, so a 13-digit EAN-13 code gives
            // 13. After a UPC-E conversion it is the length of the converted code.
            return createBARCODE_PRINT(barCodeSystem, realHeight, (char)(code.length() & 0xFF), code).sequenceString();
        }
        
    }

    
    /**
     * Block and EOD reports insert both bounds as given. All four report builders are public and
     * final.
     */
    @Override
    public final EscSequence createREPORT_BLOCK2BLOCK( final String FromBlock, final String ToBlock ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().REPORT_BLOCK2BLOCK);
        return new EscSequence(cmdSet().REPORT_BLOCK2BLOCK
                , assembler.start()
                        .insertParameter("FromBlock", FromBlock)
                        .insertParameter("ToBlock", ToBlock)
                        .end());
    }


    @Override
    public final EscSequence createREPORT_EOD2EOD( final String FromBlock, final String ToBlock ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().REPORT_EOD2EOD);
        return new EscSequence(cmdSet().REPORT_EOD2EOD
                , assembler.start()
                        .insertParameter("FromBlock", FromBlock)
                        .insertParameter("ToBlock", ToBlock)
                        .end());
    }


    /**
     * Both dates are inserted unchanged, so their format is up to the caller.
     */
    @Override
    public final EscSequence createREPORT_DATE2DATE( final String FromDate, final String ToDate ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().REPORT_DATE2DATE);
        return new EscSequence(cmdSet().REPORT_DATE2DATE
                , assembler.start()
                        .insertParameter("FromDate", FromDate)
                        .insertParameter("ToDate", ToDate)
                        .end());
    }


    @Override
    public final EscSequence createREPORT_TOTAL_DATE2DATE( final String FromDate, final String ToDate ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().REPORT_TOTAL_DATE2DATE);
        return new EscSequence(cmdSet().REPORT_TOTAL_DATE2DATE
                , assembler.start()
                        .insertParameter("FromDate", FromDate)
                        .insertParameter("ToDate", ToDate)
                        .end());
    }
}
