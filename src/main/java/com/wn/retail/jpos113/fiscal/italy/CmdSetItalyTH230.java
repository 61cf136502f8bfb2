/*
 * Builds the command table for the TH230_MF printer type. Through its second constructor,
 * subclasses such as CmdSetItalyFFCTH230 reuse the same assignments under another printer type. It
 * extends CmdSetItaly directly and covers more than CmdSetItalyOld does: printer init and reset,
 * normal free printing, version and TKD queries, EJ reprint and query entries, and non-fiscal
 * print. Pattern entries are later filled through createCmdAssembler; for example,
 * EJCmdCreatorTH230Italy inserts FromDateTime and ToDateTime and enters TicketType as an optional
 * part.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Command set of the italian fiscal thermal fiscal memory
 */
class CmdSetItalyTH230 extends CmdSetItaly
{
  /**
   * Delegates with this(...) and the default TH230_MF type, so both constructors share one set of
   * assignments.
   */
  CmdSetItalyTH230 (final FirmwareVersion autodetectedFirmwareVersion)
  {
    this(autodetectedFirmwareVersion, PrinterType.TH230_MF);
  }

  /**
   * Classes extending this constructor can pass printer type different from TH230_MF
   *
   * @param autodetectedFirmwareVersion firmware version autodetected for this printer
   * @param printerType                 printer type that supports such a command set
   */
  CmdSetItalyTH230 (final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType)
  {
    // Every assignment below follows this call. A subclass runs its own assignments only after
    // this constructor returns, so its calls on the same entries, such as DAY_BEGIN in
    // CmdSetItalyFFCTH230, come last.
    super(autodetectedFirmwareVersion, printerType);

    /* ***********************************************************************************
    *                            STATION INITIALIZATION
    * ***********************************************************************************/

    PRT_INIT.assignCmd("");
    // PRT_INIT and PRT_RESET are assigned here but not in the CmdSetItalyOld branch.
    PRT_RESET.assignCmd("");

    /* ***********************************************************************************
     *                             DAY BEGIN
     * ***********************************************************************************/

    DAY_BEGIN.assignCmdPattern("");

    /* ***********************************************************************************
     *                                DAY END
     * ***********************************************************************************/

    DAY_END.assignCmd("");

    /* ***********************************************************************************
     *                               FISCAL RECEIPT BEGIN AND ENDING
     * ***********************************************************************************/

    RECEIPT_BEGIN.assignCmdPattern("");
    // RECEIPT_END is a pattern in this set, whereas CmdSetItalyOld assigns it with assignCmd.
    RECEIPT_END.assignCmdPattern("");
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
    // TENDER_LINE stands where CmdSetItalyOld assigns TENDER_NOT_PAID.
    TENDER_LINE.assignCmdPattern("");

    /* ***********************************************************************************
     *                            NON-FISCAL RECEIPT
     * ***********************************************************************************/

    FREEPRINT_RESTRICTED.assignCmdPattern("");
    // FREEPRINT_NORMAL is assigned only here; the CmdSetItalyOld branch sets only the restricted
    // variant.
    FREEPRINT_NORMAL.assignCmdPattern("");

    /* ***********************************************************************************
     *                            SPECIAL RECEIPTS
     * ***********************************************************************************/

    SPECIAL_CUT.assignCmdPattern("");
    // Only SPECIAL_CUT and SPECIAL_TAXID are set here. The header-printing cut variants and
    // SPECIAL_ALL_VOID belong to CmdSetItalyOld.
    SPECIAL_TAXID.assignCmdPattern("");

    /* ***********************************************************************************
     *                                TRAINING
     * ***********************************************************************************/

    TRAINING_BEGIN.assignCmd("");
    TRAINING_END.assignCmd("");

    /* ***********************************************************************************
     *                             QUERY COMMANDS
     * ***********************************************************************************/

    GET_DAY_TOTALIZER.assignCmd("");
    // These query entries are plain commands. GET_VERSION and GET_TKD_INFO appear only in this
    // branch.
    GET_GRAND_TOTALIZER.assignCmd("");
    GET_ERROR_LIST.assignCmd("");
    GET_VERSION.assignCmd("");
    GET_TKD_INFO.assignCmd("");

    /* ***********************************************************************************
     *                            EJ REPRINT COMMANDS
     * ***********************************************************************************/

    EJ_REPRINT_EOD.assignCmdPattern("");
    EJ_INIT_MEDIUM.assignCmdPattern("");
    // EJCmdCreatorTH230Italy fills this pattern with FromDateTime and ToDateTime as passed,
    // without a plausibility check, and adds TicketType as an optional part.
    EJ_REPRINT_TICKET2TICKET_BY_DATE.assignCmdPattern("");
    EJ_REPRINT_TICKET2TICKET_BY_SESSION.assignCmdPattern("");

    /* ***********************************************************************************
     *                            EJ QUERY COMMANDS
     * ***********************************************************************************/
    EJ_GET_STATUS.assignCmd("");
    EJ_GET_SIZE.assignCmd("");
    EJ_GET_FREE_SPACE.assignCmd("");
    EJ_GET_INIT_INFO.assignCmd("");
    EJ_GET_MEDIUM_INFO.assignCmd("");
    EJ_GET_LAST_MEDIUM_INFO.assignCmd("");
    // CmdSetItalyFFCTH230 assigns EJ_GET_EOD_ENTRY again after this constructor returns, so that
    // later call is the last one for FFC_TH230.
    EJ_GET_EOD_ENTRY.assignCmdPattern("");
    EJ_GET_NUMBER_OF_EOD.assignCmd("");
    EJ_GET_EOD_RANGE.assignCmd("");
    // Unlike CmdSetItalyEJTHF, this set assigns EJ_GET_STATUS but neither EJ_GET_DATE_RANGE nor
    // EJ_GET_EOD_INFO.
    EJ_GET_DATA.assignCmdPattern("");
    EJ_GET_EOD_NUMBER_BY_DATE.assignCmdPattern("");

    /* ***********************************************************************************
     *                             TEST COMMANDS
     * ***********************************************************************************/

    TEST_MFMEM_FORMAT.assignCmd("");
    TEST_MFMEM.assignCmd("");
    TEST_READ_RTC.assignCmd("");
    TEST_READ_MFMEM_BL.assignCmdPattern("");
    TEST_READ_MFMEM.assignCmdPattern("");
    TEST_PRINT_SELFTEST.assignCmd("");

    /* ***********************************************************************************
     *                            NON-FISCAL COMMANDS
     * ***********************************************************************************/

    NONFISCAL_PRINT.assignCmdPattern("");
    // Both non-fiscal entries are set in this class, whereas CmdSetItalyOld sets only
    // NONFISCAL_END and leaves NONFISCAL_PRINT to CmdSetItalyEJTHF.
    NONFISCAL_END.assignCmd("");
  }
}
