/*
 * Builds the command table for the MF_EJ_THF printer type. It takes the older Italian set from
 * CmdSetItalyOld and then assigns macro, power-mode, EJ reprint, EJ query and non-fiscal print
 * entries. All of this happens in the constructor. Entries set with assignCmdPattern are the ones
 * later filled with named parameters through createCmdAssembler, as EJCmdCreatorEJTHFItaly does.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Command set of the EJ thermal fiscal Italian station.
 */
final class CmdSetItalyEJTHF extends CmdSetItalyOld
{
  /**
   * Fixes the printer type to PrinterType.MF_EJ_THF, so callers supply only the autodetected
   * firmware version.
   */
  CmdSetItalyEJTHF (final FirmwareVersion autodetectedFirmwareVersion)
  {
    super(autodetectedFirmwareVersion, PrinterType.MF_EJ_THF);

    /* ***********************************************************************************
     *                            MACROS
     * ***********************************************************************************/

    RECEIPT_BEGIN.assignCmdPattern("");

    // The CmdSetItalyOld constructor has already assigned TOTAL_LINE, and RECEIPT_BEGIN above;
    // these calls run after it, so they are the last assignments for this printer type.
    TOTAL_LINE.assignCmdPattern("");
    GET_POWER_MODE.assignCmd("");
    SET_POWER_MODE.assignCmdPattern("");

    /* ***********************************************************************************
     *                            EJ REPRINT COMMANDS
     * ***********************************************************************************/

    EJ_REPRINT_EOD.assignCmdPattern("");
    EJ_INIT_MEDIUM.assignCmdPattern("");
    // EJCmdCreatorEJTHFItaly fills this pattern either with dates and ticket numbers, or by
    // skipping both date optionals and sending the ticket type as one character.
    EJ_REPRINT_TICKET2TICKET_BY_DATE.assignCmdPattern("");
    EJ_REPRINT_TICKET2TICKET_BY_SESSION.assignCmdPattern("");

    /* ***********************************************************************************
     *                            EJ QUERY COMMANDS
     * ***********************************************************************************/
    EJ_GET_SIZE.assignCmd("");
    EJ_GET_FREE_SPACE.assignCmd("");
    EJ_GET_INIT_INFO.assignCmd("");
    EJ_GET_MEDIUM_INFO.assignCmd("");
    EJ_GET_LAST_MEDIUM_INFO.assignCmd("");
    EJ_GET_EOD_ENTRY.assignCmdPattern("");
    EJ_GET_NUMBER_OF_EOD.assignCmd("");
    EJ_GET_EOD_RANGE.assignCmd("");
    EJ_GET_DATE_RANGE.assignCmd("");
    EJ_GET_DATA.assignCmdPattern("");
    EJ_GET_EOD_NUMBER_BY_DATE.assignCmdPattern("");
    EJ_GET_EOD_INFO.assignCmdPattern("");

    /* ***********************************************************************************
     *                            NON-FISCAL COMMANDS
     * ***********************************************************************************/

    NONFISCAL_PRINT.assignCmdPattern("");
  }
}
