/*
 * Holds the command entries shared by the older Italian thermal printers: day begin and end,
 * receipt begin and end, article lines, totals, special receipts, reports, training, queries,
 * tests and the end of non-fiscal output. No EJ entries are assigned here. The class is abstract
 * and takes its printer type from subclasses. CmdSetItalyTHF adds nothing to it. CmdSetItalyEJTHF
 * assigns more entries after this constructor returns, including RECEIPT_BEGIN and TOTAL_LINE
 * again.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Common command set of the older Italian thermal fiscal printer types.
 */
abstract class CmdSetItalyOld extends CmdSetItaly
{
  /**
   * The shown subclasses pass MF_THF or MF_EJ_THF here. Every assignment below runs after the
   * CmdSetItaly constructor.
   */
  CmdSetItalyOld (final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType)
  {
    super(autodetectedFirmwareVersion, printerType);


     /* ***********************************************************************************
     *                            DAY BEGIN
     * ***********************************************************************************/

    DAY_BEGIN.assignCmdPattern("");

    /* ***********************************************************************************
     *                               DAY END
     * ***********************************************************************************/

    DAY_END.assignCmd("");

    /* ***********************************************************************************
     *                               FISCAL RECEIPT BEGIN AND ENDING
     * ***********************************************************************************/

    RECEIPT_BEGIN.assignCmdPattern("");
    // RECEIPT_END is assigned with assignCmd here, while CmdSetItalyTH230 assigns it with
    // assignCmdPattern.
    RECEIPT_END.assignCmd("");
    RECEIPT_END_MFLINE.assignCmd("");

    /* ***********************************************************************************
     *                               BASIC RECEIPT COMMANDS
     * ***********************************************************************************/

    ARTICLE_SELL.assignCmdPattern("");
    ARTICLE_VOID.assignCmdPattern("");
    ARTICLE_DISCOUNT.assignCmdPattern("");
    ARTICLE_DISCOUNT_VOID.assignCmdPattern("");
    ARTICLE_CREDIT.assignCmdPattern("");
    ARTICLE_RETURN.assignCmdPattern("");
    ARTICLE_RETURN_VOID.assignCmdPattern("");

    SUBTOTAL_LINE.assignCmdPattern("");
    TOTAL_LINE.assignCmdPattern("");
    // This set assigns TENDER_NOT_PAID and no TENDER_LINE; CmdSetItalyTH230 does the reverse.
    TENDER_NOT_PAID.assignCmdPattern("");

    /* ***********************************************************************************
     *                            NON-FISCAL RECEIPT
     * ***********************************************************************************/

    FREEPRINT_RESTRICTED.assignCmdPattern("");

    /* ***********************************************************************************
     *                            SPECIAL RECEIPTS
     * ***********************************************************************************/

    SPECIAL_PRINT_HEADER_CUT.assignCmdPattern("");
    // The two header-printing cut variants exist only in this set. CmdSetItalyTH230 has a single
    // SPECIAL_CUT instead.
    SPECIAL_CUT_PRINT_HEADER.assignCmdPattern("");
    SPECIAL_TAXID.assignCmdPattern("");
    // SPECIAL_ALL_VOID is assigned with assignCmd, unlike the other special receipt entries, which
    // use patterns.
    SPECIAL_ALL_VOID.assignCmd("");

    /* ***********************************************************************************
     *                                REPORTS
     * ***********************************************************************************/

    REPORT_BLOCK2BLOCK.assignCmdPattern("");
    // The report entries are assigned only in this branch; CmdSetItalyTH230 sets no REPORT_
    // entries.
    REPORT_DATE2DATE.assignCmdPattern("");
    REPORT_EOD2EOD.assignCmdPattern("");
    REPORT_TOTAL_DATE2DATE.assignCmdPattern("");

    /* ***********************************************************************************
     *                                TRAINING
     * ***********************************************************************************/
    TRAINING_BEGIN.assignCmd("");
    TRAINING_END.assignCmd("");

    /* ***********************************************************************************
     *                             QUERY COMMANDS
     * ***********************************************************************************/

    GET_RECEIPT_TOTALIZER.assignCmdPattern("");
    // GET_DAY_TOTALIZER is a pattern in this set but a plain command in CmdSetItalyTH230.
    GET_DAY_TOTALIZER.assignCmdPattern("");
    GET_DAY_FISCAL_CNT.assignCmdPattern("");
    GET_GRAND_TOTALIZER.assignCmd("");
    GET_MFMEM_CNT.assignCmdPattern("");
    GET_BUTTON.assignCmdPattern("");
    GET_ERROR_LIST.assignCmd("");

  /* ***********************************************************************************
   *                             TEST COMMANDS
   * ***********************************************************************************/

    TEST_MFMEM_FORMAT.assignCmd("");
    // This test block assigns the same entries, with the same assign methods, as the test block of
    // CmdSetItalyTH230.
    TEST_MFMEM.assignCmd("");
    TEST_READ_RTC.assignCmd("");
    TEST_READ_MFMEM_BL.assignCmdPattern("");
    TEST_READ_MFMEM.assignCmdPattern("");
    TEST_PRINT_SELFTEST.assignCmd("");

    /* ***********************************************************************************
     *                            NON-FISCAL COMMANDS
     * ***********************************************************************************/

    NONFISCAL_END.assignCmd("");
  }
}
