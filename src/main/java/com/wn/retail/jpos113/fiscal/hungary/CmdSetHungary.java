/*
 * Fills in the Hungary-wide commands of an MF printer command set. The constructor first lets
 * CmdSet initialise with the detected firmware version and printer type. It then assigns the init,
 * reset, day, receipt, subtotal, article, settings and totalizer-query commands. Subclasses such
 * as CmdSetHungaryAEE run their own assignments after this constructor, so they can add commands
 * and assign ones set here again. The code page method is final, so it holds for every subclass.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Is the general command set for MF printers used for the Hungary variant.
 */
abstract class CmdSetHungary extends CmdSet
{

  /**
   * @see CmdSet#CmdSet(FirmwareVersion, PrinterType)
   */
  CmdSetHungary(final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType)
  {
    // Java requires this call first, so every assignment below runs only after CmdSet has been
    // initialised with the firmware version and printer type.
    super(autodetectedFirmwareVersion, printerType);

    PRT_INIT.assignCmd("");

    PRT_RESET.assignCmd("");

    DAY_BEGIN.assignCmd("");
    DAY_END.assignCmd("");

    // Commands given with assignCmdPattern are the ones built through a CmdAssembler with
    // parameters, as the doc station creator does for FREEPRINT_NORMAL; assignCmd is used for
    // commands sent without parameters.
    RECEIPT_BEGIN.assignCmdPattern("");
    SPECIAL_CMD_RESTART.assignCmd("");

    SUBTOTAL_LINE.assignCmdPattern("");
    SUBTOTAL_DISCOUNT.assignCmdPattern("");
    SUBTOTAL_DISCOUNT_VOID.assignCmdPattern("");
    SUBTOTAL_SURCHARGE.assignCmdPattern("");
    SUBTOTAL_SURCHARGE_VOID.assignCmdPattern("");
    TOTAL_LINE.assignCmdPattern("");

    ARTICLE_SELL.assignCmdPattern("");
    ARTICLE_VOID.assignCmdPattern("");
    ARTICLE_DISCOUNT.assignCmdPattern("");
    ARTICLE_DISCOUNT_VOID.assignCmdPattern("");
    ARTICLE_SURCHARGE.assignCmdPattern("");
    ARTICLE_SURCHARGE_VOID.assignCmdPattern("");
    ARTICLE_RETURN.assignCmdPattern("");
    ARTICLE_RETURN_VOID.assignCmdPattern("");

    SET_VATRATES.assignCmdPattern("");
    SET_HEADER.assignCmdPattern("");
    SET_CURRENCY_EURO.assignCmd("");
    SET_CURRENCY_CHANGE_DATE.assignCmdPattern("");
    FREEPRINT_RESTRICTED.assignCmdPattern("");

    GET_CURRENCY_CHANGE_DATE.assignCmd("");
    GET_ENTREP_MODE.assignCmd("");

    GET_VAT_RATES.assignCmd("");

    GET_DATE_FIRST_RECEIPT.assignCmd("");

    GET_GRAND_TOTALIZER.assignCmd("");

    GET_DAY_TOTALIZER.assignCmdPattern("");
    GET_DAY_BRUTTO_SALES.assignCmd("");
    GET_DAY_VAT_AMOUNT.assignCmd("");
    GET_DAY_LINE_CNT.assignCmd("");
    GET_DAY_FISCAL_CNT.assignCmd("");

    GET_RECEIPT_TOTALIZER.assignCmdPattern("");
    GET_RECEIPT_BRUTTO_SALES.assignCmd("");
    GET_RECEIPT_VAT_AMOUNT.assignCmd("");
    GET_RECEIPT_LINE_CNT.assignCmd("");


  }

  /**
   * Final, so every Hungary command set reports the same OEM printer code page.
   */
  @Override
  public final String oemPrinterCodePage()
  {
    return "";
  }


}
