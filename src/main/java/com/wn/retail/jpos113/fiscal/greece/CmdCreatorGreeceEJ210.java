/*
 * Adds the commands of the EJ-210 fiscal module type to the shared Greek ones: article list
 * maintenance and sales by list index, receipt begin and end with print options, service articles,
 * technical intervention and further queries. Like the base class, each method either forwards its
 * arguments to commonCmds or builds the payload with a CmdAssembler in start, insert, optional,
 * end order. It also turns an array of additional receipt lines into one string through the
 * inherited UPOS escape sequence replacer, and overrides buildPrinterSeqCreator to return a Greek
 * variant that delegates barcode and bitmap sequences to PrinterSeqCreatorEJ210.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorEJ210;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Command creation for printers of fiscal module type EJ-210.
 *
 */
final class CmdCreatorGreeceEJ210 extends CmdCreatorGreece
{
  protected CmdCreatorGreeceEJ210(final CmdSet cmdSet)
  {
    super(cmdSet);
  }


  // ***** Printer command creation methods defined for printer models using printer fiscal module of type EJ-210 *****
  EscSequence createSET_ARTICLE_LIST(String ListIndex, String ArticleName, String AmountPrice, String VAT, String ArticleCategory)
  {
    // Five parameters in fixed order, ListIndex, ArticleName, SinglePrice, VATCategory and
    // ArticleCategory; only the article name is mapped to the OEM codepage.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_ARTICLE_LIST);
    return new EscSequence(cmdSet().SET_ARTICLE_LIST, assembler.start().insertParameter("ListIndex", ListIndex)
      .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
      .insertParameter("SinglePrice", AmountPrice)
      .insertParameter("VATCategory", VAT)
      .insertParameter("ArticleCategory", ArticleCategory).end());
  }

  EscSequence createSET_ARTICLE_LIST_VOID(String ListIndex)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_ARTICLE_LIST_VOID);
    return new EscSequence(cmdSet().SET_ARTICLE_LIST_VOID, assembler.start().insertParameter("ListIndex", ListIndex).end());
  }

  EscSequence createSET_ARTICLE_LIST_PRICE(String ListIndex, String AmountPrice)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_ARTICLE_LIST_PRICE);
    // Only the price of the entry at ListIndex is sent, as SinglePrice.
    return new EscSequence(cmdSet().SET_ARTICLE_LIST_PRICE, assembler.start().insertParameter("ListIndex", ListIndex)
      .insertParameter("SinglePrice", AmountPrice).end());
  }

  EscSequence createRECEIPT_BEGIN(String ReceiptType, String PrePrintOption)
  {
    return commonCmds.createRECEIPT_BEGIN(ReceiptType, PrePrintOption);
  }

  EscSequence createRECEIPT_END(String PostPrintOption)
  {
    return commonCmds.createRECEIPT_END(PostPrintOption);
  }

  EscSequence createARTICLE_LIST_SELL(String ListIndex, String Quantity, String Line1, String Line2)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_LIST_SELL);
    // The article is given by ListIndex and Quantity alone; each optional line is inserted as
    // given when non-null and non-empty and skipped otherwise.
    assembler.start().insertParameter("ListIndex", ListIndex).insertParameter("Quantity", Quantity);
    if ((Line1 != null) && (Line1.length() > 0))
      assembler.enterOptional("PrintLinePre", Line1);
    else
      assembler.skipOptional();
    if ((Line2 != null) && (Line2.length() > 0))
      assembler.enterOptional("PrintLinePost", Line2);
    else
      assembler.skipOptional();

    return new EscSequence(cmdSet().ARTICLE_LIST_SELL, assembler.end());
  }

  EscSequence createARTICLE_LIST_VOID(String ListIndex, String Quantity, String Line2)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_LIST_VOID);
    assembler.start().insertParameter("ListIndex", ListIndex).insertParameter("Quantity", Quantity);
    // This command has a single optional slot, PrintLinePost, skipped for a null or empty Line2.
    if ((Line2 != null) && (Line2.length() > 0))
      assembler.enterOptional("PrintLinePost", Line2);
    else
      assembler.skipOptional();

    return new EscSequence(cmdSet().ARTICLE_LIST_VOID, assembler.end());
  }

  EscSequence createFREEPRINT_NORMALCode1(String Station, String PrintText)
  {
    return commonCmds.createFREEPRINT_NORMAL(Station, PrintText);
  }

  EscSequence createFREEPRINT_NORMALCode2(String Station, String GraphicNumber)
  {
    // Both free print variants call the same createFREEPRINT_NORMAL; here the graphic number takes
    // the place of the print text.
    return commonCmds.createFREEPRINT_NORMAL(Station, GraphicNumber);
  }

  EscSequence createSPECIAL_CMD_RESTART()
  {
    return commonCmds.createSPECIAL_CMD_RESTART();
  }

  EscSequence createSPECIAL_TECHNICAL_INTERVENTION(String CompanyID, String TechnicianID, String Password)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_TECHNICAL_INTERVENTION);
    // All three values are mapped to the OEM codepage and inserted in the order CompanyID,
    // TechnicianID, Password.
    return new EscSequence(cmdSet().SPECIAL_TECHNICAL_INTERVENTION,
                           assembler.start().insertParameter("CompanyID", cmdSet().mapToOEMCodepage(CompanyID))
                             .insertParameter("TechnicianID", cmdSet().mapToOEMCodepage(TechnicianID))
                             .insertParameter("Password", cmdSet().mapToOEMCodepage(Password)).end());
  }

  EscSequence createGET_DATE_FIRST_RECEIPT()
  {
    return commonCmds.createGET_DATE_FIRST_RECEIPT();
  }

  EscSequence createGET_ARTICLE_LIST(String ListIndex)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_ARTICLE_LIST);
    return new EscSequence(cmdSet().GET_ARTICLE_LIST,
                           assembler.start().insertParameter("ListIndex", ListIndex).end());
  }

  EscSequence createARTICLE_SERVICE(final String ArticleName, final String SinglePrice, final String VAT, final String Line1, final String Line2)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SERVICE);

    assembler.start().insertParameter("ArticleName", ArticleName)
      .insertParameter("SinglePrice", SinglePrice)
      .insertParameter("VATCategory", VAT);
    // Unlike createARTICLE_SELL, the lines are tested for null only, so an empty Line1 or Line2 is
    // entered as an empty optional line instead of being skipped.
    if (Line1 != null)
      assembler.enterOptional("PrintLinePre", Line1);
    else
      assembler.skipOptional();
    if (Line2 != null)
      assembler.enterOptional("PrintLinePost", Line2);
    else
      assembler.skipOptional();

    return new EscSequence(cmdSet().ARTICLE_SERVICE, assembler.end());
  }

  EscSequence createARTICLE_SERVICE_VOID(final String ArticleName, final String SinglePrice, final String VAT)
  {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SERVICE_VOID);

    // The service void has the same three mandatory parameters as the service sale and no optional
    // lines.
    return new EscSequence(cmdSet().ARTICLE_SERVICE_VOID,
                           assembler.start().insertParameter("ArticleName", ArticleName).
                             insertParameter("SinglePrice", SinglePrice).
                             insertParameter("VATCategory", VAT).end());
  }

  EscSequence createGET_MFMEM_LAST_BL_DATE()
  {
    return commonCmds.createGET_MFMEM_LAST_BL_DATE();
  }

  EscSequence createREPORT_TOTAL_EOD2EOD(final String Run1, final String Run2, final String Station)
  {
    // Overload of the base method taking an extra Station, forwarded together with both run
    // values.
    return commonCmds.createREPORT_TOTAL_EOD2EOD(Run1, Run2, Station);
  }

  /**
   * Concatenates the additional lines in array order into one string. The replacement count is
   * read right after replace() and taken as the count for that line, so the two calls must stay
   * together and in this order. An empty array yields an empty string, and a null array throws
   * NullPointerException at additionalLines.length.
   */
  final String createAdditionalLines(String[] additionalLines)
  {
    final StringBuilder resultLines = new StringBuilder();
    for (int i = 0; i < additionalLines.length; i++)
    {
      final String replacedLine = uposEscapeSeqReplacer().replace(additionalLines[i]);
      // Example: a line holding one escape sequence is appended in replaced form with no newline
      // added; a line holding none or two goes to the else branch and is sent as ESC, "!00", its
      // mapped original text and "\n", so any replacements made in it are discarded.
      if (uposEscapeSeqReplacer().successfullReplacementCount() == 1)
        //exactly one replacement: take the replaced line as it is
        resultLines.append(replacedLine);
      else
      {
        //in all other cases send the mapped original line with the ESC "!00" command
        resultLines.append('\u001b').
          append("!00").
          append(cmdSet().mapToOEMCodepage(additionalLines[i])).
          append("\n");
      }
    }
    return resultLines.toString();
  }

  /**
   * Returns a new Greek sequence creator on each call.
   */
  @Override
  protected final UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator()
  {
    return new PrinterSeqCreatorEJ210Greek();
  }

  /**
   * Greek adaptation of the PrinterSequenceCreatorEJ210
   */
  private final class PrinterSeqCreatorEJ210Greek extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase
  {
    /**
     * Each Greek creator owns its own EJ-210 delegate, which produces the actual barcode and
     * bitmap sequences.
     */
    private final PrinterSeqCreatorEJ210 printerSeqCreatorEJ210 = new PrinterSeqCreatorEJ210();

    @Override
    public final String createPrintInlineBarcode(final int symbology, final int height, final int width,
                                                 final int alignment, final int textPosition, final String barcodeData)
    {
      // All barcode arguments are forwarded unchanged, and the delegate's result is returned as
      // is.
      return printerSeqCreatorEJ210.createPrintInlineBarcode(symbology, height, width, alignment, textPosition, barcodeData);
    }

    @Override
    public final String createPrintBitmap(final int index)
    {
      return printerSeqCreatorEJ210.createPrintBitmap(index);
    }
  }
}
