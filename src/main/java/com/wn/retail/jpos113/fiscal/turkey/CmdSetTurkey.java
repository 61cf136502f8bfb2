/*
 * Defines the abstract command set shared by the Turkey fiscal printers. The constructor hands the
 * detected firmware version and default printer type to CmdSet, then gives each inherited command
 * field its definition. Fixed commands are assigned with assignCmd. Commands that take per-call
 * values are assigned with assignCmdPattern, whose named parameters a CmdAssembler fills in later.
 * CmdSetTurkeyEJ210 adds code page 857 on top of this set. CmdSetTurkeyEJ320 adds the document
 * station commands, and its assignments run after this constructor returns.
 */
package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Creates the FiscalPrinter ESC commands for the Turkey printers.
 */
abstract class CmdSetTurkey extends CmdSet {

    /**
     * Create global set of printer command definitions.
     *
     * @param autodetectedFirmwareVersion See parent.
     * @param defaultPrinterType          See parent.
     */
    CmdSetTurkey(final FirmwareVersion autodetectedFirmwareVersion, final PrinterType defaultPrinterType) {
        // Java requires the parent constructor to run first, so CmdSet holds the firmware version
        // and printer type before any command below is assigned.
        super(autodetectedFirmwareVersion, defaultPrinterType);

        // ############################
        // # CommonPrinter issued cmds:
        // ############################
        PRT_INIT.assignCmd("");
        PRT_RESET.assignCmd("");
        // VAT rates, header, payment lists and configuration options are patterns, so their values
        // can be inserted per call. Init and reset above are fixed commands.
        SET_VATRATES.assignCmdPattern("");
        SET_HEADER.assignCmdPattern("");
        SET_PAYMENT_LIST.assignCmdPattern("");
        SET_PAYMENT_LIST_VOID.assignCmdPattern("");
        SET_CONFIGURATION_OPTIONS.assignCmdPattern("");

        // #################################
        // # CheckingClerk / FiscalPrinter:
        // #################################
        DAY_BEGIN.assignCmd("");
        DAY_END.assignCmd("");
        DAY_REPORTX.assignCmd("");
        // Day begin, day end and the X report are fixed commands. Receipt boundaries and every
        // sale, void, discount, surcharge, total and payment line are patterns that carry amounts
        // and texts.
        RECEIPT_BEGIN.assignCmdPattern("");
        RECEIPT_END.assignCmdPattern("");
        ARTICLE_SELL.assignCmdPattern("");
        ARTICLE_VOID.assignCmdPattern("");
        ARTICLE_DISCOUNT.assignCmdPattern("");
        ARTICLE_DISCOUNT_VOID.assignCmdPattern("");
        SUBTOTAL_LINE.assignCmdPattern("");
        SUBTOTAL_DISCOUNT.assignCmdPattern("");
        SUBTOTAL_DISCOUNT.assignCmdPattern("");
        SUBTOTAL_DISCOUNT_VOID.assignCmdPattern("");
        SUBTOTAL_SURCHARGE.assignCmdPattern("");
        SUBTOTAL_SURCHARGE_VOID.assignCmdPattern("");
        TOTAL_LINE.assignCmdPattern("");
        PAYMENT_IN.assignCmdPattern("");
        PAYMENT_IN_VOID.assignCmdPattern("");
        PAYMENT_OUT.assignCmdPattern("");
        PAYMENT_OUT_VOID.assignCmdPattern("");

        // createFREEPRINT_NORMAL_DOC builds from this pattern with parameters Station = "4" (the
        // document station) and PrintLine = the text to print.
        FREEPRINT_NORMAL.assignCmdPattern("");

        // The all-void and restart commands take no parameters, so they are fixed.
        SPECIAL_ALL_VOID.assignCmd("");
        SPECIAL_CMD_RESTART.assignCmd("");

        // Each report covers a block, date or end-of-day range, so all five are patterns that
        // receive the range bounds.
        REPORT_BLOCK2BLOCK.assignCmdPattern("");
        REPORT_DATE2DATE.assignCmdPattern("");
        REPORT_TOTAL_DATE2DATE.assignCmdPattern("");
        REPORT_MD_DATE2DATE.assignCmdPattern("");
        REPORT_MD_EOD2EOD.assignCmdPattern("");

        TRAINING_BEGIN.assignCmd("");
        TRAINING_END.assignCmd("");
        // ##################
        // # Receipt Related:
        // ##################
        GET_RECEIPT_TOTALIZER.assignCmd("");
        // Receipt totaliser, payment, gross sales and VAT queries are fixed commands.
        GET_RECEIPT_PAYMENT.assignCmd("");
        GET_RECEIPT_BRUTTO_SALES.assignCmd("");
        GET_RECEIPT_VAT_AMOUNT.assignCmd("");

        // ###############
        // # Day Totals:
        // ###############
        GET_DAY_TOTALIZER.assignCmd("");
        // The day total queries are fixed commands in the same way.
        GET_DAY_PAYMENT.assignCmd("");
        GET_DAY_PAYMENT_DOCU.assignCmd("");
        GET_DAY_PAYMENT_IN.assignCmd("");
        GET_DAY_PAYMENT_OUT.assignCmd("");
        GET_DAY_DRAWER_CONTENT.assignCmd("");
        GET_DAY_BRUTTO_SALES.assignCmd("");
        GET_DAY_VAT_AMOUNT.assignCmd("");
        GET_DAY_BRUTTO_SALES_DOCU.assignCmd("");
        GET_DAY_VAT_AMOUNT_DOCU.assignCmd("");

        // #################
        // # Grand Totaliser
        // #################
        GET_GRAND_TOTALIZER.assignCmd("");
        GET_MFMEM_CNT.assignCmd("");
        GET_DATE_TIME.assignCmd("");
        GET_VAT_RATES.assignCmd("");
        GET_MFMEM_LAST_BL_NUM.assignCmd("");
        GET_CURRENCY_MODE.assignCmd("");
        GET_MFMEM_LAST_BL_DATE.assignCmd("");

        // #########################
        // # Payment lists / configuration
        // #########################
        GET_PAYMENT_LIST_DAY.assignCmdPattern("");
        // The day, receipt and session payment-list reads are patterns. Reading the configuration
        // options is a fixed command.
        GET_PAYMENT_LIST_RECEIPT.assignCmdPattern("");
        GET_PAYMENT_LIST_SESSION.assignCmdPattern("");
        GET_CONFIGURATION_OPTIONS.assignCmd("");

        // #################
        // # Printer Service
        // #################
        TEST_SELFTEST.assignCmd("");
        TEST_MFMEM_FORMAT.assignCmd("");
        TEST_MFMEM.assignCmd("");
        TEST_GET_VERS.assignCmd("");
        TEST_READ_RTC.assignCmd("");
        // Of the service commands, only these four memory reads are patterns, since each reads a
        // requested block or address range.
        TEST_READ_MFMEM_BL.assignCmdPattern("");
        TEST_READ_EPROM.assignCmdPattern("");
        TEST_READ_MFMEM.assignCmdPattern("");
        TEST_READ_RAM.assignCmdPattern("");
        TEST_PRINT_SELFTEST.assignCmd("");
        TEST_CF_INTERFACE.assignCmd("");
        TEST_CF_GET_INTERFACE_ERROR.assignCmd("");
        TEST_SMART_CARD_RESET.assignCmd("");
        TEST_GET_SMART_CARD_ERROR.assignCmd("");
        TEST_GET_MD.assignCmd("");

        // ##################
        // # Misc
        // ##################
        MFC_READ_HOST_DATA.assignCmd("");

        // ##############
        // # EJ Commands:
        // ##############
        EJ_INIT_MEDIUM.assignCmd("");
        // Among the EJ commands, limits, EOD entry, ticket number, data, selection criteria, the
        // two reprints and file verify are patterns.
        EJ_SET_LIMITS.assignCmdPattern("");
        EJ_GET_FREE_SPACE.assignCmd("");
        EJ_GET_MEDIUM_ERROR.assignCmd("");
        EJ_GET_SIZE.assignCmd("");
        EJ_GET_MEDIUM_INFO.assignCmd("");
        EJ_GET_LAST_MEDIUM_INFO.assignCmd("");
        EJ_GET_EOD_ENTRY.assignCmdPattern("");
        EJ_GET_EOD_RANGE.assignCmd("");
        EJ_GET_ACCESS_MODE.assignCmd("");
        EJ_GET_TICKET_NUMBER.assignCmdPattern("");
        EJ_GET_DATA.assignCmdPattern("");
        EJ_SET_TICKET_SELECTION_CRITERIA.assignCmdPattern("");
        EJ_GET_NEXT_TICKET_SELECTION.assignCmd("");
        EJ_REPRINT_EJMEM_SUMMARY.assignCmd("");
        EJ_REPRINT_CONTENT_EOD2EOD.assignCmdPattern("");
        EJ_REPRINT_TICKET2TICKET_BY_DATE.assignCmdPattern("");
        // The document station commands (DOCUMENT_BEGIN, DOCUMENT_END, DOCUMENT_VALUE,
        // DOCUMENT_TOTAL) and FREEPRINT_VOID_LINE are not assigned here. CmdSetTurkeyEJ320 assigns
        // them after this constructor returns.
        EJ_FILE_VERIFY.assignCmdPattern("");

    }
}
