/*
 * Turns JavaPOS fiscal printer calls into escape-sequence command lists for a Greek fiscal
 * printer, and answers the capability, data and totalizer queries that the base printer class
 * defines. Each prepare method builds a new list of EscSequence objects through the
 * CmdCreatorGreece that a subclass supplies. The usual shape is a restricted free-print line for
 * any pre-line, then one article, subtotal, total or tender command. Most read paths send one
 * query synchronously, take the last ESCs answer and pick a parameter or raw bytes out of it.
 * Amounts are divided or multiplied by 100 on the way, and one private flag set by directIO 501
 * changes how the next type-1 item adjustment is built.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

/** Abstract class to handle common Greece specific fiscal printer commands, like print receipt or setting the VAT table. */
public abstract class WNFiscalPrinterGreece extends WNFiscalPrinter {

  /**
   * Used both as the reported VAT rate count and as the fixed number of table entries read by
   * prepareVATTableSetCmd (indices 0 to 4), so the two must stay in step.
   */
  protected static final int NUM_VAT_RATES = 5;

  /**
   * Reported through getQuantityDecimalPlaces; because mapUPOSQuantityToMFCQuantity is the
   * identity, the printer receives the UPOS quantity with this many implied decimals unchanged.
   */
  protected static final int QUANTITY_DECIMAL_PLACES = 3;

  /** Maximum number of header lines supported */
  protected static final short NUMBER_HEADER_LINES = 6;

  /**
   * With the name-based constructor this is a separate logger for this class; with the
   * instance-based constructor it is the same instance the base class was given.
   */
  private final WNLogger logger;

  /** Standard logger for fiscal printer classes.
   * 
   * @param loggerBaseName
   *          the logger name (from driver configuration) */
  protected WNFiscalPrinterGreece(String loggerBaseName) {
    // The base class is built first, so its own logger exists before this class derives a child
    // logger from the same base name.
    super(loggerBaseName);
    logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterGreece.class.getSimpleName());
  }

  /** Constructor using a given logger instance
   * 
   * @param logger
   *          the logger instance */
  protected WNFiscalPrinterGreece(WNLogger logger) {
    super(logger);
    this.logger = logger;
  }

  /**
   * Private and only changed in this class: set by directIO 501 and cleared only when a type-1
   * item adjustment or a type-1 item adjustment void consumes it, so it stays set across other
   * calls until one of those two happens.
   */
  private boolean couponProcessingRequested = false;

  /**
   * Final so that every command the base class creates comes from the Greece-specific creator;
   * cmdCreator() and cmdCreatorGreece() therefore return the same object.
   */
  @Override
  protected final CmdCreator cmdCreator() {
    return cmdCreatorGreece();
  }

  protected abstract CmdCreatorGreece cmdCreatorGreece();


  /**
   * Handles the two Greece-specific commands locally and passes every other command number, with
   * its arguments unchanged, to the base implementation.
   */
  @Override
  public void directIO(int command, int[] data, Object obj) throws JposException {
    switch (command) {
      case 501:
        // the next item adjustment is processed as coupon
        couponProcessingRequested = true;
        break;
      // Needs at least two ints in data; a null or shorter array is rejected with JPOS_E_ILLEGAL
      // before anything is sent to the printer.
      case 901:
        // block to block report, data[0] and data[1] give the block range
        if (data == null || data.length < 2)
          throw new JposException(JPOS_E_ILLEGAL,
                                  "directIO(" + command + "): for parameter 'data' an array size of 2 is expected");
        // In soft-copy mode the report command gets an extra fixed argument and, after the
        // synchronous call returns, the soft copy file is written; the order matters because the
        // file is written only once the report has been processed.
        if (performSoftCopy) {
          cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(Integer.toString(data[0]),
                                                                               Integer.toString(data[1]),
                                                                               "16"));
          writeSoftCopyFile(softCopyFileName);
        } else
          cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(Integer.toString(data[0]),
                                                                               Integer.toString(data[1])));
        break;
      default:
        super.directIO(command, data, obj);
    }
  }

  /**
   * Two decimals on the printer side, which matches mapUPOSPriceToMFCPrice dropping two digits
   * from the four-decimal UPOS currency value.
   */
  @Override
  protected final int amountDecimalPlaces() {
    return 2;
  }

  @Override
  public final boolean getCapAdditionalHeader() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapAdditionalTrailer() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapAmountAdjustment() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapChangeDue() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapCheckTotal() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapSetCurrency() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapEmptyReceiptIsVoidable() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapFiscalReceiptType() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapFixedOutput() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapHasVatTable() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapMultiContractor() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapOnlyVoidLastItem() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapOrderAdjustmentFirst() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapPercentAdjustment() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapPositiveAdjustment() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapPositiveSubtotalAdjustment() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapPostPreLine() throws JposException {
    return true;
  }

  @Override
  public final int getCapPowerReporting() throws JposException {
    return 0;
  }

  @Override
  public final boolean getCapReservedWord() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapSetHeader() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapSetPOSID() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapSetStoreFiscalID() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapSetVatTable() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapSubAmountAdjustment() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapSubPercentAdjustment() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapSubtotal() throws JposException {
    return true;
  }

  @Override
  public final boolean getCapTotalizerType() throws JposException {
    return true;
  }
  
  @Override
  public final boolean getCapValidateJournal() throws JposException {
    return false;
  }

  @Override
  public final boolean getCapXReport() throws JposException {
    return true;
  }

  /**
   * Fixed country code for this driver family; final, so subclasses cannot report another.
   */
  @Override
  public final int getCountryCode() throws JposException {
    return 2;
  }

  @Override
  public final int getNumHeaderLines() throws JposException {
    return NUMBER_HEADER_LINES;
  }

  @Override
  public final int getNumTrailerLines() throws JposException {
    return 0;
  }

  @Override
  public final int getNumVatRates() throws JposException {
    return NUM_VAT_RATES;
  }

  @Override
  public final int getQuantityDecimalPlaces() throws JposException {
    return QUANTITY_DECIMAL_PLACES;
  }

  /**
   * Reports no practical upper limit on quantity length; the only quantity check in this class is
   * isSupportedQuantity rejecting negative values.
   */
  @Override
  public final int getQuantityLength() throws JposException {
    return Integer.MAX_VALUE;
  }

  /**
   * Empty because getCapReservedWord reports false, so no reserved word is printed.
   */
  @Override
  public final String getReservedWord() throws JposException {
    return "";
  }

  /**
   * Accepts six categories, 0 through 5 inclusive, one more than NUM_VAT_RATES; for example 5
   * passes and 6 or -1 is rejected.
   */
  @Override
  protected final boolean isSupportedVATCategory(int vatCategory) {
    return vatCategory >= 0 && vatCategory <= 5;
  }

  /**
   * Together with the two prepare methods below returning null, this class builds no command
   * sequence to begin or end a non-fiscal ticket.
   */
  @Override
  protected final boolean nonFiscalTicketOpened() {
    return false;
  }

  @Override
  protected final List<EscSequence> prepareBeginNonFiscalCmds() {
    return null;
  }

  @Override
  protected final List<EscSequence> prepareEndNonFiscalCmds() {
    return null;
  }

  /**
   * The fiscalState argument is not used; every free-print line goes out as one restricted
   * free-print command on the station from prepareFiscalReceiptStation.
   */
  @Override
  protected final List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, int fiscalState) {
    List<EscSequence> cmdList = new ArrayList<>(1);
    cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), message));
    return cmdList;
  }

  /**
   * Sends the header only if one has been set and always ends with the day-begin command; the
   * trailer argument is not used here.
   */
  @Override
  protected final List<EscSequence> prepareBeginDayCmds(boolean printHeader, FiscalHeader fiscalHeader, FiscalTrailer fiscalTrailer) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (fiscalHeader.hasBeenSet()) {
      StringBuilder header = new StringBuilder();
      // Always emits exactly six newline-terminated lines, using an empty line for an unset entry
      // so that each line keeps its position; for example, "A" at index 0 and nothing else gives
      // "A\n\n\n\n\n\n".
      for (int i = 0; i < NUMBER_HEADER_LINES; i++) {
        String headerLine = fiscalHeader.getHeaderLine(i);
        if (headerLine != null) {
          header.append(headerLine).append("\n");
        } else
          header.append("\n");
      }
      cmdList.add(cmdCreatorGreece().createSET_HEADER(header.toString()));
    }
    // TODO: fiscalTrailer is ignored for Greece?
    if (POSID() == null)
      logger.warn("Warning: POSID not set!!");

    cmdList.add(cmdCreatorGreece().createDAY_BEGIN(POSID()));
    return cmdList;
  }

  /**
   * The sign of the amount chooses the command, and the printer always receives a non-negative
   * value: -500 becomes cash-out "500", 500 becomes cash-in "500", and zero counts as cash-in.
   */
  @Override
  protected final List<EscSequence> preparePrintRecCashCmds(long amount) {
    List<EscSequence> cmdList = new ArrayList<>(1);
    if (amount < 0)
      cmdList.add(cmdCreatorGreece().createSPECIAL_CASH_OUT(Long.toString(-amount)));
    else
      cmdList.add(cmdCreatorGreece().createSPECIAL_CASH_IN(Long.toString(amount)));
    return cmdList;
  }

  /**
   * Type 1 is built as an article discount, or as a coupon when the directIO 501 flag is set; type
   * 2 as a surcharge; type 5 always as a coupon. Any other type is only logged, so the caller gets
   * back a list holding at most the pre-line and no exception.
   */
  @Override
  protected final List<EscSequence> preparePrintRecItemAdjustmentCmds(int adjustmentType, String description, long adjustment,
                                                                      int vatInfo, String preLine) {
    List<EscSequence> cmdList = new ArrayList<>(2);

    // Only null is skipped here, so an empty pre-line still produces a free-print command, whereas
    // the subtotal and weight item methods also skip empty strings.
    if (preLine != null)
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), preLine));

    switch (adjustmentType) {
      case 1:
        if (couponProcessingRequested) {
          cmdList.add(cmdCreatorGreece().createARTICLE_COUPON(Long.toString(adjustment), Integer.toString(vatInfo), description));
          // Clearing the flag right after use limits one directIO 501 call to a single coupon; a
          // later type-1 adjustment becomes a normal discount again.
          couponProcessingRequested = false;
        }

        else
          cmdList.add(cmdCreatorGreece().createARTICLE_DISCOUNT(Long.toString(adjustment), Integer.toString(vatInfo), description));
        break;
      case 2:
        cmdList.add(cmdCreatorGreece().createARTICLE_SURCHARGE(Long.toString(adjustment), Integer.toString(vatInfo), description));
        break;
      // Type 5 gives a coupon regardless of the flag and leaves the flag as it is, so a pending
      // 501 request still waits for the next type-1 adjustment.
      case 5:
        cmdList.add(cmdCreatorGreece().createARTICLE_COUPON(Long.toString(adjustment), Integer.toString(vatInfo), description));
        break;
      default:
        logger.warn("preparePrintRecItemAdjustment(): Warning - unsupported adjustment type: %d", adjustmentType);
    }
    return cmdList;
  }

  /**
   * Only the description, total price, VAT info and the pre- and post-lines reach the printer;
   * quantity, unit price and unit name are not sent, so the price must already be the line total.
   */
  @Override
  protected List<EscSequence> preparePrintRecItemCmds(String description, long price, int quantity, int vatInfo, long unitPrice,
                                                      String unitName, String preLine, String postLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    cmdList.add(cmdCreatorGreece().createARTICLE_SELL(description,
                                                      Long.toString(price),
                                                      Integer.toString(vatInfo),
                                                      preLine,
                                                      postLine));
    return cmdList;
  }

  /**
   * Both type 1 and type 5 void a subtotal discount and type 2 voids a surcharge; any other type
   * is logged and leaves only the optional pre-line in the list.
   */
  @Override
  protected final List<EscSequence>
          preparePrintRecSubtotalAdjustVoidCmds(int adjustmentType,
                                                long mfcAmount, String preLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (preLine != null && preLine.length() > 0)
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), preLine));

    switch (adjustmentType) {
      case 1:
      case 5:
        cmdList.add(cmdCreatorGreece().createSUBTOTAL_DISCOUNT_VOID(Long.toString(mfcAmount)));
        break;
      case 2:
        cmdList.add(cmdCreatorGreece().createSUBTOTAL_SURCHARGE_VOID(Long.toString(mfcAmount)));
        break;
      default:
        logger.warn("preparePrintRecSubtotalAdjustVoidCmds(): Warning - unsupported adjustment type: %d", adjustmentType);

    }
    return cmdList;
  }

  /**
   * Builds no commands, which matches getCapChangeDue reporting false.
   */
  @Override
  protected final List<EscSequence> preparePrintRecTotalChangeDueCmds(long totalValue, long accumulatedPayment, String description) {
    return EMPTY_CMD_LIST;
  }

  /**
   * With no payment and a non-zero total, only the total line is sent, and the pending post-line
   * is attached to it. Otherwise the total line goes without a post-line and a tender follows. For
   * example, total 1000 with payment 0 gives one total line; total 1000 with payment 1000 gives a
   * total line plus tender "1000"; total 0 with payment 0 gives a total line plus tender "0".
   */
  @Override
  protected final List<EscSequence> preparePrintRecTotalCmds(long total, long actualPayment, String description) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (actualPayment == 0 && total != 0)
      cmdList.add(cmdCreatorGreece().createTOTAL_LINE(Long.toString(total), consumePostLine()));
    else {
      cmdList.add(cmdCreatorGreece().createTOTAL_LINE(Long.toString(total), null));
      // The actual payment is passed as both the accumulated and the actual payment, since the
      // tender method uses only the latter.
      cmdList.addAll(preparePrintRecTotalPaymentCmds(total, actualPayment, actualPayment, description));
    }
    return cmdList;
  }

  /**
   * Total and accumulated payment are not used; a negative payment voids a tender of its absolute
   * value (-300 gives tender void "300"), and zero or a positive payment becomes a tender line.
   */
  @Override
  protected List<EscSequence> preparePrintRecTotalPaymentCmds(long total, long accumulatedPayment, long actualPayment,
                                                              String paymentDescription) {

    List<EscSequence> cmdList = new ArrayList<>();
    if (actualPayment < 0)
      cmdList.add(cmdCreatorGreece().createTENDER_VOID(Long.toString(-actualPayment), paymentDescription));
    else
      cmdList.add(cmdCreatorGreece().createTENDER_LINE(Long.toString(actualPayment), paymentDescription));

    return cmdList;
  }

  /**
   * Same type mapping as the subtotal void: types 1 and 5 give a subtotal discount and type 2 a
   * surcharge, each carrying the description. Unsupported types are only logged.
   */
  @Override
  protected final List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(int adjustmentType, String description, long mfcAmount,
                                                                          String preLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (preLine != null && preLine.length() > 0)
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), preLine));

    switch (adjustmentType) {
      case 1:
      case 5:
        cmdList.add(cmdCreatorGreece().createSUBTOTAL_DISCOUNT(Long.toString(mfcAmount), description));
        break;
      case 2:
        cmdList.add(cmdCreatorGreece().createSUBTOTAL_SURCHARGE(Long.toString(mfcAmount), description));
        break;
      default:
        logger.warn("preparePrintRecSubtotalAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);

    }
    return cmdList;
  }

  /**
   * Prints the description as a restricted free-print line before the void-all command, so the
   * reason appears on the receipt ahead of the cancellation.
   */
  @Override
  protected final List<EscSequence> preparePrintRecVoidCmds(String description) {
    List<EscSequence> cmdList = new ArrayList<>(2);
    cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), description));
    cmdList.add(cmdCreator().createSPECIAL_ALL_VOID());
    return cmdList;
  }

  @Override
  protected final boolean scaleLineBuildingRequired() {
    return true;
  }

  /**
   * Unlike preparePrintRecItemCmds, the pre-line is printed as its own free-print command and the
   * scale line takes the pre-line slot of ARTICLE_SELL; quantity, unit price, unit name and the
   * UPOS unit price are not sent.
   */
  @Override
  protected final List<EscSequence> preparePrintRecWeightItemCmds(String description, long price, int quantity, int vatInfo,
                                                                 long unitPrice, String unitName, String scaleLine,
                                                                 String preLine, String postLine, long uposUnitPrice) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (preLine != null && preLine.length() > 0)
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), preLine));

    cmdList.add(cmdCreatorGreece().createARTICLE_SELL(description,
                                                      Long.toString(price),
                                                      Integer.toString(vatInfo),
                                                      scaleLine,
                                                      postLine));
    return cmdList;
  }

  @Override
  protected final List<EscSequence> preparePrintXReportCmds() {
    List<EscSequence> cmdList = new ArrayList<>(1);
    cmdList.add(cmdCreatorGreece().createDAY_REPORTX());
    return cmdList;
  }

  /**
   * Quantity and unit data are not part of the return command; the pre-line is passed straight to
   * the creator, including null or empty values.
   */
  @Override
  protected final List<EscSequence> preparePrintRecRefundCmds(String description, long mfcAmount, int vatInfo, String preLine) {
    List<EscSequence> cmdList = new ArrayList<>();

    cmdList.add(cmdCreatorGreece().createARTICLE_RETURN(description, Long.toString(mfcAmount), Integer.toString(vatInfo),
                                                        preLine));

    return cmdList;
  }


  /**
   * The pre-line goes out as a separate free-print command only when non-empty, and
   * ARTICLE_RETURN_VOID itself carries no pre-line.
   */
  @Override
  protected final List<EscSequence> preparePrintRecRefundVoidCmds(String description, long mfcAmount, int vatInfo, String preLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (preLine != null && preLine.length() > 0)
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), preLine));

    cmdList.add(cmdCreatorGreece().createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount), Integer.toString(vatInfo)));

    return cmdList;
  }

  /**
   * The amount is not used; the subtotal command carries only the post-line, and the printer works
   * out the subtotal itself.
   */
  @Override
  protected final List<EscSequence> prepareSubtotalCommands(long amount, String postLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    cmdList.add(cmdCreatorGreece().createSUBTOTAL_LINE(postLine));
    return cmdList;
  }

  /**
   * Mirrors preparePrintRecItemAdjustmentCmds, including consuming the coupon flag for type 1. The
   * description is always printed first as a free-print line, and the preLine argument is not
   * used.
   */
  @Override
  protected final List<EscSequence>
          preparePrintItemAdjustmentVoidCmds(String description,
                                              int adjustmentType, long adjustment, int vatInfo, String preLine) {
    List<EscSequence> cmdList = new ArrayList<>();

    cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), description));

    switch (adjustmentType) {
      case 1:
        if (couponProcessingRequested) {
          cmdList.add(cmdCreatorGreece().createARTICLE_COUPON_VOID(Long.toString(adjustment), Integer.toString(vatInfo)));
          couponProcessingRequested = false;
        }

        else
          cmdList.add(cmdCreatorGreece().createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), Integer.toString(vatInfo)));
        break;
      case 2:
        cmdList.add(cmdCreatorGreece().createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), Integer.toString(vatInfo)));
        break;
      case 5:
        cmdList.add(cmdCreatorGreece().createARTICLE_COUPON_VOID(Long.toString(adjustment), Integer.toString(vatInfo)));
        break;
      default:
        logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);

    }

    return cmdList;
  }
  
  /**
   * The fixed fiscal state has no effect because prepareFreePrintOnFiscalReceipt does not use it;
   * the result is one restricted free-print command.
   */
  protected List<EscSequence> prepareFreePrintBeforeTotal(String printLine) {
    return prepareFreePrintOnFiscalReceipt(printLine, 2);
  }

  /**
   * Reads the whole rate list from the printer and picks the entry at vatID, so vatID must be
   * below the returned parameter count. The value is parsed as a whole number and multiplied by
   * 100, so "23" becomes 2300.
   */
  @Override
  protected final int readVatRate(int vatID) throws JposException {
    int vatRate = 0;
    try {
      List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_VAT_RATES());
      MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getVatEntry(): getting VAT rates failed");
      // A short or empty answer is first turned into the exception that the printer's error
      // answers describe, if there is one; only if that gives nothing is a generic parameter-count
      // failure thrown.
      if (!answer.hasParameters() || answer.parameterCount() <= vatID) {
        JposException e = createJposExceptionFrom(answerList);
        if (e != null)
          throw e;
        else
          throw new JposException(JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, wrong parameter count");
      }
      vatRate = Integer.parseInt(answer.parameter(vatID)) * 100;
    } catch (NumberFormatException e) {
      throw new JposException(JPOS_E_FAILURE,
                              "getVatEntry(): wrong ESCs answer received, VAT rate number format wrong: " + e.getMessage());
    }
    return vatRate;
  }

  /**
   * Reads exactly indices 0 to 4, so the table must hold at least NUM_VAT_RATES entries, as the
   * table from initVATTable does.
   */
  @Override
  protected final EscSequence prepareVATTableSetCmd(String[] vatTable) {
    return cmdCreatorGreece().createSET_VATRATES(vatTable[0], vatTable[1], vatTable[2], vatTable[3], vatTable[4]);
  }

  @Override
  protected final boolean isSupportedCurrency(int currency) {
    return false;
  }

  /**
   * Zero is accepted, and the identity mapping below passes any accepted value to the printer
   * unchanged.
   */
  @Override
  protected final boolean isSupportedQuantity(int mfcQuantity) {
    return mfcQuantity >= 0;
  }

  @Override
  protected final int mapUPOSQuantityToMFCQuantity(int quantity) {
    return quantity;
  }

  /**
   * Needs at least 17 characters, otherwise returns null; fields at 9-10, 12-13 and 15-16 become
   * the first eight output digits with a hard-coded "20" century, and fields at 0-1 and 3-4
   * follow. For example, "14:30" at 0..4 and "25.12.23" at 9..16 give "251220231430".
   */
  @Override
  protected final String mapMfcDateTimeToUPOSDateTime(String mfcDateTime) {
    if (mfcDateTime != null && mfcDateTime.length() >= 17) {
      StringBuilder resultDate = new StringBuilder(12);
      resultDate.append(mfcDateTime.substring(9, 11))
                .append(mfcDateTime.substring(12, 14))
                .append("20")
                .append(mfcDateTime.substring(15, 17))
                .append(mfcDateTime.substring(0, 2))
                .append(mfcDateTime.substring(3, 5));
      return resultDate.toString();
    } else
      return null;
  }

  /**
   * Integer division truncates the two lowest UPOS digits, so 12345 becomes 123 and the remainder
   * 45 is lost.
   */
  @Override
  protected final long mapUPOSPriceToMFCPrice(long price) {
    return price / 100;
  }
 
  /**
   * Inverse scaling, so 123 becomes 12300; a round trip keeps only values whose last two UPOS
   * digits are zero.
   */
  @Override
  protected long mapMFCPriceToUPOSPrice(long mfcPrice) {
    return mfcPrice * 100;
  }

  @Override
  public void getData(int dataItems, int[] optArgs, String[] data) throws JposException {
    super.getData(dataItems, optArgs, data);
  }

  /**
   * Picks one data item by number, usually by sending one query and reading one parameter or raw
   * bytes of the last ESCs answer. Some items return fixed strings without asking the printer, and
   * unsupported items throw JPOS_E_ILLEGAL.
   */
  @Override
  protected String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {
    switch (dataItems) {
      case 1:
      case 4:
        // Items 1 and 4 share the receipt totalizer query and differ only in the parameter index,
        // 0 or 5.
        List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_RECEIPT_TOTALIZER());
        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(CURRENT_TOTAL) failed");
        if (answer.hasParameters()) {
          switch (dataItems) {
            case 1:
              return answer.parameter(0);
            case 4:
              return answer.parameter(5);
            default:
              throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
          }
        } else
          throw new JposException(JPOS_E_FAILURE, "getData(CURRENT_TOTAL) failed - wrong ESC s answer");

      case 2:
        answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_TOTALIZER());
        answer = CmdProcessor.lastESCsAnswer(answerList, "getData(DAILY_TOTAL) failed");
        if (answer.hasParameters()) {
          return answer.parameter(0);
        } else
          throw new JposException(JPOS_E_FAILURE, "getData(DAILY_TOTAL) failed - wrong ESC s answer");

      case 3:
        answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_FISCAL_CNT());
        answer = CmdProcessor.lastESCsAnswer(answerList, "getData(RECEIPT_NUMBER) failed");
        // Requires at least ten parameters even though only index 1 is returned.
        if (answer.hasParameters() && answer.parameterCount() >= 10) {
          return answer.parameter(1);
        } else
          throw new JposException(JPOS_E_FAILURE, "getData(GD_RECEIPT_NUMBER) failed - wrong ESC s answer");

      case 5:
      case 6:
      case 12:
        throw new JposException(JPOS_E_ILLEGAL, "not supported");

      case 7:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        // block counters are read as 16 bit big endian values from the memory format answer
        answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createTEST_MFMEM_FORMAT());
        answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
        switch (dataItems) {
          case 7:
            // Unlike the other counters, this one adds 1 to the two-byte value; bytes 0x01 and
            // 0x02 give 1 + 256 + 2 = 259. Masking each byte with 0xff keeps it in 0..255.
            int value = 1 + ((answer.answerByte(15) & 0xff) * 256) + (answer.answerByte(16) & 0xff);
            return Integer.toString(value);
          case 13:
            value = ((answer.answerByte(19) & 0xff) * 256) + (answer.answerByte(20) & 0xff);
            return Integer.toString(value);
          case 14:
            // Items 14 and 15 are fixed answers and need no data from the memory-format answer
            // fetched above.
            return "0";
          case 15:
            return "1";
          case 16:
            value = ((answer.answerByte(21) & 0xff) * 256) + (answer.answerByte(22) & 0xff);
            return Integer.toString(value);
          case 17:
            value = ((answer.answerByte(17) & 0xff) * 256) + (answer.answerByte(18) & 0xff);
            return Integer.toString(value);
          default:
            throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
        }

      case 8:
        answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_GRAND_NETTO_SALES());
        answer = CmdProcessor.lastESCsAnswer(answerList, "getData(GRAND_TOTAL) failed");
        if (answer.hasParameters() && answer.parameterCount() >= 2) {

          try {
            long grandTotal = 0;

            // The grand total is the sum of the first two answer parameters, so "1000" and "250"
            // give "1250"; a long value allows large lifetime sums.
            for (int i = 0; i < 2; i++) {
              grandTotal += Long.parseLong(answer.parameter(i));
            }
            return Long.toString(grandTotal);
          } catch (NumberFormatException e) {
            throw new JposException(JPOS_E_FAILURE, "getData(GRAND_TOTAL) failed - number parsing error: " + e.getMessage());
          }

        } else
          throw new JposException(JPOS_E_FAILURE, "getData(GRAND_TOTAL) failed - wrong ESC s answer");

      case 9:
        // the printer id is the serial number in bytes 42..53 of the MFC_INFO answer
        answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createMFC_INFO());
        answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");
        // The serial number is taken as twelve single-byte characters, one per byte, so the answer
        // must be at least 54 bytes long.
        if (answer.answerLength() < 54) {
          throw new JposException(JPOS_E_FAILURE, "getData(PRINTER_ID): wrong answer for MFC_INFO (too small)");
        }
        StringBuilder result = new StringBuilder(12);
        for (int i = 42; i < 54; i++)
          result.append((char) (answer.answerByte(i) & 0xff));

        return result.toString();

      case 10:
        // Uses the firmware version read by the base class, in the string form of its toString.
        return readFirmwareVersion().toString();

      case 11:
      case 23:
      case 25:
        throw new JposException(JPOS_E_ILLEGAL, "not supported");

      case 18:
      case 19:
      case 22:
      case 24:
        // These items always report zero without querying the printer.
        return "0";

      case 20:
        answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_FISCAL_CNT());
        answer = CmdProcessor.lastESCsAnswer(answerList, "getData(FISCAL_REC*) failed");
        // Uses the same day fiscal counter query and the same parameter index as item 3, but with
        // a looser parameter-count check.
        if (answer.hasParameters() && answer.parameterCount() >= 1) {
          return answer.parameter(1);
        } else
          throw new JposException(JPOS_E_FAILURE, "getData(FISCAL_REC*) failed - wrong ESC s answer");

      case 26:
        // only available if CapPredefinedPaymentLines is true
        throw new JposException(JPOS_E_ILLEGAL, "due to CapPredefinedPaymentLines is false");

      case 27:
        throw new JposException(JPOS_E_ILLEGAL, "not supported");

      // optArgs must hold at least one element; only its first value selects the fixed answer
      // string, and any value not listed below is rejected with JPOS_E_ILLEGAL.
      case 28:
        switch (optArgs[0]) {
          case 1:
            return "22";
          case 2:
            return "31";
          case 3:
          case 4:
          case 5:
          case 6:
            return "0";
          case 7:
          case 8:
            return "22";
          case 9:
            return "31";
          case 10:
            return "21";
          case 12:
            return "22";
          default:
            throw new JposException(JPOS_E_ILLEGAL, "getData(): unknown optArgs constant: " + optArgs[0]);
        }
      default:
        throw new JposException(JPOS_E_ILLEGAL, "getData(): unknown dataItem constant: " + dataItems);
    }
  }

  @Override
  public void getTotalizer(int vatID, int optArg, String[] data) throws JposException {
    super.getTotalizer(vatID, optArg, data);
  }

  /**
   * The totalizer type chooses the grand, day or receipt branch, and optArg chooses the query and
   * parameter; a type other than 2, 3 or 4 falls through and returns an empty string.
   */
  @Override
  protected String readTotalizer(int vatID, int optArg, int totalizerType, int contractorID) throws JposException {
    if (totalizerType == 4) {
      // grand totalizers
      List<MFC.Answer> answerList = null;
      switch (optArg) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
          throw new JposException(JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
        // Returns parameter 0 only when at least two parameters came back; otherwise the break
        // leads to the shared error handling below the switch.
        case 2:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_GRAND_NETTO_SALES());
          MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting NET totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 2) {
            return answer.parameter(0);
          }
          break;
        case 16:
        case 17:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_GRAND_VAT_AMOUNT());
          answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting VAT AMOUNT totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 5) {
            // The VAT ID is used directly as the parameter index, so with the five-parameter check
            // it must be 0 to 4 to stay inside the answer.
            return answer.parameter(vatID);
          }
          break;
        default:
          throw new JposException(JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
      }

      // Reached only when a grand totalizer query returned too few parameters; the printer's own
      // error answer is preferred over the generic failure message.
      JposException e = createJposExceptionFrom(answerList);
      if (e != null)
        throw e;
      else
        throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");

    } else if (totalizerType == 2) {
      // day totalizers
      List<MFC.Answer> answerList = null;
      switch (optArg) {
        case 1:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_TOTALIZER());
          MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_GROSS day totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 7) {
            return answer.parameter(0);
          } else
            throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        case 2:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_NETTO_SALES());
          answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_NET day totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 5) {
            return answer.parameter(vatID);
          } else
            throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        // Day totalizer items 3, 8 and 14 all read one GET_DAY_TOTALIZER answer, taking parameters
        // 3, 5 and 4 respectively.
        case 3:
        case 8:
        case 14:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_TOTALIZER());
          answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 5) {
            switch (optArg) {
              case 3:
                return answer.parameter(3);
              case 8:
                return answer.parameter(5);
              case 14:
                return answer.parameter(4);
              default:
                throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
            }
          } else
            throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
          throw new JposException(JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
        case 16:
        case 17:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_VAT_AMOUNT());
          answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_VAT day totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 5) {
            return answer.parameter(vatID);
          } else
            throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        default:
          throw new JposException(JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
      }
    } else if (totalizerType == 3) {
      // receipt totalizers
      List<MFC.Answer> answerList = null;
      switch (optArg) {
        case 1:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_RECEIPT_BRUTTO_SALES());
          MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_GROSS day totalizers failed");
          // Indexes the answer by VAT ID after a check for only three parameters, so a VAT ID of 3
          // or more needs a longer answer than this check guarantees.
          if (answer.hasParameters() && answer.parameterCount() >= 3) {
            return answer.parameter(vatID);
          } else
            throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 16:
        case 17:
          throw new JposException(JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
        // Same parameter mapping as the day branch (3, 5 and 4), but read from the receipt
        // totalizer answer.
        case 3:
        case 8:
        case 14:
          answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_RECEIPT_TOTALIZER());
          answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
          if (answer.hasParameters() && answer.parameterCount() >= 5) {
            switch (optArg) {
              case 3:
                return answer.parameter(3);
              case 8:
                return answer.parameter(5);
              case 14:
                return answer.parameter(4);
              default:
                throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
            }
          } else
            throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        default:
          throw new JposException(JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
      }
    }
   return "";
  }

  @Override
  public boolean getCapReceiptNotPaid() throws JposException {
    return false;
  }

  @Override
  protected String preparePredefinedChangeDueDescription() {
    return "";
  }

  @Override
  protected List<EscSequence> preparePrintRecNotPaidCmds(String description, long mfcAmount) {
    return EMPTY_CMD_LIST;
  }

  @Override
  protected List<EscSequence> prepareSetCurrencyCmds(int newCurrency) {
    return EMPTY_CMD_LIST;
  }
  

  /**
   * Every rate starts as the four-character string "0000", and the array length follows the
   * argument, which callers keep at NUM_VAT_RATES or more for prepareVATTableSetCmd.
   */
  @Override
  protected String[] initVATTable(int numVatRates) {
    String[] vatTable = new String[numVatRates];
    for (int i = 0; i < vatTable.length; i++) {
      vatTable[i] = "0000";
    }
    return vatTable;
  }

  /**
   * Quantity, unit amount and unit name are dropped, so a refund of an item is sent as a plain
   * amount refund.
   */
  @Override
  protected final List<EscSequence> preparePrintRecItemRefundCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo,
                                                             long mfcUnitAmount, String unitName, String preLine) {
    return preparePrintRecRefundCmds(description, mfcAmount, vatInfo, preLine);
  }


  /**
   * Delegates with a null pre-line, so no free-print line comes before the return void.
   */
  @Override
  protected final List<EscSequence> preparePrintRecItemRefundVoidCmds(String description, long mfcAmount, int mfcQuantity,
                                                                 int vatInfo, long mfcUnitAmount, String unitName) {
    return preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo, null);
  }
  
  /**
   * The pre-line is printed on its own when non-empty, and the scale line takes the pre-line slot
   * of ARTICLE_RETURN.
   */
  @Override
  protected List<EscSequence> preparePrintRecWeightItemRefundCmds(String description, long mfcAmount, int mfcQuantity,
                                                                  int vatInfo, long mfcUnitAmount, String unitName,
                                                                  String scaleLine, String preLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (preLine != null && preLine.length() > 0)
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), preLine));

    cmdList.add(cmdCreatorGreece().createARTICLE_RETURN(description,
                                                        Long.toString(mfcAmount),
                                                        Integer.toString(vatInfo),
                                                        scaleLine));
    return cmdList;
  }

  
  /**
   * The scale line is always sent as a free-print command, even when null or empty, before the
   * return void; quantity and unit data are not sent.
   */
  @Override
  protected List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(String description, long mfcAmount,
                                                                      int mfcQuantity, int vatInfo,
                                                                      long mfcUnitAmount, String unitName,
                                                                      String scaleLine) {
    List<EscSequence> cmdList = new ArrayList<>();

    cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), scaleLine));
    cmdList.add(cmdCreatorGreece().createARTICLE_RETURN_VOID(description,
                                                             Long.toString(mfcAmount),
                                                             Integer.toString(vatInfo)));
    return cmdList;
  }

  
  /**
   * Pre- and post-lines each become a restricted free-print command only when non-empty, and they
   * surround the article void so the printed order matches the call order.
   */
  @Override
  protected List<EscSequence> preparePrintRecItemVoidCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo,
                                                          long mfcUnitPrice, String unitName, String preLine, String postLine) {
    List<EscSequence> cmdList = new ArrayList<>();
    if (preLine != null && preLine.length() > 0) 
      cmdList.addAll(prepareFreePrintBeforeTotal(preLine));

    cmdList.add(cmdCreatorGreece().createARTICLE_VOID(description, Long.toString(mfcAmount), Integer.toString(vatInfo)));
    
    if (postLine != null && postLine.length() > 0) 
      cmdList.addAll(prepareFreePrintBeforeTotal(postLine));

    return cmdList;
  }

  /**
   * The scale line is always printed first and the pre-line is not used; a post-line follows the
   * void only when non-empty.
   */
  @Override
  protected List<EscSequence> preparePrintRecWeightItemVoidCmds(String description, long mfcAmount, int mfcQuantity,
                                                                int vatInfo, long mfcUnitPrice, String unitName,
                                                                String scaleLine, String preLine, String postLine,
                                                                long uposUnitPrice) {
    List<EscSequence> cmdList = new ArrayList<>();
   
    cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), scaleLine));
    cmdList.add(cmdCreatorGreece().createARTICLE_VOID(description, Long.toString(mfcAmount), Integer.toString(vatInfo)));
    
    if (postLine != null && postLine.length() > 0) 
      cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), postLine));

    return cmdList;    
  }

  @Override
  protected boolean supportsPOSCashierIDSettingDuringFiscalDay() {
    return true;
  }

  /**
   * The POS ID must be non-null and 1 to 3 characters long, so "12" passes while "" and "1234"
   * fail.
   */
  @Override
  protected boolean supportedPOSID(String posid) {
    return posid.length() <= 3 && posid.length() > 0;
  }

  /**
   * Cashier IDs of up to four characters pass, including the empty string; a null ID is not
   * checked here.
   */
  @Override
  protected boolean supportedCashierID(String cashierID) {
    return cashierID.length() <= 4;
  }

  /**
   * Both IDs must be set before the day can begin; a missing POS ID is checked first, so its
   * message wins when both are missing.
   */
  @Override
  protected void checkDayBeginConstraints() throws JposException {
    if (POSID() == null)
      throw new JposException(JPOS_E_ILLEGAL, "POS ID is not set before day begin");
    if (cashierID() == null)
      throw new JposException(JPOS_E_ILLEGAL, "cashier ID is not set before day begin");
  }

  /**
   * Only the cashier ID is sent; the POS ID argument is not used here and reaches the printer
   * through the day-begin command instead.
   */
  @Override
  protected List<EscSequence> prepareSetPOSCashierIDCmds(String posID, String cashierID) {
    List<EscSequence> cmdList = new ArrayList<>(1);
    cmdList.add(cmdCreatorGreece().createSET_CASHIERID(cashierID));
    return cmdList;
  }
}
