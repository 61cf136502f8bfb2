/*
 * Extends the Hungary command set with the commands of printers that have the AEE feature. These
 * cover receipt end and trailer, normal free print, electronic journal and CF card access, tests
 * and diagnostics, and date and time. They also cover payment in and out and the AEE status, key,
 * info and log-file commands. The constructor runs after CmdSetHungary's, so the article,
 * subtotal, return and first-receipt-date commands assigned again here are assigned after the base
 * ones. Three package methods adjust how long selected long-running commands may leave the printer
 * unresponsive, and CmdSetHungaryTH320 builds on this class.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Is the command set for MF printers supporting the AEE feature (Hungarian printers FP320 or TH320).
 */
class CmdSetHungaryAEE extends CmdSetHungary
{

  /**
   * @see CmdSetHungary#CmdSetHungary(FirmwareVersion, PrinterType)
   */
  CmdSetHungaryAEE(final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType)
  {
    super(autodetectedFirmwareVersion, printerType);

    RECEIPT_END.assignCmd("");
    SPECIAL_PRINT_TRAILER.assignCmd("");
    SET_TRAILER.assignCmdPattern("");
    FREEPRINT_NORMAL.assignCmdPattern("");

    EJ_SET_LIMITS.assignCmdPattern("");
    EJ_CONFIRM_EJMEM_DATA_TRANSFERRED.assignCmdPattern("");
    EJ_WRITE_CF_DATA.assignCmdPattern("");
    EJ_SET_COMPRESSING_MODE.assignCmdPattern("");
    EJ_SET_TICKET_SELECTION_CRITERIA.assignCmdPattern("");

    EJ_GET_SIZE.assignCmd("");
    EJ_GET_FREE_SPACE.assignCmd("");
    EJ_GET_EOD_ENTRY.assignCmdPattern("");
    EJ_GET_EOD_RANGE.assignCmd("");
    EJ_GET_DATA.assignCmdPattern("");
    EJ_GET_CF_WRITE_SECTOR.assignCmd("");
    EJ_GET_COMPRESSING_MODE.assignCmd("");
    EJ_GET_NEXT_TICKET_SELECTION.assignCmd("");
    EJ_GET_MEDIUM_ERROR.assignCmd("");



    TEST_CF_INTERFACE.assignCmd("");
    TEST_CF_GET_INTERFACE_ERROR.assignCmd("");
    // GET_DATE_FIRST_RECEIPT was already assigned in CmdSetHungary; this call comes after that
    // one.
    GET_DATE_FIRST_RECEIPT.assignCmd("");
    GET_SNO_NUMBER.assignCmd("");
    GET_VERSION.assignCmd("");
    GET_MFMEM_LAST_BL_DATE.assignCmd("");

    TEST_MFMEM.assignCmd("");
    TEST_READ_MFMEM.assignCmdPattern("");
    TEST_DISP_INTERFACE.assignCmd("");
    TEST_PRINT_SELFTEST.assignCmd("");
    MFC_STATUS.assignCmd("");
    GET_DEVICE_CONNECTED.assignCmdPattern("");
    TEST_READ_MFMEM_BL.assignCmdPattern("");


    SET_DATE_TIME.assignCmdPattern("");
    GET_DATE_TIME.assignCmd("");

    //- autarchic use article sales ------------------------------------------------------------------------------
    ARTICLE_SELL.assignCmdPattern("");
    // These article and subtotal commands were already assigned by the CmdSetHungary constructor,
    // and these calls run after it.
    ARTICLE_VOID.assignCmdPattern("");
    ARTICLE_DISCOUNT.assignCmdPattern("");
    ARTICLE_DISCOUNT_VOID.assignCmdPattern("");
    ARTICLE_SURCHARGE.assignCmdPattern("");
    ARTICLE_SURCHARGE_VOID.assignCmdPattern("");
    SUBTOTAL_DISCOUNT.assignCmdPattern("");
    SUBTOTAL_SURCHARGE.assignCmdPattern("");


    //- AEE related commands ------------------------------------------------------
    SPECIAL_PRINT_INFO.assignCmdPattern("");
    SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES.assignCmdPattern("");
    SPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES.assignCmdPattern("");
    GET_AEE_STATUS.assignCmd("");
    GET_AEE_PUBLIC_KEY.assignCmdPattern("");
    GET_AEE_INFO_FILE_DATA.assignCmdPattern("");
    PAYMENT_IN.assignCmdPattern("");
    PAYMENT_OUT.assignCmdPattern("");
    PAYMENT_SEQUENCE_END.assignCmdPattern("");
    // The return commands are likewise assigned a second time, after the base constructor set
    // them.
    ARTICLE_RETURN.assignCmdPattern("");
    ARTICLE_RETURN_VOID.assignCmdPattern("");

  }

  /**
   * Applies one millisecond value to both DAY_END and SPECIAL_CMD_RESTART, so changing the day-end
   * time also changes the restart command's time.
   */
  final void setUnresponsivenessTimeDAY_END(final int milliSeconds)
  {
    DAY_END.setUnresponsivenessTime(milliSeconds);
    SPECIAL_CMD_RESTART.setUnresponsivenessTime(milliSeconds);
  }

  /**
   * Sets the time only for saving the AEE log files; printing them has its own setter below.
   */
  final void setUnresponsivenessTimeSPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES(final int milliSeconds)
  {
    SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES.setUnresponsivenessTime(milliSeconds);
  }

  final void setUnresponsivenessTimeSPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES(final int milliSeconds)
  {
    SPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES.setUnresponsivenessTime(milliSeconds);
  }

}
