/*
 * Builds the escape sequences for the commands shared by the Greek fiscal printer types, each
 * method returning an EscSequence that pairs a command from cmdSet() with its parameter text. Most
 * methods hand off to commonCmds, first passing free-text arguments such as article names, headers
 * and print lines through cmdSet().mapToOEMCodepage, while amounts, VAT categories, stations and
 * run values go through unchanged. The other methods assemble the command here: a CmdAssembler is
 * created for the command, start() is called, named parameters are inserted in the command's
 * order, each optional slot is either entered or skipped in turn, and end() yields the text.
 * Subclasses add the commands of one fiscal module type each.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Common class for Command creation of all Greek printers.
 *
 */
abstract class CmdCreatorGreece extends CmdCreator
{
  /**
   * The command set is handed to the superclass; cmdSet() and commonCmds, used by every method
   * below, are inherited rather than declared here.
   */
  protected CmdCreatorGreece(final CmdSet cmdSet)
  {
    super(cmdSet);
  }

  // ***** Printer command creation methods defined for all printer types *****
  EscSequence createSET_VATRATES(final String VATRate1, final String VATRate2, final String VATRate3, final String VATRate4, final String VATRate5)
  {
    // The five rates are forwarded in slot order 1 to 5 without codepage mapping.
    return commonCmds.createSET_VATRATES(VATRate1, VATRate2, VATRate3, VATRate4, VATRate5);
  }

  EscSequence createSET_HEADER(final String HeaderText)
  {
    return commonCmds.createSET_HEADER(cmdSet().mapToOEMCodepage(HeaderText));
  }

  EscSequence createSET_CASHIERID(final String CashierID)
  {
    // The cashier ID is the only parameter and is mapped to the OEM codepage before it is inserted
    // under the name CashierID.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_CASHIERID);
    return new EscSequence(cmdSet().SET_CASHIERID,
                           assembler.start().insertParameter("CashierID", cmdSet().mapToOEMCodepage(CashierID)).end());
  }

  EscSequence createDAY_BEGIN(final String POSID)
  {
    // Same single-parameter pattern as the cashier command, with the mapped POS ID inserted as
    // POSID.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_BEGIN);
    return new EscSequence(cmdSet().DAY_BEGIN, assembler.start().insertParameter("POSID", cmdSet().mapToOEMCodepage(POSID)).end());
  }

  EscSequence createDAY_END()
  {
    return commonCmds.createDAY_END();
  }

  EscSequence createDAY_REPORTX()
  {
    return commonCmds.createDAY_REPORTX();
  }

  EscSequence createARTICLE_SELL(final String ArticleName, final String AmountPrice, final String VAT, final String Line1, final String Line2)
  {
    // Mandatory parameters come first in fixed order: ArticleName (mapped), then AmountPrice as
    // SinglePrice and VAT as VATCategory, both inserted as given.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);

    assembler.start().insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
      .insertParameter("SinglePrice", AmountPrice)
      .insertParameter("VATCategory", VAT);
    // Each optional print line is entered only when it is non-null and non-empty, otherwise its
    // slot is skipped, so both slots are always dealt with in order; with Line1 = "" and Line2 =
    // "Gift", PrintLinePre is skipped and PrintLinePost carries the mapped "Gift".
    if ((Line1 != null) && (Line1.length() > 0))
      assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(Line1));
    else
      assembler.skipOptional();
    if ((Line2 != null) && (Line2.length() > 0))
      assembler.enterOptional("PrintLinePost", cmdSet().mapToOEMCodepage(Line2));
    else
      assembler.skipOptional();

    // The text returned by end() becomes the payload of the ARTICLE_SELL sequence.
    return new EscSequence(cmdSet().ARTICLE_SELL, assembler.end());
  }

  EscSequence createARTICLE_VOID(final String ArticleName, final String AmountPrice, final String VAT)
  {
    // Only the article name is mapped; price and VAT category go to commonCmds unchanged.
    return commonCmds.createARTICLE_VOID(cmdSet().mapToOEMCodepage(ArticleName), AmountPrice, VAT);
  }

  EscSequence createARTICLE_DISCOUNT(final String AmountPrice, final String VAT, final String Line1)
  {
    // The discount text is mapped, the amount and VAT category are not.
    return commonCmds.createARTICLE_DISCOUNT(AmountPrice, VAT, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createARTICLE_DISCOUNT_VOID(final String AmountPrice, final String VAT)
  {
    return commonCmds.createARTICLE_DISCOUNT_VOID(AmountPrice, VAT);
  }

  EscSequence createARTICLE_SURCHARGE(final String AmountPrice, final String VAT, final String Line1)
  {
    return commonCmds.createARTICLE_SURCHARGE(AmountPrice, VAT, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createARTICLE_SURCHARGE_VOID(final String AmountPrice, final String VAT)
  {
    return commonCmds.createARTICLE_SURCHARGE_VOID(AmountPrice, VAT);
  }

  EscSequence createARTICLE_RETURN(final String ArticleName, final String AmountPrice, final String VAT, final String Line1)
  {
    // Both the article name and the print line are mapped before forwarding.
    return commonCmds.createARTICLE_RETURN(cmdSet().mapToOEMCodepage(ArticleName), AmountPrice, VAT, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createARTICLE_RETURN_VOID(final String ArticleName, final String AmountPrice, final String VAT)
  {
    return commonCmds.createARTICLE_RETURN_VOID(cmdSet().mapToOEMCodepage(ArticleName), AmountPrice, VAT);
  }

  EscSequence createARTICLE_COUPON(final String AmountPrice, final String VAT, final String Line1)
  {
    // The coupon amount is inserted under DiscountValue, not SinglePrice, followed by VATCategory
    // and one optional PrintLinePre that is skipped for a null or empty Line1.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_COUPON);
    assembler.start().insertParameter("DiscountValue", AmountPrice)
      .insertParameter("VATCategory", VAT);
    if ((Line1 != null) && (Line1.length() > 0))
      assembler.enterOptional("PrintLinePre", cmdSet().mapToOEMCodepage(Line1));
    else
      assembler.skipOptional();

    return new EscSequence(cmdSet().ARTICLE_COUPON, assembler.end());
  }

  EscSequence createARTICLE_COUPON_VOID(final String AmountPrice, final String VAT)
  {
    // The coupon void carries the same DiscountValue and VATCategory pair as the coupon but no
    // optional print line.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_COUPON_VOID);
    return new EscSequence(cmdSet().ARTICLE_COUPON_VOID,
                           assembler.start().insertParameter("DiscountValue", AmountPrice)
                             .insertParameter("VATCategory", VAT).end());
  }

  EscSequence createSUBTOTAL_LINE(final String Line1)
  {
    // Subtotal, total and tender methods below all map only their text line and pass the amount
    // through unchanged.
    return commonCmds.createSUBTOTAL_LINE(cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createSUBTOTAL_DISCOUNT(final String AmountPrice, final String Line1)
  {
    return commonCmds.createSUBTOTAL_DISCOUNT(AmountPrice, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createSUBTOTAL_DISCOUNT_VOID(final String AmountPrice)
  {
    return commonCmds.createSUBTOTAL_DISCOUNT_VOID(AmountPrice);
  }

  EscSequence createSUBTOTAL_SURCHARGE(final String AmountPrice, final String Line1)
  {
    return commonCmds.createSUBTOTAL_SURCHARGE(AmountPrice, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createSUBTOTAL_SURCHARGE_VOID(final String AmountPrice)
  {
    return commonCmds.createSUBTOTAL_SURCHARGE_VOID(AmountPrice);
  }

  EscSequence createTOTAL_LINE(final String AmountPrice, final String Line1)
  {
    return commonCmds.createTOTAL_LINE(AmountPrice, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createTENDER_LINE(final String AmountPrice, final String Line1)
  {
    return commonCmds.createTENDER_LINE(AmountPrice, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createTENDER_VOID(final String AmountPrice, final String Line1)
  {
    return commonCmds.createTENDER_VOID(AmountPrice, cmdSet().mapToOEMCodepage(Line1));
  }

  EscSequence createSPECIAL_CASH_IN(final String AmountPrice)
  {
    // Cash in and cash out differ only in the command; each sends the amount unmapped as its
    // single CashValue parameter.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CASH_IN);
    return new EscSequence(cmdSet().SPECIAL_CASH_IN, assembler.start().insertParameter("CashValue", AmountPrice).end());
  }

  EscSequence createSPECIAL_CASH_OUT(final String AmountPrice)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CASH_OUT);
    return new EscSequence(cmdSet().SPECIAL_CASH_OUT, assembler.start().insertParameter("CashValue", AmountPrice).end());
  }

  EscSequence createGET_DAY_VAT_AMOUNT()
  {
    return commonCmds.createGET_DAY_VAT_AMOUNT();
  }

  EscSequence createGET_DAY_NETTO_SALES()
  {
    // Built with no parameters between start() and end(); the grand netto sales query below
    // follows the same pattern.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_DAY_NETTO_SALES);
    return new EscSequence(cmdSet().GET_DAY_NETTO_SALES, assembler.start().end());
  }

  EscSequence createGET_GRAND_VAT_AMOUNT()
  {
    return commonCmds.createGET_GRAND_VAT_AMOUNT();
  }

  EscSequence createGET_GRAND_NETTO_SALES()
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_GRAND_NETTO_SALES);
    return new EscSequence(cmdSet().GET_GRAND_NETTO_SALES, assembler.start().end());
  }

  EscSequence createGET_VAT_RATES()
  {
    return commonCmds.createGET_VAT_RATES();
  }

  EscSequence createFREEPRINT_RESTRICTED(final String Station, final String PrintText)
  {
    // Only the print text is mapped; the station value is forwarded as given.
    return commonCmds.createFREEPRINT_RESTRICTED(Station, cmdSet().mapToOEMCodepage(PrintText));
  }

  EscSequence createREPORT_TOTAL_EOD2EOD(String Run1, String Run2)
  {
    // Both run values are forwarded unchanged; the EJ-210 creator adds an overload that also takes
    // a station.
    return commonCmds.createREPORT_TOTAL_EOD2EOD(Run1, Run2);
  }

  EscSequence createGET_DAY_FISCAL_CNT()
  {
    return commonCmds.createGET_DAY_FISCAL_CNT();
  }

  EscSequence createGET_DAY_TOTALIZER()
  {
    return commonCmds.createGET_DAY_TOTALIZER();
  }

  EscSequence createGET_MFMEM_CNT()
  {
    return commonCmds.createGET_MFMEM_CNT();
  }

  EscSequence createGET_RECEIPT_BRUTTO_SALES()
  {
    return commonCmds.createGET_RECEIPT_BRUTTO_SALES();
  }

  EscSequence createGET_RECEIPT_TOTALIZER()
  {
    return commonCmds.createGET_RECEIPT_TOTALIZER();
  }


}
