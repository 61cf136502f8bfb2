/*
 * Builds the TH230 fiscal printer's firmware commands for Romania as EscSequence objects, on top
 * of the CmdCreatorRomania base. Most builders get a CmdAssembler for a command id from cmdSet.
 * They chain start(), named parameter inserts and end(), then wrap the result in an EscSequence
 * that carries the same id. Printed texts such as article names and header lines pass through
 * cmdSet.mapToOEMCodepage first. Parameterless queries wrap only the id, several builders forward
 * to commonCmds, and base-class overloads the TH230 does not accept throw
 * UnsupportedOperationException. An inner printer-sequence creator forwards UPOS escape
 * replacements to PrinterSeqCreatorTH230 and accepts only a fixed list of barcode symbologies.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FfcCommons;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Command creator for Romania and TH230-FFC. Checks for string values are minimal, e.g. lengths of input
 * parameters are not checked.
 */
@SuppressWarnings("deprecation")
final class CmdCreatorRomaniaTH230 extends CmdCreatorRomania implements FfcCommons.FFCmdCreator {
  
  /**
   * Message for the overridden base overloads at the end of the class, each of which lacks an
   * ArticleCategory parameter. Reaching one of them means a caller picked the wrong overload, so
   * it throws with this text instead of building a command.
   */
  private final static String PROGRAMMING_ERROR_MSG = "Programming error: not allowed for TH230 Romania";

  /**
   * Hands the command set to the base class. The builders below take their command ids, assemblers
   * and codepage mapping from it.
   */
  CmdCreatorRomaniaTH230(CmdSet cmdSet) {
    super(cmdSet);
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSET_DATE_TIME(String DateTime) {
    // Only the TimeDate parameter is filled. The DateTime string is inserted as given with no
    // format check here, so the caller must already supply it in the firmware's expected form.
    final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.SET_DATE_TIME);
    return new EscSequence(cmdSet.SET_DATE_TIME, 
                           assembler.start()
                                    .insertParameter("TimeDate", DateTime)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSET_VATRATES(String VATRate1, String VATRate2, String VATRate3, String VATRate4, String VATRate5, String VATRate6, String VATRate7, String VATRate8) {
    // All eight rate slots use insertParameter and none is optional, so a caller with fewer rates
    // still supplies a string for each. The rates are forwarded without conversion, and the
    // four-rate base overload throws instead.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_VATRATES);
    return new EscSequence(cmdSet().SET_VATRATES, 
                           assembler.start()
                                    .insertParameter("VATRate1", VATRate1)
                                    .insertParameter("VATRate2", VATRate2)
                                    .insertParameter("VATRate3", VATRate3)
                                    .insertParameter("VATRate4", VATRate4)
                                    .insertParameter("VATRate5", VATRate5)
                                    .insertParameter("VATRate6", VATRate6)
                                    .insertParameter("VATRate7", VATRate7)
                                    .insertParameter("VATRate8", VATRate8)
                                    .end());
  }
  
  /**
   * @see CmdAssembler
   */
  EscSequence createSET_HEADER(String ReceiptHeaderLine1, String ReceiptHeaderLine2, String ReceiptHeaderLine3, String ReceiptHeaderLine4, String ReceiptHeaderLine5) {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_HEADER);
    assembler.start()
             .insertParameter("ReceiptHeaderLine1", cmdSet.mapToOEMCodepage(ReceiptHeaderLine1))
             .insertParameter("ReceiptHeaderLine2", cmdSet.mapToOEMCodepage(ReceiptHeaderLine2))
             .insertOptionalParameter("ReceiptHeaderLine3", cmdSet.mapToOEMCodepage(ReceiptHeaderLine3))
             .insertOptionalParameter("ReceiptHeaderLine4", cmdSet.mapToOEMCodepage(ReceiptHeaderLine4))
             .insertParameter("ReceiptHeaderLine5", cmdSet.mapToOEMCodepage(ReceiptHeaderLine5));
    // end() runs on the same assembler the chain above filled, so start() and all five inserts
    // must have happened before the sequence is wrapped.
    return new EscSequence(cmdSet().SET_HEADER, assembler.end());
    
  }
  
  /**
   * @see CmdAssembler
   */
  EscSequence createSET_CURRENCY_COUNTRY(String CurrencyLabel) {
    // The currency label is inserted as given, without codepage mapping.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_CURRENCY_COUNTRY);
    return new EscSequence(cmdSet().SET_CURRENCY_COUNTRY, 
                           assembler.start()
                                    .insertParameter("CurrencyLabel", CurrencyLabel)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSET_PAYMENT_LIST(String PaymentType, String PaymentName, String PaymentCategory) {
    // Only PaymentName is mapped to the OEM codepage. PaymentType and PaymentCategory are passed
    // unchanged, in that sequence around the name.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_PAYMENT_LIST);
    return new EscSequence(cmdSet().SET_PAYMENT_LIST, 
                           assembler.start()
                                    .insertParameter("PaymentType", PaymentType)
                                    .insertParameter("PaymentName", cmdSet.mapToOEMCodepage(PaymentName))
                                    .insertParameter("PaymentCategory", PaymentCategory)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSET_PAYMENT_LIST_VOID(String PaymentType) {
    // Selects the entry by PaymentType alone, the same parameter name createSET_PAYMENT_LIST fills
    // first.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SET_PAYMENT_LIST_VOID);
    return new EscSequence(cmdSet().SET_PAYMENT_LIST_VOID, 
                           assembler.start()
                                    .insertParameter("PaymentType", PaymentType)
                                    .end());
  }

  /**
   * RECEIPT_END command with an optional tax id.
   */
  EscSequence createRECEIPT_END(String TaxID) {
    // TaxID goes in through insertOptionalParameter. The parameterless overload below calls this
    // method with null.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().RECEIPT_END);
    return new EscSequence(cmdSet().RECEIPT_END, 
                           assembler.start()
                                    .insertOptionalParameter("TaxID", TaxID)
                                    .end());
  }
  
  /**
   * Overrides the parameterless base variant by delegating with a null TaxID. Both paths therefore
   * build the same RECEIPT_END command and differ only in the tax id argument.
   */
  @Override
  /** See {@link #createRECEIPT_END(String)} for details. */
  EscSequence createRECEIPT_END() {
    return createRECEIPT_END(null);
  }

  /**
   * RECEIPT_END_MFLINE command with an optional tax id.
   */
  EscSequence createRECEIPT_END_MFLINE(String TaxID) {
    // Same layout as createRECEIPT_END(String) but under the RECEIPT_END_MFLINE id, again with
    // TaxID as the only, optional, parameter.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().RECEIPT_END_MFLINE);
    return new EscSequence(cmdSet().RECEIPT_END_MFLINE, 
                           assembler.start()
                                    .insertOptionalParameter("TaxID", TaxID)
                                    .end());
  }

  /**
   * Delegates with a null TaxID, as createRECEIPT_END() does.
   */
  @Override
  /** See {@link #createRECEIPT_END_MFLINE(String)} for details */
  EscSequence createRECEIPT_END_MFLINE() {
    return createRECEIPT_END_MFLINE(null);
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createARTICLE_SELL_Boxed(String ArticleName, String SinglePrice, String Quantity, String QuantityBox, String VATCategory, String QuantityUnit, String ArticleCategory, String PrintLinePost) {
    // Sells an article with an optional box quantity and an optional trailing print line.
    // ArticleName, QuantityUnit and PrintLinePost are printed text and go through the OEM codepage mapping.
    // Prices, quantities and categories are passed unchanged.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
    // Uses the same ARTICLE_SELL id as createARTICLE_SELL. This variant fills the QuantityBox
    // position through insertOptionalParameter, whereas the other variant skips it.
    return new EscSequence(cmdSet().ARTICLE_SELL, 
                           assembler.start()
                                    .insertParameter("ArticleName", cmdSet.mapToOEMCodepage(ArticleName))
                                    .insertParameter("SinglePrice", SinglePrice)
                                    .insertParameter("Quantity", Quantity)
                                    .insertOptionalParameter("QuantityBox", QuantityBox)
                                    .insertParameter("VATCategory", VATCategory)
                                    .insertParameter("QuantityUnit", cmdSet.mapToOEMCodepage(QuantityUnit))
                                    .insertParameter("ArticleCategory", ArticleCategory)
                                    .insertOptionalParameter("PrintLinePost", cmdSet.mapToOEMCodepage(PrintLinePost))
                                    .end());
  }

  /**
   * Builds the ARTICLE_SELL command without a box quantity. Callers that used the five-parameter
   * base overload must switch to this one, since that overload throws.
   */
  EscSequence createARTICLE_SELL(String ArticleName, String SinglePrice, String Quantity, String VATCategory, String QuantityUnit, String ArticleCategory, String PrintLinePost) {

    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SELL);
    // skipOptional() stands exactly where createARTICLE_SELL_Boxed inserts QuantityBox. This keeps
    // VATCategory, QuantityUnit, ArticleCategory and PrintLinePost in step with the boxed
    // variant's parameter sequence.
    return new EscSequence(cmdSet().ARTICLE_SELL, 
                           assembler.start()
                                    .insertParameter("ArticleName", cmdSet.mapToOEMCodepage(ArticleName))
                                    .insertParameter("SinglePrice", SinglePrice)
                                    .insertParameter("Quantity", Quantity)
                                    .skipOptional()
                                    .insertParameter("VATCategory", VATCategory)
                                    .insertParameter("QuantityUnit", cmdSet.mapToOEMCodepage(QuantityUnit))
                                    .insertParameter("ArticleCategory", ArticleCategory)
                                    .insertOptionalParameter("PrintLinePost", cmdSet.mapToOEMCodepage(PrintLinePost))
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createPAYMENT_IN(String PaymentType, String PaymentValue) {
    // PaymentType and PaymentValue are forwarded unchanged. The amount's string format is left
    // entirely to the caller.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN);
    return new EscSequence(cmdSet().PAYMENT_IN, 
                           assembler.start()
                                    .insertParameter("PaymentType", PaymentType)
                                    .insertParameter("PaymentValue", PaymentValue)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createPAYMENT_IN_VOID(String PaymentType, String PaymentValue) {
    // Same two parameters as createPAYMENT_IN, under the PAYMENT_IN_VOID id.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_IN_VOID);
    return new EscSequence(cmdSet().PAYMENT_IN_VOID, 
                           assembler.start()
                                    .insertParameter("PaymentType", PaymentType)
                                    .insertParameter("PaymentValue", PaymentValue)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createPAYMENT_OUT(String PaymentType, String PaymentValue) {
    // Same parameter pair again, this time under the PAYMENT_OUT id.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().PAYMENT_OUT);
    return new EscSequence(cmdSet().PAYMENT_OUT, 
                           assembler.start()
                                    .insertParameter("PaymentType", PaymentType)
                                    .insertParameter("PaymentValue", PaymentValue)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSPECIAL_CASH_IN(String CashValue, String CashDrawerBalanceType) {
    // The cash value and drawer balance type are both inserted as given. createSPECIAL_CASH_OUT
    // uses the identical layout.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CASH_IN);
    return new EscSequence(cmdSet().SPECIAL_CASH_IN, 
                           assembler.start()
                                    .insertParameter("CashValue", CashValue)
                                    .insertParameter("CashDrawerBalanceType", CashDrawerBalanceType)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSPECIAL_CASH_OUT(String CashValue, String CashDrawerBalanceType) {
    // Mirror of createSPECIAL_CASH_IN with the SPECIAL_CASH_OUT id.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CASH_OUT);
    return new EscSequence(cmdSet().SPECIAL_CASH_OUT, 
                           assembler.start()
                                    .insertParameter("CashValue", CashValue)
                                    .insertParameter("CashDrawerBalanceType", CashDrawerBalanceType)
                                    .end());
  }

  /**
   * @see CmdAssembler
   */
  EscSequence createSPECIAL_CUT(String CutType) {
    // CutType goes in through insertOptionalParameter. The parameterless overload below skips this
    // slot instead of inserting a value.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CUT);
    return new EscSequence(cmdSet().SPECIAL_CUT, 
                           assembler.start()
                                    .insertOptionalParameter("CutType", CutType)
                                    .end());
  }
  
  /**
   * @see CmdAssembler
   */
  EscSequence createSPECIAL_CUT() {
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().SPECIAL_CUT);
    // skipOptional() leaves the CutType slot unfilled. createSPECIAL_PRINT_HEADER_CUT returns this
    // same command.
    return new EscSequence(cmdSet().SPECIAL_CUT, assembler.start().skipOptional().end());

  }
  
  /**
   * This and the following GET_ queries carry no parameters, so no assembler is created and the
   * EscSequence holds only the command id.
   */
  EscSequence createGET_RECEIPT_PAYMENT() {
    return new EscSequence(cmdSet().GET_RECEIPT_PAYMENT);
  }
  
  EscSequence createGET_DAY_PAYMENT() {
    return new EscSequence(cmdSet().GET_DAY_PAYMENT);
  }
  
  EscSequence createGET_DAY_DRAWER_CONTENT() {
    return new EscSequence(cmdSet().GET_DAY_DRAWER_CONTENT);
  }
  
  EscSequence createGET_DAY_RECEIPT_TYPE_CNT() {
    return new EscSequence(cmdSet().GET_DAY_RECEIPT_TYPE_CNT);
  }
  
  EscSequence createGET_DAY_RECEIPT_GROUP_CNT() {
    return new EscSequence(cmdSet().GET_DAY_RECEIPT_GROUP_CNT);
  }
  
  EscSequence createGET_DAY_EVENT_CNT() {
    return new EscSequence(cmdSet().GET_DAY_EVENT_CNT);
  }

  /**
   * Forwarded to commonCmds, the shared builder for commands that are not Romania-specific. The
   * blocked-date, logical number, error list, version, TKD info, first-receipt date and restart
   * builders below are forwarded the same way.
   */
  @Override
  public EscSequence createGET_MFMEM_LAST_BL_DATE() {
    return commonCmds.createGET_MFMEM_LAST_BL_DATE();
  }

  /**
   * Forwarded like createGET_MFMEM_LAST_BL_DATE, but not an override and not public.
   */
  EscSequence createGET_MFMEM_LAST_LOGICAL_BL_NUM() {
    return commonCmds.createGET_MFMEM_LAST_LOGICAL_BL_NUM();
  }
  
  /**
   * Selects one entry by PaymentType, the key that createSET_PAYMENT_LIST and
   * createSET_PAYMENT_LIST_VOID also use.
   */
  EscSequence createGET_PAYMENT_LIST(String PaymentType){
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().GET_PAYMENT_LIST);
    return new EscSequence(cmdSet().GET_PAYMENT_LIST, 
                           assembler.start()
                                    .insertParameter("PaymentType", PaymentType)
                                    .end());

  }

  @Override
  EscSequence createGET_ERROR_LIST() {
    return commonCmds.createGET_ERROR_LIST();
  }

  /**
   * The firmware version query maps onto the common createGET_VERSION builder, so the method names
   * differ.
   */
  EscSequence createGET_FIRMWARE_VERSION() {
    return commonCmds.createGET_VERSION();
  }

  EscSequence createGET_TKD_INFO() {
    return commonCmds.createGET_TKD_INFO();
  }

  /**
   * Header query built from the id alone, unlike createSET_HEADER, which sends five lines.
   */
  EscSequence createGET_HEADER() {
    return new EscSequence(cmdSet().GET_HEADER);
  }

  /**
   * Public, unlike most builders here, and built from the command id alone.
   */
  public EscSequence createGET_SNO_NUMBER() {
    return new EscSequence(cmdSet().GET_SNO_NUMBER);
  }
  
  @Override
  EscSequence createGET_DATE_FIRST_RECEIPT() {
    return commonCmds.createGET_DATE_FIRST_RECEIPT();
  }

  /**
   * Not supported on TH230-FFC.
   */
  @Override
  EscSequence createNONFISCAL_BEGIN() {
    // Each non-fiscal builder in this class throws, so none of the NONFISCAL_ commands can be
    // produced for this printer. Callers must not route non-fiscal printing through these methods.
    throw new UnsupportedOperationException("firmware command NONFISCAL_BEGIN is not supported anymore on TH230-FFC");
  }

  /**
   * Not supported on TH230-FFC.
   */  
  @Override
  EscSequence createNONFISCAL_PRINT(String Station, String PrintLine) {
    // Throws whatever the station and print line are, so neither argument is examined.
    throw new UnsupportedOperationException("firmware command NONFISCAL_PRINT is not supported anymore on TH230-FFC");
  }
  @Override
  EscSequence createNONFISCAL_PRINTParallel(String PrintLine) {
    // The parallel print variant throws with the same NONFISCAL_PRINT message as
    // createNONFISCAL_PRINT.
    throw new UnsupportedOperationException("firmware command NONFISCAL_PRINT is not supported anymore on TH230-FFC");
  }

  /**
   * Not supported on TH230-FFC.
   */
  @Override
  EscSequence createNONFISCAL_END() {
    throw new UnsupportedOperationException("firmware command NONFISCAL_END is not supported anymore on TH230-FFC");
  }

  /**
   * Not supported on TH230-FFC; the variant with 8 VAT rates is used instead.
   */
  @Override
  EscSequence createSET_VATRATES(String VATRate_1, String VATRate_2, String VATRate_3, String VATRate_4) {
    // Callers must use the eight-rate createSET_VATRATES overload above instead.
    throw new UnsupportedOperationException("firmware command SET_VATRATES with 4 VAT rate arguments is not supported anymore on TH230-FFC");
  }

  /**
   * Falls back to a plain {@link #createSPECIAL_CUT()}.
   */
  @Override
  EscSequence createSPECIAL_PRINT_HEADER_CUT() {
    // No header print is added, so the result is the same command that createSPECIAL_CUT() builds.
    return createSPECIAL_CUT();
  }

  /** Firmware command SET_HEADER with 1 argument is not supported anymore on TH230-FFC */
  @Override
  EscSequence createSET_HEADER(String ReceiptHeader) {
    // Callers must use the five-line createSET_HEADER overload instead.
    throw new UnsupportedOperationException("firmware command SET_HEADER with 1 argument is not supported anymore on TH230-FFC");
  }

  /**
   * Creates the printer sequence creator that forwards to the TH230 one.
   */
  @Override
  protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
    // Each call constructs a new creator, and each creator holds its own PrinterSeqCreatorTH230
    // delegate.
    return new PrinterSeqCreatorRomaniaTH230();
  }
  
  /**
   * Adapter that passes UPOS escape sequence creation to a PrinterSeqCreatorTH230 and changes only
   * the inline barcode call. It is an inner, non-static class, so every instance belongs to an
   * enclosing command creator.
   */
  private class PrinterSeqCreatorRomaniaTH230 extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {

    /** Forward to PrinterSeqCreator of TH230. */
    protected final PrinterSeqCreatorTH230 printerSeqCreatorTH230 = new PrinterSeqCreatorTH230();
    
    /**
     * Symbologies in the case list are forwarded with all six arguments unchanged. Any other value
     * falls out of the switch without reaching the delegate.
     */
    @Override
    public String createPrintInlineBarcode(final int symbology, final int height, final int width, final int alignment, final int textPosition, final String code) {

      // only these symbologies are forwarded, all others are unsupported
      switch (symbology) {
        case 101:
        case 102:
        case 103:
        case 104:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 201:
          return printerSeqCreatorTH230.createPrintInlineBarcode(symbology, height, width, alignment, textPosition, code);
      }
      
      // Null marks an unsupported symbology here; no exception is thrown, so callers must check
      // for it.
      return null;
    }

    @Override
    public void reset() {
      // The wrapper keeps no state besides its delegate, so reset goes straight to it.
      printerSeqCreatorTH230.reset();
    }

    /* delegate all other calls to printerSeqCreatorTH230 */

    @Override
    public String createItalicModeSelection() {
      // This and the following mode selections return exactly the string the TH230 creator
      // produces.
      return printerSeqCreatorTH230.createItalicModeSelection();
    }

    @Override
    public String createCenterModeSelection() {
      return printerSeqCreatorTH230.createCenterModeSelection();
    }

    @Override
    public String createRightJustifyModeSelection() {
      return printerSeqCreatorTH230.createRightJustifyModeSelection();
    }

    @Override
    public String createNormalModeSelection() {
      return printerSeqCreatorTH230.createNormalModeSelection();
    }

    @Override
    public String createBoldModeSelection() {
      return printerSeqCreatorTH230.createBoldModeSelection();
    }

    @Override
    public String createDoubleHighAndWideModeSelection() {
      return printerSeqCreatorTH230.createDoubleHighAndWideModeSelection();
    }

    @Override
    public String createDoubleWideModeSelection() {
      return printerSeqCreatorTH230.createDoubleWideModeSelection();
    }

    @Override
    public String createDoubleHighModeSelection() {
      return printerSeqCreatorTH230.createDoubleHighModeSelection();
    }

    @Override
    public String createSingleHighAndWideModeSelection() {
      return printerSeqCreatorTH230.createSingleHighAndWideModeSelection();
    }

    @Override
    public String createUnderlineModeSelection(int thickness) {
      // The thickness is passed on without range checking.
      return printerSeqCreatorTH230.createUnderlineModeSelection(thickness);
    }
    
    @Override
    public String createPrintBitmap(int bitmapNumber) {
      // The bitmap number is passed on without range checking.
      return printerSeqCreatorTH230.createPrintBitmap(bitmapNumber);
    }
    
  }

  /** No command for this device; always returns null. */
  public EscSequence createGET_DEVICE_CONNECTED(int deviceIndex) {
    // Returns null for every deviceIndex, so callers must handle a null EscSequence instead of
    // sending one.
    return null;
  }

  EscSequence createSPECIAL_CMD_RESTART() {
    // Restart is built by commonCmds, with nothing Romania-specific added.
    return commonCmds.createSPECIAL_CMD_RESTART();
  }
  
  /**
  * @see CmdAssembler
  */
  EscSequence createARTICLE_FUEL_SELL(String ArticleName, String TaxName, String SinglePrice, String RoadTax, String Quantity, String VATCategory, String ArticleCategory) {
    // The fuel sale maps both ArticleName and TaxName to the OEM codepage. Price, road tax,
    // quantity and both categories pass through unchanged, and the six-parameter base overload
    // throws.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_FUEL_SELL);
   return new EscSequence(cmdSet().ARTICLE_FUEL_SELL, 
                          assembler.start()
                                   .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                                   .insertParameter("TaxName", cmdSet().mapToOEMCodepage(TaxName))
                                   .insertParameter("SinglePrice", SinglePrice)
                                   .insertParameter("RoadTax", RoadTax)
                                   .insertParameter("Quantity", Quantity)
                                   .insertParameter("VATCategory", VATCategory)
                                   .insertParameter("ArticleCategory", ArticleCategory)
                                   .end());
 }

  /**
  * @see CmdAssembler
  */
  EscSequence createARTICLE_VOID(String ArticleName, String SinglePrice, String VATCategory, String ArticleCategory) {
    // Voids an article line: the name is mapped to the OEM codepage and the other three values are
    // unchanged. Unlike the sale, it has no quantity parameter.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_VOID);
   return new EscSequence(cmdSet().ARTICLE_VOID, 
                          assembler.start()
                                   .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                                   .insertParameter("SinglePrice", SinglePrice)
                                   .insertParameter("VATCategory", VATCategory)
                                   .insertParameter("ArticleCategory", ArticleCategory)
                                   .end());
 }

  /**
  * @see CmdAssembler
  */
 EscSequence createARTICLE_FUEL_VOID(String ArticleCategory) {
   // Only the article category is sent for the fuel void. The parameterless base variant throws.
   final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_FUEL_VOID);
  return new EscSequence(cmdSet().ARTICLE_FUEL_VOID, 
                         assembler.start()
                                  .insertParameter("ArticleCategory", ArticleCategory)
                                  .end());
}
  
  /**
   * @see CmdAssembler
   */
  EscSequence createARTICLE_DISCOUNT(String DiscountValue, String VATCategory, String ArticleCategory, String PrintLinePre) {
    // PrintLinePre is the only optional parameter and is inserted last, after the article
    // category.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT);
    return new EscSequence(cmdSet().ARTICLE_DISCOUNT, 
                           assembler.start().insertParameter("DiscountValue", DiscountValue)
                                            .insertParameter("VATCategory", VATCategory)
                                            .insertParameter("ArticleCategory", ArticleCategory)
                                            .insertOptionalParameter("PrintLinePre", PrintLinePre)
                                            .end());

  }

  EscSequence createARTICLE_DISCOUNT_VOID(String DiscountValue, String VATCategory, String ArticleCategory) {
    // The void form drops PrintLinePre and keeps the other three parameters in the same sequence
    // as createARTICLE_DISCOUNT.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_DISCOUNT_VOID);
    return new EscSequence(cmdSet().ARTICLE_DISCOUNT_VOID, 
                           assembler.start().insertParameter("DiscountValue", DiscountValue)
                                            .insertParameter("VATCategory", VATCategory)
                                            .insertParameter("ArticleCategory", ArticleCategory)
                                            .end());
  }
  
  EscSequence createARTICLE_SURCHARGE(String SurchargeValue, String VATCategory, String ArticleCategory, String PrintLinePre) {
    // Same layout as createARTICLE_DISCOUNT, with SurchargeValue in place of DiscountValue and
    // PrintLinePre again optional and last.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE);
    return new EscSequence(cmdSet().ARTICLE_SURCHARGE, 
                           assembler.start().insertParameter("SurchargeValue", SurchargeValue)
                                            .insertParameter("VATCategory", VATCategory)
                                            .insertParameter("ArticleCategory", ArticleCategory)
                                            .insertOptionalParameter("PrintLinePre", PrintLinePre)
                                            .end());
  }

  EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue, String VATCategory, String ArticleCategory) {
    // Void form of the surcharge, again without PrintLinePre.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_SURCHARGE_VOID);
    return new EscSequence(cmdSet().ARTICLE_SURCHARGE_VOID, 
                           assembler.start().insertParameter("SurchargeValue", SurchargeValue)
                                            .insertParameter("VATCategory", VATCategory)
                                            .insertParameter("ArticleCategory", ArticleCategory)
                                            .end());
  }

  EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory, String ArticleCategory) {
    // Return of an article. Only the name is mapped to the OEM codepage.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN);
    return new EscSequence(cmdSet().ARTICLE_RETURN, 
                           assembler.start()
                                    .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                                    .insertParameter("SinglePrice", SinglePrice)
                                    .insertParameter("VATCategory", VATCategory)
                                    .insertParameter("ArticleCategory", ArticleCategory)
                                    .end());
  }
  
  EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory, String ArticleCategory) {
    // Same four parameters and mapping as createARTICLE_RETURN, under the ARTICLE_RETURN_VOID id.
    final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().ARTICLE_RETURN_VOID);
    return new EscSequence(cmdSet().ARTICLE_RETURN_VOID, 
                           assembler.start()
                                    .insertParameter("ArticleName", cmdSet().mapToOEMCodepage(ArticleName))
                                    .insertParameter("SinglePrice", SinglePrice)
                                    .insertParameter("VATCategory", VATCategory)
                                    .insertParameter("ArticleCategory", ArticleCategory)
                                    .end());
  }

  /**
   * From here to the end of the class, each method overrides a base-class variant that lacks
   * ArticleCategory and throws with PROGRAMMING_ERROR_MSG. The builders above that take an
   * ArticleCategory replace them.
   */
  @Override
  EscSequence createARTICLE_SELL(String ArticleName, String SinglePrice, String Quantity, String VATCategory, String PrintLinePost) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  
  @Override
  EscSequence createARTICLE_FUEL_SELL(String ArticleName, String TaxName, String SinglePrice, String RoadTax, String Quantity, String VATCategory) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  
  @Override
  EscSequence createARTICLE_VOID(String ArticleName, String SinglePrice, String VATCategory) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
 
  @Override
  EscSequence createARTICLE_FUEL_VOID() {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  
  @Override
  EscSequence createARTICLE_DISCOUNT(String DiscountValue, String VATCategory, String PrintLinePre) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  
  @Override
  EscSequence createARTICLE_DISCOUNT_VOID(String DiscountValue, String VATCategory) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  
  @Override
  EscSequence createARTICLE_SURCHARGE(String SurchargeValue, String VATCategory, String PrintLinePre) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);

  }

  @Override
  EscSequence createARTICLE_SURCHARGE_VOID(String SurchargeValue, String VATCategory) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);

  }

  @Override
  EscSequence createARTICLE_RETURN(String ArticleName, String SinglePrice, String VATCategory) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  
  @Override
  EscSequence createARTICLE_RETURN_VOID(String ArticleName, String SinglePrice, String VATCategory) {
    throw new UnsupportedOperationException(PROGRAMMING_ERROR_MSG);
  }
  



}
