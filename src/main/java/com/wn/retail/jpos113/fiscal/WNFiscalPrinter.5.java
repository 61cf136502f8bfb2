package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import java.util.ArrayList;
import java.util.List;

import jpos.JposException;
import jpos.services.FiscalPrinterService113;

/**
 * UnifiedPOS implementation for fiscal printers.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

	/**
	 * Every print method calls this without a null check, so it must be set before any of them
	 * runs.
	 */
	private CmdProcessor cmdProcessor = null;

	private final WNLogger logger;

	private String changeDue = null;

	private String postLine = null;

	public final void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice,
			String unitName) throws JposException {

		// Null strings are rejected before any state or capability check.
		if (description == null || unitName == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkPrintRecItemState(printerState);
		List<EscSequence> cmdList = new ArrayList<>();
		// VAT IDs are validated only when the device has a VAT table.
		if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
			throw new JposException(114, 217,
					"printRecItem(): unsupported VAT ID: " + vatInfo);
		}

		long mfcPrice = mapUPOSPriceToMFCPrice(price);
		long mfcUnitPrice = mapUPOSPriceToMFCPrice(unitPrice);

		int mfcQuantity = mapUPOSQuantityToMFCQuantity(quantity);

		// This is a regular sale when any weight argument is zero, or when a non-metric unit has a
		// whole quantity and needs no quantity line. Everything else takes the weight-item path
		// with an optional scale line.
		if (isOneOfWeightArgsZero(quantity, unitPrice, unitName)
				|| (!isMetricUnit(unitName) && isFractionalPartZero(quantity) && isQuanitityLineNotRequired(quantity))) {
			// Regular item sale...

			if (mfcQuantity == 0) {
				// A zero quantity means one item.
				mfcQuantity = oneItemMFCQuantity();
			}

			if (mfcUnitPrice == 0) {
				// A zero unit price falls back to the item price.
				mfcUnitPrice = mfcPrice;
			}

			if (!isSupportedQuantity(mfcQuantity)) {
				throw new JposException(114, 213,
						"printRecItem(): wrong quantity");
			}

			if (!isSupportedItemAmount(mfcPrice)) {
				throw new JposException(114, 214,
						"printRecItem(): wrong item price");
			}

			if (!isSupportedItemAmount(mfcUnitPrice)) {
				throw new JposException(114, 218,
						"printRecItem(): wrong unit price");
			}

			cmdList.addAll(preparePrintRecItemCmds(description, mfcPrice, mfcQuantity, vatInfo, mfcUnitPrice, unitName,
					consumePreLine(), consumePostLine()));

			// Running total in MFC units, later compared with the totals given to printRecSubtotal
			// and printRecTotal.
			currentReceiptTotal += mfcPrice;

		} else {
			// Weight item sale

			if (mfcQuantity == 0) {
				mfcQuantity = oneItemMFCQuantity();
			}

			if (mfcUnitPrice == 0) {
				mfcUnitPrice = mfcPrice;
			}

			if (!isSupportedQuantity(mfcQuantity)) {
				throw new JposException(114, 213,
						"printRecItem(): wrong item or unit price");
			}

			if (!isSupportedItemAmount(mfcPrice) || !isSupportedItemAmount(mfcUnitPrice)) {
				throw new JposException(114, 214,
						"printRecItem(): wrong item or unit price");
			}

			String scaleLine = null;
			if (scaleLineBuildingRequired()) {
				scaleLine = buildScaleLine(quantity, unitPrice, unitName);
			}

			cmdList.addAll(preparePrintRecWeightItemCmds(description, mfcPrice, mfcQuantity, vatInfo, mfcUnitPrice,
					unitName, scaleLine, consumePreLine(), consumePostLine(), unitPrice));

			currentReceiptTotal += mfcPrice;
		}

		cmdProcessor.process(cmdList);
	}

	protected boolean isQuantityLineNotNeeded(int quantity) throws JposException {
		return quantity == oneItemMFCQuantity();
	}

	protected void checkPrintRecItemState(int printerState) throws JposException {
		checkState(2);
	}

	protected int oneItemMFCQuantity() throws JposException {
		// One item is 10 to the power of the quantity decimal places in UPOS units, e.g. 3 places
		// gives 1000, which is then mapped to MFC units.
		return mapUPOSQuantityToMFCQuantity((int) Math.pow(10, getQuantityDecimalPlaces()));
	}

	protected abstract boolean isSupportedQuantity(int quantity);

	protected abstract boolean isSupportedItemAmount(long amount);

	protected abstract boolean isSupportedVATCategory(int vatInfo);

	private boolean isMetricUnit(String unitName) {
		// This is a substring search in one concatenated string, so a unitName found anywhere
		// inside it counts as metric, not only a whole name.
		return configuredMetricUnitNames.indexOf(unitName) >= 0;
	}

	protected abstract List<EscSequence> preparePrintRecWeightItemCmds(String description, long price, int quantity,
			int vatInfo, long unitPrice, String unitName, String scaleLine, String preLine, String postLine,
			long unitPriceAsGiven);

	protected abstract boolean scaleLineBuildingRequired();

	protected abstract List<EscSequence> preparePrintRecItemCmds(String description, long price, int quantity,
			int vatInfo, long unitPrice, String unitName, String preLine, String postLine);

	public final void printRecItemAdjustment(int adjustmentType, String description, long adjustment, int vatInfo)
			throws JposException {

		if (description == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(2);

		if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
			throw new JposException(114, 217,
					"printRecItemAdjustment(): unsupported VAT ID: " + vatInfo);
		}
		// Types 1, 2 and 5 are amount adjustments, 3, 4 and 6 are percent adjustments, and 2 and 4
		// are surcharges; each group needs its capability.
		if (!getCapAmountAdjustment() && (adjustmentType == 1
				|| adjustmentType == 2 || adjustmentType == 5)) {
			throw new JposException(106,
					"printRecItemAdjustement(): adjustmentType not allowed due to CapAmountAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapPercentAdjustment() && (adjustmentType == 3
				|| adjustmentType == 4 || adjustmentType == 6)) {
			throw new JposException(106,
					"printRecItemAdjustement(): adjustmentType not allowed due to CapPercentAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapPositiveAdjustment()
				&& (adjustmentType == 2 || adjustmentType == 4)) {
			throw new JposException(106,
					"printRecItemAdjustement(): adjustmentType not allowed due to CapPositiveAdjustment is false"
							+ adjustmentType);
		}

		long mfcAdjustment = mapUPOSPriceToMFCPrice(adjustment);

		if (!isSupportedAdjustmentAmount(mfcAdjustment)) {
			throw new JposException(114, 214,
					"printRecItemAdjustment(): wrong adjustment amount");
		}

		List<EscSequence> cmdList = preparePrintRecItemAdjustmentCmds(adjustmentType, description, mfcAdjustment,
				vatInfo, consumePreLine());

		// Update local receipt total...
		switch (adjustmentType) {
		case 1:
		case 5:
			currentReceiptTotal -= mfcAdjustment;
			break;
		case 2:
			currentReceiptTotal += mfcAdjustment;
			break;
		case 3:
			currentReceiptTotal -= mfcAdjustment;
			break;
		case 4:
			currentReceiptTotal += mfcAdjustment;
			break;
		default:
			throw new JposException(106, "unknown adjustment type: " + adjustmentType);
		}

		try {
			cmdProcessor.process(cmdList);
		} catch (JposException e) {
			// Translate error code
			if (e.getErrorCode() == 114 && e.getErrorCodeExtended() == 220) {
				throw new JposException(114, 214);
			}
			throw e;
		}
	}

	protected abstract boolean isSupportedAdjustmentAmount(long amount);

	protected abstract List<EscSequence> preparePrintRecItemAdjustmentCmds(int adjustmentType, String description,
			long adjustment, int vatInfo, String preLine);

	/*
	 * The name of this method is a bit misleading because it prints ANY
	 * free line on a receipt and not only message lines...
	 */
	public final void printRecMessage(String message) throws JposException {
		if (message == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		// Free lines are allowed while selling, during payment and while ending the receipt.
		checkState(new int[] { 2, 3, 4 });

		if (!getCapAdditionalLines()) {
			throw new JposException(106, "CapAdditionalLines is false");
		}

		List<EscSequence> cmdList = prepareFreePrintOnFiscalReceipt(message, printerState);
		cmdProcessor.process(cmdList);
	}

	protected abstract List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, int printerState);

	protected abstract String prepareFiscalReceiptStation();

	public final void printRecNotPaid(String description, long amount) throws JposException {
		if (description == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(3);

		if (!getCapReceiptNotPaid()) {
			throw new JposException(106, "CapReceiptNotPaid is false");
		}

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		if (!isSupportedPayment(mfcAmount)) {
			throw new JposException(114, 218, "printRecNotPaid(): wrong amount");
		}

		List<EscSequence> cmdList = preparePrintRecNotPaidCmds(description, mfcAmount);

		// accumulatedPayment and total are both in UPOS units, so this comparison needs no
		// mapping.
		accumulatedPayment += amount;

		// Change due?
		if (accumulatedPayment > total) {
			// The state moves to 4 before the change-due commands are built. The check after
			// sending repeats it so that an exact payment also ends the receipt.
			makePrinterStateTransition(4);

			String changeDueDescription;
			if (getCapChangeDue() && changeDue != null && changeDue.length() > 0) {
				changeDueDescription = changeDue;
			} else {
				changeDueDescription = preparePredefinedChangeDueDescription();
			}

			cmdList.addAll(preparePrintRecTotalChangeDueCmds(mapUPOSPriceToMFCPrice(total),
					mapUPOSPriceToMFCPrice(accumulatedPayment), changeDueDescription));
		}

		cmdProcessor.process(cmdList);

		if (accumulatedPayment >= total) {
			makePrinterStateTransition(4);
		}
	}

	protected abstract List<EscSequence> preparePrintRecNotPaidCmds(String description, long mfcAmount);

	public final void printRecRefund(String description, long amount, int vatInfo) throws JposException {
		if (description == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(2);
		if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
			throw new JposException(114, 217,
					"printRecRefund(): unsupported VAT ID: " + vatInfo);
		}

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		if (!isSupportedItemAmount(mfcAmount)) {
			throw new JposException(114, 214,
					"printRecRefund(): wrong refund amount");
		}

		List<EscSequence> cmdList = preparePrintRecRefundCmds(description, mfcAmount, vatInfo, consumePreLine());

		currentReceiptTotal -= mfcAmount;

		cmdProcessor.process(cmdList);
	}

	protected abstract List<EscSequence> preparePrintRecRefundCmds(String description, long amount, int vatInfo,
			String preLine);

	public final void printRecSubtotal(long amount) throws JposException {
		// The capability check runs before the global and state checks, so a device without
		// CapSubtotal reports 106 in any state.
		if (!getCapSubtotal()) {
			throw new JposException(106, "CapSubtotal is false");
		}

		checkGlobalConstraints();
		checkState(2);

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		// A mismatch is only logged here; the check after processing handles the case where the
		// device closed the receipt.
		if (currentReceiptTotal != mfcAmount) {
			logger.debug(
					"printRecSubtotal(): computed receipt total value %d does not match the given total value %d (values are MFC based)",
					new Object[] { currentReceiptTotal, mfcAmount });
		}

		List<EscSequence> cmdList = prepareSubtotalCommands(mfcAmount, consumePostLine());

		// In async mode the answers are not inspected here, so both total checks below run only in
		// synchronous mode.
		if (cmdProcessor.getAsyncMode()) {
			cmdProcessor.process(cmdList);
		} else {
			List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(cmdList);

			// Handle TOTAL_NOT_EQUAL_TO_PAYMENTS
			if (answerList.size() > 0) {
				JposException e = createJposExceptionFrom(answerList);
				if (e != null) {
					// Extended code 212 moves the state to 4 only when CapCheckTotal is set; the
					// exception is thrown either way.
					if (e.getErrorCode() == 114 && e.getErrorCodeExtended() == 212
							&& getCapCheckTotal()) {
						makePrinterStateTransition(4);
					}
					throw e;
				}
			}

			checkSpecialErrorSituations();

			// Handle TOTAL_NOT_EQUAL_TO_PAYMENTS
			if (!cmdProcessor.mfc().fiscalStatus().receiptOpended() && currentReceiptTotal != mfcAmount) {
				makePrinterStateTransition(1);
				throw new JposException(114, 212,
						"given total " + mfcAmount + " does not match the MFC computed total " + currentReceiptTotal
								+ " - the ticket has been canceled");
			}
		}
	}

	protected abstract List<EscSequence> prepareSubtotalCommands(long amount, String postLine);

	public final void printRecSubtotalAdjustment(int adjustmentType, String description, long amount)
			throws JposException {

		if (description == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(2);

		if (!getCapSubAmountAdjustment() && (adjustmentType == 1
				|| adjustmentType == 2 || adjustmentType == 5)) {
			throw new JposException(106,
					"printRecSubtotalAdjustment(): adjustmentType not allowed due to CapAmountAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapSubPercentAdjustment() && (adjustmentType == 3
				|| adjustmentType == 4 || adjustmentType == 6)) {
			throw new JposException(106,
					"printRecSubtotalAdjustment(): adjustmentType not allowed due to CapPercentAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapPositiveSubtotalAdjustment()
				&& (adjustmentType == 2 || adjustmentType == 4)) {
			throw new JposException(106,
					"printRecSubtotalAdjustment(): adjustmentType not allowed due to CapPositiveSubtotalAdjustment is false"
							+ adjustmentType);
		}

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		if (!isSupportedAdjustmentAmount(mfcAmount)) {
			throw new JposException(114, 214,
					"printRecSubtotalAdjustment(): wrong adjustment amount");
		}

		List<EscSequence> cmdList = preparePrintRecSubtotalAdjustmentCmds(adjustmentType, description, mfcAmount,
				consumePreLine());

		switch (adjustmentType) {
		case 1:
		case 5:
			currentReceiptTotal -= mfcAmount;
			break;
		case 2:
			currentReceiptTotal += mfcAmount;
			break;
		case 3:
			currentReceiptTotal -= mfcAmount;
			break;
		case 4:
			currentReceiptTotal += mfcAmount;
			break;
		default:
			throw new JposException(106, "unknown adjustment type: " + adjustmentType);
		}

		cmdProcessor.process(cmdList);
	}

	protected abstract List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(int adjustmentType, String description,
			long amount, String preLine) throws JposException;

	/**
	 * Kept in UPOS units as passed to the first printRecTotal call, unlike currentReceiptTotal,
	 * which sums MFC-mapped amounts; compare the two only after mapping.
	 */
	private long total = 0;

	/**
	 * Also in UPOS units; it is mapped to MFC units only when handed to the command builders.
	 */
	private long accumulatedPayment = 0;

	protected long accumulatedPayment() {
		return accumulatedPayment;
	}

	/**
	 * Moves an adjustment from the payment side to the total side, so the open difference shrinks
	 * by twice the amount. For example, total 1000 and payment 1200 adjusted by 50 become 1050 and
	 * 1150, and the change due drops from 200 to 100.
	 */
	protected void adjustTotalAndAccumulatedPayment(long adjustment) {
		total += adjustment;
		accumulatedPayment -= adjustment;
	}

	public void printRecTotal(long total, long payment, String description) throws JposException {
		if (description == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(new int[] { 2, 3 });

		long mfcTotal = mapUPOSPriceToMFCPrice(total);

		long mfcPayment = mapUPOSPriceToMFCPrice(payment);

		if (currentReceiptTotal != mfcTotal) {
			logger.debug(
					"computed receipt total value %d does not match the given total value %d (values are MFC based)",
					new Object[] { currentReceiptTotal, mfcTotal });
		}

		// A negative total is reported as 220, any other unsupported total as 214.
		if (!isSupportedTotalAmount(mfcTotal)) {
			if (total < 0) {
				throw new JposException(114, 220,
						"printRecTotal(): negative total amount value not supported: " + total);
			} else {
				throw new JposException(114, 214,
						"printRecTotal(): total amount value not supported: " + total);
			}
		}

		if (!isSupportedPayment(mfcPayment)) {
			throw new JposException(114, 214,
					"printRecTotal(): payment amount value not supported: " + payment);
		}

		List<EscSequence> cmdList = new ArrayList<EscSequence>();

		// State 2 marks the first call, which stores total and payment. Later calls in state 3
		// must repeat the same total and add their payment.
		if (printerState == 2) {
			// This is the first call

			this.total = total;
			accumulatedPayment = payment;

			cmdList.addAll(preparePrintRecTotalCmds(mfcTotal, mfcPayment, description));

		} else {
			// It isn't the first call

			if (this.total != total) {
				throw new JposException(114, 212,
						"total value " + total + " different from first call"
								+ " to printRecTotal(): " + this.total);
			}

			accumulatedPayment += payment;

			cmdList.addAll(preparePrintRecTotalPaymentCmds(mfcTotal, mapUPOSPriceToMFCPrice(accumulatedPayment),
					mfcPayment, description));
		}

		// Update printer state machine
		if (accumulatedPayment < this.total) {
			makePrinterStateTransition(3);
		} else if (accumulatedPayment == this.total) {
			makePrinterStateTransition(4);
		} else {
			makePrinterStateTransition(4);

			String changeDueDescription;
			// The caller's changeDue text is used only with CapChangeDue and a non-empty value;
			// otherwise the predefined text is used.
			if (getCapChangeDue() && changeDue != null && changeDue.length() > 0) {
				changeDueDescription = changeDue;
			} else {
				changeDueDescription = preparePredefinedChangeDueDescription();
			}

			cmdList.addAll(preparePrintRecTotalChangeDueCmds(mfcTotal, mapUPOSPriceToMFCPrice(accumulatedPayment),
					changeDueDescription));
		}

		// The post line follows the payment and change lines and is printed only when
		// CapPostPreLine is set.
		if (getCapPostPreLine() && postLine != null) {
			cmdList.addAll(prepareFreePrintOnFiscalReceipt(consumePostLine(), printerState));
		}

		cmdProcessor.process(cmdList);

		if (!cmdProcessor.mfc().fiscalStatus().receiptOpended() && currentReceiptTotal != mfcTotal) {
			makePrinterStateTransition(1);
			throw new JposException(114, 212,
					"given total " + mfcTotal + " does not match the MFC computed total " + currentReceiptTotal
							+ " - the ticket has been canceled");
		}
	}

	protected abstract List<EscSequence> preparePrintRecTotalPaymentCmds(long mfcTotal, long mfcAccumulatedPayment,
			long mfcPayment, String description);

	protected abstract String preparePredefinedChangeDueDescription();

	protected abstract boolean isSupportedPayment(long amount);

	protected abstract boolean isSupportedTotalAmount(long amount);

	protected abstract List<EscSequence> preparePrintRecTotalCmds(long mfcTotal, long mfcPayment,
			String description);

	protected abstract List<EscSequence> preparePrintRecTotalChangeDueCmds(long mfcTotal, long mfcAccumulatedPayment,
			String changeDue);

	public final void printRecVoid(String description) throws JposException {
		if (description == null) {
			throw new JposException(106, "parameter is a null string");
		}

		checkGlobalConstraints();

		checkState(2);

		List<EscSequence> cmdList = preparePrintRecVoidCmds(description);

		// The flag and the state change happen only after the device accepted the void; a failure
		// leaves the state at 2.
		cmdProcessor.process(cmdList);

		// Make printer state change...
		printRecVoidHasBeenCalledBefore = true;
		makePrinterStateTransition(4);
	}

	protected abstract List<EscSequence> preparePrintRecVoidCmds(String description);

	public final void printRecVoidItem(String description, long amount, int quantity, int adjustmentType,
			long adjustment, int vatInfo) throws JposException {
		// Always rejected, whatever the arguments.
		throw new JposException(115, "deprecated since UPOS 1.11");
	}

	protected abstract List<EscSequence> preparePrintItemAdjustmentVoidCmds(String description, int adjustmentType,
			long amount, int vatInfo, String unitName);

	/**
	 * A flag which indicates that printRecVoid() has been called before. So this flag can be used to determine whether
	 * we have a void receipt or not.
	 */
	private boolean printRecVoidHasBeenCalledBefore = false;

	// Current printer state
	private int printerState = 1;

	private String configuredMetricUnitNames = ""; // All metric unit names in
													// one string

	private long currentReceiptTotal = 0;

}
