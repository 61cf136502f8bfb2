/*
 * Adapts the generic fiscal printer driver to one printer model by answering capability and limit
 * queries with fixed values. It also turns receipt, day and item operations into device command
 * sequences through a shared command creator. Most prepare* methods only build EscSequence lists
 * and leave sending them to the parent class; directIO, readData and the read* methods send
 * commands synchronously and parse the ESCs answers themselves. Per-receipt state (tax ID and cash
 * drawer balance type) is collected while a receipt is built, read by the end or cash commands,
 * and cleared by resetInternalStateOnTicketEnd(). Electronic journal access and the memory-block
 * date helper are created lazily once a command processor exists.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FFCDateTimeFormatter;
import com.wn.retail.jpos113.fiscal.FfcCommons;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;
import com.wn.retail.jpos113.images.POSPrinterImage;
import com.wn.retail.jpos113.images.THFPrinterImage;
import com.wn.retail.jpos113base.utils.DirectIOHelperWNLogger;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

/**
 * Fiscal printer implementation for the Romanian TH230 firmware.
 */
public final class WNFiscalPrinterRomaniaTH230 extends WNFiscalPrinterRomania {

	/**
	 * Used both as the header line count reported to callers and as the 1-based number of the last
	 * header line in isSupportedHeaderLineLength.
	 */
	private static final int NUM_HEADER_LINES = 5;

	/**
	 * max <b>normal</b> font line width in characters
	 */
	private static final int MAX_LINE_WIDTH = 44;

	/** delegate object referenced by methods in the parent classes */
	private final CmdSetRomaniaTH230 cmdSet;
	/**
	 * Builds every fiscal command of this class; it shares cmdSet with ejCmdCreator, so the
	 * firmware version given to the constructor governs both.
	 */
	private final CmdCreatorRomaniaTH230 cmdCreator;
	/**
	 * Command creator handed to the electronic journal when electronicJournal() creates it.
	 */
	private final EJCmdCreatorTH230Romania ejCmdCreator;
	/**
	 * Stays null until electronicJournal() runs while a command processor is available.
	 */
	private ElectronicJournalTH230Romania electronicJournal = null;

	/**
	 * Negative means "not set"; preparePrintRecCashCmds then picks a default, directIO 808 sets it
	 * explicitly, and resetInternalStateOnTicketEnd() sets it back to -1.
	 */
	private int cashDrawerBalanceType = -1;
	/**
	 * Stored by preparePrintRecTaxIdCmds, passed to the receipt end command and cleared when the
	 * receipt ends or the printer is reset.
	 */
	private String taxId = null;

	/**
	 * Previous fiscal status used by processDirectIOEvent to detect changes of the EJ full and
	 * nearly-full flags; it is updated in place after each comparison.
	 */
	private MFC.FiscalStatus lastFiscalStatus = new MFC.FiscalStatus((byte) 0, (byte) 0);
	private final WNLogger logger;


	/**
	 * Creating a {@link WNFiscalPrinterRomaniaTH230} instance with explicitly specifying the firmware version.
	 * 
	 * @param autodetectedFirmwareVersion to enable new functionalities based on the firmware version
	 * @param loggerBaseName to be used for all messages of the objects the device instantiates - may be
	 * <code>null</code>.
	 */
	public WNFiscalPrinterRomaniaTH230(final FirmwareVersion autodetectedFirmwareVersion, final String loggerBaseName) {
		// The parent constructor must run first; the command set is then built from the given
		// firmware version and shared by both command creators.
		super(loggerBaseName);
		logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterRomaniaTH230.class.getSimpleName());
		cmdSet = new CmdSetRomaniaTH230(autodetectedFirmwareVersion);
		cmdCreator = new CmdCreatorRomaniaTH230(cmdSet);
		ejCmdCreator = new EJCmdCreatorTH230Romania(cmdSet);
	}

	/**
	 * Creating a {@link WNFiscalPrinterRomaniaTH230} instance using the default Romania firmware version. Basically this instance simply invokes {@link #WNFiscalPrinterRomaniaTH230(FirmwareVersion, String)} using
	 * the default Romania firmware version.
	 * 
	 * @param loggerBaseName to be used for all messages of the objects the device instantiates - may be
	 * <code>null</code>.
	 */
	public WNFiscalPrinterRomaniaTH230(final String loggerBaseName) {
		// Delegates with the default firmware version, so no device query is needed to construct
		// the object.
		this(FirmwareVersion.DefaultRomaniaFirmwareVersion, loggerBaseName);
	}

	/**
	 * Returns the {@link CmdSet} implementation for the Romanian firmware version.
	 * 
	 * @return a CmdSet instance for Romania
	 */
	@Override
	protected CmdSet cmdSet() {
		return cmdSet;
	}

	/**
	 * Returns the {@link CmdCreatorRomania} implementation for the Romanian firmware version.
	 * 
	 * @return a {@link CmdCreatorRomania} instance with Romania specified helper functions.
	 */
	@Override
	protected CmdCreatorRomania cmdCreatorRomania() {
		return cmdCreator;
	}

	/*
	 * JavaPOS property implementations
	 */
	@Override
	public boolean getCapCoverSensor() throws JposException {
		// The capability getters below return fixed answers for this model and never query the
		// device.
		return true;
	}

	@Override
	public boolean getCapDoubleWidth() throws JposException {
		return true;
	}

	@Override
	public boolean getCapFiscalReceiptStation() throws JposException {
		return false;
	}

	@Override
	public boolean getCapJrnEmptySensor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapJrnNearEndSensor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapJrnPresent() throws JposException {
		return false;
	}

	@Override
	public boolean getCapRecEmptySensor() throws JposException {
		return true;
	}

	@Override
	public boolean getCapRecNearEndSensor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapRecPresent() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSlpEmptySensor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSlpFullSlip() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSlpPresent() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSlpValidation() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSetCurrency() throws JposException {
		return true;
	}

	/**
	 * This printer family supports strings up to 30 characters for item description
	 */
	@Override
	public int getDescriptionLength() throws JposException {
		// Constant limit for item descriptions; it does not depend on the firmware version.
		return 30;
	}

	@Override
	protected boolean hasDocStationSupport() {
		return false;
	}


	/*
	 * Super class extension points
	 */
	@Override
	protected boolean hasEJ() {
		return true;
	}

	/**
	 * Lazy getter for the {@link ElectronicJournal} object. The object is created only if an available command processor exists.
	 */
	@Override
	protected ElectronicJournal electronicJournal() {
		if (electronicJournal == null && cmdProcessor() != null) {
			// Created at most once; if no command processor exists yet, null is returned and a
			// later call tries again.
			electronicJournal = new ElectronicJournalTH230Romania(cmdProcessor(), ejCmdCreator, logger);
		}
		return electronicJournal;
	}

	@Override
	protected boolean isSupportedHeaderLineLength(int lineNumber, int headerLineLength) {
		if (lineNumber == NUM_HEADER_LINES) {
			// the last header line is limited to 24 characters
			return headerLineLength <= (MAX_LINE_WIDTH - 20);
		} else {
			return headerLineLength <= MAX_LINE_WIDTH;
		}
	}

	@Override
	protected boolean isSupportedSlipKindDocument(int slipKindDocument) {
		return false;
	}

	@Override
	protected boolean isSupportedTotalizerType(int totalizerType) {
		// Only totalizer types 2, 3 and 4 are accepted; every other value is reported as
		// unsupported.
		switch (totalizerType) {
			case 2:
			case 3:
			case 4:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected String prepareFiscalReceiptStation() {
		// Fixed station code; the printer has no journal or slip station to choose from.
		return "2";
	}

	@Override
	protected int prepareMessageLength(int printerState) {
		// The printer state is not consulted; messages always get the full normal line width of
		// 44.
		return MAX_LINE_WIDTH;
	}

	@Override
	public String getReservedWord() throws JposException {
		if (configuredReservedWordAsPattern) {
			// The pattern matches TOTAL in any letter case with optional whitespace between
			// letters and a zero accepted for the O, so "t o 0"-style variants are not needed,
			// e.g. "T 0 tal" matches.
			return "[Tt]\\s*[Oo0]\\s*[Tt]\\s*[Aa]\\s*[Ll]";
		} else {
			return "TOTAL";
		}
	}

	@Override
	int numVatRates() {
		// Must stay in line with prepareVATTableSetCmd, which reads exactly indices 0 to 7 of the
		// VAT table.
		return 8;
	}

	@Override
	public boolean getCapSetHeader() throws JposException {
		return true;
	}

	@Override
	public int getNumHeaderLines() throws JposException {
		return NUM_HEADER_LINES;
	}

	@Override
	public boolean getCapNonFiscalMode() throws JposException {
		return false;
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalCmds(final long total, final long payment, final String paymentDescription) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// The total line is always emitted; a payment command follows only when a nonzero payment
		// was given.
		cmdList.add(cmdCreator.createTOTAL_LINE(Long.toString(total)));
		if (payment != 0) {
			cmdList.add(preparePaymentCmd(payment, paymentDescription));
		}
		return cmdList;
	}

	private EscSequence preparePaymentCmd(final long payment, final String paymentDescription) {
		// The payment type is the text before the first colon, e.g. "2:Card" gives "2"; a
		// description without a colon is used whole.
		String paymentType = paymentDescription.split(":")[0];
		// A negative payment is sent as a payment void with the sign removed, e.g. -500 becomes
		// PAYMENT_IN_VOID with "500"; zero goes the PAYMENT_IN path.
		if (payment >= 0) {
			return cmdCreator.createPAYMENT_IN(paymentType, Long.toString(payment));
		} else {
			return cmdCreator.createPAYMENT_IN_VOID(paymentType, Long.toString(-payment));
		}
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalPaymentCmds(final long total, final long accumulatedPayment, final long actualPayment, final String paymentDescription) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// Nothing is sent while no payment has accumulated; otherwise only the current partial
		// payment, not the accumulated sum, is registered.
		if (accumulatedPayment != 0) {
			cmdList.add(preparePaymentCmd(actualPayment, paymentDescription));
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalChangeDueCmds(final long totalValue, final long accumulatedPayment, final String description) {
		// Example: accumulated payment 1000 and total 750 give a change due of 250.
		long changeDue = accumulatedPayment - totalValue;
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
		// free print the change due message
		cmdList.addAll(prepareFreePrintOnFiscalReceipt("", 4));
		cmdList.addAll(prepareFreePrintOnFiscalReceipt(description, 4));
		// Change is paid out with payment type "0" and the computed amount.
		cmdList.add(cmdCreator.createPAYMENT_OUT("0", Long.toString(changeDue)));
		return cmdList;
	}

	/**
	 * Is a fiscal receipt type supported which is encoded by one of the {@link jpos.FiscalPrinterConst} values FPTR_RT_*.
	 * 
	 * @param fiscalReceiptType uposRT_* value
	 * @return whether the receipt type is supported by this printer type
	 */
	@Override
	protected boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
		// Receipt types 1 to 4 are accepted; every other value is rejected before
		// mfcFiscalReceiptType is called.
		return ((fiscalReceiptType == 4)
				|| (fiscalReceiptType == 3)
				|| (fiscalReceiptType == 1)
				|| (fiscalReceiptType == 2));
	}

	/**
	 * Maps a UPOS fiscal receipt type to the value used by the RECEIPT_BEGIN command.
	 * 
	 * @param uposFiscalReceiptType which is a valid fiscal receipt type.
	 */
	@Override
	protected final String mfcFiscalReceiptType(final int uposFiscalReceiptType) {
		// Mapping: 1 gives "3", 2 gives "4", 4 gives "1"; type 3, the only other supported type,
		// falls to "2".
		switch (uposFiscalReceiptType) {
			case 1:
				return "3";
			case 2:
				return "4";
			case 4:
				return "1";
			default:
				return "2";
		}
	}

	@Override
	protected List<EscSequence> preparePrintRecCashCmds(final long amount) {
		List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// Receipt type 1 uses SPECIAL_CASH_IN and type 2 SPECIAL_CASH_OUT; the amount is always
		// sent without sign, so -500 and 500 both send "500".
		if (fiscalReceiptType() == 1) {
			if (cashDrawerBalanceType < 0) {
				// CASH_DRAWER_BALANCE_TYPE has never been set -> use the default value
				cashDrawerBalanceType = 3;
			}
			// The default chosen above is kept in the field until the receipt ends, so further
			// cash lines in the same receipt use the same value.
			if (amount < 0) {
				cmdList.add(cmdCreator.createSPECIAL_CASH_IN(Long.toString(-amount), Integer.toString(cashDrawerBalanceType)));
			} else {
				cmdList.add(cmdCreator.createSPECIAL_CASH_IN(Long.toString(amount), Integer.toString(cashDrawerBalanceType)));
			}
		} else if (fiscalReceiptType() == 2) {
			if (cashDrawerBalanceType < 0) {
				// CASH_DRAWER_BALANCE_TYPE has never been set -> use the default value
				cashDrawerBalanceType = 4;
			}
			if (amount < 0) {
				cmdList.add(cmdCreator.createSPECIAL_CASH_OUT(Long.toString(-amount), Integer.toString(cashDrawerBalanceType)));
			} else {
				cmdList.add(cmdCreator.createSPECIAL_CASH_OUT(Long.toString(amount), Integer.toString(cashDrawerBalanceType)));
			}
		} else {
			// Any other receipt type yields an empty list, so nothing is printed for the cash
			// line.
			logger.warn("unexpected fiscal receipt type '%d' encountered in preparePrintRecCashCmds()", fiscalReceiptType());
		}
		return cmdList;
	}

	@Override
	public void directIO(final int command, final int[] data, Object object) throws JposException {
		// Commands not handled here are passed to the parent's directIO in the default branch.
		switch (command) {

			case 206:
				// The header request needs a String[]; its length chooses the answer form below.
				if (object instanceof String[] == false) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "/DIRECTIO_GET_HEADER): type String[] expected for parameter <object>");
				}
				final String[] param = (String[]) object;
				if (param.length != 1 && param.length != 6) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
							+ "/DIRECTIO_GET_HEADER): either a String array of length one or more than 6 is expected for parameter <object>");
				}
				// Reads the stored header lines from the printer; five answer parameters are
				// expected, but other counts only cause a warning.
				final List<MFC.Answer> answerList = this.cmdProcessor().processSynchron(cmdCreator.createGET_HEADER());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "no ESCs answer received for GET_HEADER command");
				if (answer.parameterCount() != 5) {
					logger.warn("WARNING: answer with 5 paramter expected for GET_HEADER but got %d - continue", answer.parameterCount());
				}
				// With one slot, all lines are joined into param[0], each followed by "\n";
				// otherwise each line goes into its own slot after conversion from the printer
				// code page.
				if (param.length == 1) {
					final StringBuilder allHeaders = new StringBuilder();
					for (int i = 0; i < answer.parameterCount(); i++) {
						allHeaders.append(cmdSet().mapFromOEMCodepage(answer.parameter(i))).append("\n");
					}
					param[0] = allHeaders.toString();
				} else {
					for (int i = 0; i < answer.parameterCount(); i++) {
						param[i] = cmdSet().mapFromOEMCodepage(answer.parameter(i));
					}
				}
				break;

			case 111: {
				DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object, "String[1]", logger);
				DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
				// data[0] is the payment entry number to set.
				final int paymentType = data[0];

				// The object must hold exactly "name,category", e.g. "Card,1" gives name "Card"
				// and category "1"; one or three parts are rejected.
				final String[] paymentEntry = ((String[]) object)[0].split(",");
				if (paymentEntry.length != 2) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(GET_PAYMENT_LIST) 'object' argument is not a comma separated list with 2 elements");
				}
				logger.debug("DIRECTIO_SET_PAYMENT_LIST: is going to set following payment entry %d to %s", data[0], ((String[]) object)[0]);
				final String paymentName = paymentEntry[0];
				final String paymentCategory = paymentEntry[1];
				// Sent synchronously, so a device error surfaces in this call.
				cmdProcessor().processSynchron(cmdCreator.createSET_PAYMENT_LIST(Integer.toString(paymentType), paymentName, paymentCategory));
			}
			break;
			case 112: {
				DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
				final int paymentType = data[0];
				logger.debug("DIRECTIO_SET_PAYMENT_LIST_VOID: will going to disable payment entry %s", data[0]);
				// Only the payment entry number is needed to disable an entry.
				cmdProcessor().processSynchron(cmdCreator.createSET_PAYMENT_LIST_VOID(Integer.toString(paymentType)));
			}
			break;

			case 208: {

				DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object, "String[1]", logger);
				DirectIOHelperWNLogger.checkDirectIODataParameter(command, data, 1, logger);
				final int paymentType = data[0];
				final String[] result = (String[]) object;
				// Reads one payment entry; fewer than three answer parameters only log a warning
				// and the fields present are still returned.
				final List<MFC.Answer> answerList2 = cmdProcessor().processSynchron(cmdCreator.createGET_PAYMENT_LIST(Integer.toString(paymentType)));
				final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList2, "unexpected answer received for GET_PAYMENT_LIST");
				if (!answer2.hasParameters() || answer2.parameterCount() < 3) {
					logger.warn("WARN: GET_PAYMENT_LIST returns unexpected number of answer arguments");
				}
				// Fields are joined with commas and no suffix, e.g. "Card", "1", "x" give
				// "Card,1,x".
				result[0] = buildCommaSeparatedList(answer2);
				logger.debug("DIRECTIO_GET_PAYMENT_LIST: will return %s", result[0]);
			}
			break;

			case 209: {

				DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object, "String[1]", logger);
				final String[] result = (String[]) object;
				final List<MFC.Answer> answerList2 = cmdProcessor().processSynchron(cmdCreator.createGET_RECEIPT_PAYMENT());
				final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList2, "unexpected answer received for GET_PAYMENT_LIST");
				if (!answer2.hasParameters()) {
					logger.warn("WARN: GET_RECEIPT_PAYMENT has no answer arguments as expected");
				}
				// Each answer field gets "00" appended before joining, e.g. "5" and "12" become
				// "500,1200"; no parameters give an empty string.
				result[0] = buildCommaSeparatedList(answer2, "00");
				logger.debug("DIRECTIO_GET_RECEIPT_PAYMENT: will return %s", result[0]);
			}
			break;

			case 210: {

				DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object, "String[1]", logger);
				final String[] result = (String[]) object;
				final List<MFC.Answer> answerList2 = cmdProcessor().processSynchron(cmdCreator.createGET_DAY_PAYMENT());
				final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList2, "unexpected answer received for GET_PAYMENT_LIST");
				if (!answer2.hasParameters()) {
					logger.warn("WARN: GET_DAY_PAYMENT has no answer arguments as expected");
				}
				// Same joining with the "00" suffix as the receipt payment query.
				result[0] = buildCommaSeparatedList(answer2, "00");
				logger.debug("DIRECTIO_GET_DAY_PAYMENT: will return %s", result[0]);
			}
			break;
			case 211: {

				DirectIOHelperWNLogger.checkDirectIOObjectParameter(command, object, "String[1]", logger);
				final String[] result = (String[]) object;
				final List<MFC.Answer> answerList2 = cmdProcessor().processSynchron(cmdCreator.createGET_DAY_DRAWER_CONTENT());
				final MFC.ESCsAnswer answer2 = CmdProcessor.lastESCsAnswer(answerList2, "unexpected answer received for GET_PAYMENT_LIST");
				if (!answer2.hasParameters()) {
					logger.warn("WARN: GET_DAY_DRWAER_CONTENT has no answer arguments as expected");
				}
				// Same joining with the "00" suffix as the receipt payment query.
				result[0] = buildCommaSeparatedList(answer2, "00");
				logger.debug("DIRECTIO_GET_DAY_DRAWER_CONTENT: will return %s", result[0]);
			}
			break;
			case 808:
				// Stores the balance type for later SPECIAL_CASH_IN or SPECIAL_CASH_OUT commands;
				// it stays set until the receipt ends or the printer is reset.
				if (data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO: type int[1] expected for parameter <data> in CASH_DRAWER_BALANCE_TYPE");
				}
				cashDrawerBalanceType = data[0];
				break;
			case 3:
				// Sets the file name and turns soft copy on; both fields belong to the parent
				// class.
				softCopyFileName = checkAndExtractStringFromDirectIOArgument(command, object);
				performSoftCopy = true;
				break;

			case 1101:
				if (data == null || data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 1 is expected");
				}
				// Without a usable String[] a one-element scratch array is used, so the size is
				// still returned in data[0] but the caller gets no unit text.
				if (object == null || (object instanceof String[]) == false || ((String[]) object).length < 1) {
					logger.warn("WARNING: directIO(%d/EJ_GET_SIZE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes", command);
					object = new String[1];
				}
				final String[] objAsStringArray = (String[]) object;
				// The medium size and the String array go to convert2KByteIfExceedingInt, whose
				// result is written to data[0].
				data[0] = convert2KByteIfExceedingInt(electronicJournal.getMediumSize(), objAsStringArray);
				break;
			case 1102:
				if (data == null || data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 1 is expected");
				}
				if (object == null || (object instanceof String[]) == false || ((String[]) object).length < 1) {
					logger.warn("WARNING: directIO(%d/EJ_GET_FREE_SPACE): no String object provided for parameter 'obj' - storage size unit can not be returned; may be Bytes or KBytes", command);
					object = new String[1];
				}
				final String[] objAsStringArray1 = (String[]) object;
				// Same handling as the medium size query, but with the free space of the journal.
				data[0] = convert2KByteIfExceedingInt(electronicJournal.getFreeSpace(), objAsStringArray1);
				break;
			case 1104:
				// Initializing the journal medium is refused with a wrong-state error while the
				// day is open.
				if (getDayOpened()) {
					throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE,
							"directIO(" + command + "/DIRECTIO_EJ_INIT): EJ medium initialization not allowed if day is open");
				} else {
					// Without a data value the journal's parameterless initMedium() is used;
					// otherwise data[0] is passed on.
					if (data == null || data.length < 1) {
						electronicJournal.initMedium();
					} else {
						electronicJournal.initMedium(data[0]);
					}
				}
				break;
			case 1106:
				if (object instanceof String[] == false || ((String[]) object).length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_GET_EOD_NUMBER_BY_DATE_UDM): type String[] expected for parameter <object> with at least one element");
				}

				final String date = ((String[]) object)[0];
				// The journal returns two session numbers for the date; they are written back into
				// the same array slot as "first,second".
				final String[] sessionNumberArray = electronicJournal.sessionNumbersForDate(date);

				final StringBuilder sessionNumbers = new StringBuilder();
				sessionNumbers.append(sessionNumberArray[0]).append(",").append(sessionNumberArray[1]);
				((String[]) object)[0] = sessionNumbers.toString();

				break;
			case 1112: {
				if (data == null || data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_GET_STATUS): for parameter 'data' an array size of 1 is expected");
				}
				// The journal status is returned in data[0].
				data[0] = electronicJournal.fetchEJStatus();
			}
			break;
			case 1103:
				if (data == null || data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "): for parameter 'data' an array size of 1 is expected");
				}
				if (object instanceof String[] == false || ((String[]) object).length < 1 || ((String[]) object)[0] == null) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object> w/ one element");
				}
				// A ticket type filter of 0 is rejected before any date checks.
				if (data[0] == 0) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "): value 0 for ticket type filter at parameter data[0] is not allowed");
				}
				// The object holds "from,to" as two UPOS date-time values; parts after the second
				// are ignored.
				final String[] dateRange = ((String[]) object)[0].split(",");
				if (dateRange.length < 2) {
					throw new JposException(JPOS_E_ILLEGAL,
							"directIO(" + command + "/REPRINT_TICKET2TICKET_BY_DATE): type String[] expected for parameter <object> w/ one element of 2 comma separated UPOS date time values");
				}
				// Only the low byte of data[0] is used as filter, e.g. 257 becomes 1.
				electronicJournal.reprintTicketsByDateTime(dateRange[0], dateRange[1], (byte) (0x000000FF & data[0]));
				break;

			case 1105:
				if (object == null || (object instanceof String[] == false) || ((String[]) object).length < 1 || ((String[]) object)[0] == null) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command + "/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): for parameter 'object' a String array of length 1 with 5 comma seperated integer is expected");
				}
				final String[] dataArray = ((String[]) object)[0].split(",");
				// At least five comma separated integers are needed; more are parsed but only the
				// first five are passed on.
				if (dataArray.length < 5) {
					throw new JposException(JPOS_E_ILLEGAL, "for parameter 'object' a String array of length 1 with 5 comma seperated integer is expected");
				}
				// parsing fails with a NumberFormatException if some input data can not be parsed
				final int[] dataElements = new int[dataArray.length];
				try {
					for (int i = 0; i < dataArray.length; i++) {
						// trim() allows spaces around the numbers, e.g. " 3, 4,5,6,7"; any
						// non-integer part raises JPOS_E_ILLEGAL.
						dataElements[i] = Integer.parseInt(dataArray[i].trim());
					}
				} catch (final NumberFormatException e) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(" + command
							+ "/EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM): type String[] with at least 5 comma seperated elements of integer expected for parameter <object> - " + e.getMessage());
				}
				electronicJournal.reprintTicketsBySession(dataElements[0], dataElements[1], dataElements[2], dataElements[3], dataElements[4]);
				break;

			case 1201:
				// Erases all stored images without arguments.
				cmdProcessor().processSynchron(PrinterSeqCreatorTH230.createIMAGE_ERASE_ALL());
				break;

			case 1202:
				final String imageName = checkAndExtractStringFromDirectIOArgument(command, object);
				// The file must exist before any command is built.
				checkFileExists(imageName);
				int imageNumber;
				if (data == null || data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO: type int[1] expected for parameter <data> in LOAD_IMAGE");
				} else {
					imageNumber = data[0];
				}
				// image number validation
				if (!PrinterSeqCreatorTH230.isValidBitmapNumber(imageNumber)) {
					// The number is checked before it is turned into the key code pair used to
					// store the image.
					throw new JposException(JPOS_E_ILLEGAL, "directIO: LOAD_IMAGE: image number " + imageNumber + " is too small or too big");
				}
				// The two key codes returned for the number address the image inside the printer.
				final short[] keyCodePair = PrinterSeqCreatorTH230.keyCode(imageNumber);
				final POSPrinterImage printerImage = new THFPrinterImage(imageName, keyCodePair[0], keyCodePair[1], logger);
				final byte[] eraseCmd = printerImage.buildImageEraseCmd();
				final byte[] loadCmd = printerImage.buildImageLoadCmd();
				final byte[] printCmd = printerImage.buildImageReferencePrintCmd();
				// The built print command is used only for this comparison, which runs just when
				// warnings are logged; a warning is logged for each differing position within the
				// shorter of the two commands.
				if(logger.isWarnEnabled()) {
					// compare the built print command with the one created from the UPOS escape sequence
					final String cmdPrint =  cmdCreator().uposEscapeSeqReplacer().replace("\u001b|" + imageNumber + "B");
					for(int i=0; i < printCmd.length && i < cmdPrint.length(); i++){
						if((printCmd[i] & 0xff) != (cmdPrint.charAt(i) & 0xff)){
							logger.warn("WARNING: created image print command differ from native image print command at position%d", i);
						}
					}
				}
				// Erase is sent before load in one synchronous batch, so an old image under the
				// same key is removed first.
				final List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
				cmdList.add(PrinterSeqCreatorTH230.createIMAGE_ERASE(eraseCmd));
				cmdList.add(PrinterSeqCreatorTH230.createIMAGE_LOAD(loadCmd));
				cmdProcessor().processSynchron(cmdList);
				break;

			case 1203:
				if (object instanceof String == false) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO: type String expected for parameter <object> in MAP_IMAGE_KEY");
				}
				final String keyCodes = (String) object;
				if (keyCodes.length() < 2) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO: at least 2 characters expected for parameter <object> in MAP_IMAGE_KEY");
				}
				// Both key code characters must lie between 0x20 and 0x7F inclusive; characters
				// after the second are ignored.
				if (!(keyCodes.charAt(0) >= 0x20 && keyCodes.charAt(0) <= 0x7F) || !(keyCodes.charAt(1) >= 0x20 && keyCodes.charAt(1) <= 0x7F)) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO(MAP_KEY_CODE/" + command + "): key code characters must be between 0x20 and 0x7f");
				}
				if (data.length < 1) {
					throw new JposException(JPOS_E_ILLEGAL, "directIO: type int[1] expected for parameter <data> in MAP_IMAGE_KEY");
				}
				// The image number for the two key codes is written to data[0].
				data[0] = PrinterSeqCreatorTH230.bitmapNumber(keyCodes.charAt(0), keyCodes.charAt(1));
				break;

			default:
				super.directIO(command, data, object);
				break;
		}

	}

	private String buildCommaSeparatedList(final MFC.ESCsAnswer answer) {
		return buildCommaSeparatedList(answer, "");
	}

	/**
	 * Joins all answer parameters with commas and appends the postfix to each; an answer without
	 * parameters gives an empty string.
	 */
	private String buildCommaSeparatedList(final MFC.ESCsAnswer answer, final String postfix) {
		if (answer.hasParameters()) {
			final StringBuilder paymentEntry = new StringBuilder();
			for (int i = 0; i < answer.parameterCount(); i++) {
				// The comma is added before each field except the first, so no trailing comma is
				// produced.
				if (i > 0) {
					paymentEntry.append(",");
				}
				paymentEntry.append(answer.parameter(i)).append(postfix);
			}
			return paymentEntry.toString();
		} else {
			return "";
		}
	}

	@Override
	protected void processDirectIOEvent(final MFC.FiscalStatus newFiscalStatus) {
		boolean fireEJOKNeeded = false;
		// Event 1101 fires when the nearly-full flag turns on, and a flag turning off only marks
		// the OK event as needed.
		if (lastFiscalStatus.ejNearlyFull() != newFiscalStatus.ejNearlyFull()) {
			if (newFiscalStatus.ejNearlyFull()) {
				cmdProcessor().fireDirectIOEvent(1101, 0, null);
			} else {
				fireEJOKNeeded = true;
			}
		}
		// Event 1102 fires when the full flag turns on.
		if (lastFiscalStatus.ejFull() != newFiscalStatus.ejFull()) {
			if (newFiscalStatus.ejFull()) {
				cmdProcessor().fireDirectIOEvent(1102, 0, null);
			} else {
				fireEJOKNeeded = true;
			}
		}
		// Event 1100 fires at most once per call, even if both flags turned off together.
		if (fireEJOKNeeded) {
			cmdProcessor().fireDirectIOEvent(1100, 0, null);
		}
		// The stored status must be updated after the comparison, otherwise the same change would
		// fire its event again on the next status.
		lastFiscalStatus.updateMFStatus(newFiscalStatus);
	}


	@Override
	protected List<EscSequence> prepareEndFiscalReceiptCmds(boolean printHeader, String[] additionalTrailerLines) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// With trailer lines, the receipt is ended by the MFLINE variant, followed by one normal
		// free-print line per trailer line and a cut.
		if (additionalTrailerLines != null && additionalTrailerLines.length > 0) {
			cmdList.add(cmdCreator.createRECEIPT_END_MFLINE(taxId));
			for (int i=0; i < additionalTrailerLines.length; i++) {
				// Each trailer line has its UPOS escape sequences replaced before it is printed on
				// station 3.
				cmdList.add(cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(3), cmdCreatorRomania().uposEscapeSeqReplacer().replace(additionalTrailerLines[i])));
			}
			cmdList.add(cmdCreator.createSPECIAL_CUT());
		} else {
			// Without trailer lines the plain receipt end is used; both variants carry the stored
			// tax ID, which may be null.
			cmdList.add(cmdCreator.createRECEIPT_END(taxId));
		}

		// Per-receipt state is cleared while the list is built, before the commands are sent, so a
		// later tax ID belongs to the next receipt.
		resetInternalStateOnTicketEnd();
		return cmdList;
	}


	@Override
	public boolean getCapAdditionalTrailer() throws JposException {
		return true;
	}

	@Override
	protected List<EscSequence> prepareFreePrintOnFiscalReceipt(final String message, final int fiscalState) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		switch (fiscalState) {
			case 2:
				// In state 2 the message is sent restricted and without escape replacement, except
				// for receipt type 3, which falls through to the normal free print.
				if (fiscalReceiptType() != 3) {
					cmdList.add(cmdCreatorRomania().createFREEPRINT_RESTRICTED(mfcStation(2), message));
					break;
				}
				// intentional fall through
			case 3:
			case 4:
				final UPOSEscapeSeqReplacer uposEscapeSeqReplacer = cmdCreatorRomania().uposEscapeSeqReplacer();
				String printLine = uposEscapeSeqReplacer.replace(message);
				// Example: an empty message, or one that becomes empty after escape replacement,
				// is sent as " ".
				if (printLine.length() == 0) {
					printLine = " "; // printer needs a non-empty line
				}
				cmdList.add(cmdCreatorRomania().createFREEPRINT_NORMAL(mfcStation(2), printLine));
				break;
			default:
				break;
		}
		return cmdList;
	}

	@Override
	public void getData(final int dataItems, final int[] optArgs, final String[] data) throws JposException {
		super.getData(dataItems, optArgs, data);
	}

	@Override
	protected String readData(final int dataItems, final int[] optArgs, final int contractorID) throws JposException {
		switch (dataItems) {
			case 3:
			case 20:
				// optArgs[0] == 1 requests the counter of GET_DAY_RECEIPT_TYPE_CNT
				if (optArgs != null && optArgs.length > 0 && optArgs[0] == 1) {
					// Sent without error check; the tenth answer parameter is returned and fewer
					// than ten parameters raise JPOS_E_FAILURE.
					final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator.createGET_DAY_RECEIPT_TYPE_CNT());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(counters) failed for GET_DAY_RECEIPT_CNT");
					if (answer.hasParameters() && answer.parameterCount() >= 10) {
						return answer.parameter(9);
					}
					throw new JposException(JPOS_E_FAILURE, "getData(counters): wrong answer for GET_DAY_RECEIPT_CNT");
				}
				// Other requests for items 3 and 20, and item 24, leave the switch and are
				// answered from GET_DAY_FISCAL_CNT below.
				break;
			case 7:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				// All these counters come from one memory format test answer; each is a big-endian
				// 16-bit value made of two answer bytes.
				final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createTEST_MFMEM_FORMAT());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
				switch (dataItems) {
					case 7: {
						// Example: bytes 0x01 and 0x02 give 1 * 256 + 2 = 258.
						int value = (0x000000FF & answer.answerByte(17)) * 256 + (0x000000FF & answer.answerByte(18));
						// While the fiscal day is open one is added, e.g. 258 becomes 259.
						if (fiscalDayOpened()) {
							value++;
						}
						return Integer.toString(value);
					}
					case 13:
						final int value2 = (0x000000FF & answer.answerByte(15)) * 256 + (0x000000FF & answer.answerByte(16));
						return Integer.toString(value2);
					case 14:
						final int value3 = (0x000000FF & answer.answerByte(27)) * 256 + (0x000000FF & answer.answerByte(28));
						return Integer.toString(value3);
					case 15:
						final int value6 = (0x000000FF & answer.answerByte(23)) * 256 + (0x000000FF & answer.answerByte(24));
						return Integer.toString(value6);
					case 16:
						final int value4 = (0x000000FF & answer.answerByte(19)) * 256 + (0x000000FF & answer.answerByte(20));
						return Integer.toString(value4);
					case 17:
						final int value5 = (0x000000FF & answer.answerByte(25)) * 256 + (0x000000FF & answer.answerByte(26));
						return Integer.toString(value5);
					default:
						throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);

				}
			}
			case 9: {
				final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator.createGET_SNO_NUMBER());
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");
				if (answer.hasParameters() && answer.parameterCount() >= 5) {
					// The printer ID is the five answer parameters joined without separators;
					// fewer than five raise JPOS_E_FAILURE.
					final String printerId = String.format("%s%s%s%s%s", answer.parameter(0), answer.parameter(1), answer.parameter(2), answer.parameter(3), answer.parameter(4));
					return printerId;
				} else {
					throw new JposException(JPOS_E_FAILURE, "getData(PRINTER_ID): wrong answer");
				}
			}
			case 18:
				// This data item is always refused with JPOS_E_ILLEGAL.
				throw new JposException(JPOS_E_ILLEGAL, "not supported");
			case 24:
				break;
			case 28:
				// optArgs[0] holds the requested description type
				switch (optArgs[0]) {
					// Fixed description lengths per optArgs[0] value; values 4, 10 and 11 give the
					// normal line width of 44.
					case 1:
						return "28";
					case 2:
						return "35";
					case 3:
						return "35";
					case 4:
						return Integer.toString(MAX_LINE_WIDTH);
					case 5:
					case 6:
						return "0";
					case 7:
					case 8:
						return "29";
					case 9:
						return "35";
					case 10:
						return Integer.toString(MAX_LINE_WIDTH);
					case 11:
						return Integer.toString(MAX_LINE_WIDTH);
					case 12:
						return "29";
					default:
						throw new JposException(JPOS_E_ILLEGAL, "getData(GD_DESCRIPTION_LENGTH): unknown optArgs constant: " + optArgs[0]);
				}
			default:
				// Items not handled here are answered by the parent class.
				return super.readData(dataItems, optArgs, contractorID);
		}

		// counters answered by GET_DAY_FISCAL_CNT
		final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_DAY_FISCAL_CNT());
		// Items 3, 20 and 24 reach this point and need at least two answer parameters.
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(counters) failed");
		if (answer.hasParameters() && answer.parameterCount() >= 2) {
			switch (dataItems) {
				case 3:
					try {
						// Item 3 is the sum of both counters, e.g. "12" and "3" give "15"; a
						// non-numeric counter raises JPOS_E_FAILURE.
						return Long.toString(Long.parseLong(answer.parameter(0)) + Long.parseLong(answer.parameter(1)));
					} catch (final NumberFormatException e) {
						throw new JposException(JPOS_E_FAILURE, "getData(RECEIP_NUMBER): wrong number format: " + e.getMessage());
					}
				case 20:
					return answer.parameter(0);
				case 24:
					return answer.parameter(1);
				default:
					throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);

			}
		} else {
			throw new JposException(JPOS_E_FAILURE, "getData(counters): wrong answer");
		}
	}

	@Override
	protected List<EscSequence> prepareSetCurrencyCmds(final int newCurrency) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		// The requested currency is not consulted; the command always carries "EURO".
		cmdList.add(cmdCreator.createSET_CURRENCY_COUNTRY("EURO"));
		return cmdList;
	}

	@Override
	protected final FirmwareVersion readFirmwareVersion() throws JposException {
		final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator.createGET_FIRMWARE_VERSION());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "read out fiscal firmware version failed - wrong answer");
		// The first answer parameter is taken as the version text; an answer without parameters
		// raises JPOS_E_FAILURE.
		if (answer.hasParameters() && answer.parameterCount() >= 1) {
			return new FirmwareVersion(answer.parameter(0));
		} else {
			throw new JposException(JPOS_E_FAILURE, "read out fiscal firmware version failed - wrong answer length");
		}
	}

	@Override
	protected final int readActualCurrency() throws JposException {
		final String errMsg = "readActualCurrency(): wrong ESCs answer received for GET_CURRENCY_MODE";
		final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator.createGET_CURRENCY_MODE());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, errMsg);
		if (answer.hasParameters() && answer.parameterCount() >= 1) {
			// currency mode "1" is EUR, anything else RON
			logger.debug("readActualCurrency(): currency mode received from MFC is %s", answer.parameter(0));
			// Mode "1", in any letter case, returns 3; every other mode returns 8.
			if ("1".equalsIgnoreCase(answer.parameter(0))) {
				return 3;
			} else {
				return 8;
			}
		} else {
			throw new JposException(JPOS_E_FAILURE, errMsg);
		}
	}

	@Override
	protected List<EscSequence> preparePrintRecItemCmds(final String description, final long price, final int quantity, final int vatInfo, final long unitPrice, final String unitName, final String preLine,
			final String postLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// A non-empty pre-line is printed as its own free-print line before the article.
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		String unitNameStr;
		// A missing or empty unit name is replaced by "buc".
		if (unitName == null || unitName.length() == 0) {
			unitNameStr = defaultUnitName();
		} else {
			unitNameStr = unitName;
		}
		// The unit price, not the line price, is sent; the post-line is passed into the sell
		// command itself.
		String articleCategory = extractArticleCatgeoryFrom(description);

		//price is not part of the TH230 cmd
		cmdList.add(cmdCreator.createARTICLE_SELL(description, Long.toString(unitPrice), Integer.toString(quantity), mfcVAT(vatInfo), unitNameStr, articleCategory, postLine));
		return cmdList;
	}

	private static String extractArticleCatgeoryFrom(final String description) {
		String articleCategory = "0";
		String[] splitDescription = description.split(":");
		if (splitDescription.length > 1 && !splitDescription[1].isEmpty()) {
			articleCategory = splitDescription[1];
		}
		return articleCategory;
	}

	private String defaultUnitName() {
		return "buc";
	}

	@Override
	protected List<EscSequence> preparePrintRecWeightItemCmds(final String description, final long price, final int quantity, final int vatInfo, final long unitPrice,
			final String unitName, final String scaleLine, final String preLine,
			final String postLine, final long uposUnitPrice) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// Unlike the plain item path, the unit name is passed on as given, with no default for
		// null or empty values.
		String articleCategory = extractArticleCatgeoryFrom(description);

		//totalPrice not part of the TH230 cmd
		cmdList.add(cmdCreator.createARTICLE_SELL(description, Long.toString(unitPrice), Integer.toString(quantity), mfcVAT(vatInfo), unitName, articleCategory, postLine));
		return cmdList;
	}

	@Override
	protected final String mapMfcDateTimeToUPOSDateTime(final String mfcDateTime) {
		return FFCDateTimeFormatter.mapMfcDateTimeToUPOSDateTime(mfcDateTime);
	}

	@Override
	protected List<EscSequence> prepareBeginDayCmds(final boolean printHeader, final WNFiscalPrinter.FiscalHeader fiscalHeader, final WNFiscalPrinter.FiscalTrailer fiscalTrailer) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// The header is sent only when it has been set; DAY_BEGIN below is always sent.
		if (fiscalHeader.hasBeenSet()) {
			final String headerLines[] = new String[5];

			for (int i = 0; i < 5; i++) {
				String headerLine = fiscalHeader.getHeaderLine(i);
				//first two header lines have to be set
				if (headerLine == null && i < 2) {
					// A null first or second line becomes an empty string; an empty non-null one
					// is run through the escape replacer.
					headerLines[i] = "";
				} else if ((headerLine == null || headerLine.isEmpty()) && i >= 2) {
					// From the third line on, an unset or empty header line is stored as null so it
					// is left out of SET_HEADER.
					headerLines[i] = null;
				} else {
					headerLines[i] = cmdCreator().uposEscapeSeqReplacer().replace(headerLine);
				}
			}

			// The fifth line falls back to this text when it was not set or given as empty.
			if (headerLines[4] == null) {
				headerLines[4] = "Cod Fiscal C.I.F.";
			}
			// The header setting must precede DAY_BEGIN in the same list.
			cmdList.add(cmdCreator.createSET_HEADER(headerLines[0], headerLines[1], headerLines[2], headerLines[3], headerLines[4]));
		}

		// Sent whether or not a header was set.
		cmdList.add(cmdCreator.createDAY_BEGIN());
		return cmdList;

	}

	@Override
	protected int readVatRate(final int vatID) throws JposException {
		int vatRate = 0;
		try {
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorRomania().createGET_VAT_RATES());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getVatEntry(): getting VAT rates failed");

			// A missing rate is reported with the exception built from the device answer if there
			// is one; otherwise a generic failure is thrown.
			if (!answer.hasParameters() || answer.parameterCount() <= vatID) {
				final JposException e = createJposExceptionFrom(answerList);
				if (e != null) {
					throw e;
				} else {
					throw new JposException(JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, wrong parameter count");
				}
			}
			// The rate is scaled by 100, e.g. "19" gives 1900.
			vatRate = Integer.parseInt(answer.parameter(vatID)) * 100;
		} catch (final NumberFormatException e) {
			throw new JposException(JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, VAT rate number format wrong: " + e.getMessage());
		}
		return vatRate;
	}

	private FfcCommons ffcCommons = null;

	private FfcCommons ffcCommons() {
		// Created once on first use with the current command processor and kept for later calls.
		if (ffcCommons == null) {
			// Checked only when Java assertions are enabled.
			assert (cmdCreator instanceof FfcCommons.FFCmdCreator) : this.getClass().getName() + " must implement " + FfcCommons.FFCmdCreator.class.getName();
			ffcCommons = new FfcCommons(cmdProcessor(), cmdCreator) {
		
				@Override
				protected String extractMFMEMBlockUPOSDateTime(final MFC.ESCsAnswer answer, final int dateType) {
					// Date types 1 to 3 read answer parameters 0 to 2 and convert them to UPOS
					// date-time text.
					switch (dateType) {
						case 1:
							// first answer parameter contains the first Z
							return WNFiscalPrinterRomaniaTH230.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(0));
						case 2:
							return WNFiscalPrinterRomaniaTH230.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(1));
						case 3:
							return WNFiscalPrinterRomaniaTH230.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(2));
						default:
							// Any other date type returns a fixed string of twelve zeros instead
							// of throwing.
							return "000000000000";
					}
				}
	
			};
		}
		return ffcCommons;
	}

	@Override
	protected String queryDateTimeFromMFMEMBlocks(final int dateType) throws JposException {
		// Queries the memory blocks through the lazily built helper, which calls back into
		// extractMFMEMBlockUPOSDateTime above.
		return ffcCommons().queryDateTimeFromMFMEMBlocks(dateType);
	}

	@Override
	protected String mapUPOSDateTimeToMFCDateTime(final String uposDateTime) {
		return FFCDateTimeFormatter.mapUPOSDateTimeToMFCDateTime(uposDateTime);
	}

	@Override
	protected String mapMfcDateTimeToUPOSDateTimeFirstReceipt(final String mfcDateTime) {
		// The first-receipt date uses the same conversion as every other date from the printer.
		return FFCDateTimeFormatter.mapMfcDateTimeToUPOSDateTime(mfcDateTime);
	}

	@Override
	protected EscSequence prepareVATTableSetCmd(final String[] vatTable) {
		return cmdCreator.createSET_VATRATES(vatTable[0], vatTable[1], vatTable[2], vatTable[3], vatTable[4], vatTable[5], vatTable[6], vatTable[7]);
	}

	@Override
	protected List<EscSequence> createMFCInitCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		// Initialization is one PRT_INIT command.
		cmdList.add(cmdCreator().createPRT_INIT());
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareResetPrinterCmds() {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// When the printer is blocked an empty list is returned at once, and the per-receipt state
		// is not reset in that case.
		if (cmdProcessor().mfc().fiscalStatus().blocked()) {
			// blocked printer, don't try FM commands which cause an exception
			return cmdList;
		}
		// An interrupted command is restarted before anything else is voided.
		if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
			cmdList.add(cmdCreator.createSPECIAL_CMD_RESTART());
		}
		// Any interrupted printout or open receipt, report or document is voided with one command.
		if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted() || cmdProcessor().mfc().fiscalStatus().receiptOpended() || cmdProcessor().mfc().fiscalStatus().reportOpened() || cmdProcessor().mfc().fiscalStatus().documentOpened()) {
			cmdList.add(cmdCreatorRomania().createSPECIAL_ALL_VOID());
		}
		// Then non-fiscal mode and training mode are closed, in that order, if active.
		if (!cmdProcessor().mfc().fiscalStatus().fiscalMode()) {
			cmdList.add(cmdCreatorRomania().createNONFISCAL_END());
		}
		if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
			cmdList.add(cmdCreatorRomania().createTRAINING_END());
		}
		
		// Like the receipt end, this clears the per-receipt state while the list is built, not
		// after sending it.
		resetInternalStateOnTicketEnd();
		
		return cmdList;		
	}

	void resetInternalStateOnTicketEnd() {
		// After this a new cash receipt picks its default balance type again.
		taxId = null;
		cashDrawerBalanceType = -1;
		
	}

	@Override
	protected boolean isSupportedTaxId(final String taxId) {
		// Up to 15 characters are accepted.
		return taxId.length() <= 15;
	}

	@Override
	protected List<EscSequence> preparePrintRecTaxIdCmds(final String taxId) {
		// the tax ID is passed with the receipt end command
		this.taxId = taxId;
		// Nothing is printed now; the stored ID is sent with the receipt end command.
		return EMPTY_CMD_LIST;
	}

	@Override
	protected List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader, final int fiscalReceiptStation, final int fiscalReceiptType, final String[] additionalHeaderLines, final int contractorID) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// Header flag, station, additional header lines and contractor ID are not used; only the
		// mapped receipt type is sent.
		cmdList.add(cmdCreatorRomania().createRECEIPT_BEGIN(mfcFiscalReceiptType(fiscalReceiptType)));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecItemFuelCmds(final String description, final long mfcPrice, final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, 
			final String unitName, final long mfcTaxAmount, final String specialTaxName, final long uposUnitPrice) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		String articleCategory = extractArticleCatgeoryFrom(description);
		// Quantity is sent as a long value; the line price and the UPOS unit price are not part of
		// the command.
		cmdList.add(cmdCreator.createARTICLE_FUEL_SELL(description, specialTaxName, Long.toString(mfcUnitPrice), Long.toString(mfcTaxAmount), Long.toString(mfcQuantity), mfcVAT(vatInfo), articleCategory));
		return cmdList;
	}

	
	@Override
	protected List<EscSequence> preparePrintRecItemVoidCmds(final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo, 
			final long mfcUnitPrice, final String unitName, final String preLine, final String postLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		String articleCategory = extractArticleCatgeoryFrom(description);
		// Only the amount, VAT code and category from the description are sent, without quantity
		// or unit price.
		cmdList.add(cmdCreator.createARTICLE_VOID(description, Long.toString(mfcAmount), mfcVAT(vatInfo), articleCategory));
		// Unlike the sell command, the post-line is printed as a separate free-print line after
		// the void.
		if (postLine != null && postLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecItemFuelVoidCmds(final String description, final long mfcPrice, final int vatInfo, final long mfcTaxAmount) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		String articleCategory = extractArticleCatgeoryFrom(description);
		// Only the article category taken from the description is sent; price, VAT and tax amount
		// are not part of the command.
		cmdList.add(cmdCreator.createARTICLE_FUEL_VOID(articleCategory));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecItemAdjustmentCmds(final int adjustmentType, final String description, final long amount, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		String articleCategory = extractArticleCatgeoryFrom(description);
		switch (adjustmentType) {
			// Types 1 and 5 both become a discount and type 2 a surcharge; any other type sends
			// only the pre-line and logs a warning.
			case 1:
			case 5:
				cmdList.add(cmdCreator.createARTICLE_DISCOUNT(Long.toString(amount), mfcVAT(vatInfo), articleCategory, description));
				break;
			case 2:
				cmdList.add(cmdCreator.createARTICLE_SURCHARGE(Long.toString(amount), mfcVAT(vatInfo), articleCategory, description));
				break;
			// not supported by FP cmds
			default:
				// The list is still returned, holding at most the pre-line.
				logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
				break;
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintItemAdjustmentVoidCmds(final String description, final int adjustmentType, final long amount, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		String articleCategory = extractArticleCatgeoryFrom(description);
		switch (adjustmentType) {
			case 1:
			case 5:
				// Void commands carry the amount, VAT code and category but not the description.
				cmdList.add(cmdCreator.createARTICLE_DISCOUNT_VOID(Long.toString(amount), mfcVAT(vatInfo), articleCategory));
				break;
			case 2:
				cmdList.add(cmdCreator.createARTICLE_SURCHARGE_VOID(Long.toString(amount), mfcVAT(vatInfo), articleCategory));
				break;
			// not supported by FP cmds
			default:
				logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
				break;
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecRefundCmds(final String description, final long mfcAmount, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		String articleCategory = extractArticleCatgeoryFrom(description);
		// The category comes from the text after the first colon, e.g. "Bread:7" gives "7";
		// "Bread", "Bread:" and "Bread::x" all give "0".
		cmdList.add(cmdCreator.createARTICLE_RETURN(description, Long.toString(mfcAmount), mfcVAT(vatInfo), articleCategory));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecRefundVoidCmds(final String description, final long mfcAmount, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		String articleCategory = extractArticleCatgeoryFrom(description);
		// Same arguments as the refund, but sent as a refund void.
		cmdList.add(cmdCreator.createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount), mfcVAT(vatInfo), articleCategory));
		return cmdList;
	}


}
