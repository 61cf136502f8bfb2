package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Fiscal commands for Romania printer.
 */
abstract class CmdCreatorRomania extends CmdCreator {

    protected CmdCreatorRomania(final CmdSet cmdSet) {
        super(cmdSet);
    }

    EscSequence createSET_VATRATES(String VATRate_1, String VATRate_2, String VATRate_3, String VATRate_4) {
        return commonCmds.createSET_VATRATES(VATRate_1, VATRate_2, VATRate_3, VATRate_4);
    }

    EscSequence createSET_HEADER(String ReceiptHeader) {
        return commonCmds.createSET_HEADER(cmdSet().mapToOEMCodepage(ReceiptHeader));
    }

    EscSequence createDAY_BEGIN() {
        return commonCmds.createDAY_BEGIN();
    }

    EscSequence createDAY_END() {
        return commonCmds.createDAY_END();
    }

    EscSequence createDAY_REPORTX() {
        return commonCmds.createDAY_REPORTX();
    }

    EscSequence createRECEIPT_BEGIN(String ReceiptType) {
        return commonCmds.createRECEIPT_BEGIN(ReceiptType);
    }

    EscSequence createRECEIPT_END() {
        return commonCmds.createRECEIPT_END();
    }

    /**
     * Alternative to {@link #createRECEIPT_END()} using the RECEIPT_END_MFLINE command.
     * 
     */
    EscSequence createRECEIPT_END_MFLINE() {
        return new EscSequence(cmdSet().RECEIPT_END_MFLINE);
    }

    EscSequence createARTICLE_SELL(String ArticleName, String SinglePrice, String Quantity, String VATCategory, String PrintLinePost) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
        assembler.start()
                .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                .insertParameter("SinglePrice", SinglePrice)
                .insertParameter("Quantity", Quantity)
                .insertParameter("VATCategory", VATCategory);
        if (PrintLinePost != null && PrintLinePost.length() > 0) {
            assembler.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(PrintLinePost));
        } else {
            assembler.skipOptional();
        }
        return new EscSequence(cmdSet().ARTICLE_SELL, assembler.end());
    }

    EscSequence createARTICLE_FUEL_SELL(String ArticleName, String TaxName, String SinglePrice, String RoadTax, String Quantity, String VATCategory) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_FUEL_SELL);
        return new EscSequence(
                cmdSet().ARTICLE_FUEL_SELL,
                assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("TaxName", cmdSet().mapToOEMCodepage(TaxName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .insertParameter("RoadTax", RoadTax)
                        .insertParameter("Quantity", Quantity)
                        .insertParameter("VATCategory", VATCategory)
                        .end());
    }

    EscSequence createARTICLE_VOID(String ArticleName, String SinglePrice, String VATCategory) {
        return commonCmds.createARTICLE_VOID(cmdSet().mapToOEMCodepage(ArticleName), SinglePrice, VATCategory);
    }

    EscSequence createARTICLE_FUEL_VOID() {
        return new EscSequence(cmdSet().ARTICLE_FUEL_VOID);
    }

    EscSequence createARTICLE_DISCOUNT(String DiscountValue, String VATCategory, String PrintLinePre) {
        return commonCmds.createARTICLE_DISCOUNT(DiscountValue, VATCategory, cmdSet().mapToOEMCodepage(PrintLinePre));
    }

    EscSequence createARTICLE_DISCOUNT_VOID(String DiscountValue, String VATCategory) {
        return commonCmds.createARTICLE_DISCOUNT_VOID(DiscountValue, VATCategory);
    }

    EscSequence createARTICLE_SURCHARGE(String SurchargeValue, String VATCategory, String PrintLinePre) {
        return commonCmds.createARTICLE_SURCHARGE(SurchargeValue, VATCategory, cmdSet().mapToOEMCodepage(PrintLinePre));
    }

    EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue, String VATCategory) {
        return commonCmds.createARTICLE_SURCHARGE_VOID(SurchargeValue, VATCategory);
    }

    EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
        return new EscSequence(
                cmdSet().ARTICLE_RETURN,
                assembler.start()
                        .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                        .insertParameter("SinglePrice", SinglePrice)
                        .insertParameter("VATCategory", VATCategory)
                        .end());
    }

    EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory) {
        return commonCmds.createARTICLE_RETURN_VOID(cmdSet().mapToOEMCodepage(ArticleName), SinglePrice, VATCategory);
    }

    EscSequence createSUBTOTAL_LINE(String PrintLinePost) {
        return commonCmds.createSUBTOTAL_LINE(cmdSet().mapToOEMCodepage(PrintLinePost));
    }

    EscSequence createSUBTOTAL_DISCOUNT(String DiscountValue, String VATCategory, String PrintLinePre) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT);
        assembler.start()
                .insertParameter("DiscountValue", DiscountValue)
                .insertParameter("VATCategory", VATCategory);
        if (PrintLinePre != null && PrintLinePre.length() > 0) {
            assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
        } else {
            assembler.skipOptional();
        }
        return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT, assembler.end());
    }

    EscSequence createSUBTOTAL_DISCOUNT_VOID(String DiscountValue, String VATCategory) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_DISCOUNT_VOID);
        return new EscSequence(cmdSet().SUBTOTAL_DISCOUNT_VOID,
                assembler.start()
                        .insertParameter("DiscountValue", DiscountValue)
                        .insertParameter("VATCategory", VATCategory)
                        .end());
    }

    EscSequence createSUBTOTAL_SURCHARGE(String SurchargeValue, String VATCategory, String PrintLinePre) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE);
        assembler.start()
                .insertParameter("SurchargeValue", SurchargeValue)
                .insertParameter("VATCategory", VATCategory);
        if (PrintLinePre != null && PrintLinePre.length() > 0) {
            assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(PrintLinePre));
        } else {
            assembler.skipOptional();
        }
        return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE, assembler.end());
    }

    EscSequence createSUBTOTAL_SURCHARGE_VOID(String SurchargeValue, String VATCategory) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SUBTOTAL_SURCHARGE_VOID);
        return new EscSequence(cmdSet().SUBTOTAL_SURCHARGE_VOID,
                assembler.start()
                        .insertParameter("SurchargeValue", SurchargeValue)
                        .insertParameter("VATCategory", VATCategory)
                        .end());
    }

    EscSequence createTOTAL_LINE(String TotalValue) {
        return commonCmds.createTOTAL_LINE(TotalValue);
    }

    EscSequence createFREEPRINT_NORMAL(String Station, String PrintLine) {
        return commonCmds.createFREEPRINT_NORMAL(Station, PrintLine);
    }

    EscSequence createFREEPRINT_RESTRICTED(String Station, String PrintLine) {
        return commonCmds.createFREEPRINT_RESTRICTED(Station, cmdSet().mapToOEMCodepage(PrintLine));
    }

    EscSequence createSPECIAL_PRINT_HEADER_CUT() {
        return new EscSequence(cmdSet().SPECIAL_PRINT_HEADER_CUT);
    }

    EscSequence createNONFISCAL_BEGIN() {
        return commonCmds.createNONFISCAL_BEGIN();
    }

    EscSequence createNONFISCAL_PRINT(String Station, String PrintLine) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_PRINT);
        return new EscSequence(
                cmdSet().NONFISCAL_PRINT,
                assembler.start()
                        .enterOptional("ParallelPrintingBit", "\0")
                        .enterOptional("Station", Station)
                        .insertParameter("PrintLine", PrintLine)
                        .end());
    }

    EscSequence createNONFISCAL_PRINTParallel(String PrintLine) {
        CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().NONFISCAL_PRINT);
        return new EscSequence(
                cmdSet().NONFISCAL_PRINT,
                assembler.start()
                        .enterOptional("ParallelPrintingBit", "\u0001")
                        .skipOptional()
                        .insertParameter("PrintLine", PrintLine)
                        .end());
    }

    EscSequence createNONFISCAL_END() {
        return commonCmds.createNONFISCAL_END();
    }

    EscSequence createTRAINING_BEGIN() {
        return commonCmds.createTRAINING_BEGIN();
    }

    EscSequence createTRAINING_END() {
        return commonCmds.createTRAINING_END();
    }

    EscSequence createGET_RECEIPT_TOTALIZER() {
        return new EscSequence(cmdSet().GET_RECEIPT_TOTALIZER);
    }

    EscSequence createGET_RECEIPT_BRUTTO_SALES() {
        return new EscSequence(cmdSet().GET_RECEIPT_BRUTTO_SALES);
    }

    EscSequence createGET_DAY_TOTALIZER() {
        return new EscSequence(cmdSet().GET_DAY_TOTALIZER);
    }

    EscSequence createGET_DAY_VAT_AMOUNT() {
        return new EscSequence(cmdSet().GET_DAY_VAT_AMOUNT);
    }

    EscSequence createGET_DAY_FISCAL_CNT() {
        return new EscSequence(cmdSet().GET_DAY_FISCAL_CNT);
    }

    EscSequence createGET_GRAND_VAT_AMOUNT() {
        return new EscSequence(cmdSet().GET_GRAND_VAT_AMOUNT);
    }

    EscSequence createGET_GRAND_FISCAL_CNT() {
        return new EscSequence(cmdSet().GET_GRAND_FISCAL_CNT);
    }

    EscSequence createGET_MFMEM_CNT() {
        return new EscSequence(cmdSet().GET_MFMEM_CNT);
    }

    EscSequence createGET_VAT_RATES() {
        return new EscSequence(cmdSet().GET_VAT_RATES);
    }

    EscSequence createGET_DAY_BRUTTO_SALES() {
        return new EscSequence(cmdSet().GET_DAY_BRUTTO_SALES);
    }

    EscSequence createGET_RECEIPT_VAT_AMOUNT() {
        return new EscSequence(cmdSet().GET_RECEIPT_VAT_AMOUNT);
    }

    EscSequence createGET_GRAND_BRUTTO_SALES() {
        return new EscSequence(cmdSet().GET_GRAND_BRUTTO_SALES);
    }

    EscSequence createGET_ERROR_LIST() {
        return new EscSequence(cmdSet().GET_ERROR_LIST);
    }

    EscSequence createGET_MFMEM_LAST_BL_DATE() {
        return new EscSequence(cmdSet().GET_MFMEM_LAST_BL_DATE);
    }

    EscSequence createGET_DATE_FIRST_RECEIPT() {
        return new EscSequence(cmdSet().GET_DATE_FIRST_RECEIPT);
    }

    EscSequence createGET_MFMEM_LAST_BLOCK_ADDRESS() {
        return new EscSequence(cmdSet().GET_MFMEM_LAST_BLOCK_ADDRESS);
    }
}
