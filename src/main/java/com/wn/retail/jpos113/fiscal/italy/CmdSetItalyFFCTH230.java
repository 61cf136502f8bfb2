/*
 * Builds the command table for the FFC_TH230 printer type. It takes the whole TH230 set from
 * CmdSetItalyTH230 and then assigns date/time, self-test and a few extra query entries. It relies
 * on running after the parent constructor, because that constructor also assigns EJ_GET_EOD_ENTRY
 * and DAY_BEGIN, and this constructor assigns both again.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Command set of the FFC TH230 printer type, based on the TH230 command set.
 */
final class CmdSetItalyFFCTH230 extends CmdSetItalyTH230
{
  CmdSetItalyFFCTH230 (final FirmwareVersion autodetectedFirmwareVersion)
  {
    // Calls the two-argument parent constructor, so the TH230 assignments are made under
    // PrinterType.FFC_TH230 rather than TH230_MF.
    super(autodetectedFirmwareVersion, PrinterType.FFC_TH230);

    /* ***********************************************************************************
     *                            DATE AND TIME
     * ***********************************************************************************/

    SET_DATE_TIME.assignCmdPattern("");
    GET_DATE_TIME.assignCmd("");

    /* ***********************************************************************************
     *                            EJ QUERY COMMANDS
     * ***********************************************************************************/

    EJ_GET_EOD_ENTRY.assignCmdPattern("");

    /* ***********************************************************************************
     *                            SELFTEST
     * ***********************************************************************************/
    TEST_SELFTEST.assignCmd("");

    /* ***********************************************************************************
     *                            ADDITIONAL COMMANDS
     * ***********************************************************************************/

    GET_SNO_NUMBER.assignCmd("");

    GET_DEVICE_CONNECTED.assignCmdPattern("");

    GET_MFMEM_LAST_BL_DATE.assignCmd("");

    /* ***********************************************************************************
     *                            DAY BEGIN
     * ***********************************************************************************/

    DAY_BEGIN.assignCmdPattern("");
  }
}
