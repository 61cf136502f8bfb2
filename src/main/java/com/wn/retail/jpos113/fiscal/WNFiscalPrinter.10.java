package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.services.FiscalPrinterService113;

/**
 * Base implementation of the FiscalPrinterService113 interface. It shall be
 * extended when concrete fiscal hardware devices get implemented to not
 * implement the UPOS interface from scratch.
 * 
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113,
		FiscalPrinterEventListener {
	/**
	 * contains the atomic implementation of the commands the fiscal printer
	 * shall perform.
	 */
	private CmdProcessor cmdProcessor = null;
	/**
	 * category based logger for this fiscal printer component.
	 */
	private final WNLogger logger;
	/**
	 * contains the last printer status. It is used to get information when the
	 * state of some member have being changed such that events get fired.
	 */
	private final MFC.PrinterStatus lastPrinterStatus = new MFC.PrinterStatus(
			new byte[] { 0, 0, 0, 0 });
	/**
	 * the last MF error reported by an event.
	 */
	private volatile int mfError = 0;

	/**
	 * Log the MF errors contained in the answer list without raising them.
	 * 
	 * @param answerList
	 *            the answer list to check
	 */
	protected void traceMFErrorsFrom(List<MFC.Answer> answerList) {
		// All MF errors in the list are logged, not only the first one, and none of them is
		// thrown.
		for (MFC.Answer answer : answerList) {
			if (answer.isMFErrorAnswer()) {
				MFC.ESCmAnswer errorAnswer = (MFC.ESCmAnswer)answer;
				logger.warn(
						"MF error detected and ignored: %s",
						mfErrorString(errorAnswer.mfError()));
			}
		}
	}
	
	/**
	 * Static utility implementation of the {@link #createJposExceptionFrom(List)}.
	 * 
	 * @param errorAnswer
	 *            the answer for which an error occurred
	 * 
	 * @return a JposException that contains the matching UPOS error
	 */
	public static JposException createJposException(MFC.ESCmAnswer errorAnswer) {
		int errorCodeExtended = 0;
		int errorCode;

		switch (errorAnswer.mfError()) {
		case -127:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_FISCAL_TOTALS_ERROR;
			break;
		case -126:
		case -125:
		case -123:
		case -113:
		case 43:
		case 49:
		case 51:
		case 56:
		case 57:
		case 58:
		case 60:
		case 61:
		case 62:
		case 63:
		case 80:
		case 88:
		case 89:
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 111:
		case 117:
		case 120:
			errorCode = JposConst.JPOS_E_FAILURE;
			break;
		case -124:
		case -121:
		case -120:
		case -118:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 34:
		case 35:
		case 36:
		case 37:
		case 39:
		case 40:
		case 41:
		case 42:
		case 44:
		case 45:
		case 46:
		case 47:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_TECHNICAL_ASSISTANCE;
			break;
		case -122:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_DAY_END_REQUIRED;
			break;
		case -119:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 90:
		case 91:
		case 92:
		case 94:
		case 95:
		case 97:
		case 98:
		case 116:
		case 118:
		case 119:
		case 121:
			errorCode = JposConst.JPOS_E_ILLEGAL;
			break;
		case -111:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_WORD_NOT_ALLOWED;
			break;
		case 16:
			// Error 16 yields a JposException carrying JPOS_SUCCESS and no extended code.
			errorCode = JposConst.JPOS_SUCCESS;
			break;
		case 33:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_FISCAL_MEMORY_DISCONNECTED;
			break;
		case 38:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_FISCAL_MEMORY_FULL;
			break;
		case 54:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_REC_EMPTY;
			// For error 54, the status bits are checked in priority order: cover, receipt,
			// journal, then slip. If none of them is set, the code stays REC_EMPTY.
			if (errorAnswer.printerStatus().coverOpened()) {
				errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_COVER_OPEN;
			} else if (errorAnswer.printerStatus().receiptEnd()) {
				errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_REC_EMPTY;
			} else if (errorAnswer.printerStatus().journalEnd()) {
				errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_JRN_EMPTY;
			} else if (errorAnswer.printerStatus().docPresent()
					&& !errorAnswer.printerStatus().docPossibleToPrint()) {
				errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_SLP_EMPTY;
			}
			break;
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_MISSING_DEVICES;
			break;
		case 93:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_BAD_ITEM_DESCRIPTION;
			break;
		case 99:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_MISSING_SET_CURRENCY;
			break;
		case 113:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_RECEIPT_TOTAL_OVERFLOW;
			break;
		case 115:
			errorCode = JposConst.JPOS_E_EXTENDED;
			errorCodeExtended = FiscalPrinterConst.JPOS_EFPTR_NEGATIVE_TOTAL;
			break;
		// Unlisted MF errors become JPOS_E_FAILURE, with the extended code left at 0.
		default:
			errorCode = JposConst.JPOS_E_FAILURE;
			break;
		}

		// The message text comes from mfErrorString, so the original MF code remains visible to
		// the caller.
		return new JposException(errorCode, errorCodeExtended, mfErrorString(errorAnswer.mfError()));
	}
	
	/**
	 * Extract the first MF error if existing from answer list.
	 * 
	 * @param answerList the answer list to use
	 * 
	 * @return the extracted MF error or <code>null</code> if no MF error exists.
	 */
	public static MFC.ESCmAnswer extractMFErrorFrom(List<MFC.Answer> answerList) {
		if (answerList == null) {
			return null;
		}
		// Only the first MF error answer is returned, and later ones are ignored. The cast relies
		// on isMFErrorAnswer() being true only for ESCmAnswer instances.
		for (MFC.Answer answer : answerList) {
			if (answer.isMFErrorAnswer()) {
				MFC.ESCmAnswer errorAnswer = (MFC.ESCmAnswer)answer;
				return errorAnswer;
			}
		}
		
		return null;
	}
	
	/**
	 * Get the first MF Error from answer list
	 * 
	 * @param answerList the answer list
	 * 
	 * @return null if no MF error occurred else a JposException that contains
	 *         the matching UPOS error
	 */
	public static JposException createJposExceptionFrom(List<MFC.Answer> answerList) {
		MFC.ESCmAnswer errorAnswer = extractMFErrorFrom(answerList);
		
		if (errorAnswer != null) {
			return createJposException(errorAnswer);
		} else {
			return null;
		}
	}
	
	/**
	 * Create JposException with the UPOS error code
	 * {@link JposConst#JPOS_E_ILLEGAL}.
	 * 
	 * @param actualFirmwareVersion
	 *            the current firmware version
	 * @param neededFirmwareVersion
	 *            the firmware version that is needed to perform the operation
	 * @param context
	 *            indicating where the exception comes from
	 * 
	 * @return the new {@link JposException} instance
	 */
	protected static final JposException createJposException(
			FirmwareVersion actualFirmwareVersion,
			FirmwareVersion neededFirmwareVersion, String context) {
		// The result is always JPOS_E_ILLEGAL, with both firmware versions named in the message
		// text.
		return new JposException(JposConst.JPOS_E_ILLEGAL, context
				+ ": feature not supported by the firmware "
				+ actualFirmwareVersion + " (FW " + neededFirmwareVersion
				+ " needed)");
	}

	/**
	 * Utility method that returns a human readable JPOS error message of a UPOS
	 * error code.
	 * 
	 * @param errorCode
	 *            the corresponding UPOS error code.
	 * 
	 * @return the human readable name of the UPOS error or 'unknown JPOS error'
	 *         if the errorCode is unknown.
	 */
	protected static String errorString(int errorCode) {
		String errorString;
		// Any code not listed below maps to "unknown JPOS error", never to null.
		switch (errorCode) {
		case JposConst.JPOS_SUCCESS:
			errorString = "JPOS_SUCCESS";
			break;
		case JposConst.JPOS_E_CLOSED:
			errorString = "JPOS_E_CLOSED";
			break;
		case JposConst.JPOS_E_CLAIMED:
			errorString = "JPOS_E_CLAIMED";
			break;
		case JposConst.JPOS_E_NOTCLAIMED:
			errorString = "JPOS_E_NOTCLAIMED";
			break;
		case JposConst.JPOS_E_NOSERVICE:
			errorString = "JPOS_E_NOSERVICE";
			break;
		case JposConst.JPOS_E_DISABLED:
			errorString = "JPOS_E_DISABLED";
			break;
		case JposConst.JPOS_E_ILLEGAL:
			errorString = "JPOS_E_ILLEGAL";
			break;
		case JposConst.JPOS_E_NOHARDWARE:
			errorString = "JPOS_E_NOHARDWARE";
			break;
		case JposConst.JPOS_E_OFFLINE:
			errorString = "JPOS_E_OFFLINE";
			break;
		case JposConst.JPOS_E_NOEXIST:
			errorString = "JPOS_E_NOEXIST";
			break;
		case JposConst.JPOS_E_EXISTS:
			errorString = "JPOS_E_EXISTS";
			break;
		case JposConst.JPOS_E_FAILURE:
			errorString = "JPOS_E_FAILURE";
			break;
		case JposConst.JPOS_E_TIMEOUT:
			errorString = "JPOS_E_TIMEOUT";
			break;
		case JposConst.JPOS_E_BUSY:
			errorString = "JPOS_E_BUSY";
			break;
		case JposConst.JPOS_E_EXTENDED:
			errorString = "JPOS_E_EXTENDED";
			break;
		case JposConst.JPOS_E_DEPRECATED:
			errorString = "JPOS_E_DEPRECATED";
			break;
		default:
			errorString = "unknown JPOS error";
		}
		return errorString;
	}

	/**
	 * Utility method that returns a human readable UPOS extended error message
	 * base on a UPOS error code extended.
	 * 
	 * @param errorCodeExtended
	 *            the corresponding UPOS error code extended.
	 * 
	 * @return the human readable name of the UPOS error extended or
	 *         'UPOS undefined fiscal error' if the errorCodeExtended is unknown.
	 */
	protected static String extendedErrorString(int errorCodeExtended) {
		String errorString;
		// Any extended code not listed below, including 0, maps to "UPOS undefined fiscal error".
		switch (errorCodeExtended) {
		case FiscalPrinterConst.JPOS_EFPTR_COVER_OPEN:
			errorString = "COVER_OPEN";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_JRN_EMPTY:
			errorString = "JRN_EMPTY";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_REC_EMPTY:
			errorString = "REC_EMPTY";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_SLP_EMPTY:
			errorString = "SLP_EMPTY";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_SLP_FORM:
			errorString = "SLP_FORM";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_MISSING_DEVICES:
			errorString = "MISSING_DEVICES";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE:
			errorString = "WRONG_STATE";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_TECHNICAL_ASSISTANCE:
			errorString = "TECHNICAL_ASSISTANCE";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_CLOCK_ERROR:
			errorString = "CLOCK_ERROR";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_FISCAL_MEMORY_FULL:
			errorString = "FISCAL_MEMORY_FULL";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_FISCAL_MEMORY_DISCONNECTED:
			errorString = "FISCAL_MEMORY_DISCONNECTED";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_FISCAL_TOTALS_ERROR:
			errorString = "FISCAL_TOTALS_ERROR";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_ITEM_QUANTITY:
			errorString = "BAD_ITEM_QUANTITY";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_ITEM_AMOUNT:
			errorString = "BAD_ITEM_AMOUNT";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_ITEM_DESCRIPTION:
			errorString = "BAD_ITEM_DESCRIPTION";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_RECEIPT_TOTAL_OVERFLOW:
			errorString = "RECEIPT_TOTAL_OVERFLOW";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_VAT:
			errorString = "BAD_VAT";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_PRICE:
			errorString = "BAD_PRICE";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_DATE:
			errorString = "BAD_DATE";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_NEGATIVE_TOTAL:
			errorString = "NEGATIVE_TOTAL";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_WORD_NOT_ALLOWED:
			errorString = "WORD_NOT_ALLOWED";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_BAD_LENGTH:
			errorString = "BAD_LENGTH";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_MISSING_SET_CURRENCY:
			errorString = "MISSING_SET_CURRENCY";
			break;
		case FiscalPrinterConst.JPOS_EFPTR_DAY_END_REQUIRED:
			errorString = "DAY_END_REQUIRED";
			break;
		default:
			errorString = "UPOS undefined fiscal error";
		}
		return errorString;
	}
	
	/**
	 * Parse direct IO data string. The data string shall contain comma
	 * separated parameters terminated by a semicolon.
	 * 
	 * @param parameters the data string to parse
	 * 
	 * @return the parsed parameters
	 */
	protected static String[] parseDirectIOParameters(String parameters) {
		int start = 0;
		List<String> resultList = new ArrayList<String>();
		int i = 0;
        // The characters are scanned up to the first ';'. For example, "a,b;x" yields {"a", "b"},
        // and ";" yields {""}, while the text after ';' is ignored.
        for ( ; i < parameters.length(); i++) {
        	if (parameters.charAt(i) == ',') {
        		resultList.add(parameters.substring(start, i));
        		start = i + 1;
        	} else if (parameters.charAt(i) == ';') {
        		resultList.add(parameters.substring(start, i));  
        		break;
        	}
        }
        // Input without a ';' is rejected, including the empty string. For example, "a,b" throws
        // IllegalArgumentException, and a null input throws NullPointerException at length().
        if (i >= parameters.length() || parameters.charAt(i) != ';') {
        	throw new IllegalArgumentException("parameters have wrong format");
        }
        String [] result = new String [resultList.size()];
        int resultIndex = 0;
        for (String parameter : resultList) {
        	result[resultIndex++] = parameter;
        }
        
		return result;
	}
	
	/** 
	 * Implementation of the FiscalPrinterEventListener
	 */
	public void fiscalStatusChanged(MFC.FiscalStatus newFiscalStatus) {
		processDirectIOEvent(newFiscalStatus);
	}
	
	public void fiscalErrorOccured(int errorCode) {
		// A zero report is ignored, so mfError keeps the last non-zero error.
		if (errorCode != 0x00) {
			mfError = errorCode;
		}
	}

	public final void printerStatusChanged(MFC.PrinterStatus newPrinterStatus) {
		// Events are fired only on transitions, by comparing against the previous status, so
		// repeating an identical status fires nothing.
		if (lastPrinterStatus.coverOpened() != newPrinterStatus.coverOpened()) {
			if (newPrinterStatus.coverOpened()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_COVER_OPEN);
			} else {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_COVER_OK);
			}
		}
		// PAPEROK is fired at most once per call, even when both the near-end and the end
		// conditions clear at the same time.
		boolean journalPaperOKEventNeeded = false;
		if (lastPrinterStatus.journalNearEnd() != newPrinterStatus.journalNearEnd()) {
			if (newPrinterStatus.journalNearEnd()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_JRN_NEAREMPTY);
			} else {
				journalPaperOKEventNeeded = true;
			}
		}
		if (lastPrinterStatus.journalEnd() != newPrinterStatus.journalEnd()) {
			if (newPrinterStatus.journalEnd()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_JRN_EMPTY);
			} else {
				journalPaperOKEventNeeded = true;
			}
		}
		if (journalPaperOKEventNeeded) {
			cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_JRN_PAPEROK);
		}
		boolean receiptPaperOKNeeded = false;
		if (lastPrinterStatus.receiptNearEnd() != newPrinterStatus.receiptNearEnd()) {
			if (newPrinterStatus.receiptNearEnd()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_NEAREMPTY);
			} else {
				receiptPaperOKNeeded = true;
			}
		}
		if (lastPrinterStatus.receiptEnd() != newPrinterStatus.receiptEnd()) {
			if (newPrinterStatus.receiptEnd()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_EMPTY);
			} else {
				receiptPaperOKNeeded = true;
			}
		}
		if (receiptPaperOKNeeded) {
			cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_REC_PAPEROK);

		}
		// Only the change to "not possible to print" fires an event; the change back fires none.
		if (lastPrinterStatus.docPossibleToPrint() != newPrinterStatus.docPossibleToPrint()) {
			if (!newPrinterStatus.docPossibleToPrint()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_SLP_NEAREMPTY);
			}		
		}
		if (lastPrinterStatus.docInserted() != newPrinterStatus.docInserted()) {
			if (newPrinterStatus.docInserted()) {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_SLP_PAPEROK);
			} else {
				cmdProcessor.fireStatusUpdateEvent(POSPrinterConst.PTR_SUE_SLP_EMPTY);
			}		
		}
		
		// This update must stay after all the comparisons above. Done earlier, it would make every
		// comparison equal and suppress every event.
		lastPrinterStatus.updatePrinterStatus(newPrinterStatus.statusBytes());
		
		// The DirectIO processing sees the new status only after the status update events have
		// been fired.
		processDirectIOEvent(newPrinterStatus);
	}

	/**
	 * Each byte is written in hex, followed by the character when it is a letter or digit, and
	 * then a space. For example, {0x41, 0x0A} gives "0x41('A') 0xa ".
	 */
	public static String byteArrayToString(byte [] data) {
		StringBuilder result = new StringBuilder(data.length);
		
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xff prints byte -1 as "0xff" instead of "0xffffffff".
			result.append("0x" + Integer.toHexString(data[i] & 0xff));
			char c = (char)data[i];
			if (Character.isLetterOrDigit(c)) {
				result.append("('" + c + "')");
			}
			result.append(" ");
		}
		
		return result.toString();
	}
	
	/**
	 * 
	 * map to remember distributed subtotal amount adjustments.
	 * 
	 * key: the originally received subtotal amount adjustment
	 * 
	 * value: the distributed subtotal amount adjustments
	 */
	HashMap<Long, Deque<long []>> prevAdjustments = new HashMap<Long, Deque<long []>>();
	
	/**
	 * Distribute subtotal amount adjustment to the VAT rates and remember the
	 * distribution for a later void. This basically proceeds in following steps:
	 * <ol>
	 * <li> read the receipt totalizer using the passed GET_RECEIPT_TOTALIZER.
	 * <li> read the brutto sales using the passed GET_RECEIPT_BRUTTO_SALES.
	 * <li> for each VAT multiply the adjustment with the brutto sales total then
	 * divide by the actual receipt total.  
	 * </ol>
	 * 
	 * @param mfcAdjustment the amount which subtotal should be adjusted
	 * @param numVatRates the number of VAT rates support by MFC
	 * @param GET_RECEIPT_TOTALIZER the command to get the receipt totalizer
	 * @param GET_RECEIPT_BRUTTO_SALES the command to get the brutto sales
	 * 
	 * @return an array - array[i] is the adjustment for the VAT rate i
	 * 
	 * @throws JposException when sending commands fails or wrong number format is detected
	 */
	protected final long [] distributeSubtotalAdjustment (long mfcAdjustment, 
			int numVatRates, EscSequence GET_RECEIPT_TOTALIZER,
			EscSequence GET_RECEIPT_BRUTTO_SALES) throws JposException {
		long [] distributedAdjustments = distributeSubtotalAdjustmentAmount(mfcAdjustment, numVatRates, GET_RECEIPT_TOTALIZER,
				GET_RECEIPT_BRUTTO_SALES);
		
		Long mfcAdjustmentKey = new Long(mfcAdjustment);
		
		Deque<long []> distributedAdjustmentStack;
		if (prevAdjustments.containsKey(mfcAdjustmentKey)) {
			// the same adjustment amount was already distributed; remember each distribution
			distributedAdjustmentStack = prevAdjustments.get(mfcAdjustmentKey);
		} else {
			// first distribution of this adjustment amount
			distributedAdjustmentStack = new ArrayDeque<long []>();
			prevAdjustments.put(mfcAdjustmentKey, distributedAdjustmentStack);
		}
		// The distributions for one amount form a stack, so a later void of that amount gets back
		// exactly the most recent distribution, not a recomputed one.
		distributedAdjustmentStack.push(distributedAdjustments);
		logger.debug("distributeSubtotalAdjustment(): distributed adjustments remembered for adjustment %d", mfcAdjustment);
		
		return distributedAdjustments;
	}

	/**
	 * Distribute a void subtotal amount adjustment to the VAT rates. This takes the
	 * latest subtotal amount adjustment remembered by means of
	 * {@link #distributeSubtotalAdjustment(long, int, EscSequence, EscSequence)} for the same
	 * amount. If no remembered distributed adjustment exists this will be mimiced by a call to
	 * {@link #distributeSubtotalAdjustmentAmount(long, int, EscSequence, EscSequence)}.
	 *  
	 * @param mfcAdjustment the amount which subtotal should be adjusted
	 * @param numVatRates the number of VAT rates support by MFC
	 * @param GET_RECEIPT_TOTALIZER the command to get the receipt totalizer
	 * @param GET_RECEIPT_BRUTTO_SALES the command to get the brutto sales
	 * 
	 * @return an array - array[i] is the adjustment for the VAT rate i
	 * 
	 * @throws JposException when sending commands fails or wrong number format is detected
	 */
	protected final long [] distributeSubtotalAdjustmentVoid (long mfcAdjustment, 
			int numVatRates, EscSequence GET_RECEIPT_TOTALIZER, EscSequence GET_RECEIPT_BRUTTO_SALES)
			throws JposException {
		Long mfcAdjustmentKey = new Long(mfcAdjustment);
		
		if (prevAdjustments.containsKey(mfcAdjustmentKey)) {
			Deque<long []> distributedAdjustmentStack = prevAdjustments.get(mfcAdjustmentKey);
			// The key is removed before the last entry is popped, so the map never keeps an empty
			// deque for an amount.
			if (distributedAdjustmentStack.size() == 1) {
				prevAdjustments.remove(mfcAdjustmentKey);
			}
			logger.debug("distributeSubtotalAdjustment(): distributed adjustments remembered found");
			// peek and pop return the same array here; peek is only used for tracing before the
			// entry is consumed.
			long [] distributedAdjustment = distributedAdjustmentStack.peek();
			for (int i = 0; i < distributedAdjustment.length; i++) {
				logger.trace("distributeSubtotalAdjustmentVoid(): VAT %d adjustment: %d",
						new Object[] { Integer.valueOf(i), Long.valueOf(distributedAdjustment[i]) });
			}
			return distributedAdjustmentStack.pop();
		} else {
			logger.debug("distributeSubtotalAdjustmentVoid(): no distributed adjustments remembered for adjustment %d; compute the adjustment distribution", mfcAdjustment);
			// With nothing remembered, the void is computed from the current receipt totals, so it
			// may differ from the original distribution.
			return distributeSubtotalAdjustmentAmount(mfcAdjustment, numVatRates, GET_RECEIPT_TOTALIZER, GET_RECEIPT_BRUTTO_SALES);
		}
	}
	
	/**
	 * Distribute subtotal amount adjustment to the VAT rates. This basically proceeds
	 * in following steps:
	 * <ol>
	 * <li> read the receipt totalizer using the passed GET_RECEIPT_TOTALIZER.
	 * <li> read the brutto sales using the passed GET_RECEIPT_BRUTTO_SALES.
	 * <li> for each VAT multiply the adjustment with the brutto sales total then
	 * divide by the actual receipt total.  
	 * </ol>
	 * 
	 * @param mfcAdjustment the amount which subtotal should be adjusted
	 * @param numVatRates the number of VAT rates support by MFC
	 * @param GET_RECEIPT_TOTALIZER the command to get the receipt totalizer
	 * @param GET_RECEIPT_BRUTTO_SALES the command to get the brutto sales
	 * 
	 * @return an array - array[i] is the adjustment for the VAT rate i
	 * 
	 * @throws JposException when sending commands fails or wrong number format is detected
	 */
	private final long [] distributeSubtotalAdjustmentAmount (long mfcAdjustment, 
			int numVatRates, EscSequence GET_RECEIPT_TOTALIZER, EscSequence GET_RECEIPT_BRUTTO_SALES) throws JposException {
		try {
			long receiptTotal = 0;
			List <MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(GET_RECEIPT_TOTALIZER);
			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "distributeSubtotalAdjustmentAmount(): querying getting receipt totalizer failed");
			// At least two parameters are required, even though only the first one is read as the
			// receipt total.
			if (answer.hasParameters() && answer.parameterCount() > 1) {
				receiptTotal = Long.parseLong(answer.parameter(0));
				logger.trace("readReceiptTotalizer(): receipt total: %d", receiptTotal);
			} else {
				JposException e = createJposExceptionFrom(answerList);
				if (e != null) {
					throw e;
				} else {
					throw new JposException(JposConst.JPOS_E_FAILURE, "distributeSubtotalAdjustmentAmount(): querying getting receipt totalizer failed - wrong ESCs answer received, wrong parameter count");
				}
			}
				
			long [] vatBruttoSales = new long [numVatRates];
			answerList = cmdProcessor().processSynchronWithoutErrorCheck(GET_RECEIPT_BRUTTO_SALES);
			answer = CmdProcessor.lastESCsAnswer(answerList, "distributeSubtotalAdjustmentAmount(): querying getting brutto sales failed");
					// Only the first numVatRates parameters are read; any extra ones are ignored.
					// If there are too few, an MF error found in the answers takes precedence over
					// the generic failure.
					if (answer.hasParameters() && answer.parameterCount() >= numVatRates) {
						for (int i = 0; i < vatBruttoSales.length; i++) {
							vatBruttoSales[i] = Long.parseLong(answer.parameter(i));
						}
					} else {
						JposException e = createJposExceptionFrom(answerList);
						if (e != null) {
							throw e;
						} else {
							throw new JposException(JposConst.JPOS_E_FAILURE, "distributeSubtotalAdjustmentAmount(): wrong ESCs answer received querying VAT brutto sales, wrong parameter count");
						}
					}
			if (logger.isTraceEnabled()) {
				for (int i = 0; i < vatBruttoSales.length; i++) {
					logger.trace("distributeSubtotalAdjustmentAmount(): VAT %d brutto sales: %d",
							new Object[] { Integer.valueOf(i), Long.valueOf(vatBruttoSales[i]) });
				}
			}
			long [] vatSubtotalAdjustment = new long [numVatRates];
			for (int i = 0; i < vatSubtotalAdjustment.length; i++) {
				// Each VAT share is computed at ten times the target precision and then rounded
				// half up by adding 5 and dividing by 10. For example, brutto sales 300 and 400,
				// receipt total 700 and adjustment 100 give 300000 / 700 = 428 and then 43, and
				// 400000 / 700 = 571 and then 57, which sum to 100.
				long divisor = vatBruttoSales[i] * mfcAdjustment * 10;
				// A receipt total of 0 makes this long division throw ArithmeticException, which
				// is not caught here and is not turned into a JposException.
				long adjustment = divisor / receiptTotal;
				logger.trace("distributeSubtotalAdjustmentAmount(): adjustment * 10 not rounded: %d", adjustment);
				vatSubtotalAdjustment[i] = (adjustment + 5)/ 10;
			}
			if (logger.isTraceEnabled()) {
				for (int i = 0; i < vatSubtotalAdjustment.length; i++) {
					logger.trace("distributeSubtotalAdjustmentAmount(): VAT %d adjustment: %d",
							new Object[] { Integer.valueOf(i), Long.valueOf(vatSubtotalAdjustment[i]) });
				}
			}
			// take care of rounding errors
			long accumulatedSubtotalAmount = 0;
			for (int i = 0; i < vatSubtotalAdjustment.length; i++) {
				accumulatedSubtotalAmount += vatSubtotalAdjustment[i];
			}
			// Rounding each share separately can miss the requested amount. For example, three
			// equal sales of 100, a total of 300 and an adjustment of 100 give 33 each, so the
			// difference is -1.
			long difference = accumulatedSubtotalAmount - mfcAdjustment;
			
			if (difference == 0) {
				logger.debug("distributeSubtotalAdjustmentAmount(): no rounding error detected");
				return vatSubtotalAdjustment;
			}
						
			// The correction goes to the largest adjustments first. In the three-way example
			// above, index 0 comes first among equal amounts and becomes 34, giving 34, 33 and 33.
			int [] sortedVAT = sortVATRates(vatSubtotalAdjustment);
			
			//
			// reduce or increase the higher VAT adjustments depending on difference
			//
			if (difference > 0) {
				// Each VAT rate is changed by at most one unit. A difference larger than the
				// number of rates is therefore only partly corrected and is reported by the
				// warning below. The do-while runs at least once, which is fine because a zero
				// difference has already returned.
				int i = 0;
				do {
					vatSubtotalAdjustment[sortedVAT[i]] -= 1;
					i++;
					difference--;
				} while (difference > 0 && i< sortedVAT.length);
			} else {
				int i = 0;
				do {
					vatSubtotalAdjustment[sortedVAT[i]] += 1;
					i++;
					difference++;
				} while (difference < 0 && i< sortedVAT.length);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("distributed adjustments after rounding correction:");
				for (int i = 0; i < vatSubtotalAdjustment.length; i++) {
					logger.trace("distributeSubtotalAdjustmentAmount(): VAT %d adjustment: %d",
							new Object[] { Integer.valueOf(i), Long.valueOf(vatSubtotalAdjustment[i]) });
				}
			}
			accumulatedSubtotalAmount = 0;
			for (int j = 0; j < vatSubtotalAdjustment.length; j++) {
				accumulatedSubtotalAmount += vatSubtotalAdjustment[j];
			}
			if (accumulatedSubtotalAmount != mfcAdjustment) {
				logger.warn("distributeSubtotalAdjustmentAmount(): accumulated and passed subtotal amount are not equal but must");
			}
			return vatSubtotalAdjustment;
		} catch (NumberFormatException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "distributeSubtotalAdjustmentAmount(): wrong number format detected: " + e.getMessage());
		}
	}

	/**
	 * Sort VAT rates by their amount in descending order. 
	 * 
	 * @param amount amounts of the VAT rates to sort
	 * @return the sorted VAT rate indexes 
	 */
	static final int [] sortVATRates(long [] amount) {
		// The amounts are copied so the caller's array keeps its order; only the returned index
		// array reflects the sort.
		long [] sortedAmounts = new long[amount.length];
		System.arraycopy(amount, 0, sortedAmounts, 0, amount.length);
		int [] sortedVAT = new int[amount.length];
		for (int i = 0; i < sortedVAT.length; i++) {
			sortedVAT[i] = i;
		}
		
		for (int i = 0; i < sortedAmounts.length; i++) {
			for (int j = i + 1; j < sortedAmounts.length; j++) {
				// Entries are swapped only on a strict less-than, giving descending order. For
				// example, {5, 9, 7} yields indexes {1, 2, 0}.
				if (sortedAmounts[i] < sortedAmounts[j]) {
					long tmpl = sortedAmounts[i];
					int  tmpi = sortedVAT[i];
					sortedAmounts[i] = sortedAmounts[j];
					sortedVAT[i] = sortedVAT[j];
					sortedAmounts[j] = tmpl;
					sortedVAT[j] = tmpi;
				}
			}
		}
		return sortedVAT;
	}

	/**
	 * If long value <code>valueToBeAdjusted</code> doesn't exceed a value of
	 * <code>Integer.MAX_VALUE</code> it is byte-size, so return value can be
	 * contained in an int-value. In other case return value is is adjusted to
	 * kilobytes, then. In this case return value is adjusted and fits into an
	 * int as well. <code>objAsStringArray</code> array of string is filled,
	 * with first element describing used value such as byte size or kilo byte
	 * size. This parameter is passed for further usage, for
	 * example for error message generation.
	 * 
	 * @param valueToBeAdjusted
	 *            long value to be optionally adjusted
	 * @param objAsStringArray
	 *            String array in which information about the way of adjustment
	 *            is written
	 * @return value which may be contained in an Integer variable (in
	 *         byte or Kilobyte)
	 */
	protected static int convert2KByteIfExceedingInt(
			long valueToBeAdjusted, String[] objAsStringArray) {
		int mediumSizeAdjusted; // either in byte size or kilo byte size - but value contained in int
		
		// Kilobytes here are steps of 1000, not 1024. For example, 3000000000 becomes 3000000 with
		// "KB", while 2147483647 stays in bytes with "B".
		if(valueToBeAdjusted > Integer.MAX_VALUE) {
			// if medium size exceeds Integer.MAX_VALUE e.g. in bytes then use kbyte-steps
			mediumSizeAdjusted = (int)(valueToBeAdjusted / 1000);
			// The caller must pass an array with at least one element; only index 0 is written.
			objAsStringArray[0] = "KB";
		} else { // it can be byte size
			mediumSizeAdjusted = (int)valueToBeAdjusted; // it still can be byte size
			objAsStringArray[0] = "B";
		}
		return mediumSizeAdjusted;
	}
}
