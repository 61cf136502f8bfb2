/*
 * An abstract JavaPOS fiscal printer layer that turns UPOS fiscal calls into device command
 * sequences and reads counters, totalizers and dates back from the device. Each prepare method
 * returns a list of EscSequence objects built by the subclass-supplied CmdCreatorHungary; it
 * builds these lists but does not send them itself. The read methods send one query through
 * cmdProcessor(), take the last ESCs answer and pick parameters by position, with contractor 2
 * usually reading a second block of the same answer. Contractor ID 3 selects command variants
 * without an entrepreneur argument, and other IDs pass "1" or "2". Currency 3, as opposed to any
 * other value, decides price scaling and amount formatting. directIO 701 sets
 * postLineIsCurrencyChangeRateLine, and the change-due preparation clears it once it has printed
 * the post line.
 */
package com.wn.retail.jpos113.fiscal.hungary;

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

/**
 * This class is the abstract superclass for common functionality of the
 * JavaPOS fiscal printer implementations for Hungary.
 */
public abstract class WNFiscalPrinterHungary extends WNFiscalPrinter {

	/** Number of supported VAT rates. */
	protected static final int NUM_VAT_RATES = 6;

	/** Number of decimal places for quantities. */
	protected static final int QUANTITY_DECIMAL_PLACES = 3;

	/** The number of printable header lines. */
	protected static final short NUMBER_HEADER_LINES = 6;

	/* =================== POST LINE HANDLING (BEGIN) =============== */

	/** The normal receipt width. */
	protected static final int MAX_LINE_WIDTH = 40;

	/**
	 * The line width which is the largest possible in the state when FREEPRINT
	 * command is allowed to be called directly after the "total command"
	 * (SUBTOTAL_LINE or SUBTOTAL_...).
	 */
	protected static final int MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL = 40;

	/**
	 * The line width which is the largest possible in the state when FREEPRINT
	 * command is called before the "total command" (SUBTOTAL_LINE or
	 * SUBTOTAL_...), i.e. (<code>MAX_LINE_WIDTH - 2</code>).
	 */
	protected static final int MAX_LINE_WIDTH_FREEPRINT_BEFORE_TOTAL = 38;

	/**
	 * Indicates if the post line is a CurrencyChangeRateLine which is enabled
	 * via DirectIO. The preparation of commands which output a line to the MFC
	 * has to inspect this flag if the post line is present and can be printed
	 * with the command. If such a command prints the line this flag has to be reset.
	 */
	protected boolean postLineIsCurrencyChangeRateLine = false;

	/* =================== POST LINE HANDLING (END) =============== */

	private final WNLogger logger;

	/**
	 * Constructs an instance.
	 *
	 * @param loggerBaseName
	 *        basename for WNLogger
	 */
	protected WNFiscalPrinterHungary(final String loggerBaseName) {
		// The superclass gets the same base name, so its logging and this class's logging share
		// one prefix and differ only in the class-name suffix given on the next line.
		super(loggerBaseName);

		// The logger is named after WNFiscalPrinterHungary itself and not after the runtime
		// subclass, so messages from this layer keep one name whichever concrete printer is in
		// use.
		logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterHungary.class.getSimpleName());
	}

	/* ==================== Fiscal printer features ================= */

    @Override
	protected final CmdCreator cmdCreator() {
		// Any inherited code that asks for cmdCreator() receives the subclass's CmdCreatorHungary.
		// The createREPORT_BLOCK2BLOCK and createMFC_INFO calls in this class, which go through
		// cmdCreator(), therefore reach the same subclass implementation as the calls that go
		// through cmdCreatorHungary().
		return cmdCreatorHungary();
	}

	/**
	 * This class calls the method again for every command it builds and never stores the result,
	 * so a subclass may return a shared creator or a new one each time.
	 */
	protected abstract CmdCreatorHungary cmdCreatorHungary();

    @Override
	public final void deleteInstance() throws JposException {
		// nothing to do
	}

    @Override
	public void directIO(final int command, final int[] data, final Object obj) throws JposException {
		// Only the commands 101, 201, 202, 701 and 901 are handled here. Every other command
		// number goes to the superclass unchanged, so base-class directIO features stay available.
		switch (command) {
		/* ************************* SET CURRENCY CHANGE DATE *********************** */
		case 101: {
			// get the String preparation from data
			if (obj == null || !(obj instanceof String)) {
				// The check runs before any device command is built, so a null or non-String obj
				// fails with JPOS_E_ILLEGAL and nothing is sent to the printer.
				throw new JposException(JPOS_E_ILLEGAL, "directIO("+command+"/SET_CURRENCY_CHANGE_DATE): for parameter 'obj' a string is expected");
			}
			final String changeDate = (String) obj;
			final StringBuilder strBuf = new StringBuilder(12);
			// Characters 0–1, 2–3 and 6–7 of the input are joined with commas, and characters 4–5
			// are dropped. For example, the input "abcdefgh" becomes "ab,cd,gh". An input shorter
			// than 8 characters throws StringIndexOutOfBoundsException from substring before any
			// command is sent.
			strBuf.append(changeDate.substring(0, 2)).append(",").append(changeDate.substring(2, 4)).append(",").append(changeDate.substring(6, 8));

			// process the command at MFC
			cmdProcessor().processSynchron(cmdCreatorHungary().createSET_CURRENCY_CHANGE_DATE(strBuf.toString()));
		}
		break;
		/* ************************* GET DATE FIRST RECEIPT *********************** */
		case 201: {
			// The caller passes a String[] and reads the result from element 0. Arrays longer than
			// one element are accepted, and only index 0 is written.
			if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
				throw new JposException(JPOS_E_ILLEGAL, "directIO("+command+"/GET_DATE_FIRST_RECEIPT): for parameter 'obj' a string array with 1 element is expected");
			}
			final String[] returnVal = (String[]) obj;
			// execute the MFC command
			if(cmdProcessor().mfc().fiscalStatus().dayOpened()){
				returnVal[0] = queryFiscalReceiptDateTime();	
			}else { 
				// If the day is not open, we can't obtain the date of the first receipt
				returnVal[0] = "000000000000";
			}
		}
		break;
		
		/* ************************* GET CURRENCY CHANGE DATE *********************** */
		case 202: {
			// verify the parameters for obj
			if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
				throw new JposException(JPOS_E_ILLEGAL, "directIO("+command+"/GET_CURRENCY_CHANGE_DATE): for parameter 'obj' a string array with 1 element is expected");
			}
			// execute the MFC command
			final List<MFC.Answer> answerList = cmdProcessor().processSynchron(cmdCreatorHungary().createGET_CURRENCY_CHANGE_DATE());
			// verify the returned data
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "directIO(GET_CURRENCY_CHANGE_DATE): no ESCs answer received fot GET_CURRENCY_CHANGE_DATE");
			// An answer that has no parameters counts as a device failure (JPOS_E_FAILURE), not as
			// a caller error. The caller's array is left untouched in that case.
			if (!answer.hasParameters() || answer.parameterCount() < 1) {
				final JposException e = new JposException(JPOS_E_FAILURE,
						"directIO("+command+"/DIRECTIO_GET_CURRENCY_CHANGE_DATE) failed - wrong ESC s answer");
				throw e;
			} else {
				// set the return value
				final String[] returnVal = (String[]) obj;
				// Parameter 0 holds the device date text in the form dd.mm.yy with an optional
				// time. The result is 12 characters long, for example "dd.mm.yy hh:mm" becomes
				// "ddmm20yyhhmm".
				returnVal[0] = mapMfcDateTimeToUPOSDateTime(answer.parameter(0));
			}
		}
		break;

		/* ************************* POST LINE HANDLING *********************** */

		case 701: {
			// The current post line is a currency change rate line
			postLineIsCurrencyChangeRateLine = true;
		}
		break;

		/* ************************* REPORT BLOCK TO BLOCK *********************** */
		case 901: {
			// Needs a data array with 2 entries
			if (data == null || data.length < 2) {
				// Entries past index 1 are ignored. data[0] and data[1] are the two block numbers
				// handed to the report command.
				throw new JposException(JPOS_E_ILLEGAL, "directIO("+command+"/REPORT_BLOCK2BLOCK): for parameter 'data' an array size of 2 is expected");
			}
			// Both ints are sent as plain decimal strings, for example data {3, 7} gives "3" and
			// "7". Negative values keep their minus sign, because Integer.toString produces it.
			cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(Integer.toString(data[0]), Integer.toString(data[1])));
		}
		break;

		default: {
			// Unhandled command numbers are delegated with the original arguments, so validation
			// of those commands is left to the superclass.
			super.directIO(command, data, obj);
			break;
		}
		}
	}

	@Override
	protected final int amountDecimalPlaces() {
	    // actualCurrency() is read on every call. Currency 5 yields 0 decimal places, so amounts
	    // are whole units, and every other value, including 3, yields 2 decimal places.
	    final int actualCurrency = actualCurrency();
        // Forint amounts have no decimal places
        return actualCurrency == 5 ? 0 : 2;
	}

	/** @inheritDoc */
    @Override
    public final boolean getCapAdditionalHeader() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapAdditionalLines() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapAmountAdjustment() throws JposException {
        return true;
    }
	
	/** @inheritDoc */
    @Override
    public final boolean getCapChangeDue() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapCheckTotal() throws JposException {
        return false;
    }
	
	/** @inheritDoc */
    @Override
    public final boolean getCapSetCurrency() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapEmptyReceiptIsVoidable() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapFiscalReceiptType() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public boolean getCapFixedOutput() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapHasVatTable() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapMultiContractor() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapOnlyVoidLastItem() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapOrderAdjustmentFirst() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapPercentAdjustment() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapPositiveAdjustment() throws JposException {
        return true;
    }
	
	/** @inheritDoc */
    @Override
    public final boolean getCapPositiveSubtotalAdjustment() throws JposException {
        return true;
    }
    
	/** @inheritDoc */
    @Override
    public final boolean getCapPostPreLine() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapReceiptNotPaid() throws JposException {
        return false;
    }
	
	/** @inheritDoc */
    @Override
    public final boolean getCapRemainingFiscalMemory() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public boolean getCapReservedWord() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public boolean getCapSetHeader() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapSetPOSID() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapSetStoreFiscalID() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public boolean getCapSetVatTable() throws JposException {
        return true;
    }
    
	/** @inheritDoc */
    @Override
    public final boolean getCapSubAmountAdjustment() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapSubPercentAdjustment() throws JposException {
        return false;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapSubtotal() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapTotalizerType() throws JposException {
        return true;
    }

	/** @inheritDoc */
    @Override
    public final boolean getCapXReport() throws JposException {
        // not supported
        return false;
    }

	@Override
	public final boolean getCapAdditionalTrailer() throws JposException {
		return true;
	}

	@Override
	public final int getCapPowerReporting() throws JposException {
	    return 0;
	}
	
	/** @inheritDoc */
    @Override
    public final int getCountryCode() throws JposException {
        return 4;
    }

	/** @inheritDoc */
    @Override
    public final int getDescriptionLength() throws JposException {
        // The 20-character description length matches the "20" values that readData returns for
        // several line types under data item 28.
        return 20;
    }

	/** @inheritDoc */
    @Override
    public final int getNumHeaderLines() throws JposException {
        return NUMBER_HEADER_LINES;
    }

	/** @inheritDoc */
    @Override
    public int getNumVatRates() throws JposException {
        return NUM_VAT_RATES;
    }

	/** @inheritDoc */
    @Override
    public final int getQuantityDecimalPlaces() throws JposException {
        return QUANTITY_DECIMAL_PLACES;
    }

	/** @inheritDoc */
    @Override
    public final int getQuantityLength() throws JposException {
        // Integer.MAX_VALUE reports no practical limit on quantity length. Quantities are instead
        // bounded by isSupportedQuantity, which only rejects negative values.
        return Integer.MAX_VALUE;
    }

	/** @inheritDoc */
    @Override
    public final String getReservedWord() throws JposException {
        // Both branches describe the same word. The pattern form accepts either case for each
        // letter and allows any whitespace between letters, so a spaced or partly lower-case
        // spelling in application text still matches. The plain form is returned when the
        // inherited flag configuredReservedWordAsPattern is false.
        String resWord = null;
        if (configuredReservedWordAsPattern) {
            // If the property configuredReservedWordAsPattern is true the
            // reserved word must be returned as pattern.
            resWord = "[\u00d6\u00f6]\\s*[Ss]\\s*[Ss]\\s*[Zz]\\s*[Ee]\\s*[Ss]\\s*[Ee]\\s*[Nn]";
        } else {
            resWord = "\u00d6SSZESEN";
        }
        return resWord;
    }
    
	@Override
	protected final boolean isSupportedAdjustmentAmount(long mfcAdjustment) {
	    // Adjustments are accepted from 0 to 9 999 999 999 inclusive, which is ten digits. A
	    // negative adjustment is rejected, so the sign of a discount is expressed by the
	    // adjustment type and not by the amount.
	    if(mfcAdjustment < 0L ||  mfcAdjustment > 9999999999L) {
	        return false;
	    }
	    return true;
	}

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedCurrency(int currency) {

        // Only currency 3 passes this check, even though amountDecimalPlaces and the price
        // mappings also handle currency 5.
        if((currency == 3)) {
            return true;
        }
        return false;
    }

	/** @inheritDoc */
    @Override
    protected boolean isSupportedItemAmount(long mfcAmount) {

        // Item amounts are limited to eight digits (0 to 99 999 999), which is a tighter limit
        // than totals, payments and adjustments, whose limit is ten digits.
        if((mfcAmount < 0) || (mfcAmount > 99999999L)) {
            return false;
        }
        return true;
    }

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedMessageType(int messageType) {

        // only message type 24 is supported
        if (messageType == 24) {
            return true;
        } else {
            return false;
        }
    }

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedPayment(long mfcPayment) {

        // Unlike totals and adjustments, payments may be negative, down to -9 999 999 999, so the
        // range is symmetric around zero.
        if((mfcPayment < -9999999999L) || (mfcPayment > 9999999999L)) {
            return false;
        }
        return true;
    }

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedQuantity(int mfcQuantity) {
        // Zero is accepted, so only negative quantities are refused here.
        if(mfcQuantity < 0) {
            return false;
        }
        return true;
    }

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedReportType(int reportType) {

        // Report types 1, 2 and 3 are accepted, and every other value is rejected.
        switch(reportType) {

        case 1:
        case 2:
        case 3:
            return true;

        default:
            return false;
        }
    }

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedTotalAmount(long mfcTotal) {

        // Totals share the ten-digit upper bound of adjustments and payments, but they may not be
        // negative.
        if((mfcTotal < 0) || (mfcTotal > 9999999999L)) {
            return false;
        }
        return true;
    }

	/** @inheritDoc */
    @Override
    protected final boolean isSupportedTotalizerType(int totalizerType) {

        // document totalizers are not supported
        if (totalizerType == 1) {
            return false;
        }
        return true;
    }
    
	/** @inheritDoc */
    @Override
    protected boolean isSupportedVATCategory(int vatCategory) {

        // VAT categories are zero-based, 0 to 5 for the six rates. mapVATInfo later turns them
        // into the device's one-based numbers "1" to "6".
        if((vatCategory < 0) || (vatCategory >= NUM_VAT_RATES)) {
            return false;
        }
        return true;
    }

	/** @inheritDoc */
    @Override
    protected String mapMfcDateTimeToUPOSDateTime(final String mfcDateTime) {
        final StringBuilder strBuf = new StringBuilder(12);
        // Characters 0–1, 3–4 and 6–7 are read, which skips the separators at positions 2 and 5.
        // The year is prefixed with "20", so "yy" becomes "20yy". An input shorter than 8
        // characters throws StringIndexOutOfBoundsException.
        strBuf.append(mfcDateTime.substring(0, 2)) // day
        .append(mfcDateTime.substring(3, 5)) // month
        .append("20").append(mfcDateTime.substring(6, 8)); // two digit year
        // -> 20YY

        if (mfcDateTime.length() >= 14) {
            // "dd.mm.yy hh:mm"
            strBuf.append(mfcDateTime.substring(9, 11)) // hour
            .append(mfcDateTime.substring(12, 14)); // minutes
        } else {
            // date only
            strBuf.append("0000");
        }
        // The result is 12 characters: ddmm20yy followed by hhmm when the input has at least 14
        // characters, or by "0000" for a date-only input such as "dd.mm.yy".
        return strBuf.toString();
    }

    @Override
	protected final int readActualContratorId() throws JposException {
		final String errMsg = "readActualContratorId(): wrong ESCs answer received for GET_ENTREP_MODE";

		// The error-free variant of processSynchron is used, so a device error shows up as an
		// answer without parameters and is turned into the JPOS_E_FAILURE below.
		final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_ENTREP_MODE());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, errMsg);

		// Entrepreneur mode received
		if (answer.hasParameters() && answer.parameterCount() >= 1) {
			logger.debug("readActualContratorId(): entrepreneur mode received from MFC is %s",
					answer.parameter(0));
			// Entrepreneur mode "2" maps to contractor ID 1. Any other mode text, including an
			// unexpected one, maps to contractor ID 3.
			if ("2".equalsIgnoreCase(answer.parameter(0))) {
				return 1;
			} else {
				// any other entrepreneur mode
				return 3;
			}
		}
		// This throw is reached only when the answer has no parameters. A missing ESCs answer is
		// reported by lastESCsAnswer with the same message.
		throw new JposException(JPOS_E_FAILURE, errMsg);
	}

	@Override
	protected final int readActualCurrency() throws JposException {
		final String errMsg = "readActualCurrency(): wrong ESCs answer received for GET_CURRENCY_MODE";

		// The currency mode is queried like the entrepreneur mode, with the error-free variant of
		// processSynchron. A reply without parameters ends in the JPOS_E_FAILURE below.
		final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_CURRENCY_MODE());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, errMsg);

		// Currency mode received
		if (answer.hasParameters() && answer.parameterCount() >= 1) {
			logger.debug("readActualCurrency(): currency mode received from MFC is %s",
					answer.parameter(0));
			// Only mode "1" yields currency 3. Every other mode text yields 5, so an unknown reply
			// falls back to currency 5 and not to an error.
			if ("1".equalsIgnoreCase(answer.parameter(0))) {
				// EURO
				return 3;
			}
			// Forint
			return 5;
		}
		throw new JposException(JPOS_E_FAILURE, errMsg);
	}

    /*============= mapping for  UPOS <-> MFC  ==================*/

	/**
	 * Maps the UPOS price to the MFC price depending on the currency:
	 * <ul>
	 * <li>
	 * EURO: <code>price / 100</code> (cents)</li>
	 * <li>
	 * Forint: <code>price / 10000</code> (whole units)</li>
	 * </ul>
	 *
	 * @param price The UPOS price for the current currency.
	 * @return The MFC price for the current currency.
	 */
    @Override
	protected final long mapUPOSPriceToMFCPrice(final long price) {
		// UPOS prices carry four implied decimals. For currency 3, 12345600 / 100 gives 123456
		// (hundredths). For any other currency, 12345600 / 10000 gives 1234 (whole units). Integer
		// division truncates, so 12349999 also gives 1234.
		if (actualCurrency() == 3) {
			return price / 100L;
		}
		return price / 10000L;
	}

	/**
	 * Maps the MFC price for the current currency to the UPOS price.
	 *
	 * @param mfcPrice The MFC price for the current currency
	 * @return The UPOS price for the current currency
	 */
    @Override
	protected final long mapMFCPriceToUPOSPrice(final long mfcPrice) {
		// This is the inverse scaling. It restores only what the forward mapping kept, for example
		// MFC 1234 becomes 12340000, so the truncated digits are not recovered.
		if (actualCurrency() == 3) {
			return mfcPrice * 100L;
		}
		return mfcPrice * 10000L;
	}

	/**
	 * UPOS quantities are multiplied with 1000. The Hungary fiscal printers expects this as well.
	 *
	 * @param quantity in UPOS
	 * @return the resp. MFC quantity
	 */
	@Override
    protected final int mapUPOSQuantityToMFCQuantity(final int quantity) {
        // No scaling is applied, because UPOS already passes the quantity multiplied by 1000. A
        // quantity of 1.5 arrives and leaves as 1500.
        return quantity;
    }
    
    /**
     * Map the vatInfo delivered from the JavaPOS application to the VAT info required
     * by the Hungary fiscal printer.
     *
     * @param vatInfo The JavaPOS argument vatInfo.
     */
    static String mapVATInfo(final int vatInfo) {
        // Zero-based UPOS VAT info becomes the device's one-based number, for example 0 gives "1"
        // and 5 gives "6". This is the same offset as mfcVatID = vatID + 1 in readTotalizer.
        return Integer.toString(vatInfo + 1);
    }

    /* =============== prepare methods ================================= */

	@Override
	protected List<EscSequence> prepareBeginDayCmds(final boolean printHeader,
            final FiscalHeader fiscalHeader, final FiscalTrailer fiscalTrailer) {
	    final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        
        // With contractor 3, only that contractor's header is considered. Otherwise the headers of
        // contractors 1 and 2 are checked separately, and each is added only if it was set, so
        // zero, one or two SET_HEADER commands come before DAY_BEGIN.
        if(contractorId() == 3) {
            if(fiscalHeader.hasBeenSet(contractorId())) {
                cmdList.add(createHeader(fiscalHeader,  contractorId()));
            }
        } else {
            if(fiscalHeader.hasBeenSet(1)) {
                cmdList.add(createHeader(fiscalHeader,  1));
            }
            
            if(fiscalHeader.hasBeenSet(2)) {
                cmdList.add(createHeader(fiscalHeader,  2));
            }
        }
        
	    // After the header processing the DAY BEGIN command must be sent
        cmdList.add(cmdCreatorHungary().createDAY_BEGIN());
        
	    return cmdList;
	}
	
	/**
	 * Creates a SET_HEADER command from the specified {@link FiscalHeader} and 
	 * the specified <code>contractorId</code>.   
	 * 
	 * @param fiscalHeader the header lines
	 * @param contractorId the contractor the header belongs to
	 * @return the SET_HEADER command
	 */
	protected EscSequence createHeader(final FiscalHeader fiscalHeader, final int contractorId) {
	    
        // The header text is built fresh for each call, so headers of different contractors never
        // mix.
        final StringBuilder header  = new StringBuilder();
        for (int i = 0; i < NUMBER_HEADER_LINES; i++) {
            final String headerLine = fiscalHeader.getHeaderLine(contractorId, i);
            if(headerLine != null) {
                header.append(headerLine).append("\n");
            } else {
                // pad with empty lines
                header.append("\n");
            }
        }
        
        // Contractor 3 uses the one-argument SET_HEADER. Contractor 1, contractor 2 and any other
        // ID send the entrepreneur id "1" or "2" from mapToContractIdToEntrepreneurId.
        if(contractorId == 3) {
            return cmdCreatorHungary().createSET_HEADER(header.toString());
        } else {   
            return cmdCreatorHungary().createSET_HEADER(header.toString(),  mapToContractIdToEntrepreneurId(contractorId));
        }
	}
	
	/**
	 * Maps a contractor ID to the EntrepreneurId. Contractor IDs <code>1</code>
	 * and <code>3</code> and unknown IDs are mapped to EntrepreneurId
	 * <code>1</code>, contractor ID <code>2</code> to EntrepreneurId <code>2</code>.
	 *
	 * @param contractorID
	 *        a valid contractorID
	 * @return the EntrepreneurId for a specified contractor
	 */
	protected final static String mapToContractIdToEntrepreneurId(final int contractorID) {
		switch (contractorID) {
		case 1:
		case 3:
			return "1";

		case 2:
			return "2";

		default:
			return "1";
		}
	}

	@Override
	protected List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader, final int fiscalReceiptStation,
			final int fiscalReceiptType, final String[] additionalHeaderLines, final int contractorID) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// The contractor ID comes from the parameter, not from contractorId(). The receipt type is
		// translated by the subclass's mapReceiptType before it is sent.
		if (contractorID == 3) {
			// call RECEIPT_BEGIN only with receiptType
			cmdList.add(cmdCreatorHungary().createRECEIPT_BEGIN(mapReceiptType(fiscalReceiptType)));
		} else {
			// Contractors other than 3 get the two-argument RECEIPT_BEGIN. Contractor 2 sends "2",
			// and 1 or any unknown ID sends "1".
			cmdList.add(cmdCreatorHungary().createRECEIPT_BEGIN(mapReceiptType(fiscalReceiptType),
			               mapToContractIdToEntrepreneurId(contractorID)));
		}
		return cmdList;
	}

	/**
	 * Map the fiscalReceiptType JavaPOS argument to the MFC receiptType.
	 *
	 * @param fiscalReceiptType the UPOS type
	 * @return the resp. MFC receiptType
	 */
	protected abstract String mapReceiptType(int fiscalReceiptType);

	@Override
	protected final List<EscSequence> prepareEndDayCmds() {
		// Ending the day is always a single DAY_END command, with no header or trailer handling.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(cmdCreatorHungary().createDAY_END());
		return cmdList;
	}

	/**
	 * The line length is depending on the current printer state.
	 *
	 * @param printerState The current printer state.
	 * @return The maximum line width for the specified printer state.
	 */
	@Override
	protected final int prepareMessageLength(final int printerState) {
		// Printer state 2 is the state that prepareFreePrintBeforeTotal passes, and it gets 38
		// columns. States 3, 4 and any other state get 40. For example, the change-due post line
		// is prepared with state 4, so it may use the full 40 columns.
		switch (printerState) {
		case 2:
			return MAX_LINE_WIDTH_FREEPRINT_BEFORE_TOTAL;

		case 3:
		case 4:
		default:
			return MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL;
		}
	}

	@Override
	protected final String preparePredefinedChangeDueDescription() {
	    return "VISSZAJ\u00c1R\u00d3";
	}
	
	/**
	 * The method returns null, not an empty list. prepareSetCurrencyCmds shows that an empty list
	 * is EMPTY_CMD_LIST, so null here marks an operation with no command at all.
	 */
	@Override
	protected List<EscSequence> preparePrintRecCashCmds(final long amount) {
	    // not supported
	    return null;
	}

	@Override
	protected List<EscSequence> preparePrintRecItemAdjustmentCmds(final int adjustmentType, final String description,
			final long adjustment, final int vatInfo, final String preLine) {
		// The initial capacity of 2 covers one pre line plus the adjustment. A long pre line that
		// yields several FREEPRINT commands simply grows the list.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(2);

		// This method checks only for null, so an empty pre line is still handed to
		// prepareFreePrintBeforeTotal. The other prepare methods also skip empty strings.
		if (preLine != null) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

		// Types 1 and 5 become an article discount and type 2 becomes an article surcharge. For
		// any other type, only a warning is logged and the returned list holds just the pre-line
		// commands. The adjustment long is sent as decimal text without scaling here.
		switch (adjustmentType) {
		case 1:
		case 5: {
            // contractorId() decides between the variant without an entrepreneur id (contractor 3)
            // and the variant with one. The same choice repeats in every article command below.
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_DISCOUNT(Long.toString(adjustment),
                        mapVATInfo(vatInfo), description));
            } else {
                cmdList.add(cmdCreatorHungary().createARTICLE_DISCOUNT(Long.toString(adjustment),
                        mapVATInfo(vatInfo), description, mapToContractIdToEntrepreneurId(contractorId())));
            }
            break;
        }

		case 2: {
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_SURCHARGE(Long.toString(adjustment),
                        mapVATInfo(vatInfo), description));
            } else {
                cmdList.add(cmdCreatorHungary().createARTICLE_SURCHARGE(Long.toString(adjustment),
                        mapVATInfo(vatInfo), description, mapToContractIdToEntrepreneurId(contractorId())));
            }
            break;
		}

		default:
			logger.warn("preparePrintRecItemAdjustment(): Warning - unsupported adjustment type: %d",
					adjustmentType);
		}
		return cmdList;
	}

	/**
	 * Create an EscSequence(of type FREEPRINT) which is used for the additional
	 * print lines before the total state.
	 *
	 * @param printLine The line which is to be printed.
	 * @return The EscSequences (of type FREEPRINT) that print the specified line.
	 */
	final List<EscSequence> prepareFreePrintBeforeTotal(final String printLine) {
		// Free-print lines before the total use printer state 2, for which prepareMessageLength
		// allows 38 columns, 2 fewer than MAX_LINE_WIDTH.
		return prepareFreePrintOnFiscalReceipt(printLine, 2);
	}

	@Override
	protected List<EscSequence> preparePrintRecItemCmds(final String description, final long price, final int quantity,
			final int vatInfo, final long unitPrice, final String unitName, final String preLine,
			final String postLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// The commands are ordered pre line, article line, post line. An empty or null pre or post
		// line adds nothing.
		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

        // quantity, unitPrice and unitName are not passed on. The article is sold with its total
        // price, description and VAT number, and the two null arguments leave the extra text
        // fields of ARTICLE_SELL empty.
        if (contractorId() == 3) {
		    cmdList.add(cmdCreatorHungary().createARTICLE_SELL(description, Long.toString(price),
		                mapVATInfo(vatInfo), null, null));
		} else {
		    cmdList.add(cmdCreatorHungary().createARTICLE_SELL(description, Long.toString(price), 
		                mapVATInfo(vatInfo), null, null, mapToContractIdToEntrepreneurId(contractorId())));
		}

		// The post line is printed right after the article and not deferred. Only the change-due
		// path looks at postLineIsCurrencyChangeRateLine.
		if (postLine != null && postLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
		}

		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(final int adjustmentType, final long mfcAmount, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

		// Types 1 and 5 void a subtotal discount and type 2 voids a subtotal surcharge. Other
		// types are only logged, so the list may hold just the pre-line commands or nothing.
		switch (adjustmentType) {
        case 1:
        case 5: {
            // The current receipt total is sent next to the amount, and the description is a
            // single blank, so the void line carries no caller text.
            cmdList.add(cmdCreatorHungary().createSUBTOTAL_DISCOUNT_VOID(Long.toString(mfcAmount),
                        Long.toString(currentReceiptTotal()), " "));
            break;
        }

        case 2: {
            cmdList.add(cmdCreatorHungary().createSUBTOTAL_SURCHARGE_VOID(Long.toString(mfcAmount),
        Long.toString(currentReceiptTotal()), " "));
            break;
        }

        default:
			logger.warn("preparePrintRecSubtotalAdjustVoidCmds(): Warning - unsupported adjustment type: %d",
					adjustmentType);
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(final int adjustmentType, final String description,
			final long mfcAmount, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

		// The cases mirror the void variant, but here the caller's description is printed. The
		// amount and currentReceiptTotal() are sent as decimal text.
		switch (adjustmentType) {
        case 1:
        case 5: {
            cmdList.add(cmdCreatorHungary().createSUBTOTAL_DISCOUNT(Long.toString(mfcAmount), 
                                Long.toString(currentReceiptTotal()), description));
            break;
        }

        case 2: {
            cmdList.add(cmdCreatorHungary().createSUBTOTAL_SURCHARGE(Long.toString(mfcAmount),
                        Long.toString(currentReceiptTotal()), description));
            break;
        }

		default:
			logger.warn("preparePrintRecSubtotalAdjustmentCmds(): Warning - unsupported adjustment type: %d",
					adjustmentType);
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalChangeDueCmds(final long totalValue,
			final long accumulatedPayment, final String description) {

		// calculate the changeDue
		final long changeDue = accumulatedPayment - totalValue;

		// changeDue is the overpayment, for example accumulatedPayment 5000 minus totalValue 4350
		// gives 650. Values are in MFC units, so the same numbers mean 6,50 for currency 3 and 650
		// units for any other currency.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// Only a post line marked by directIO 701 is printed here. It is taken with
		// consumePostLine and printed in printer state 4 (payment), which allows 40 columns,
		// before the change line.
		if (postLineIsCurrencyChangeRateLine) {
			// When the current post line is a currency change rate line then
			// it is printed in PAYMENT state
			final String postLine = consumePostLine();
			if (postLine != null && postLine.length() > 0) {
				// An empty consumed post line prints nothing, but the flag below is reset either
				// way, so the marking from directIO 701 applies to one receipt total only.
				cmdList.addAll(prepareFreePrintOnFiscalReceipt(postLine, 4));
			}
			// The post line has been consumed, so the flag is reset
			postLineIsCurrencyChangeRateLine = false;
		}

		// Without a description, no change line is printed, although changeDue has been computed.
		if (description != null && description.length() > 0) {
			cmdList.add(prepareAmountFreePrintLine(description, changeDue));
		}
		return cmdList;
	}

	/**
	 * The method builds one 40-column line with the description on the left and the formatted
	 * amount on the right. The line is passed through the UPOS escape replacer and sent as
	 * FREEPRINT_RESTRICTED.
	 */
	protected EscSequence prepareAmountFreePrintLine(final String description, final long amount) {

		final StringBuilder amountStrBuf = new StringBuilder();
		// Currency 3 treats the amount as hundredths. For example, 123456 gives "1 234" from the
		// whole part, then ",", then "56", then "EUR", so "1 234,56EUR". An amount between -99 and
		// -1 writes "-0" itself, because the whole part 0 would lose the sign, so -50 gives
		// "-0,50EUR".
		if (actualCurrency() == 3) {
			// Amount in cents: process modulo and dividend

			// apply thousand separator
			amountStrBuf.append(amount < 0 && amount > -100 ? "-0" : withThousandSeparator(amount / 100)).append(",");

			// calculate cent part of amount
			final long modulo = Math.abs(amount % 100);
			// Math.abs keeps the cents positive for negative amounts. For example, -150 gives
			// whole part "-1" and cents 50, so "-1,50EUR", and cents below 10 get a leading zero,
			// so 7 becomes "07".
			if (modulo == 0) {
				amountStrBuf.append("00");
			} else if (modulo < 10) {
				// pad the cents to two digits
				amountStrBuf.append("0").append(modulo);
			} else {
				amountStrBuf.append(modulo);
			}
			amountStrBuf.append("EUR");
		} else {
			// Any other currency prints whole units with a blank separator and the " Ft" suffix,
			// for example 12345 gives "12 345 Ft".
			amountStrBuf.append(withThousandSeparator(amount)).append(" Ft");
		}

		// create the line - attention: the amount string can be longer than MAX_LINE_WIDTH
		final StringBuilder printLine = new StringBuilder();
		// With the description "Cash" (4 characters) and "1 234,56EUR" (11 characters), paddingLen
		// is 25, so 25 blanks are placed between them and the line is exactly 40 characters.
		int paddingLen = MAX_LINE_WIDTH - (description.length() + amountStrBuf.length());
		// When the two parts do not fit, the description is shortened to leave room for one blank.
		// For example, 35 + 9 characters gives paddingLen -4, which becomes -5, so the description
		// keeps 30 characters, and 30 + 1 + 9 = 40.
		if (paddingLen <= 0) {
			// cut the description so that the amount and one separating blank fit
			// NOTE: paddingLen is not positive here
			paddingLen--;
			printLine.append(description.substring(0, description.length() + paddingLen)).append(" ").append(amountStrBuf);
		} else {
			// append the padding
			printLine.append(description);
			for (int i = 0; i < paddingLen; i++) {
				printLine.append(" ");
			}
			printLine.append(amountStrBuf);
		}
		// check assertion: printLine.length() == MAX_LINE_WIDTH
		if (printLine.length() != MAX_LINE_WIDTH) {
			// A length other than 40 is only logged at debug level. The line is still sent as
			// built.
			logger.debug("assertion (printLine.length() != MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL) failed");
		}
		// Escape sequences are replaced in the finished line, after padding, so the column count
		// above is measured before any replacement.
		return cmdCreatorHungary().createFREEPRINT_RESTRICTED(cmdCreatorHungary().uposEscapeSeqReplacer().replace(printLine.toString()));
	}

	/**
	 * The given amount is represented with a grouping separator ' '.
	 *
	 * This method is NOT locale aware.
	 *
	 * @param amount - the amount
	 *
	 * @return - the representation of the amount with ' ' as thousand separator
	 */
	static String withThousandSeparator(final long amount) {
		// Grouping works on the absolute value. The sign is added once in front, so -1234567
		// becomes "-1 234 567".
		long tail = Math.abs(amount);
		// separatorCount is (digits - 1) / 3, so 999 gives 0, 1000 gives 1 and 1234567 gives 2.
		final int separatorCount = (Long.toString(tail).length() - 1) / 3; // 3 digits per block
		if (separatorCount == 0) { // separators only for 4 or more digits
			// Numbers of up to three digits, negative ones included, are returned as plain
			// Long.toString output.
			return Long.toString(amount);
		}

		//calculate
		final StringBuilder amountStr = new StringBuilder();
		if (amount < 0) {
			amountStr.append("-");
		}
		for (int i = separatorCount; i > 0; i--) {
			// For 1234567 with i = 2, head is 1234567 / 10^6 = 1 and is printed without padding
			// because it is the leading group. With i = 1, head is 234567 / 10^3 = 234.
			final long head = (long) (tail / Math.pow(10, i * 3));

			if (i == separatorCount) {
				amountStr.append(head).append(' ');
			} else {
				// Inner groups are right-aligned to three places with '0', so that 1005 becomes "1
				// 005" and not "1 5".
				amountStr.append(rightAlign(Long.toString(head), 3, '0')).append(' ');
			}
			// tail keeps only the digits below the current group, for example 1234567 % 10^6 =
			// 234567, and then 234567 % 10^3 = 567.
			tail = (long) (tail % Math.pow(10, i * 3));
		}

		// The last three digits are padded in the same way as inner groups, for example 1000 ends
		// in "000".
		amountStr.append(rightAlign(Long.toString(tail), 3, '0')); // print the last part
		return amountStr.toString();
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalCmds(final long total, final long actualPayment,
			final String description) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// The total is sent as raw decimal text, with no scaling in this method. TOTAL_LINE is
		// always the first command of the list.
		cmdList.add(cmdCreatorHungary().createTOTAL_LINE(Long.toString(total)));

		// Receipt total line with actualPayment is present
		if ((actualPayment != 0) && (description != null && description.length() > 0)) {
			// A payment line is added only when actualPayment is non-zero and a description
			// exists. It goes through the same 40-column amount formatting as the change line.
			cmdList.add(prepareAmountFreePrintLine(description, actualPayment));
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecTotalPaymentCmds(final long total, final long accumulatedPayment,
			final long actualPayment, final String paymentDescription) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// Only the amount line for this payment is produced. total and accumulatedPayment are not
		// sent, and the payment description is printed even if it is empty.
		cmdList.add(prepareAmountFreePrintLine(paymentDescription, actualPayment));
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecVoidCmds(final String description) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>(2);

		// The description is ONLY printed via FREEPRINT.
		cmdList.addAll(prepareFreePrintBeforeTotal(description));

		// The description is printed first as free text before the total, because SPECIAL_ALL_VOID
		// itself takes no text.
		cmdList.add(cmdCreatorHungary().createSPECIAL_ALL_VOID());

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

		// The weight item is sold like a plain item, but scaleLine goes into the fourth
		// ARTICLE_SELL argument. quantity, unitPrice, unitName and uposUnitPrice are not sent.
		if (contractorId() == 3) {
		    // ARTICLE_SELL without the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_SELL(description, Long.toString(price),
                        mapVATInfo(vatInfo), scaleLine, null));
		} else {
		    // ARTICLE_SELL with the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_SELL(description, Long.toString(price),
                        mapVATInfo(vatInfo), scaleLine, null, mapToContractIdToEntrepreneurId(contractorId())));
		}
		
		if (postLine != null && postLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
		}
		
		return cmdList;
	}

	@Override
	protected final List<EscSequence> preparePrintXReportCmds() {
		// not supported
		return null;
	}

	@Override
	protected final List<EscSequence> preparePrintRecNotPaidCmds(final String description, final long mfcAmount) {
	    // not supported
        return null;
	}

	/**
	 * The refund sends description, amount and VAT number only. Pre-line handling matches the item
	 * methods, and the device has no quantity field here.
	 */
	@Override
	protected List<EscSequence> preparePrintRecRefundCmds(final String description, final long mfcAmount,
			final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

		if (contractorId() == 3) {
		    // ARTICLE_RETURN without the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN(description, Long.toString(mfcAmount), mapVATInfo(vatInfo)));
		} else {
		    // ARTICLE_RETURN with the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN(description, Long.toString(mfcAmount),
                        mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId())));
		}
		return cmdList;
	}

	/**
	 * The refund void mirrors preparePrintRecRefundCmds, with ARTICLE_RETURN_VOID instead of
	 * ARTICLE_RETURN, and has no post line.
	 */
	@Override
	protected List<EscSequence> preparePrintRecRefundVoidCmds(final String description, final long mfcAmount,
			final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

        if (contractorId() == 3) {
            // ARTICLE_RETURN_VOID without the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN_VOID(description,
                                Long.toString(mfcAmount), mapVATInfo(vatInfo)));
        } else {
            // ARTICLE_RETURN_VOID with the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN_VOID(description,
                    Long.toString(mfcAmount), mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId())));
        }
		return cmdList;
	}

	@Override
	protected List<EscSequence> prepareSubtotalCommands(final long amount, final String postLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();
		// The subtotal line is sent before any post line. The post line uses the 38-column
		// before-total width even though it follows the subtotal.
		cmdList.add(cmdCreatorHungary().createSUBTOTAL_LINE(Long.toString(amount)));

		if (postLine != null && postLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
		}
		return cmdList;
	}

	@Override
	protected final EscSequence prepareVATTableSetCmd(final String[] vatTable) {
		// Exactly the first six table entries are sent, so the array must hold at least
		// NUM_VAT_RATES entries. Extra entries are ignored.
		return cmdCreatorHungary().createSET_VATRATES(vatTable[0], vatTable[1], vatTable[2], vatTable[3], vatTable[4], vatTable[5]);
	}

	@Override
	protected List<EscSequence> preparePrintItemAdjustmentVoidCmds(final String description, final int adjustmentType,
			final long adjustment, final int vatInfo, final String preLine) {
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

		switch (adjustmentType) {
		case 1:
		case 5: {
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), description));
            } else {
                cmdList.add(cmdCreatorHungary().createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), description, mapToContractIdToEntrepreneurId(contractorId())));
            } 
        	break;
        }

		case 2: {
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), description));
            } else {
                cmdList.add(cmdCreatorHungary().createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mapVATInfo(vatInfo), description, mapToContractIdToEntrepreneurId(contractorId())));
            }
        	break;
		}

		default:
			logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d",
					adjustmentType);
		}
		return cmdList;
	}

	// ====================== Fiscal Printer data / totalizer methods ================

	@Override
	public void getData(final int dataItems, final int[] optArgs, final String[] data) throws JposException {
		// The override adds nothing. The superclass drives the call and reaches the device through
		// readData below.
		super.getData(dataItems, optArgs, data);
	}

	@Override
	protected String readData(final int dataItems, final int[] optArgs, final int contractorID) throws JposException {
		switch (dataItems) {
		case 1:
		case 4:
        case 12: {
			// Items 1, 4 and 12 all read the receipt totalizer of the given contractor with one
			// query. They differ only in the parameter index picked below: 0, 3 or 7.
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreatorHungary().createGET_RECEIPT_TOTALIZER(mapToContractIdToEntrepreneurId(contractorID)));

			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(total amounts) failed");
			if (answer.hasParameters()) {
				switch (dataItems) {
				case 1: // current total
				    try {
	                    long total = Long.parseLong(answer.parameter(0));
                        // The device value is read as an unsigned 32-bit number. Values from 2^31
                        // upward are folded into the signed range, for example 4294967196 -
                        // 4294967296 = -100.
                        if (total >= 2147483648L) {
                            // has to be converted to a negative value
                            total -= 4294967296L; // subtract 2^32
                            return Long.toString(total);
                        }
				    } catch (final NumberFormatException e) {
				        // the unconverted parameter is returned
                        logger.warn("WARNING: returned totalizer is not an number literal - %s", e.getMessage());
                    }
                    // Values below 2^31 and text that cannot be parsed are both returned unchanged
                    // as the device sent them.
                    return answer.parameter(0);
				case 4:
					return answer.parameter(3);
				case 12:
					return answer.parameter(7);
				default:
					throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
				}
			}
			throw new JposException(JPOS_E_FAILURE, "getData(total amounts) failed - wrong ESC s answer");
		}

		// The daily total is parameter 0 of the contractor's day totalizer answer. A reply without
		// parameters is a JPOS_E_FAILURE.
		case 2: {
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(
					cmdCreatorHungary().createGET_DAY_TOTALIZER(mapToContractIdToEntrepreneurId(contractorID)));
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(DAILY_TOTAL) failed");
			if (answer.hasParameters()) {
				return answer.parameter(0);
			}
			throw new JposException(JPOS_E_FAILURE, "getData(DAILY_TOTAL) failed - wrong ESC s answer");
		}

		// Data items that require "day (counter) totals"
		case 3:
		case 18:
		case 19:
		case 20:
		case 21:
		case 24:
		case 25: {

			// One GET_DAY_FISCAL_CNT answer serves all seven data items. The contractor ID then
			// picks the block of counters to read.
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_DAY_FISCAL_CNT());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(fiscal counters) failed");

			// Contractors 1 and 3 read the first counter block. Contractor 2 reads the same
			// counters 7 positions later (5 to 12, 6 to 13, 2 to 9, 3 to 10, 4 to 11). Items 3 and 24 use
			// parameters 0 and 1 for every contractor.
			switch (contractorID) {
			// Contractors 1 and 3 accept an answer with at least 6 parameters. Contractor 2 needs
			// at least 14, because its counters sit 7 positions further on.
			case 1:
			case 3:
				// entrepreneurId is 1
				if (answer.hasParameters() && answer.parameterCount() >= 6) {
					switch (dataItems) {
					case 3:
						return answer.parameter(0);
					case 18:
						return answer.parameter(5);
					case 19:
						return answer.parameter(6);
					case 20:
						return answer.parameter(3);
					case 21:
						return answer.parameter(2);
					case 24:
						return answer.parameter(1);
					case 25:
						return answer.parameter(4);
					default:
						throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
					}
				}
				throw new JposException(JPOS_E_FAILURE, "getData(fiscal counters) failed - wrong ESC s answer");

			case 2:
				// entrepreneurId is 2
                if (answer.hasParameters() && answer.parameterCount() >= 14) {
                    switch (dataItems) {
                    case 3:
                        return answer.parameter(0);
                    case 18:
                        return answer.parameter(12);
                    case 19:
                        return answer.parameter(13);
                    case 20:
                        return answer.parameter(10);
                    case 21:
                        return answer.parameter(9);
                    case 24:
                        return answer.parameter(1);
                    case 25:
                        return answer.parameter(11);
                    default:
                        throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
                    }
                }
                throw new JposException(JPOS_E_FAILURE, "getData(fiscal counters) failed - wrong ESC s answer");

			// Contractor IDs other than 1, 2 and 3 fail only after the device has been queried.
			default:
				throw new JposException(JPOS_E_FAILURE, "getData(): unknown contractorID: " + contractorID);
			}
		}

		case 5:
            // Item 5 is refused with JPOS_E_ILLEGAL before any device command is sent, in the same
            // way as items 6, 11, 22 and 23 below.
            throw new JposException(JPOS_E_ILLEGAL, "not supported");
		
		// Not supported data
        case 6: 
        case 11:
        case 22: 
        case 23:
			throw new JposException(JPOS_E_ILLEGAL, "not supported");

		case 7:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17: {
			// Items 7 and 13 to 17 share one memory counter query that needs at least 8
			// parameters. Each item maps to a fixed index, for example item 14 reads parameter 6.
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_MFMEM_CNT());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
			if (answer.hasParameters() && answer.parameterCount() >= 8) {
				switch (dataItems) {
				case 7:
					return answer.parameter(0);
				case 13:
					return answer.parameter(2);
				case 14:
					return answer.parameter(6);
				case 15:
					return answer.parameter(4);
				case 16:
					return answer.parameter(3);
				case 17:
					return answer.parameter(1);
				default:
					throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
				}
			}
			throw new JposException(JPOS_E_FAILURE, "getData(NUMB_*_BLOCK) failed - wrong ESC s answer");
		}

		case 8: {
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_GRAND_TOTALIZER());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(GRAND_TOTAL) failed");
			// The grand totalizer answer carries one value per entrepreneur. Contractors 1 and 3
			// read index 0 and contractor 2 reads index 1, as mapContractorIdToIndex does.
			if (answer.hasParameters() && answer.parameterCount() >= 2) {
				switch (contractorID) {
				case 1:
				case 3:
					return answer.parameter(0);
				case 2:
					return answer.parameter(1);
				default:
					throw new JposException(JPOS_E_FAILURE, "getData(): unknown contractorID: " + contractorID);
				}
			}
			throw new JposException(JPOS_E_FAILURE, "getData(GRAND_TOTAL) failed - wrong ESC s answer");
		}

        case 9: {
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createMFC_INFO());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");

			// The printer ID is taken from raw answer bytes and not from the parsed parameters.
			if (answer.answerLength() < 46) {
				throw new JposException(JPOS_E_FAILURE, "wrong answer for MFC_INFO (too small)");
			}

			final StringBuilder result = new StringBuilder(12);
			// The nine bytes at positions 42 to 50 become characters. Masking with 0xFF turns a
			// signed byte such as -1 into 255 before the char cast.
			for (int i = 42; i < 51; i++) {
				result.append((char) ((answer.answerByte(i)) & 0xFF)); // convert the signed byte to an unsigned value
			}
			return result.toString();
		}

        case 10:
            return readFirmwareVersion().toString();
            
        case 26: 
            // Item 26 is always refused with JPOS_E_ILLEGAL, and nothing is sent to the device.
            throw new JposException(JPOS_E_ILLEGAL, "due to CapPredefinedPaymentLines is false");

		case 27: {
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_DAY_LINE_CNT());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(fiscal counters) failed");

			// At least 16 parameters are required. optArgs[0] from 1 to 15 returns the parameter
			// with the same index, so parameter 0 is never returned, and any other value is a
			// JPOS_E_ILLEGAL.
			if (answer.hasParameters() && answer.parameterCount() >= 16) {
				switch (optArgs[0]) {
				case 1:
					return answer.parameter(1);
				case 2:
					return answer.parameter(2);
				case 3:
					return answer.parameter(3);
				case 4:
					return answer.parameter(4);
				case 5:
					return answer.parameter(5);
				case 6:
					return answer.parameter(6);
				case 7:
					return answer.parameter(7);
				case 8:
					return answer.parameter(8);
				case 9:
					return answer.parameter(9);
				case 10:
					return answer.parameter(10);
				case 11:
					return answer.parameter(11);
				case 12:
					return answer.parameter(12);
				case 13:
					return answer.parameter(13);
				case 14:
					return answer.parameter(14);
				case 15:
					return answer.parameter(15);

				default:
					throw new JposException(JPOS_E_ILLEGAL, "getData(LC_LINECOUNT): unknown optArgs constant: " + optArgs[0]);

				}
			}
			throw new JposException(JPOS_E_FAILURE, "getData(LC_LINECOUNT) failed - wrong ESC s answer");
		}

		// returns the max description length for the requested line type
		case 28: {
			// The lengths are fixed here, and no device query is made. Line types 3 to 6 report 0,
			// types 10 and 11 report 38 (the before-total free-print width) and the rest report
			// 20.
			switch (optArgs[0]) {
			case 1:
				return "20";
			case 2:
				return "20";
			case 3:
			case 4:
			case 5:
			case 6:
				return "0";
			case 7:
			case 8:
				return "20";
			case 9:
				return "20";
			case 10:
				return "38";
			case 11:
				return "38";
			case 12:
				return "20";

			default:
				throw new JposException(JPOS_E_ILLEGAL, "getData(GD_DESCRIPTION_LENGTH): unknown optArgs constant: " + optArgs[0]);
			}
		}

		// Fall through for unknown constants
		default:
			// Unknown data items fail with JPOS_E_ILLEGAL, a caller error and not a device
			// failure.
			throw new JposException(JPOS_E_ILLEGAL, "getData(): unknown dataItem constant: " + dataItems);
		} // switch-case
	}

	@Override
	public void getTotalizer(final int vatID, final int optArg, final String[] data) throws JposException {
		// The override adds nothing. The superclass passes the request on to readTotalizer below.
		super.getTotalizer(vatID, optArg, data);
	}

	/**
	 * Reads the requested totalizer from the fiscal printer. Grand (4), day (2)
	 * and receipt (3) totalizer types are handled; for any other type an empty
	 * string is returned.
	 *
	 * @param vatID - the VAT id or -1 if not applicable.
     * @param optArg - the totalizer value to be returned.
     * @param totalizerType - specifies which kind of totalizer is to be returned.
     * @param contractorID - the contractor ID for that the totalizer is to be returned.
	 * @return (String) The totalizer as String.
	 * @exception jpos.JposException If an error occurs.
	 */
	@Override
	protected String readTotalizer(final int vatID, final int optArg, final int totalizerType, final int contractorID)
			throws JposException {

		// Totalizer type 4 (grand) supports only optArg 1, the gross value. optArg 2 to 17 is
		// reported as unsupported and any other value as unknown, both as JPOS_E_ILLEGAL.
		if (totalizerType == 4) {
			List<MFC.Answer> answerList = null;
			switch (optArg) {
			case 1: {
				answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_GRAND_TOTALIZER());
				final MFC.ESCsAnswer answer =
						CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting grand FPTR_GT_GROSS "
								+ " totalizers failed");

				if (answer.hasParameters() && (answer.parameterCount() >= 2)) {
					// Contractor 2 reads index 1 and every other ID reads index 0, so an unknown
					// contractor silently gets the first entrepreneur's grand total.
					return answer.parameter(mapContractorIdToIndex(contractorID));
				}
				// probably an ERROR_REPLY answer is received
				final JposException e = createJposExceptionFrom(answerList);
				// createJposExceptionFrom may return null. A device error reply is thrown as its
				// own exception, and only otherwise is the generic failure raised.
				if (e != null) {
					throw e;
				}
				throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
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
			case 16:
			case 17:
				throw new JposException(JPOS_E_ILLEGAL, 
						"unsupported getTotalizer constant in parameter optArg: " + optArg);
			default:
				throw new JposException(JPOS_E_ILLEGAL, 
						"unknown getTotalizer constant in parameter optArg: " + optArg);
			}
		}

		if (totalizerType == 2) {
			List<MFC.Answer> answerList = null;
			switch (optArg) {
            case 1: {
                // The VAT ID is checked before the query, so values outside 0 to 5 fail without
                // any device traffic.
                if((vatID >= 0) && (vatID < NUM_VAT_RATES)) {
                    answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_DAY_BRUTTO_SALES()); 
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
                            "readTotlizer(): getting day FPTR_GT_GROSS totalizers failed");
                    if (answer.hasParameters() && answer.parameterCount() >= 12) {
                        // The answer holds six values for the first entrepreneur and then six for
                        // the second. For example, vatID 2 gives mfcVatID 3, which reads parameter
                        // 2 for contractors 1 and 3 and parameter 8 for contractor 2.
                        final int mfcVatID = vatID + 1;
                        switch (contractorID) {
                        case 1:
                        case 3:
                            switch (mfcVatID) {
                            case 1:
                                return answer.parameter(0);
                            case 2:
                                return answer.parameter(1);
                            case 3:
                                return answer.parameter(2);
                            case 4:
                                return answer.parameter(3);
                            case 5:
                                return answer.parameter(4);
                            case 6:
                                return answer.parameter(5);
                            default:
                                throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
                            }

                        case 2:
                            switch (mfcVatID) {
                            case 1:
                                return answer.parameter(6);
                            case 2:
                                return answer.parameter(7);
                            case 3:
                                return answer.parameter(8);
                            case 4:
                                return answer.parameter(9);
                            case 5:
                                return answer.parameter(10);
                            case 6:
                                return answer.parameter(11);
                            default:
                                throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
                            }
                        default:
                            throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid contractor Id: " + contractorID);
                        }
                    }
                    throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
                // ^ case: invalid VAT Id
                throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
            }

			case 2:
			case 7:
				// optArg 2 and 7 are rejected for day totalizers, while their neighbours 1, 3 to 6
				// and 8 to 17 are served.
				throw new JposException(JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);

			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				// One day totalizer answer with at least 13 parameters serves optArg 3 to 6 and 8
				// to 15, each at a fixed position. For example, optArg 4 reads parameter 5 and
				// optArg 6 reads parameter 1.
				answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_DAY_TOTALIZER(mapToContractIdToEntrepreneurId(contractorID)));
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
						"readTotalizer(): getting FPTR_GT_GROSS day totalizers failed");
				if (answer.hasParameters() && answer.parameterCount() >= 13) {
					switch (optArg) {
					case 3:
						return answer.parameter(2);
					case 4:
						return answer.parameter(5);
					case 5:
						return answer.parameter(8);
					case 6:
						return answer.parameter(1);
					case 8:
						return answer.parameter(3);
					case 9:
						return answer.parameter(7);
					case 10:
						return answer.parameter(9);
					case 11:
						return answer.parameter(10);
					case 12:
						return answer.parameter(11);
					case 13:
						return answer.parameter(12);
					case 14:
						return answer.parameter(4);
					case 15:
						return answer.parameter(6);
					default:
						throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
					}
				} // ^ end case: have valid ESC s answer + expected parameter count
				throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
			}

			case 16: 
			case 17: {
				// optArg 16 and 17 return the same per-VAT day amount. They use the same
				// six-plus-six layout as the gross values, taken from GET_DAY_VAT_AMOUNT.
				if ((vatID >= 0) && (vatID < NUM_VAT_RATES)) {
					answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_DAY_VAT_AMOUNT());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
							"readTotalizer(): getting FPTR_GT_VAT day totalizers failed");
					if (answer.hasParameters() && answer.parameterCount() >= 12) {
						final int mfcVatID = vatID + 1;
						switch (contractorID) {
						case 1:
						case 3:
							switch (mfcVatID) {
							case 1:
								return answer.parameter(0);
							case 2:
								return answer.parameter(1);
							case 3:
								return answer.parameter(2);
							case 4:
								return answer.parameter(3);
							case 5:
								return answer.parameter(4);
							case 6:
								return answer.parameter(5);
							default:
								throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
							}
						case 2:
							switch (mfcVatID) {
							case 1:
								return answer.parameter(6);
							case 2:
								return answer.parameter(7);
							case 3:
								return answer.parameter(8);
							case 4:
								return answer.parameter(9);
							case 5:
								return answer.parameter(10);
							case 6:
								return answer.parameter(11);
							default:
								throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
							}

						default:
							throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid contractor Id: " + contractorID);
						}
					} // ^ end case: have valid answer + expected parameter count
					throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
				}
				throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
			}

			default:
				throw new JposException(JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
			} // ^ switch/case optArg
		} // ^ case: day totalizers
			
		// Receipt totalizers use the same optArg and parameter layout as day totalizers, but are
		// filled from the receipt query commands.
		if (totalizerType == 3) {

			List<MFC.Answer> answerList = null;
			switch (optArg) {           
			case 1: {
                if ((vatID >= 0) && (vatID < NUM_VAT_RATES)) {
                    answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_RECEIPT_BRUTTO_SALES()); 
                    final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
                            "readTotlizer(): getting receipt FPTR_GT_GROSS totalizers failed");
                    if (answer.hasParameters() && answer.parameterCount() >= 12) {
                        final int mfcVatID = vatID + 1;
                        switch (contractorID) {
                        case 1:
                        case 3:
                            switch (mfcVatID) {
                            case 1:
                                return answer.parameter(0);
                            case 2:
                                return answer.parameter(1);
                            case 3:
                                return answer.parameter(2);
                            case 4:
                                return answer.parameter(3);
                            case 5:
                                return answer.parameter(4);
                            case 6:
                                return answer.parameter(5);
                            default:
                                throw new JposException(JPOS_E_ILLEGAL, "unsupported VAT Id: " + mfcVatID);
                            }

                        case 2:
                            switch (mfcVatID) {
                            case 1:
                                return answer.parameter(6);
                            case 2:
                                return answer.parameter(7);
                            case 3:
                                return answer.parameter(8);
                            case 4:
                                return answer.parameter(9);
                            case 5:
                                return answer.parameter(10);
                            case 6:
                                return answer.parameter(11);
                            default:
                                throw new JposException(JPOS_E_ILLEGAL, "unsupported VAT Id: " + mfcVatID);
                            }
                        default:
                            throw new JposException(JPOS_E_ILLEGAL, "unsupported contractor Id: " + contractorID);
                        }
                    }
                    throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
                throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
            }

			case 2:
			case 7:
				throw new JposException(JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				// The receipt query goes to the given contractor's entrepreneur id. The index
				// mapping below is the same as in the day branch, for example optArg 15 reads
				// parameter 6.
				answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_RECEIPT_TOTALIZER(mapToContractIdToEntrepreneurId(contractorID)));
				final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting receipt totalizers failed");
				if (answer.hasParameters() && answer.parameterCount() >= 13) {
					switch (optArg) {
					case 3:
						return answer.parameter(2);
					case 4:
						return answer.parameter(5);
					case 5:
						return answer.parameter(8);
					case 6:
						return answer.parameter(1);
					case 8:
						return answer.parameter(3);
					case 9:
						return answer.parameter(7);
					case 10:
						return answer.parameter(9);
					case 11:
						return answer.parameter(10);
					case 12:
						return answer.parameter(11);
					case 13:
						return answer.parameter(12);
					case 14:
						return answer.parameter(4);
					case 15:
						return answer.parameter(6);
					default:
						throw new JposException(JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
					}
				} // ^ end case: have valid ESC s answer + expected parameter count
				throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
			}

			case 16: 
			case 17: {
				if ((vatID >= 0) && (vatID < NUM_VAT_RATES)) {
					answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_RECEIPT_VAT_AMOUNT());
					final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, 
							"readTotalizer(): getting FPTR_GT_VAT receipt totalizers failed");
					if (answer.hasParameters() && answer.parameterCount() >= 12) {
						final int mfcVatID = vatID + 1;
						switch (contractorID) {
						case 1:
						case 3:
							switch (mfcVatID) {
							case 1:
								return answer.parameter(0);
							case 2:
								return answer.parameter(1);
							case 3:
								return answer.parameter(2);
							case 4:
								return answer.parameter(3);
							case 5:
								return answer.parameter(4);
							case 6:
								return answer.parameter(5);
							default:
								throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
							}
						case 2:
							switch (mfcVatID) {
							case 1:
								return answer.parameter(6);
							case 2:
								return answer.parameter(7);
							case 3:
								return answer.parameter(8);
							case 4:
								return answer.parameter(9);
							case 5:
								return answer.parameter(10);
							case 6:
								return answer.parameter(11);
							default:
								throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
							}

						default:
							throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid contractor Id: " + contractorID);
						}
					} // ^ end case: have valid answer + expected parameter count
					throw new JposException(JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
				}
				throw new JposException(JPOS_E_ILLEGAL, "getTotalizer: invalid VAT Id: " + vatID);
			}

			default:
				throw new JposException(JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
			} // ^ switch/case optArg
		} // ^ case: receipt totalizers
		
		// Totalizer types other than 2, 3 and 4, including document totalizers, return an empty
		// string instead of throwing.
		return "";
	}

	/**
	 * Calculate the index in the array delivered from the command GET_GRAND_TOTALIZER.
	 *
	 * @param contractorID the JavaPOS contractor ID
	 * @return zero based index of the requested values.
	 */
	protected final static int mapContractorIdToIndex(final int contractorID) {
		// Contractor 2 reads index 1. Contractors 1 and 3 and any unknown ID read index 0, so an
		// unknown ID never causes an index error.
		switch (contractorID) {
		case 1:
		case 3:
			return 0;

		case 2:
			return 1;

		default:
			return 0;
		}
	}
	
	@Override
	protected final int readVatRate(final int vatID) throws JposException {
		try {
			// A VAT ID above 2 returns a rate of 0 without querying the device. Only IDs up to 2
			// are read from GET_VAT_RATES.
			if (vatID > 2) {
				return 0;
			}
			final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_VAT_RATES());
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getVatEntry(): getting VAT rates failed");
			// The answer must have more than vatID parameters. A device error reply is turned into
			// its own exception before the generic failure is used.
			if (!answer.hasParameters() || answer.parameterCount() <= vatID) {
				// probably an ERROR_REPLY answer is received
				final JposException e = createJposExceptionFrom(answerList);
				if (e != null) {
					throw e;
				}
				throw new JposException(JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, wrong parameter count");
			}
			// The device rate is an integer that is scaled by 100, for example "27" becomes 2700.
			// A non-numeric rate is turned into a JPOS_E_FAILURE by the catch below.
			return Integer.parseInt(answer.parameter(vatID)) * 100;

		} catch (final NumberFormatException e) {
			throw new JposException(JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, VAT rate number format wrong: "
					+ e.getMessage());
		}
	}
	
	@Override
	protected boolean scaleLineBuildingRequired() {
	    // Returning true tells the inherited flow to build a scale line. The weight item methods
	    // then pass that line to ARTICLE_SELL and ARTICLE_VOID.
	    return true;
	}

    @Override
    protected final List<EscSequence> prepareSetCurrencyCmds(int newCurrency) {
        // only switching to EURO requires a command
        if(newCurrency == 3) {
            final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
            cmdList.add(cmdCreatorHungary().createSET_CURRENCY_EURO());
            return cmdList;
        } 
        // Any currency other than 3 needs no command and returns the shared EMPTY_CMD_LIST.
        return EMPTY_CMD_LIST;
    }

	@Override
	protected final String[] initVATTable(final int numVatRates) {
		final String[] vatTable = new String[numVatRates];
		for (int i = 0; i < vatTable.length; i++) {
			// Every VAT slot starts as the text "0000" until a real table is set.
			vatTable[i] = "0000";
		}
		return vatTable;
	}

	/**
	 * The quantity, unit amount and unit name are dropped, so an item refund becomes a plain
	 * refund of mfcAmount with the same pre-line handling.
	 */
	@Override
	protected List<EscSequence> preparePrintRecItemRefundCmds(final String description,
			final long mfcAmount, final int mfcQuantity, final int vatInfo,
			final long mfcUnitAmount, final String unitName, final String preLine) {
		// Hungarian fiscal printer commands support only the data which is delivered with
		// preparePrintRecRefundCmds(…)
		return preparePrintRecRefundCmds(description, mfcAmount, vatInfo, preLine);
	}

	/**
	 * A null pre line is passed, so an item refund void prints no free text before the void
	 * command.
	 */
	@Override
	protected List<EscSequence> preparePrintRecItemRefundVoidCmds(final String description, final long mfcAmount,
			final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
			final String unitName) {
		// Hungarian fiscal printer commands support only the data which is delivered with
		// preparePrintRecRefundVoidCmds(…)
		return preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo, null);
	}

	@Override
	protected List<EscSequence> preparePrintRecWeightItemRefundCmds(final String description, final long mfcAmount,
			final int mfcQuantity, final int vatInfo, final long mfcUnitAmount, final String unitName, final String scaleLine,
			final String preLine) {
		// The weight refund uses ARTICLE_RETURN like a plain refund. scaleLine, quantity and unit
		// data are not sent, unlike the weight sale, which does pass scaleLine.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

		// A refund with the total price is used; the weight data is ignored

        if (contractorId() == 3) {
		    // ARTICLE_RETURN without the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN(description,  Long.toString(mfcAmount), mapVATInfo(vatInfo)));
		} else {
            // ARTICLE_RETURN with the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN(description, Long.toString(mfcAmount), 
                        mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId())));
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(final String description, final long mfcAmount,
			final int mfcQuantity, final int vatInfo, final long mfcUnitAmount, final String unitName, final String scaleLine) {

		// The weight refund void takes no pre line, so it produces exactly one command.
		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// A refund void with the total price is used; the weight data is ignored

        if (contractorId() == 3) {
            // ARTICLE_RETURN_VOID without the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN_VOID(description,  Long.toString(mfcAmount), mapVATInfo(vatInfo)));
        } else {
            cmdList.add(cmdCreatorHungary().createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount),
                        mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId())));
		}
		return cmdList;
	}

	@Override
	protected List<EscSequence> preparePrintRecItemVoidCmds(String description, long mfcAmount, int mfcQuantity,
            int vatInfo, long mfcUnitPrice, String unitName, String preLine, String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        if (preLine != null && preLine.length() > 0) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }

        // The void mirrors the sale: pre line, ARTICLE_VOID with the same two null text fields as
        // ARTICLE_SELL, then post line.
        if (contractorId() == 3) {
            cmdList.add(cmdCreatorHungary().createARTICLE_VOID(description, Long.toString(mfcAmount), 
                        mapVATInfo(vatInfo), null, null));
        } else {
            cmdList.add(cmdCreatorHungary().createARTICLE_VOID(description,
                        Long.toString(mfcAmount), mapVATInfo(vatInfo), null, null, mapToContractIdToEntrepreneurId(contractorId())));
        }

        if (postLine != null && postLine.length() > 0) {
            cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
        }
        
        return cmdList;
    }

	@Override
	protected List<EscSequence> preparePrintRecWeightItemVoidCmds(final String description, final long mfcAmount,
			final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName, final String scaleLine,
			final String preLine, final String postLine, final long uposUnitPrice) {

		final List<EscSequence> cmdList = new ArrayList<EscSequence>();

		if (preLine != null && preLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
		}

        // The weight item void passes scaleLine, as the weight sale does, so the voided article
        // carries the same scale text.
        if (contractorId() == 3) {
		    // ARTICLE_VOID command without the EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_VOID(description, Long.toString(mfcAmount), mapVATInfo(vatInfo), scaleLine, null));
		} else {
		    // ARTICLE_VOID with EntrepreneurId
            cmdList.add(cmdCreatorHungary().createARTICLE_VOID(description, Long.toString(mfcAmount), mapVATInfo(vatInfo), 
                        scaleLine, null, mapToContractIdToEntrepreneurId(contractorId())));
		}

		if (postLine != null && postLine.length() > 0) {
			cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
		}
		return cmdList;
	}
	
	/** @inheritDoc */
    @Override
	protected final boolean isSupportedDateType(int dateType) {

		// Date types 1 to 6 are accepted, and every other value is rejected.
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

	/**
	 * The date/time of the first fiscal receipt is used as the fiscal day start
	 * date/time.
	 *
	 * @return dateTime string which matches the UPOS dateTime format
	 */
	@Override
	protected final String queryFiscalDayStartDateTime() throws JposException {
		// The fiscal day start is reported as the date and time of the first receipt of the day,
		// taken from the same device query.
		return queryFiscalReceiptDateTime();
	}

	/**
	 * Return the date/time of the first receipt as reported by the printer.
	 *
	 * @return dateTime string which matches the UPOS dateTime format.
	 * @throws JposException
	 *         if the printer answer is missing or wrong.
	 */
	private String queryFiscalReceiptDateTime() throws JposException {
		// processSynchron is used here, not the WithoutErrorCheck variant used by the read
		// methods. The result is converted to the 12-character UPOS form by
		// mapMfcDateTimeToUPOSDateTime.
		final List<MFC.Answer> answerList = cmdProcessor().processSynchron(cmdCreatorHungary().createGET_DATE_FIRST_RECEIPT());
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
				"queryFiscalReceiptDateTime(): no ESCs answer received fot GET_DATE_FIRST_RECEIPT");
		if (answer.hasParameters() && answer.parameterCount() >= 1) {
			// return the first parameter
			return mapMfcDateTimeToUPOSDateTime(answer.parameter(0));
		}
		throw new JposException(JPOS_E_FAILURE,
				"queryFiscalReceiptDateTime() failed - wrong ESC s answer");
	}
}
