package com.wn.retail.jpos113.fiscal.greece;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.DocStation;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;

import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * ND77 fiscal printer for Greece: fixed capabilities, value ranges accepted by the device, and
 * mapping of receipt types and stations to device parameters.
 */
public final class WNFiscalPrinterGreeceND77 extends WNFiscalPrinterGreece {

	private static final int MAX_RECEIPT_LINE_WIDTH = 40;

	private static final int MAX_SLIP_LINE_WIDTH = 88;

	private final CmdSetGreeceND77 cmdSet;

	private final CmdCreatorGreeceND77 cmdCreator;

	private final DocStationCmdCreatorND77Greece docStationCmdCreator;

	//lazy init as long as cmdProcessor is not available
	private DocStationND77Greece docStation = null;

	private final WNLogger logger;


	/**
	 * cmdSet must be built first, since both command creators are constructed from it.
	 */
	public WNFiscalPrinterGreeceND77(FirmwareVersion autodetectedFirmwareVersion, String loggerBaseName) {
		super(loggerBaseName);
		logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterGreeceND77.class.getSimpleName());
		cmdSet = new CmdSetGreeceND77(autodetectedFirmwareVersion);
		cmdCreator = new CmdCreatorGreeceND77(cmdSet);
		docStationCmdCreator = new DocStationCmdCreatorND77Greece(cmdSet);
	}

	/**
	 * Uses the default Greek firmware version when none was detected.
	 */
	public WNFiscalPrinterGreeceND77(String loggerBaseName) {
		this(FirmwareVersion.DefaultGreeceFirmwareVersion, loggerBaseName);
	}

	@Override
	protected CmdSet cmdSet() {
		return cmdSet;
	}

	@Override
	protected CmdCreatorGreece cmdCreatorGreece() {
		return cmdCreator;
	}

	@Override
	public void deleteInstance() throws JposException {
	}

	@Override
	protected boolean fiscalDayOpened() {
		// Needs an available command processor; there is no null check here.
		return cmdProcessor().mfc().fiscalStatus().dayOpened();
	}

	@Override
	public boolean getCapCoverSensor() throws JposException {
		return true;	// printer model has a cover close sensor
	}

	@Override
	public boolean getCapDoubleWidth() throws JposException {
		return true;
	}

	@Override
	public boolean getCapFiscalReceiptStation() throws JposException {
		return true;
	}

	@Override
	public boolean getCapIndependentHeader() throws JposException {
		return true;
	}

	@Override
	public boolean getCapJrnEmptySensor() throws JposException {
		return true;
	}

	@Override
	public boolean getCapJrnNearEndSensor() throws JposException {
		return true;
	}

	@Override
	public boolean getCapJrnPresent() throws JposException {
		return true;
	}

	@Override
	public boolean getCapNonFiscalMode() throws JposException {
		return false;
	}

	@Override
	public boolean getCapRecEmptySensor() throws JposException {
		return true;
	}

	@Override
	public boolean getCapRecNearEndSensor() throws JposException {
		return true;
	}

	@Override
	public boolean getCapRecPresent() throws JposException {
		return true;
	}

	@Override
	public boolean getCapRemainingFiscalMemory() throws JposException {
		// has memory warning/low amount of remaining memory
		return true;
	}

	@Override
	public boolean getCapSlpEmptySensor() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSlpFullSlip() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSlpNearEndSensor() throws JposException {
		return false;
	}

	@Override
	public boolean getCapSlpPresent() throws JposException {
		return true;
	}

	@Override
	public boolean getCapSlpValidation() throws JposException {
		return false;
	}

	@Override
	public int getDescriptionLength() throws JposException {
		return 24 - 1; // 23
	}

	@Override
	protected boolean hasEJ() {
		return false;
	}

	/**
	 * Test whether a given adjustment amount is supported.
	 */
	@Override
	protected boolean isSupportedAdjustmentAmount(long mfcAdjustment) {
		// The bounds are exclusive, so 1 to 99,999,999 in MFC units is accepted and zero or
		// negative adjustments are rejected.
		return mfcAdjustment > 0 && mfcAdjustment < 100000000;
	}

	/**
	 * Test whether a given fiscal receipt type is supported.
	 */
	@Override
	protected boolean isSupportedFiscalReceiptType(int fiscalReceiptType) {
		switch (fiscalReceiptType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Test whether a given header line's length is supported.
	 */
	@Override
	protected boolean isSupportedHeaderLineLength(int lineNumber, int headerLineLength) {
		// The line number is not checked; every header line has the same 40 character limit.
		return headerLineLength <= MAX_RECEIPT_LINE_WIDTH;
	}

	/**
	 * Test whether a given item amount is supported.
	 */
	@Override
	protected boolean isSupportedItemAmount(long mfcAmount) {
		return mfcAmount > 0 && mfcAmount < 100000000;
	}

	/**
	 * Test whether a given message type is supported.
	 */
	@Override
	protected boolean isSupportedMessageType(int messageType) {
		// Only message type 24 is accepted.
		if (messageType == 24) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Test whether a given payment is supported.
	 */
	@Override
	protected boolean isSupportedPayment(long mfcPayment) {
		// Payments may be negative; the exclusive bounds allow -999,999,999 to 999,999,999.
		return mfcPayment > -1000000000 && mfcPayment < 1000000000;
	}

	/**
	 * Test whether a given report type is supported.
	 */
	@Override
	protected boolean isSupportedReportType(int reportType) {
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
	protected boolean isSupportedSlipKindDocument(int slipKindDocument) {
		// Only slip document kind 1 is accepted.
		return slipKindDocument == 1;
	}

	/**
	 * Test whether a given total amount is supported.
	 */
	@Override
	protected boolean isSupportedTotalAmount(long mfcTotal) {
		// Unlike item amounts, a total of zero is accepted; the upper bound is 99,999,999.
		return mfcTotal >= 0 && mfcTotal < 100000000;
	}

	@Override
	protected boolean isSupportedTotalizerType(int totalizerType) {
		return true; // any value is accepted
	}

	@Override
	protected List<EscSequence> prepareBeginReceiptCmds(boolean printHeader, int fiscalReceiptStation,
			int fiscalReceiptType, String[] additionalHeaderLines, int contractorID) {

		List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreator.createRECEIPT_BEGIN(mapFiscalReceiptType(fiscalReceiptType)));

		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareEndDayCmds() {
		List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreator.createDAY_END());
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareEndFiscalReceiptCmds(boolean printHeader, String[] additionalTrailerLines) {
		List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreator.createRECEIPT_END());
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecItemVoidCmds(String description, long mfcAmount, int mfcQuantity,
			int vatInfo, long mfcUnitPrice, String unitName, String preLine, String postLine) {

		List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// print any pre-items line(s)
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}
		// full void
		cmdList.add(cmdCreatorGreece().createARTICLE_VOID(description, Long.toString(mfcAmount), Integer.toString(vatInfo)));

		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecWeightItemVoidCmds(String description, long mfcAmount, int mfcQuantity,
			int vatInfo, long mfcUnitPrice, String unitName, String scaleLine, String preLine, String postLine, long uposUnitPrice) {

		List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// print scale line
		cmdList.add(cmdCreatorGreece().createFREEPRINT_RESTRICTED(prepareFiscalReceiptStation(), scaleLine));
		// full void
		cmdList.add(cmdCreatorGreece().createARTICLE_VOID(description, Long.toString(mfcAmount), Integer.toString(vatInfo)));

		return cmdList;
	}

	@Override
	protected String prepareFiscalReceiptStation() {
		// Station 1 maps to "3", station 2 to "4", and any other value falls back to "3".
		switch (fiscalReceiptStation()) {
			case 1:
				return "3";
			case 2:
				return "4";
			default:
				return "3";
		}
	}

	/**
	 * Prepares the maximum width of the text which can be printed. The maximum
	 * width depends on the current state, which may be receipt state or slip
	 * printing.
	 *
	 * @param printerState
	 *            current state of the printer
	 * @return maximum length of a message to print
	 */
	@Override
	protected int prepareMessageLength(int printerState) {
		// States 2 to 4 use the receipt width of 40, state 5 the slip width of 88; any other state
		// also gets 40.
		switch (printerState) {
		case 2:
		case 3:
		case 4:
			return MAX_RECEIPT_LINE_WIDTH;

		case 5:
			return MAX_SLIP_LINE_WIDTH;
		}
		return MAX_RECEIPT_LINE_WIDTH;
	}

	/**
	 * Prepares the free print commands for the given lines if printing is done
	 * at normal priority. Each line is truncated to the maximum message length
	 * of the current state.
	 *
	 * @param fiscalState
	 *            current fiscal printer state
	 * @param fiscalReceiptType
	 *            the current fiscal receipt type
	 * @param station
	 *            the printer station
	 * @param printDataLines
	 *            lines to print
	 * @return the prepared free print commands
	 */
	@Override
	protected List<EscSequence> preparePrintNormalCmds(int fiscalState, int fiscalReceiptType, int station,
			String[] printDataLines) {
		List<EscSequence> cmdList = new ArrayList<>();

		// The state and receipt type checks only log a warning; the lines are still truncated and
		// printed.
		if (fiscalState != 2 && fiscalState != 5 && fiscalState != 9) {
			logger.warn("preparePrintNormalCmds(): unexpected state: %d - continue", fiscalState);
		}

		if (fiscalReceiptType != 3
				&& fiscalReceiptType != 4) {
			logger.warn("preparePrintNormalCmds(): unexpected receipt type: %d - continue", fiscalReceiptType);
		}

		for (int i = 0; i < printDataLines.length; i++) {
			// The limit depends only on fiscalState, so every line gets the same width, e.g. 88 in
			// state 5 and 40 in state 2. Longer lines are cut, not wrapped.
			int maxMessageLength = prepareMessageLength(fiscalState);
			// truncate line
			String line = printDataLines[i];
			if (line.length() > maxMessageLength) {
				line = line.substring(0, maxMessageLength);
			}
			cmdList.add(cmdCreator.createFREEPRINT_NORMAL(prepareFiscalReceiptStation(), line));
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareResetPrinterCmds() {
		List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// A blocked printer gets an empty list, so no void or training end is sent.
		if (cmdProcessor().mfc().fiscalStatus().blocked())
			return cmdList;

		// A single void covers any combination of open receipt, report, document or interrupted
		// printout; it is queued before the training end command.
		if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted()
			|| cmdProcessor().mfc().fiscalStatus().receiptOpended()
			|| cmdProcessor().mfc().fiscalStatus().reportOpened()
			|| cmdProcessor().mfc().fiscalStatus().documentOpened()) {
			// void
			cmdList.add(cmdCreator.createSPECIAL_ALL_VOID());
		}

		if (cmdProcessor().mfc().fiscalStatus().trainingMode()) {
			// terminate training mode
			cmdList.add(cmdCreator.createTRAINING_END());
		}

		return cmdList;
	}

	@Override
	protected void processDirectIOEvent(MFC.FiscalStatus newFiscalStatus) {
		// nothing to do (this printer does not export DirectIOEvents for FiscalStatus changes)
	}

	@Override
	protected void processDirectIOEvent(MFC.PrinterStatus newPrinterStatus) {
		// nothing to do (this printer does not export DirectIOEvents for PrinterStatus changes)
	}

	@Override
	protected String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {

		switch (dataItems) {
		// Cases 3 and 20 send the same day counter command and both return its first parameter, so
		// receipt number and fiscal receipt count read the same value. Changing the command in one
		// case leaves the other unchanged.
		case 3: {
			// this is the number of all receipts
			List<MFC.Answer> answerList;
			answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_FISCAL_CNT());
			// The command is sent without an error check; the last ESC s answer is taken from the
			// list and a missing or empty parameter list is turned into JPOS_E_FAILURE.
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(RECEIPT_NUMBER) failed");
			if (answer.hasParameters() && answer.parameterCount() >= 1) {
				// we need only the first token
				return answer.parameter(0);
			} else {
				throw new JposException(JposConst.JPOS_E_FAILURE, "getData(GD_RECEIPT_NUMBER) failed - wrong ESC s answer");
			}
		}

		case 20: {
			// this is the number of fiscal receipts
			List<MFC.Answer> answerList;
			answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorGreece().createGET_DAY_FISCAL_CNT());
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(FISCAL_REC*) failed");
			if (answer.hasParameters() && answer.parameterCount() >= 1) {
				// we need only the first token
				return answer.parameter(0);
			} else {
				throw new JposException(JposConst.JPOS_E_FAILURE, "getData(FISCAL_REC*) failed - wrong ESC s answer");
			}
		}

		case 21:
			// not supported
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");

		case 28 :{
	    		// optArgs must be non-null and hold at least one element when dataItems is 28,
	    		// otherwise indexing throws before the super class is reached. Only 11 is answered
	    		// here: the receipt line width, 40.
	    		switch (optArgs[0]) {
		    		case 11:
		    			return Integer.toString(MAX_RECEIPT_LINE_WIDTH);
		    		default:
		    			break; //fall back to handling by super class
	    		}
		}
		// NO break here - intentionally fall back to handling by super class
		default:
			return super.readData(dataItems, optArgs, contractorID);
		}
	}

	private String mapFiscalReceiptType(int fiscalReceiptType) {
		switch (fiscalReceiptType) {
			case 1:
				return "6"; // 6=Receive on account
			case 2:
				return "7"; // 7="Non-invoicing payouts"
			case 3:
				return "4"; // 4="Non-object sales"
			case 4:
				return "1"; // 1="Cash sales" (standard)
			case 5:
				return "2"; // 2="Cash sale/invoice"

			default:
				return "0"; // 0= cancel (used delete receipt)
		}
	}

	@Override
	public final boolean getCapAdditionalLines() throws JposException {
		return true;
	}

	@Override
	protected boolean hasDocStationSupport() {
		return true;
	}

	@Override
	protected DocStation docStation() {
		// Stays null until a command processor exists; a null result is not cached, so the next
		// call tries again.
		if (docStation == null) {
			if (cmdProcessor() != null) {
				docStation = new DocStationND77Greece(cmdProcessor(), docStationCmdCreator, logger);
			}
		}
		return docStation; // null if cmdProcessor not available/initialized
	}

	@Override
	protected boolean isSupportedDateType(int dateType) {
		switch (dateType) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected String queryFiscalDayStartDateTime()  throws JposException{
		// fixed zero date/time is reported
		return "000000000000";
	}
}
