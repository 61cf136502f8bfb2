/*
 * Builds the escape sequences for Italian fiscal printer commands by filling named parameters into
 * command templates that the CmdSet supplies. Most builders ask cmdSet() for the assembler of one
 * command, call start(), insert or skip parameters, call end(), and wrap the result with the
 * command identifier in an EscSequence. Some builders hand the work to commonCmds instead. Text
 * that ends up on paper is mapped to the OEM codepage and, where UPOS escapes may occur, passed
 * through uposEscapeSeqReplacer(). The nested PrinterSeqCreatorItaly answers each formatting
 * request of the escape replacer by forwarding it to one PrinterSeqCreatorTH230 instance it owns.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * 
 * Class for creating italian fiscal command escape sequences.
 * 
 */
abstract class CmdCreatorItaly extends CmdCreator
{

    protected CmdCreatorItaly( final CmdSet cmdSet ) {
        super(cmdSet);
    }


    /**
     * Maps the header to the OEM codepage before replacing UPOS escapes, so the control sequences
     * the replacer inserts are not themselves run through the codepage mapping. CmdCreatorItalyOld
     * and CmdCreatorItalyFFCTH230 override this to prepare the header differently or to handle an
     * optional template part.
     */
    EscSequence createDAY_BEGIN( final String ReceiptHeader ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_BEGIN);
        return new EscSequence(cmdSet().DAY_BEGIN
                , assembler.start()
                        .insertParameter("ReceiptHeader"
                                , uposEscapeSeqReplacer().replace(cmdSet().mapToOEMCodepage(ReceiptHeader)))
                        .end());
    }


    /**
     * Delegates to commonCmds and is final, so no Italian subclass can change how the day-end
     * command is built.
     */
    final EscSequence createDAY_END() {
        return commonCmds.createDAY_END();
    }


    /**
     * Delegates to commonCmds like DAY_END, but is not final, so a subclass may build its own
     * receipt end.
     */
    EscSequence createRECEIPT_END() {
        return commonCmds.createRECEIPT_END();
    }


    /**
     * The RECEIPT_END_MFLINE template takes no parameters, so the assembler is only started and
     * ended.
     */
    final EscSequence createRECEIPT_END_MFLINE() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().RECEIPT_END_MFLINE);
        return new EscSequence(cmdSet().RECEIPT_END_MFLINE
                , assembler.start()
                        .end());
    }


    /**
     * Only the article name is printed text and is mapped to the OEM codepage. The price string
     * goes into the template unchanged, so any formatting of the amount is up to the caller.
     */
    final EscSequence createARTICLE_SELL( final String ArticleName
                                        , final String SinglePrice ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
        return new EscSequence(cmdSet().ARTICLE_SELL
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .end());
    }


    /**
     * Same parameters and mapping as createARTICLE_SELL, filled into the ARTICLE_VOID template.
     */
    final EscSequence createARTICLE_VOID( final String ArticleName
                                        , final String SinglePrice ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
        return new EscSequence(cmdSet().ARTICLE_VOID
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .end());
    }


    /**
     * The article name is mapped to the OEM codepage, while DiscountValue is inserted exactly as
     * given.
     */
    final EscSequence createARTICLE_DISCOUNT( final String ArticleName
                                            , final String DiscountValue ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
        return new EscSequence(cmdSet().ARTICLE_DISCOUNT
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("DiscountValue", DiscountValue)
                        .end());
    }


    /**
     * Same layout as createARTICLE_DISCOUNT, filled into the ARTICLE_DISCOUNT_VOID template.
     */
    final EscSequence createARTICLE_DISCOUNT_VOID( final String ArticleName
                                                 , final String DiscountValue ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
        return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("DiscountValue", DiscountValue)
                        .end());
    }


    /**
     * Credit, return and return-void articles all follow the article sell pattern: codepage-mapped
     * name, unchanged price.
     */
    final EscSequence createARTICLE_CREDIT( final String ArticleName
                                          , final String SinglePrice ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_CREDIT);
        return new EscSequence(cmdSet().ARTICLE_CREDIT
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .end());
    }


    final EscSequence createARTICLE_RETURN( final String ArticleName
                                          , final String SinglePrice ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
        return new EscSequence(cmdSet().ARTICLE_RETURN
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .end());
    }


    final EscSequence createARTICLE_RETURN_VOID( final String ArticleName
                                               , final String SinglePrice ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN_VOID);
        return new EscSequence(cmdSet().ARTICLE_RETURN_VOID
                , assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .end());
    }


    /**
     * The subtotal value is inserted unchanged, with no codepage mapping.
     */
    final EscSequence createSUBTOTAL_LINE( final String SubtotalValue ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_LINE);
        return new EscSequence(cmdSet().SUBTOTAL_LINE
                , assembler.start()
                        .insertParameter("SubtotalValue", SubtotalValue)
                        .end());
    }


    /**
     * Fills TotalValue and then calls skipOptional(), so the optional part of the template is left
     * out. CmdCreatorItalyEJTHF adds an overload that fills it with a refund transaction ID.
     */
    EscSequence createTOTAL_LINE( final String TotalValue ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().TOTAL_LINE);
        return new EscSequence(cmdSet().TOTAL_LINE
                , assembler.start()
                        .insertParameter("TotalValue", TotalValue)
                        .skipOptional()
                        .end());
    }


    /**
     * The tax ID is mapped to the OEM codepage like other printed text.
     */
    final EscSequence createSPECIAL_TAXID( final String TaxID ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_TAXID);
        return new EscSequence(cmdSet().SPECIAL_TAXID
                , assembler.start()
                        .insertParameter("TaxID", cmdSet().mapToOEMCodepage(TaxID))
                        .end());
    }


    /**
     * Training begin and end are both final delegations to commonCmds.
     */
    final EscSequence createTRAINING_BEGIN() {
        return commonCmds.createTRAINING_BEGIN();
    }

    
    final EscSequence createTRAINING_END() {
        return commonCmds.createTRAINING_END();
    }


    /**
     * Non-fiscal begin and end use parameterless templates, so the assembler is only started and
     * ended.
     */
    final EscSequence createNONFISCAL_BEGIN() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_BEGIN);
        return new EscSequence(cmdSet().NONFISCAL_BEGIN
                , assembler.start()
                        .end());
    }


    final EscSequence createNONFISCAL_END() {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_END);
        return new EscSequence(cmdSet().NONFISCAL_END
                , assembler.start()
                        .end());
    }


    /**
     * Station goes in as given. The print line passes through UPOS escape replacement but not OEM
     * codepage mapping. CmdCreatorItalyEJTHF overrides this with a template that takes only the
     * print line.
     */
    EscSequence createNONFISCAL_PRINT( final String Station
                                     , final String PrintLine ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_PRINT);
        return new EscSequence(cmdSet().NONFISCAL_PRINT
                , assembler.start()
                        .insertParameter("Station", Station)
                        .insertParameter("PrintLine", uposEscapeSeqReplacer().replace(PrintLine))
                        .end());
    }
    
    
    /**
     * The parameter order is the reverse of createNONFISCAL_PRINT: PrintLine is filled first, and
     * Station fills the template's optional part through enterOptional.
     */
    EscSequence createFREEPRINT_NORMAL( final String PrintLine
                                      , final String Station ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().FREEPRINT_NORMAL);
        return new EscSequence(cmdSet().FREEPRINT_NORMAL
                , assembler.start()
                        .insertParameter("PrintLine", uposEscapeSeqReplacer().replace(PrintLine))
                        .enterOptional("Station", Station)
                        .end());
    }

    
    /**
     * Each concrete creator decides how a restricted free print line is built. CmdCreatorItalyOld
     * maps the line to the OEM codepage without UPOS escape replacement.
     */
    abstract EscSequence createFREEPRINT_RESTRICTED( final String PrintLine );

    
    /**
     * 
     * A {@link PrinterSeqCreator} for {@link CmdCreatorItaly} based compoenents object instances.
     *
     */
    protected abstract class PrinterSeqCreatorItaly extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
        
        
        /**
         * The single delegate that produces every formatting sequence here. It lives as long as
         * the enclosing formatting creator, so whatever it tracks carries over between calls until
         * reset().
         */
        protected final PrinterSeqCreatorTH230 printerSeqCreatorTH230 = new PrinterSeqCreatorTH230();
        
        
        @Override
        public void reset() {
            // Resetting this creator resets the delegate. PrinterSeqCreatorItalyOld relies on this
            // before it emits its own normal mode sequence.
            printerSeqCreatorTH230.reset();
        }

        
        @Override
        public String createCenterModeSelection() {
            // This and the following overrides forward each request unchanged to the TH230
            // delegate. Subclasses replace individual ones, as PrinterSeqCreatorItalyOld does for
            // center, right justify, italic and normal mode.
            return printerSeqCreatorTH230.createCenterModeSelection();
        }
        
        
        @Override
        public String createRightJustifyModeSelection() {
            return printerSeqCreatorTH230.createRightJustifyModeSelection();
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
        public String createFeedLines( final int numberOfLines ) {
            // The line count is handed to the delegate without any range check here.
            return printerSeqCreatorTH230.createFeedLines(numberOfLines);
        }

        
        @Override
        public String createNormalModeSelection() {
            return printerSeqCreatorTH230.createNormalModeSelection();
        }

        
        @Override
        public String createSingleHighAndWideModeSelection() {
            return printerSeqCreatorTH230.createSingleHighAndWideModeSelection();
        }

        
        @Override
        public String createUnderlineModeSelection( final int thickness ) {
            // The underline thickness is passed through as given.
            return printerSeqCreatorTH230.createUnderlineModeSelection(thickness);
        }

        
        @Override
        public String createItalicModeSelection() {
            return printerSeqCreatorTH230.createItalicModeSelection();
        }


        @Override
        public String createPrintBitmap( final int bitmapNumber ) {
            // The bitmap number is forwarded unchanged, so its meaning is defined by the delegate.
            return printerSeqCreatorTH230.createPrintBitmap(bitmapNumber);
        }
    }

}
