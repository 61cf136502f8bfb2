/*
 * Maps UnifiedPOS fiscal printer calls onto escape-sequence commands for a Romanian fiscal unit by
 * filling in the hooks of WNFiscalPrinter. The prepare* methods each build a list of EscSequence
 * objects from the CmdCreatorRomania that the concrete subclass supplies through
 * cmdCreatorRomania(). The capability getters and isSupported* range checks fix which calls and
 * value ranges are accepted. Queries such as readData, readTotalizer, readVatRate and the
 * first-receipt date send commands through cmdProcessor() and parse the last ESCs answer of the
 * reply. Decisions that depend on device state read cmdProcessor().mfc().fiscalStatus() at the
 * time the command list is built.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Abstract Romanian printer service. Concrete subclasses only have to supply cmdCreatorRomania().
 * Amounts use two decimal places, and five VAT categories are reported, of which the last is held
 * at 0% without asking the device.
 */
public abstract class WNFiscalPrinterRomania extends WNFiscalPrinter {
	/**
	 * Currency suffix that prepareAmountLine appends after every formatted amount, separated by
	 * one blank.
	 */
	protected static final String	CURRENCY_NAME									= "Lei";

	/**
	 * Value reported by getNumHeaderLines.
	 */
	static final int								NUM_HEADER_LINES							= 3;

	/**
	 * Value reported by getQuantityDecimalPlaces.
	 */
	static final int								QUANTITY_DECIMAL_PLACES				= 5;

	/** line width of the free print lines printed after the total line */
	static final int								MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL	= 40;
	/**
	 * Width returned by readData for several description-length queries (optArgs 4, 10 and 11).
	 */
	static final int								MAX_LINE_WIDTH								= 40;

	/**
	 * Used only for warnings: unsupported adjustment types and a free-print line that does not
	 * have the expected width.
	 */
	private final WNLogger					logger;

	/**
	 * The logger is registered under the caller's base name, with this class's simple name as the
	 * second part, so its output is grouped with the base class's logger.
	 */
	protected WNFiscalPrinterRomania(final String loggerBaseName) {
		super(loggerBaseName);
		logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterRomania.class.getSimpleName());
	}

	@Override
	protected CmdCreator cmdCreator() {
		// Every generic command request is routed through the Romanian creator, so a subclass
		// implements only cmdCreatorRomania() and both paths use the same command set.
		return cmdCreatorRomania();
	}

	protected abstract CmdCreatorRomania cmdCreatorRomania();

	@Override
	protected int amountDecimalPlaces() {
		// Matches mapUPOSPriceToMFCPrice: UnifiedPOS currency values carry four implied decimals,
		// and dividing by 100 leaves two. For example, 12.34 Lei arrives as 123400 and is sent as
		// 1234.
		return 2;
	}

	@Override
	protected boolean fuelMethodsSupported() {
		return true;
	}

	@SuppressWarnings("boxing")
  @Override
	public void directIO(final int command, final int[] data, final Object obj) throws JposException {
		// Handles three Romanian-specific commands. Every other command code is passed unchanged
		// to the base class.
		switch (command) {
			case 201: { // GET_DATE_FIRST_RECEIPT
				/**
				 * Returns the date and time of the first receipt.<br>
				 * data – must be ignored<br>
				 * obj – must be a String-Array of minimum size 1 to return the needed information<br>
				 * obj[0] – will be filled with the date and time
				 */
				if (obj != null && obj instanceof String[] && ((String[]) obj).length >= 1) {
					// The result is written into the caller's array, which serves as the output
					// parameter.
					final String returnVal[] = ((String[]) obj);
          // The device is asked for the first receipt's date only while the fiscal day is open.
          // Otherwise a string of twelve zeros is returned as the "no value" answer.
          if (cmdProcessor().mfc().fiscalStatus().dayOpened()) {
            returnVal[0] = queryFiscalReceiptDateTime();
          } else { // day not opened - return invalid value 0
            returnVal[0] = "000000000000";
          }
				} else {
					// Reached when obj is null, is not a String array, or has no elements.
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
							+ "/GET_DATE_FIRST_RECEIPT): for parameter 'obj' a string array with 1 element is expected");
				}
				break;
			}

      case 901: { // REPORT_BLOCK2BLOCK
        /**
         * print the financial data from the flash-memory with the given block-numbers.<br>
         * <br>
         * data - 2 elements containing the first and the last block number.
         */
        if (data != null && data.length >= 2) {
          // Both block numbers are sent as decimal strings. For example, data {3, 17} produces the
          // arguments "3" and "17".
          cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(Integer.toString(data[0]), Integer.toString(data[1])));
        } else {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPORT_BLOCK2BLOCK): for parameter 'data' an array size of 2 is expected");
        }
        break;
      }

      case 10901: { // REPORT_BLOCK2BLOCK_UDM
        /**
         * obj - a String array containing two strings (number of the first block and number of the last block)
         */
        if (obj != null && obj instanceof String[] && ((String[]) obj).length >= 2) {
          final String returnVal[] = ((String[]) obj);
          // Same report as command 901, but the caller passes the block numbers as strings, and
          // they are forwarded without any numeric check.
          cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(returnVal[0], returnVal[1]));
        } else {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command + "/REPORT_BLOCK2BLOCK_UDM): for parameter 'obj' an String[] is expected");
        }
        break;
      }

      default:
				// Any command code not listed above is handled by the base class.
				super.directIO(command, data, obj);
				break;
		}
	}

	@Override
	public void deleteInstance() throws JposException {
		/*
		 * nothing to release here
		 */
	}

	@Override
	protected boolean fiscalDayOpened() {
		// Answered from the fiscal status last stored in the MFC object; no command is sent.
		return cmdProcessor().mfc().fiscalStatus().dayOpened();
	}

	/**
	 * The capability getters below return fixed values that must stay consistent with the prepare*
	 * and isSupported* methods in this class. For example, getCapSetVatTable goes with
	 * prepareVATTableSetCmd, and getCapXReport goes with preparePrintXReportCmds.
	 */
	@Override
	public boolean getCapAdditionalHeader() throws JposException {
		return false;
	}

	@Override
	public boolean getCapAdditionalLines() throws JposException {
		return true;
	}

	@Override
	public boolean getCapAmountAdjustment() throws JposException {
		return true;
	}

	@Override
	public boolean getCapChangeDue() throws JposException {
		return true;
	}

	@Override
	public boolean getCapCheckTotal() throws JposException {
		return false;
	}

	@Override
	public boolean getCapEmptyReceiptIsVoidable() throws JposException {
		return true;
	}

	@Override
	public boolean getCapFiscalReceiptType() throws JposException {
		return true;
	}

	@Override
	public boolean getCapFixedOutput() throws JposException {
		return false;
	}

	@Override
	public boolean getCapHasVatTable() throws JposException {
		return true;
	}

	@Override
	public boolean getCapIndependentHeader() throws JposException {
		return true;
	}

	@Override
	public boolean getCapMultiContractor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapNonFiscalMode() throws JposException {
		return true;
	}

	@Override
	public boolean getCapOnlyVoidLastItem() throws JposException {
		return false;
	}

	@Override
	public boolean getCapOrderAdjustmentFirst() throws JposException {
		return false;
	}

	@Override
	public boolean getCapPercentAdjustment() throws JposException {
		return false;
	}

	@Override
	public boolean getCapPositiveAdjustment() throws JposException {
		return true; // for item adjustments
	}

	@Override
	public boolean getCapPostPreLine() throws JposException {
		return true;
	}

	@Override
	public int getCapPowerReporting() throws JposException {
		return 0;
	}

	@Override
	public boolean getCapReceiptNotPaid() throws JposException {
		return false;
	}

	@Override
	public boolean getCapRemainingFiscalMemory() throws JposException {
		return true;
	}

	@Override
	public boolean getCapReservedWord() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSetCurrency() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSetHeader() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSetPOSID() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSetStoreFiscalID() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSetVatTable() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSubAmountAdjustment() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSubPercentAdjustment() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSubtotal() throws JposException {
		return true;
	}

	@Override
	public boolean getCapTotalizerType() throws JposException {
		return true;
	}

	@Override
	public boolean getCapValidateJournal() throws JposException {
		return false;
	}

	@Override
	public boolean getCapXReport() throws JposException {
		return true;
	}

	@Override
	public int getCountryCode() throws JposException {
		return 256;
	}

	@Override
	public int getNumHeaderLines() throws JposException {
		return NUM_HEADER_LINES;
	}

	@Override
	public int getNumTrailerLines() throws JposException {
		// No trailer lines are reported.
		return 0;
	}

	@Override
	public int getNumVatRates() throws JposException {
		return numVatRates();
	}

	/**
	 * Five categories are reported, but only four rates are sent by prepareVATTableSetCmd.
	 * readVatRate answers 0 for index 4 without asking the device. The subtotal adjustment methods
	 * also use this count when splitting amounts per VAT category.
	 */
	int numVatRates() {
		return 5;
	}

	@Override
	public int getQuantityDecimalPlaces() throws JposException {
		return QUANTITY_DECIMAL_PLACES;
	}

	@Override
	public int getQuantityLength() throws JposException {
		// Nine digits, which matches the upper limit 999999999 in isSupportedQuantity.
		return 9;
	}

	@Override
	protected boolean isSupportedAdjustmentAmount(final long mfcAdjustment) {
		// The adjustment is in device units (two decimals) and is limited to nine digits. Zero is
		// accepted; negative values are rejected.
		return mfcAdjustment >= 0L && mfcAdjustment <= 999999999L;
	}

	@Override
	protected boolean isSupportedCurrency(final int currency) {
		return false;
	}

	@Override
	protected boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
		// Only receipt types 3 and 4 are accepted. mfcFiscalReceiptType sends "1" for 4 and "2"
		// for 3.
		return fiscalReceiptType == 4 || fiscalReceiptType == 3;
	}

	@Override
	protected boolean isSupportedItemAmount(final long mfcAmount) {
		// Unlike adjustments, a zero item amount is rejected.
		return mfcAmount > 0L && mfcAmount <= 999999999L;
	}

	@Override
	protected boolean isSupportedMessageType(final int messageType) {
		// Only message type 24 is accepted.
		return messageType == 24;
	}

	@Override
	protected boolean isSupportedPayment(final long mfcPayment) {
		// Payments may be negative, down to -999999999.
		return mfcPayment >= -999999999L && mfcPayment <= 999999999L;
	}

	@Override
	protected boolean isSupportedQuantity(final int mfcQuantity) {
		return mfcQuantity >= 0 && mfcQuantity <= 999999999;
	}

	@Override
	protected boolean isSupportedReportType(final int reportType) {
		// Report types 1, 2 and 3 are accepted.
		switch (reportType) {
			case 1:
			case 2:
			case 3:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected boolean isSupportedTotalAmount(final long mfcTotal) {
		return mfcTotal >= 0L && mfcTotal <= 999999999L;
	}

	@Override
	protected boolean isSupportedVATCategory(final int vatCategory) {
		// Valid VAT categories are indexes 0 to 4, derived from numVatRates().
		return vatCategory >= 0 && vatCategory < numVatRates();
	}

	@Override
	protected long mapMFCPriceToUPOSPrice(final long mfcPrice) {
		// This is the inverse of mapUPOSPriceToMFCPrice, except for digits already truncated. For
		// example, 1234 becomes 123400.
		return mfcPrice * 100L;
	}

	@Override
	protected String mapMfcDateTimeToUPOSDateTime(final String mfcDateTime) {
		// The device string must have at least 17 characters, in two-digit fields at offsets 0, 3,
		// 6 (hour, minute, second) and 9, 12, 15 (day, month, year), with any single separator
		// between fields. The output is reordered to day, month, "20" plus the year, hour, minute,
		// second. A null or shorter input returns null.
		if (mfcDateTime == null || mfcDateTime.length() < 17) {
			return null;
		}
		final StringBuilder uposDate = new StringBuilder(12);
		uposDate // DD MM 20 YY hh mm ss
				.append(mfcDateTime.substring(9, 11)).append(mfcDateTime.substring(12, 14)).append("20")
				.append(mfcDateTime.substring(15, 17)).append(mfcDateTime.substring(0, 2)).append(mfcDateTime.substring(3, 5))
				.append(mfcDateTime.substring(6, 8));
		return uposDate.toString();
	}
	
	protected String mapMfcDateTimeToUPOSDateTimeFirstReceipt(final String mfcDateTime) {
    // The first-receipt answer uses a shorter layout. Fields at offsets 0, 3 and 6 hold day, month
    // and year, and fields at 9 and 12 hold hour and minute. Seconds are always "00", and the year
    // gets the "20" prefix. Inputs shorter than 14 characters give null.
    if (mfcDateTime == null || mfcDateTime.length() < 14) {
      return null;
    }
    final StringBuilder uposDate = new StringBuilder(12);
    uposDate // DD MM 20 YY hh mm 00
      .append(mfcDateTime.substring(0, 2))
      .append(mfcDateTime.substring(3, 5))
      .append("20")
      .append(mfcDateTime.substring(6, 8))
      .append(mfcDateTime.substring(9, 11))
      .append(mfcDateTime.substring(12, 14))
      .append("00");
    return uposDate.toString();
  }

	@Override
	protected long mapUPOSPriceToMFCPrice(final long price) {
		// Integer division truncates toward zero. For example, 123456 becomes 1234, and the last
		// two digits are lost.
		return price / 100L;
	}

	@Override
	protected int mapUPOSQuantityToMFCQuantity(final int quantity) {
		// A positive quantity is divided by 100 with truncation: 2500 becomes 25, and 99 becomes
		// 0.
		if (quantity < 0) {
			return quantity; // return quantity, if quantity is negative, caller are control the
											 // right performing
		}
		return quantity / 100;
	}

	@Override
	protected boolean nonFiscalTicketOpened() {
		// Assumes a non-fiscal ticket is open whenever the device reports that it is not in fiscal
		// mode.
		return !cmdProcessor().mfc().fiscalStatus().fiscalMode();
	}

	@Override
	protected List<EscSequence> prepareBeginDayCmds(final boolean printHeader, final FiscalHeader fiscalHeader, final FiscalTrailer fiscalTrailer) {
		// Opening the day takes a single DAY_BEGIN command.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreatorRomania().createDAY_BEGIN());
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareBeginNonFiscalCmds() {
		// Returning the empty list when the device is already in non-fiscal mode avoids sending
		// NONFISCAL_BEGIN twice.
		if (!cmdProcessor().mfc().fiscalStatus().fiscalMode()) { // already in
																															// nonFiscalMode
			return EMPTY_CMD_LIST;
		}
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreatorRomania().createNONFISCAL_BEGIN());
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader, final int fiscalReceiptStation,
			final int fiscalReceiptType, final String[] additionalHeaderLines, final int contractorID) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// The header print-and-cut command is queued before RECEIPT_BEGIN, so the header comes out
		// ahead of the receipt.
		if (printHeader) {
			cmdList.add(cmdCreatorRomania().createSPECIAL_PRINT_HEADER_CUT());
		}

		cmdList.add(cmdCreatorRomania().createRECEIPT_BEGIN(mfcFiscalReceiptType(fiscalReceiptType)));

		return cmdList;
	}

	/**
	 * Type 4 maps to "1". Every other value, in practice 3 after isSupportedFiscalReceiptType,
	 * maps to "2".
	 */
	protected String mfcFiscalReceiptType(final int uposFiscalReceiptType) {
		switch (uposFiscalReceiptType) {
			case 4:
				return "1";
			default:
				return "2";
		}
	}

	@Override
	protected List<EscSequence> prepareEndDayCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreatorRomania().createDAY_END());
		return cmdList;
	}

	/**
	 * Station 1 maps to "1" and 2 to "2". Anything else falls back to "3".
	 * prepareAmountFreePrintLine always passes 3.
	 */
	protected String mfcStation(final int uposStation) {
		switch (uposStation) {
			case 1:
				return "1";
			case 2:
				return "2";
			default:
				return "3";
		}
	}

	@Override
	protected List<EscSequence> prepareEndNonFiscalCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreatorRomania().createNONFISCAL_END());
		return cmdList;
	}

	/**
	 * Prints the line as free text on the opened fiscal receipt.
	 * 
	 * @param printLine
	 * @return EscSequence list
	 */
	protected List<EscSequence> prepareFreePrintBeforeTotal(final String printLine) {
		return prepareFreePrintOnFiscalReceipt(printLine, 2);
	}

	@Override
	protected String preparePredefinedChangeDueDescription() {
		return "Rest";
	}

	@Override
	protected List<EscSequence> preparePrintNormalCmds(final int fiscalState, final int fiscalReceiptType, final int station,
			final String[] printDataLines) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// In state 9, all lines are joined into one string with a newline after each. UnifiedPOS
		// escape sequences are replaced, and the text is sent as a single non-fiscal print.
		// Station 3 uses the parallel variant. In states 2, 3 and 4, each line becomes a free
		// print on the fiscal receipt, with the state passed through. Any other state yields an
		// empty list.
		if (fiscalState == 9) {
			final StringBuilder printLine = new StringBuilder();
			for (int i = 0; i < printDataLines.length; ++i) {
				printLine.append(printDataLines[i]).append("\n");
			}
			if (station == 3) { // station 3
				cmdList.add(cmdCreatorRomania().createNONFISCAL_PRINTParallel(
						cmdCreatorRomania().uposEscapeSeqReplacer().replace(printLine.toString())));
			} else {
				cmdList.add(cmdCreatorRomania().createNONFISCAL_PRINT(mfcNonFiscalStation(station),
						cmdCreatorRomania().uposEscapeSeqReplacer().replace(printLine.toString())));
			}
		} else if (fiscalState == 2 || fiscalState == 4 || fiscalState == 3) {
			for (int i = 0; i < printDataLines.length; ++i) {
				cmdList.addAll(prepareFreePrintOnFiscalReceipt(printDataLines[i], fiscalState));
			}
		}
		return cmdList;
	}

	/**
	 * Unlike mfcStation, this returns one-character control strings (\1, \2, \3) rather than digit
	 * characters.
	 */
	protected String mfcNonFiscalStation(final int uposStation) {
		switch (uposStation) {
			case 1:
				return "\1";
			case 2:
				return "\2";
			default:
				return "\3";
		}
	}

	@Override
	protected List<EscSequence> preparePrintRecCashCmds(final long amount) {
		// Cash-in is not sent to the device; the empty list means nothing is printed.
		return EMPTY_CMD_LIST; // ignore this command
	}

	@Override
	protected List<EscSequence> preparePrintRecItemAdjustmentCmds(final int adjustmentType, final String description,
			final long adjustment, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// A non-empty pre-line is printed as free text (state 2) before the adjustment command
		// itself.
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// Types 1 and 5 both become an article discount, and type 2 becomes an article surcharge.
		// Any other type is only logged, so the returned list holds at most the pre-line commands.
		switch (adjustmentType) {
			case 1:
			case 5:
				cmdList.add(cmdCreatorRomania()
						.createARTICLE_DISCOUNT(Long.toString(adjustment), mfcVAT(vatInfo), description));
				break;
			case 2:
				cmdList.add(cmdCreatorRomania()
						.createARTICLE_SURCHARGE(Long.toString(adjustment), mfcVAT(vatInfo), description));
				break;
			default:
				logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
				break;
		}
		return cmdList;
	}

	protected String mfcVAT(final int uposVATInfo) {
		// The VAT index is sent as a decimal string, for example 2 becomes "2". The subtotal
		// methods pass their loop index here as well.
		return Integer.toString(uposVATInfo);
	}

	@Override
	protected List<EscSequence> preparePrintRecItemCmds(final String description, final long price, final int quantity,
			final int vatInfo, final long unitPrice, final String unitName, final String preLine, final String postLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// The article command receives the unit price and quantity as decimal strings, along with
		// the VAT code and the post-line.
		cmdList.add(
				cmdCreatorRomania().createARTICLE_SELL(description, Long.toString(unitPrice), Integer.toString(quantity), mfcVAT(vatInfo), postLine));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(final int mfcAdjustmentType, final long mfcAmount,
			final String preLine) throws JposException {
		// Throwing JPOS_E_BUSY here happens before any totalizer query or command is built, so
		// nothing is sent in that state.
		if (cmdProcessor().getState().is(3)) {
			// the receipt totalizers have to be read synchronously
			throw new JposException(JposConst.JPOS_E_BUSY, "printRecSubtotalAdjustVoid can not be called asynchrony in Romania");
		}

		// The base-class helper splits the amount into per-VAT parts, using the receipt totalizer
		// and gross-sales query commands passed to it. The second argument here is the last valid
		// VAT index (4), whereas the adjustment method below passes the count (5).
		final long vatSpecificAmount[] = distributeSubtotalAdjustmentVoid(mfcAmount, numVatRates() - 1,
				/* last valid VAT index */(cmdCreatorRomania().createGET_RECEIPT_TOTALIZER()),
				cmdCreatorRomania().createGET_RECEIPT_BRUTTO_SALES());
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// Only positive parts produce commands, and the array index doubles as the VAT code. For
		// an unknown adjustment type, only the pre-line commands are returned.
		for (int i = 0; i < vatSpecificAmount.length; ++i) {
			if (vatSpecificAmount[i] > 0) {
				switch (mfcAdjustmentType) {
					case 1:
						cmdList.add(cmdCreatorRomania().createSUBTOTAL_DISCOUNT_VOID(Long.toString(vatSpecificAmount[i]), mfcVAT(i)));
						break;
					case 2:
						cmdList.add(cmdCreatorRomania().createSUBTOTAL_SURCHARGE_VOID(Long.toString(vatSpecificAmount[i]), mfcVAT(i)));
						break;
					default:
						break;
				}
			}
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(final int mfcAdjustmentType, final String description,
			final long mfcAmount, final String preLine) throws JposException {
		if (cmdProcessor().getState().is(3)) {
			// the receipt totalizers have to be read synchronously
			throw new JposException(JposConst.JPOS_E_BUSY, "printRecSubtotalAdjustment can not be called asynchrony in Romania");
		}

		// Same splitting as the void case, but with the VAT count as the second argument.
		final long vatSpecificAmount[] = distributeSubtotalAdjustment(mfcAmount, numVatRates(),
				(cmdCreatorRomania().createGET_RECEIPT_TOTALIZER()), cmdCreatorRomania().createGET_RECEIPT_BRUTTO_SALES());
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// preLine is ignored here

		// the description is printed with the first VAT specific adjustment only
		String descriptionAsPreLine = description;
		// Example: with parts {0, 500, 300, 0, 0} and type 1, the list holds two SUBTOTAL_DISCOUNT
		// commands. VAT "1" carries 500 and the description; VAT "2" carries 300 and a null
		// description.
		for (int i = 0; i < vatSpecificAmount.length; ++i) {
			if (vatSpecificAmount[i] > 0) {
				switch (mfcAdjustmentType) {
					case 1:
						cmdList.add(cmdCreatorRomania().createSUBTOTAL_DISCOUNT(Long.toString(vatSpecificAmount[i]),
								mfcVAT(i), descriptionAsPreLine));
						descriptionAsPreLine = null;
						break;
					case 2:
						cmdList.add(cmdCreatorRomania().createSUBTOTAL_SURCHARGE(Long.toString(vatSpecificAmount[i]),
								mfcVAT(i), descriptionAsPreLine));
						descriptionAsPreLine = null;
						break;
					default:
						break;
				}
			}
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalChangeDueCmds(final long totalValue, final long accumulatedPayment, final String description) { 
    // Change is what was paid minus the total. For example, 1500 paid on 1234 gives 266, printed
    // as "2,66 Lei".
    final long changeDue = accumulatedPayment - totalValue;
    final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		cmdList.add(prepareAmountFreePrintLine(description, changeDue));
		return cmdList;
	}
  
  protected EscSequence prepareAmountFreePrintLine(final String description, final long amount) {
    // The line should always be exactly MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL characters wide. A
    // mismatch is only logged, and the line is still sent.
    final StringBuilder printLine = prepareAmountLine(description, amount, MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL);
    if (printLine.length() != MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL) {
      logger.warn("assertion (printLine.length() != MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL) failed");
    }
    // Amount lines are always printed on station "3".
    return cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(3), printLine.toString());
  }

	/**
	 * Builds a line of the given length with the description on the left and the amount on the right.
	 * 
	 * @param description
	 * @param amount
	 * @param lineLength
	 * @return the print line
	 */
	private static StringBuilder prepareAmountLine(final String description, final long amount, final int lineLength) {
		final StringBuilder amountStrBuf = new StringBuilder();
		// The integer part comes from truncating division. The minus sign is added by hand only
		// for -99..-1, where amount / 100 is 0 and would lose the sign. Examples: 12345 gives
		// "123,45 Lei", -5 gives "-0,05 Lei", -12345 gives "-123,45 Lei", and 700 gives "7,00
		// Lei".
		amountStrBuf.append(amount < 0L && amount > -100L ? "-" : "").append(Long.toString(amount / 100L)).append(",");
		// The absolute remainder is used as cents so that negative amounts do not print a second
		// minus sign, and it is padded to two digits.
		final long modulo/* cents */= Math.abs(amount % 100L);
		if (modulo == 0L) {
			amountStrBuf.append("00");
		} else if (modulo < 10L) {
			amountStrBuf.append("0").append(modulo);
		} else {
			amountStrBuf.append(modulo);
		}
		amountStrBuf.append(" ").append(CURRENCY_NAME);

		// prepare fixed length lines with given description and amount
		final StringBuilder printLine = new StringBuilder();
		// Example: "Rest" (4 characters) and "2,66 Lei" (8 characters) on a 40-character line give
		// 28 blanks, so 4 + 28 + 8 = 40.
		int paddingLen = lineLength - (description.length() + amountStrBuf.length());

		// When the text is too long, the description is shortened so that the description, one
		// blank and the amount still fill the line exactly. Example: a 35-character description
		// with an 8-character amount gives padding -3, then -4, so 31 characters are kept: 31 + 1
		// + 8 = 40.
		if (paddingLen <= 0) { // string does not fit into line length, remove description chars
			--paddingLen; // room for one separating blank
			printLine.append(description.substring(0, description.length() + paddingLen)).append(" ").append(amountStrBuf);
		} else { // left padding
			printLine.append(description);
			for (int i = 0; i < paddingLen; ++i) {
				printLine.append(" ");
			}
			printLine.append(amountStrBuf);
		}
		return printLine;
	}
	
	@Override
	protected List<EscSequence> preparePrintRecTotalCmds(final long total, final long payment, final String paymentDescription) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// The total goes to the device as a decimal string in device units.
		cmdList.add(cmdCreatorRomania().createTOTAL_LINE(Long.toString(total)));
    
		// the payment line is printed only if a payment is given
		if (payment != 0L) {
			cmdList.add(prepareAmountFreePrintLine(paymentDescription, payment));
		}
		return cmdList;
	}
  

	@Override
	protected List<EscSequence> preparePrintRecTotalPaymentCmds(final long total, final long accumulatedPayment, final long actualPayment,
			final String paymentDescription) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// Only the current payment is printed, not the accumulated sum.
		cmdList.add(prepareAmountFreePrintLine(paymentDescription, actualPayment));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecVoidCmds(final String description) {
		// The description is printed as free text first, then SPECIAL_ALL_VOID cancels the
		// receipt.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
		cmdList.addAll(prepareFreePrintBeforeTotal(description));
		cmdList.add(cmdCreatorRomania().createSPECIAL_ALL_VOID());
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecWeightItemCmds(final String description, final long price,
			final int quantity, final int vatInfo, final long unitPrice, final String unitName, final String scaleLine,
			final String preLine, final String postLine, final long uposUnitPrice) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// A weight item produces the same ARTICLE_SELL command as a normal item, with the already
		// mapped unit price and quantity.
		cmdList.add(
				cmdCreatorRomania().createARTICLE_SELL(description, Long.toString(unitPrice), Integer.toString(quantity), mfcVAT(vatInfo), postLine));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintXReportCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		// The X report takes a single device command.
		cmdList.add(cmdCreatorRomania().createDAY_REPORTX());
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecNotPaidCmds(final String description, final long mfcAmount) {
		// ignore call because not supported
		return EMPTY_CMD_LIST;
	}

	@Override
	protected List<EscSequence> preparePrintRecRefundCmds(final String description, final long mfcAmount, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// A refund sends the amount, as a decimal string, together with the description and VAT
		// code.
		cmdList.add(cmdCreatorRomania().createARTICLE_RETURN(description, Long.toString(mfcAmount), mfcVAT(vatInfo)));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecRefundVoidCmds(final String description, final long mfcAmount, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		cmdList.add(cmdCreatorRomania().createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount), mfcVAT(vatInfo)));
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareResetPrinterCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// If the device reports a blocked state, an empty list is returned and nothing is sent.
		if (cmdProcessor().mfc().fiscalStatus().blocked()) { // cannot reset
			return cmdList; // no send of anything here
		}

		// After an interrupted command, DAY_END is queued first.
		if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
			cmdList.add(cmdCreatorRomania().createDAY_END());
		}

		// Any interrupted printout, or any open receipt, report or document, is cancelled with
		// SPECIAL_ALL_VOID.
		if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() || cmdProcessor().mfc().fiscalStatus().receiptOpended()
				|| cmdProcessor().mfc().fiscalStatus().reportOpened() || cmdProcessor().mfc().fiscalStatus().documentOpened()) {
			cmdList.add(cmdCreatorRomania().createSPECIAL_ALL_VOID());
		}

		// Non-fiscal mode is closed after the void. Training mode is closed last.
		if (!cmdProcessor().mfc().fiscalStatus().fiscalMode()) {
			cmdList.add(cmdCreatorRomania().createNONFISCAL_END());
		}

		if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
			cmdList.add(cmdCreatorRomania().createTRAINING_END());
		}
		return cmdList;
	}

	@SuppressWarnings("unused")
	@Override
	protected List<EscSequence> prepareSetCurrencyCmds(final int newCurrency) {
		// ignore the call because not supported
		return EMPTY_CMD_LIST;
	}

	@Override
	protected List<EscSequence> prepareSubtotalCommands(final long amount, final String postLine) {
		// The subtotal command carries only the post-line text.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// ignored: amount
		cmdList.add(cmdCreatorRomania().createSUBTOTAL_LINE(postLine));
		return cmdList;
	}

	@Override
	protected EscSequence prepareVATTableSetCmd(final String[] vatTable) {
		// Only the first four rates are sent; the fifth category stays at 0%, as readVatRate
		// assumes. A table with fewer than four entries throws ArrayIndexOutOfBoundsException.
		return cmdCreatorRomania().createSET_VATRATES(vatTable[0], vatTable[1], vatTable[2], vatTable[3]);
	}

	@Override
	protected List<EscSequence> preparePrintItemAdjustmentVoidCmds(final String description, final int adjustmentType,
			final long adjustment, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// Uses the same type mapping as preparePrintRecItemAdjustmentCmds: 1 and 5 void a
		// discount, 2 voids a surcharge, and anything else is only logged.
		switch (adjustmentType) {
			case 1:
			case 5:
				cmdList.add(cmdCreatorRomania().createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mfcVAT(vatInfo)));
				break;
			case 2:
				cmdList.add(cmdCreatorRomania().createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mfcVAT(vatInfo)));
				break;
			default:
				logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
				break;
		}
		return cmdList;
	}

	protected List<EscSequence> prepareVoidItemCmds(final String description, final long amount, final int quantity, final int vatInfo,
			final boolean itemVoidOnly) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// Voids an article with its description, amount and VAT code in a single command.
		cmdList.add(cmdCreatorRomania().createARTICLE_VOID(description, Long.toString(amount), mfcVAT(vatInfo)));
		return cmdList;
	}

	/**
	 * Status change events are not turned into DirectIO events here; both overloads do nothing.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void processDirectIOEvent(final MFC.FiscalStatus newFiscalStatus) {}

	@SuppressWarnings("unused")
	@Override
	protected void processDirectIOEvent(final MFC.PrinterStatus newPrinterStatus) {}

	@Override
	protected String readData(final int dataItems, final int[] optArgs, final int contractorID) throws JposException {
		// data is read synchronously
		switch (dataItems) {
			case 1: { // CURRENT_TOTAL
				List<MFC.Answer> answerList;
				answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_RECEIPT_TOTALIZER());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(CURRENT_TOTAL) failed");
				if (answer.hasParameters() && answer.parameterCount() > 1) {
					return answer.parameter(0);
				}
				throw new JposException(JposConst.JPOS_E_FAILURE, "getData(CURRENT_TOTAL): wrong answer");
			}
			case 2: { // DAILY_TOTAL
				List<MFC.Answer> answerList;
				answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_DAY_TOTALIZER());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(DAILY_TOTAL) failed");
				if (answer.hasParameters() && answer.parameterCount() > 1) {
					return answer.parameter(0);
				}
				throw new JposException(JposConst.JPOS_E_FAILURE, "getData(DAILY_TOTAL): wrong answer");
			}
			case 4:
			case 5:
			case 8:
			case 12:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
			case 6:
			case 11:
			case 19:
			case 21:
			case 22:
			case 23:
			case 25:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
			case 7:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				// values read from the fiscal memory format
				final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createTEST_MFMEM_FORMAT());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
				switch (dataItems) {
					case 7: {
						// Each value is a big-endian 16-bit number built from two answer bytes.
						// Masking with 0xff stops signed bytes from going negative. Example: bytes
						// 0x01 and 0x2C give 300, and this item adds 1, giving 301.
						final int value = 1 + (answer.answerByte(15) & 0xff) * 256 + (answer.answerByte(16) & 0xff);
						return Integer.toString(value);
					}
					case 13: {
						final int value = (answer.answerByte(19) & 0xff) * 256 + (answer.answerByte(20) & 0xff);
						return Integer.toString(value);
					}
					case 14:
						return "0";
					case 15:
						return "1";
					case 16: {
						final int value = (answer.answerByte(21) & 0xff) * 256 + (answer.answerByte(22) & 0xff);
						return Integer.toString(value);
					}
					case 17: {
						final int value = (answer.answerByte(17) & 0xff) * 256 + (answer.answerByte(18) & 0xff);
						return Integer.toString(value);
					}
					default:
						throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
				}
			}
			case 9: { // PRINTER_ID
				final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createMFC_INFO());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");
				// Bytes 42 to 53 are read, so the answer needs at least 54 bytes.
				if (answer.answerLength() < 54) {
					throw new JposException(JposConst.JPOS_E_FAILURE, "wrong answer for MFC_INFO (too small)");
				}
				final StringBuilder result = new StringBuilder(12);
				for (int i = 42; i < 42 + 12; ++i) {
					// Each byte becomes one char with a code from 0 to 255, giving a 12-character
					// identifier.
					result.append((char) (answer.answerByte(i) & 0xff));
				}
				return result.toString();
			}
			case 10: // firmware
				return readFirmwareVersion().toString();
			case 26:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "due to CapPredefinedPaymentLines is false");
			case 27:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(LINECOUNT) not supported");
			case 28: // DESCRIPTION_LENGTH
				// optArgs must have at least one element. A null or empty array causes a runtime
				// exception rather than a JposException.
				switch (optArgs[0]) {
					case 1:
						return "26";
					case 2:
						return "31";
					case 3:
						return "26";
					case 4:
						return Integer.toString(MAX_LINE_WIDTH);
					case 5:
					case 6:
						return "0";
					case 7:
					case 8:
						return "26";
					case 9:
						return "31";
					case 10:
						return Integer.toString(MAX_LINE_WIDTH);
					case 11:
						return Integer.toString(MAX_LINE_WIDTH);
					case 12:
						return "26";
					default:
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"getData(GD_DESCRIPTION_LENGTH): unknown optArgs constant: " + optArgs[0]);
				}
			default:
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(): unknown dataItem constant: " + dataItems);
		}
	}

	@Override
	public void getTotalizer(final int vatID, final int optArg, final String[] data) throws JposException {
		// Delegates to the base class, which in turn reaches readTotalizer.
		super.getTotalizer(vatID, optArg, data);
	}

	@Override
	protected String readTotalizer(final int vatID, final int optArg, final int totalizerType, final int contractorID) throws JposException {
		// all totalizers are read synchronously
		if (totalizerType == 4) { // grand totalizers
			List<MFC.Answer> answerList = null;
			switch (optArg) {
			  case 1: {
					answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_GRAND_BRUTTO_SALES());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting grand FPTR_GT_GROSS  totalizers failed");
					// The answer must list at least one value per VAT category. If it does not,
					// createJposExceptionFrom turns any device error in the answer list into the
					// exception; otherwise a generic failure is thrown.
					if (answer.hasParameters() && answer.parameterCount() >= numVatRates()) {
						if (vatID < answer.parameterCount() && vatID >= 0) {
							return answer.parameter(vatID);
						}
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "readTotalizer(): wrong vatID");
					}
					final JposException e = createJposExceptionFrom(answerList);
					if (e != null) {
						throw e;
					}
					throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
				}
				case 2:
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
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
				case 16:
				case 17: {
					answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_GRAND_VAT_AMOUNT());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting grand FPTR_GT_VAT_CATEGORY totalizers failed");
					if (answer.hasParameters() && answer.parameterCount() >= numVatRates()) {
						if (vatID < answer.parameterCount() && vatID >= 0) {
							return answer.parameter(vatID);
						}
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "readTotalizer(): wrong vatID");
					}
					final JposException e = createJposExceptionFrom(answerList);
					if (e != null) {
						throw e;
					}
					throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
				}
				default:
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
			}
		} else if (totalizerType == 2) { // day totalizers
			List<MFC.Answer> answerList = null;
			switch (optArg) {
				case 1: {
					// A non-negative vatID reads that VAT category's gross sales. A negative vatID
					// falls through to the day totalizer and returns its first parameter.
					if (vatID >= 0) {
						answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_DAY_BRUTTO_SALES());
						final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting daily FPTR_GT_GROSS  totalizers failed");
						if (answer.hasParameters() && answer.parameterCount() >= numVatRates()) {
							// Only the upper bound is checked here, because vatID is already known
							// to be non-negative.
							if (vatID >= answer.parameterCount()) {
								throw new JposException(JposConst.JPOS_E_ILLEGAL, "readTotalizer(): wrong vatID");
							}
							return answer.parameter(vatID);
						}
						final JposException e = createJposExceptionFrom(answerList);
						if (e != null) {
							throw e;
						}
						throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
					}
					break; // read from day totalizers below
				}
				case 2:
				case 4:
				case 5:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
				case 3:
				case 6:
				case 8:
				case 14:
					break; // read from day totalizers below
				case 16:
				case 17: {
					answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_DAY_VAT_AMOUNT());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting daily FPTR_GT_VAT_CATEGORY totalizers failed");
					if (answer.hasParameters() && answer.parameterCount() >= numVatRates()) {
						if (vatID < answer.parameterCount() && vatID >= 0) {
							return answer.parameter(vatID);
						}
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "readTotalizer(): wrong vatID");
					}
					final JposException e = createJposExceptionFrom(answerList);
					if (e != null) {
						throw e;
					}
					throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
				}
				default:
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
			}
			// The day totalizer answer needs at least five parameters, mapped as follows: optArg 1
			// to parameter 0, 6 to 1, 3 to 2, 14 to 3, and 8 to 4.
			answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_DAY_TOTALIZER());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
			if (answer.hasParameters() && answer.parameterCount() >= 5) {
				switch (optArg) {
					case 1:
						return answer.parameter(0);
					case 3:
						return answer.parameter(2);
					case 6:
						return answer.parameter(1);
					case 8:
						return answer.parameter(4);
					case 14:
						return answer.parameter(3);
					default:
						throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
				}
			}
			throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
		} else if (totalizerType == 3) { // receipt totalizers
			List<MFC.Answer> answerList = null;
			switch (optArg) {
				case 1: {
					// Same as the day case, but reads receipt totals. A negative vatID falls
					// through to the receipt totalizer.
					if (vatID >= 0) {
						answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_RECEIPT_BRUTTO_SALES());
						final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting receipt FPTR_GT_GROSS  totalizers failed");
						if (answer.hasParameters() && answer.parameterCount() >= numVatRates()) {
							if (vatID < answer.parameterCount() && vatID >= 0) {
								return answer.parameter(vatID);
							}
							throw new JposException(JposConst.JPOS_E_ILLEGAL, "readTotalizer(): wrong vatID");
						}
						final JposException e = createJposExceptionFrom(answerList);
						if (e != null) {
							throw e;
						}
						throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
					}
					break; // read from receipt totalizers below
				}
				case 2:
				case 4:
				case 5:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
				case 3:
				case 6:
				case 8:
				case 14:
					break; // read from receipt totalizers below
				case 16:
				case 17: {
					answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_RECEIPT_VAT_AMOUNT());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting receipt FPTR_GT_VAT_CATEGORY totalizers failed");
					if (answer.hasParameters() && answer.parameterCount() >= numVatRates()) {
						if (vatID < answer.parameterCount() && vatID >= 0) {
							return answer.parameter(vatID);
						}
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "readTotalizer(): wrong vatID");
					}
					final JposException e = createJposExceptionFrom(answerList);
					if (e != null) {
						throw e;
					}
					throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
				}
				default:
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
			}

			// Uses the same parameter mapping as the day totalizer, so the two switches must be
			// changed together.
			answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_RECEIPT_TOTALIZER());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting receipt totalizers failed");
			if (answer.hasParameters() && answer.parameterCount() >= 5) {
				switch (optArg) {
					case 1:
						return answer.parameter(0);
					case 3:
						return answer.parameter(2);
					case 6:
						return answer.parameter(1);
					case 8:
						return answer.parameter(4);
					case 14:
						return answer.parameter(3);
					default:
						throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
				}
			} // parameter available
			throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
		}
		// Returned for totalizer types other than 2, 3 and 4.
		return "";
	}

	@Override
  protected int readVatRate(final int vatID) throws JposException {
    int vatRate = 0;
    if (vatID >= numVatRates() - 1) { // numVatRates() includes implicit Romanian fifth VAT
                                      // category rate = 0%
      return 0; // bypass implicit VAT category correction
    }
    try {
      final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_VAT_RATES());
      final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getVatEntry(): getting VAT rates failed");
      // The device returns whole percent values, which are scaled by 100. For example, "19"
      // becomes 1900.
      if (answer.hasParameters() && answer.parameterCount() > vatID) {
        vatRate = Integer.parseInt(answer.parameter(vatID)) * 100;
        return vatRate;
      }
      final JposException e = createJposExceptionFrom(answerList);
      if (e != null) {
        throw e;
      }
      throw new JposException(JposConst.JPOS_E_FAILURE,
          "getVatEntry(): wrong ESCs answer received, wrong parameter count");
    } catch (final NumberFormatException e) {
      throw new JposException(JposConst.JPOS_E_FAILURE,
          "getVatEntry(): wrong ESCs answer received, VAT rate number format wrong: " + e.getMessage());
    }
  }

	@Override
  protected boolean scaleLineBuildingRequired() {
    return false;
  }
	
	@Override
	protected boolean isSupportedTaxAmount(final long mfcTaxAmount) {
		// Tax amounts are limited to seven digits, smaller than the nine-digit limit for items.
		return mfcTaxAmount >= 0L && mfcTaxAmount <= 9999999L;
	}

  @Override
	protected List<EscSequence> preparePrintRecItemFuelCmds(final String description, final long mfcPrice,
	    final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName, final long mfcTaxAmount, final String specialTaxName,
      final long uposUnitPrice) {
    final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
    // All numeric fields are sent as decimal strings. The quantity is passed unchanged, because
    // mapUPOSQuantityToMFCFuelQuantity does not scale it.
    cmdList.add(cmdCreatorRomania().createARTICLE_FUEL_SELL(description, specialTaxName, Long.toString(mfcUnitPrice),
        Long.toString(mfcTaxAmount), Long.toString(mfcQuantity), mfcVAT(vatInfo)));
    return cmdList;
  }

  @SuppressWarnings("unused")
  @Override
	protected List<EscSequence> preparePrintRecItemFuelVoidCmds(final String description, final long mfcPrice,
	    final int vatInfo, final long mfcTaxAmount) {
    final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
    // The fuel void command takes no arguments.
    cmdList.add(cmdCreatorRomania().createARTICLE_FUEL_VOID());
    return cmdList;
  }

  @Override
	protected int mapUPOSQuantityToMFCFuelQuantity( final int quantity) {
    // Unlike mapUPOSQuantityToMFCQuantity, this does not divide by 100.
    return quantity;
  }

  @Override
  protected String[] initVATTable(final int numVatRates) {
    // One entry per VAT category, each initialised to "0000".
    final String[] vatTable  = new String[numVatRates];
    for (int i = 0; i < vatTable.length; ++i) {
      vatTable[i] = "0000";
    }  
    return vatTable;
  }

  @Override
  public boolean getCapPositiveSubtotalAdjustment() throws JposException {
    return true;
  }

  @Override
  protected List<EscSequence> preparePrintRecItemRefundCmds(final String description, final long mfcAmount,
      final int mfcQuantity, final int vatInfo, final long mfcUnitAmount, final String unitName,
      final String preLine) {
    // An item refund is handled as a plain refund of the amount, with the same pre-line handling.
    return preparePrintRecRefundCmds(description, mfcAmount, vatInfo, preLine);
  }

  @Override
  protected List<EscSequence> preparePrintRecItemRefundVoidCmds(final String description,
      final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
      final String unitName) {
    // Passing null as the pre-line means no free text is printed before the refund void.
    return preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo, null);
  }

  @Override
  protected List<EscSequence> preparePrintRecItemVoidCmds(final String description, final long mfcAmount,
      final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName,
      final String preLine, final String postLine) {
    final List<EscSequence> cmdList = new ArrayList<EscSequence>();
    if (preLine != null && preLine.length() > 0) {
      cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
    }
    cmdList.add(cmdCreatorRomania().createARTICLE_VOID(description, Long.toString(mfcAmount), mfcVAT(vatInfo)));
    // A non-empty post-line is printed after the void, also as state-2 free text.
    if (postLine != null && postLine.length() > 0) {
      cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
    }
    return cmdList;
  }

  @Override
  protected List<EscSequence> preparePrintRecWeightItemRefundCmds(final String description,
      final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
      final String unitName, final String scaleLine, final String preLine) {
    final List<EscSequence> cmdList = new ArrayList<EscSequence>();
    if (preLine != null && preLine.length() > 0) {
      cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
    }
    // The scale line is passed in the pre-line position, so the output order is: pre-line, scale
    // line, then the ARTICLE_RETURN command.
    cmdList.addAll(preparePrintRecItemRefundCmds(description, mfcAmount, mfcQuantity, vatInfo, mfcUnitAmount, unitName, scaleLine));
    return cmdList;
  }

  @Override
  protected List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(final String description,
      final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
      final String unitName, final String scaleLine) {
    // The scale line is passed as the pre-line, so it is printed before the void command.
    return preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo, scaleLine);
  }

  @Override
  protected List<EscSequence> preparePrintRecWeightItemVoidCmds(final String description, final long mfcAmount,
      final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName,
      final String scaleLine, final String preLine, final String postLine, final long uposUnitPrice) {
    final List<EscSequence> cmdList = new ArrayList<EscSequence>();
    if (preLine != null && preLine.length() > 0) {
      cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
    }
    // The scale line is passed as the inner pre-line. The result is: pre-line, scale line,
    // ARTICLE_VOID, then the post-line.
    cmdList.addAll(preparePrintRecItemVoidCmds(description, mfcAmount, mfcQuantity, vatInfo, mfcUnitPrice, unitName, scaleLine, postLine));
    return cmdList;
  }

  @Override
  protected boolean isSupportedDateType(final int dateType) {
    // Date types 1 to 6 are accepted.
    switch (dateType) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        return true;
      default:
        return false;
    }
  }

  @Override
  protected String queryFiscalDayStartDateTime() throws JposException {
    // The start of the fiscal day is taken to be the date of the first receipt.
    return queryFiscalReceiptDateTime();
  }

  private String queryFiscalReceiptDateTime() throws JposException {
    // Unlike the other queries in this class, this one uses processSynchron rather than
    // processSynchronWithoutErrorCheck.
    final List<MFC.Answer> answerList = cmdProcessor().processSynchron(cmdCreatorRomania().createGET_DATE_FIRST_RECEIPT());
    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
        "queryFiscalReceiptDateTime(): no ESCs answer received fot GET_DATE_FIRST_RECEIPT");
    // The first parameter is converted with mapMfcDateTimeToUPOSDateTimeFirstReceipt, which
    // returns null for strings shorter than 14 characters.
    if (answer.hasParameters() && answer.parameterCount() >= 1 ) {
      return mapMfcDateTimeToUPOSDateTimeFirstReceipt(answer.parameter(0));
    } else {
      throw new JposException(JposConst.JPOS_E_FAILURE, "queryFiscalReceiptDateTime() failed - wrong ESC s answer");
    }
  }
  
  @Override
  public boolean getCapTrainingMode() throws JposException {
    return true;
  }

  @Override
  protected List<EscSequence> prepareBeginTrainingCmds() {
    final List<EscSequence> cmds = new ArrayList<EscSequence>(1);
    // Training mode is entered with a single command. The matching TRAINING_END is sent by
    // prepareEndTrainingCmds and also by prepareResetPrinterCmds when the device reports training
    // mode.
    cmds.add(cmdCreatorRomania().createTRAINING_BEGIN());
    return cmds;
  }
  
  @Override
  protected List<EscSequence> prepareEndTrainingCmds() {
    final List<EscSequence> cmds = new ArrayList<EscSequence>(1);
    cmds.add(cmdCreatorRomania().createTRAINING_END());
    return cmds;
  }
}
