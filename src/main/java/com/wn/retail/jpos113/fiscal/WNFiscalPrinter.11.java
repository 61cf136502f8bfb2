package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jpos.JposException;
import jpos.services.FiscalPrinterService113;

/**
 * Abstract fiscal printer service for JavaPOS 1.13. This class validates arguments, maps UPOS
 * prices and quantities to the printer's formats, keeps a running receipt total and passes the
 * EscSequence lists built by subclasses to the command processor. Subclasses supply the
 * printer-specific commands and capabilities. Firmware and statistics functions always fail,
 * because their final capability getters return false.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

    /**
     * Checks run in this order: existence, regular file, readability. A directory fails the second
     * check and an unreadable file the third. Every failure throws with 109. Only the first
     * message shows the path as given; the others show the absolute path.
     */
    protected static final File checkFileExists(final String imageName) throws JposException {
        final File imageFile = new File(imageName);
        if (!imageFile.exists()) {
            throw new JposException(109, "image file does not exist: " + imageFile);
        }
        if (!imageFile.isFile()) {
            throw new JposException(109, "image file is not a normal file: " + imageFile.getAbsolutePath());
        }
        if (!imageFile.canRead()) {
            throw new JposException(109, "image file can not be read: " + imageFile.getAbsolutePath());
        }
        return imageFile;
    }

    /**
     * Checks whether the given arguments conforms to constraints of directIO().
     * This method can be used by concrete implementations of this abstract class to check the directIO() arguments.<br>
     * The parameter {@code command} is only referenced in the error message.<br>
     * The parameter {@code object} is checked, if it is of type String, or contains a String array with at least one
     * element. The String value is returned in all valid cases.
     * @param command command argument from directIO(), referenced in the error message, if an Exception is
     *            thrown
     * @param object object argument to check
     * @return String value as sent in object argument
     * @throws JposException with errorCode E_ILLEGAL
     */
    protected static final String checkAndExtractStringFromDirectIOArgument(final int command, final Object object)
            throws JposException {
        // && binds tighter than ||, so only a String or a String array of length 1 or more is
        // accepted. null, an empty array and every other type end in the exception.
        if ((object == null)
                || !((object instanceof String) || (object instanceof String[]) && (((String[]) object).length >= 1))) {
            throw new JposException(106, String.format(
                    "directIO(%d): type String or String array with at least one element expected for parameter <object>",
                    command));
        }
        // Only the first array element is used; any further elements are ignored.
        if (object instanceof String[]) {
            return ((String[]) object)[0];
        }
        return (String) object;
    }

    /** command processor */
    private CmdProcessor cmdProcessor = null;

    /*
     * 
     *                                                     R e c e i p t  -  P r i n t i n g :   I t e m s   2 
     * 
     */

    /**
     * {@inheritDoc}<br>
     * <br>
     * <b>Implementation:</b> see superclass.
     * <p>
     * The pre-line is attached to the refund line and consumed; the post-line is not used.<br>
     * The values of <tt>price</tt>, <tt>quantity</tt> and <tt>unitPrice</tt> are mapped to the printer's formats.
     * Items with a metric unit or a fractional quantity are printed as weight items.<br>
     * <br>
     */
    public void printRecItemRefund(final String description, final long price, final int quantity, final int vatInfo,
            final long unitPrice, final String unitName) throws JposException {
        if ((description == null) || (unitName == null)) {
            throw new JposException(106, "parameter is a null string");
        }

        // Null strings are rejected before the global and state checks. The VAT ID is validated
        // only when the printer has a VAT table.
        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(114, 217, "printRecItemRefund(): unsupported VAT ID: " + vatInfo);
            }
        }

        // Prices and quantity are mapped to printer format first. The range checks, the subclass
        // commands and the running total use the mapped values. The branch test and the scale line
        // use the raw UPOS values.
        final long theItemAmount = mapUPOSPriceToMFCPrice(price);
        long theUnitAmount = mapUPOSPriceToMFCPrice(unitPrice);

        int theQuantity = mapUPOSQuantityToMFCQuantity(quantity);

        final List<EscSequence> cmds = new ArrayList<EscSequence>();

        // Because && binds tighter than ||, this reads: any weight argument zero, or a non-metric
        // unit with a whole quantity. Only a call with nonzero quantity, unit price and unit name
        // that has a metric unit or a fractional quantity takes the weight branch. The test uses
        // the raw UPOS quantity, not theQuantity.
        if (isOneOfWeightArgsZero(quantity, unitPrice, unitName) || !isMetricUnit(unitName)
                && isFractionalPartZero(quantity)) {
            /*
             * =================================================================
             * Common item calculation.
             */

            if (theQuantity == 0) {
                // A zero quantity stands for one item and a zero unit price for the item amount
                // itself. A call with quantity 0 and unitPrice 0 therefore prints one item at the
                // given price. The defaults are set before the range checks, so the checks see
                // exactly the values sent to the printer.
                theQuantity = oneItemMFCQuantity();
            }

            if (theUnitAmount == 0L) {
                theUnitAmount = theItemAmount;
            }

            if (!isSupportedQuantity(theQuantity)) {
                throw new JposException(114, 213,
                        "printRecItemRefund(): wrong quantity");
            }
            if (!isSupportedItemAmount(theItemAmount)) {
                throw new JposException(114, 214,
                        "printRecItemRefund(): wrong item amount");
            }
            if (!isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(114, 218,
                        "printRecItemRefund(): wrong unit amount");
            }

            /*
             * =================================================================
             * Printer specific command generation
             */
            cmds.addAll(preparePrintRecItemRefundCmds(description, theItemAmount, theQuantity, vatInfo,
                    theUnitAmount,
                    unitName, consumePreLine()));

        } else {
            /*
             * =================================================================
             * Weight based item calculation.
             */
            if (theQuantity == 0) {
                // Quantity and unit price are nonzero in this branch, so these defaults apply only
                // when the mapping turns a nonzero UPOS value into zero.
                theQuantity = oneItemMFCQuantity();
            }

            if (theUnitAmount == 0L) {
                theUnitAmount = theItemAmount;
            }

            if (!isSupportedQuantity(theQuantity)) {
                throw new JposException(114, 213,
                        "printRecItemRefund(): wrong item or unit amount");
            }
            // In this branch, item and unit amount share extended code 214. In the common branch a
            // bad unit amount fails with 218.
            if (!isSupportedItemAmount(theItemAmount) || !isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(114, 214,
                        "printRecItemRefund(): wrong item or unit amount");
            }

            String scaleLine = null;
            if (scaleLineBuildingRequired()) {
                // buildScaleLine receives the raw UPOS quantity and unit price, not the mapped
                // ones. When no scale line is required, null is passed to the subclass.
                scaleLine = buildScaleLine(quantity, unitPrice, unitName);
            }

            /*
             * =================================================================
             * Printer specific command generation
             */
            cmds.addAll(preparePrintRecWeightItemRefundCmds(description, theItemAmount, theQuantity, vatInfo,
                    theUnitAmount, unitName, scaleLine, consumePreLine()));
        }
        // Increase the running receipt total
        currentReceiptTotal += theItemAmount;
        // The running total is changed and consumePreLine has been called before the commands are
        // processed. If process throws, both already reflect this refund.
        cmdProcessor.process(cmds);
    }

    /**
     * Calculates whether the fractional part of the given value (in PosQuantity format) is 0.
     * 
     * @param quantity
     *        to calculate
     * @return true, if the fractional part of the given quantity value (in PosQuantity format: 3000 = 3) is 0.
     * @throws JposException
     */
    private boolean isFractionalPartZero(final int quantity) throws JposException {
        // The divisor is one whole unit in UPOS quantity format. With 3 decimal places it is 1000,
        // so 3000 % 1000 = 0 gives true and 1500 % 1000 = 500 gives false. Math.round returns a
        // long, so the modulo runs in long arithmetic.
        return (quantity % Math.round(Math.pow(10, getQuantityDecimalPlaces()))) == 0;
    }

    /**
     * Prepares a list of EscSequences optimized for the MFC capabilities for printing the item data.
     * 
     * @param description
     *            the description of the sale item.<br>
     * @param price
     *            price of the item in MFP price format. Depending on whether <b>quantity</b> and <b>unitPrice</b> are
     *            set, this value is price per item, or the total amount.<br>
     * @param quantity
     *            number of items in MFP quantity format.<br>
     * @param vatInfo
     *            the VAT rate to be used.<br>
     * @param unitPrice
     *            price value for the given unit in MFP price format.
     * @param unitName
     *            Name of the unit at the discounted item.
     * @param preLine
     *            text to be printed before this item
     * @return list of EscSequences
     */
    protected abstract List<EscSequence> preparePrintRecItemRefundCmds(String description, long price, int quantity,
            int vatInfo, long unitPrice, String unitName, String preLine);

    /**
     * Prepares a list of EscSequences optimized for the MFC capabilities for printing the item data.
     * 
     * @param description
     *            the description of the sale item.<br>
     * @param price
     *            price of the item in MFP price format. Depending on whether <b>quantity</b> and <b>unitPrice</b> are
     *            set, this value is price per item, or the total amount.<br>
     * @param quantity
     *            number of items in MFP quantity format.<br>
     * @param vatInfo
     *            the VAT rate to be used.<br>
     * @param unitPrice
     *            price value for the given unit in MFP price format.
     * @param unitName
     *            Name of the unit at the discounted item.
     * @param scaleLine
     *            Scale line text used for weight items.
     * @param preLine
     *            text to be printed before this item
     * @return list of EscSequences
     */
    protected abstract List<EscSequence> preparePrintRecWeightItemRefundCmds(final String description, final long price,
            final int quantity, final int vatInfo, final long unitPrice, final String unitName, final String scaleLine,
            String preLine);

    /**
     * {@inheritDoc}<br>
     * <br>
     * <b>Implementation:</b> see superclass.<p>
     * Neither the pre-line nor the post-line is used by this method.<br>
     * The values of <tt>amount</tt>, <tt>quantity</tt> and <tt>unitPrice</tt> are mapped to the printer's formats.
     * Items with a metric unit or a fractional quantity are voided as weight items.<br>
     * <br>
     */
    public void printRecItemRefundVoid(final String description, final long amount, final int quantity,
            final int vatInfo, final long unitPrice, final String unitName) throws JposException {
        if ((description == null) || (unitName == null)) {
            throw new JposException(106, "parameter is a null string");
        }

        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(114, 217, "printRecItemRefundVoid(): unsupported VAT ID: "
                        + vatInfo);
            }
        }

        final long theItemAmount = mapUPOSPriceToMFCPrice(amount);
        long theUnitAmount = mapUPOSPriceToMFCPrice(unitPrice);

        int theQuantity = mapUPOSQuantityToMFCQuantity(quantity);

        final List<EscSequence> cmds = new ArrayList<EscSequence>();

        // Same branch rule as printRecItemRefund: the weight branch needs nonzero weight arguments
        // and either a metric unit or a fractional quantity.
        if (isOneOfWeightArgsZero(quantity, unitPrice, unitName) || !isMetricUnit(unitName)
                && isFractionalPartZero(quantity)) {
            /*
             * =================================================================
             * Common item calculation.
             */

            if (theQuantity == 0) {
                theQuantity = oneItemMFCQuantity();
            }

            if (theUnitAmount == 0L) {
                theUnitAmount = theItemAmount;
            }

            if (!isSupportedQuantity(theQuantity)) {
                throw new JposException(114, 213,
                        "printRecItemRefundVoid(): wrong quantity");
            }
            if (!isSupportedItemAmount(theItemAmount)) {
                throw new JposException(114, 214,
                        "printRecItemRefundVoid(): wrong item amount");
            }
            if (!isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(114, 218,
                        "printRecItemRefundVoid(): wrong unit amount");
            }

            /*
             * =================================================================
             * Printer specific command generation
             */
            cmds.addAll(preparePrintRecItemRefundVoidCmds(description, theItemAmount, theQuantity, vatInfo,
                    theUnitAmount, unitName));

        } else {
            /*
             * =================================================================
             * Weight based item calculation.
             */
            if (theQuantity == 0) {
                theQuantity = oneItemMFCQuantity();
            }

            if (theUnitAmount == 0L) {
                theUnitAmount = theItemAmount;
            }

            if (!isSupportedQuantity(theQuantity)) {
                throw new JposException(114, 213,
                        "printRecItemRefundVoid(): wrong item or unit amount");
            }
            if (!isSupportedItemAmount(theItemAmount) || !isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(114, 214,
                        "printRecItemRefundVoid(): wrong item or unit amount");
            }

            String scaleLine = null;
            if (scaleLineBuildingRequired()) {
                scaleLine = buildScaleLine(quantity, unitPrice, unitName);
            }

            /*
             * =================================================================
             * Printer specific command generation
             */
            cmds.addAll(preparePrintRecWeightItemRefundVoidCmds(description, theItemAmount, theQuantity, vatInfo,
                    theUnitAmount, unitName, scaleLine));
        }
        // Decrease the running receipt total
        currentReceiptTotal -= theItemAmount;
        // The total is lowered before process runs, so it already excludes this item if process
        // throws.
        cmdProcessor.process(cmds);
    }

    /**
     * Prepares a list of EscSequences optimized for the MFC capabilities for printing the item data.
     * 
     * @param description
     *            the description of the sale item.<br>
     * @param price
     *            price of the item in MFP price format. Depending on whether <b>quantity</b> and <b>unitPrice</b> are
     *            set, this value is price per item, or the total amount.<br>
     * @param quantity
     *            number of items in MFP quantity format.<br>
     * @param vatInfo
     *            the VAT rate to be used.<br>
     * @param unitPrice
     *            price value for the given unit in MFP price format.
     * @param unitName
     *            Name of the unit at the discounted item.
     * @return list of EscSequences
     */
    protected abstract List<EscSequence> preparePrintRecItemRefundVoidCmds(String description, long price,
            int quantity, int vatInfo, long unitPrice, String unitName);

    /**
     * Prepares a list of EscSequences optimized for the MFC capabilities for printing the item data.
     * 
     * @param description
     *            the description of the sale item.<br>
     * @param price
     *            price of the item in MFP price format. Depending on whether <b>quantity</b> and <b>unitPrice</b> are
     *            set, this value is price per item, or the total amount.<br>
     * @param quantity
     *            number of items in MFP quantity format.<br>
     * @param vatInfo
     *            the VAT rate to be used.<br>
     * @param unitPrice
     *            price value for the given unit in MFP price format.
     * @param unitName
     *            Name of the unit at the discounted item.
     * @param scaleLine
     *            Scale line text used for weight items.
     * @return list of EscSequences
     */
    protected abstract List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(String description, long price,
            int quantity, int vatInfo, long unitPrice, String unitName, String scaleLine);

    /**
     * {@inheritDoc}<br>
     * <br>
     * <b>Implementation:</b> see superclass.<p>
     */
    @Override
    public abstract boolean getCapPositiveSubtotalAdjustment() throws JposException;

    /**
     * {@inheritDoc}<br>
     * <br>
     * <b>Implementation:</b> see superclass.<p>
     * The pre-line is attached to the voided adjustment and consumed; the post-line is not used.<br>
     * <br>
     */
    public void printRecItemAdjustmentVoid(final int adjustmentType, final String description, final long amount,
            final int vatInfo)
            throws JposException {
        if (description == null) {
            throw new JposException(106, "parameter is a null string");
        }

        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(114, 217, "printRecItemAdjustmentVoid(): unsupported VAT ID: "
                        + vatInfo);
            }
        }

        final long theAdjustmentAmount = mapUPOSPriceToMFCPrice(amount);

        final List<EscSequence> cmds = new ArrayList<EscSequence>();

        // With a zero amount, no adjustment type or amount check runs, no command is prepared and
        // the total stays unchanged. An empty list still goes to process. The VAT check above
        // applies regardless of the amount.
        if (amount != 0) {

            // amount based adjustment types: 1, 2 and 5
            if (!getCapAmountAdjustment() && ((adjustmentType == 1)
                    || (adjustmentType == 2) || (adjustmentType == 5))) {
                // Types outside the listed ones pass both capability checks and are rejected only
                // by the switch below.
                throw new JposException(106,
                        "printRecItemVoid(): adjustmentType not allowed due to CapAmountAdjustment is false"
                                + adjustmentType);
            }
            // percentage based adjustment types: 3, 4 and 6
            if (!getCapPercentAdjustment() && ((adjustmentType == 3)
                    || (adjustmentType == 4)
                    || (adjustmentType == 6))) {
                throw new JposException(106,
                        "printRecItemVoid(): adjustmentType not allowed due to CapPercentAdjustment is false"
                                + adjustmentType);
            }

            /*
             * ==================================================================
             * Common amount checks.
             */
            if (!isSupportedAdjustmentAmount(theAdjustmentAmount)) {
                throw new JposException(114, 214, "printRecVoidItem(): wrong adjustment price");
            }
            cmds.addAll(preparePrintItemAdjustmentVoidCmds(description, adjustmentType, theAdjustmentAmount, vatInfo,
                    consumePreLine()));
            // undo the adjustment's effect on the running receipt total
            switch (adjustmentType) {
            // The switch runs after the commands were prepared and consumePreLine was called. A
            // type rejected by the default branch still has its pre-line consumed.
            case 1:
            case 5:
                currentReceiptTotal += theAdjustmentAmount;
                break;
            case 2:
                currentReceiptTotal -= theAdjustmentAmount;
                break;
            case 3:
                currentReceiptTotal += theAdjustmentAmount;
                break;
            case 4:
                currentReceiptTotal -= theAdjustmentAmount;
                break;
            default:
                throw new JposException(106, "unknown adjustment type: " + adjustmentType);
            }
        }
        cmdProcessor.process(cmds);
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * <b>Implementation:</b> see superclass.<p>
     * The pre-line and the post-line are attached to the voided item and consumed.<br>
     * The values of <tt>amount</tt>, <tt>quantity</tt> and <tt>unitPrice</tt> are mapped to the printer's formats.
     * Items with a metric unit, a fractional quantity or a required quantity line are voided as weight items.<br>
     * <br>
     */
    public void printRecItemVoid(final String description, final long amount, final int quantity, final int vatInfo,
            final long unitPrice, final String unitName) throws JposException {

        if (description == null) {
            throw new JposException(106, "parameter is a null string");
        }

        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(114, 217, "printRecVoidItem(): unsupported VAT ID: "
                        + vatInfo);
            }
        }

        final long theItemAmount = mapUPOSPriceToMFCPrice(amount);
        long theUnitAmount = mapUPOSPriceToMFCPrice(unitPrice);

        int theQuantity = mapUPOSQuantityToMFCQuantity(quantity);

        final List<EscSequence> cmds = new ArrayList<EscSequence>();

        // Unlike the refund methods, a whole quantity with a non-metric unit also goes to the
        // weight branch when a quantity line is required. The voided item is then printed with a
        // scale line and the original unit price even though its quantity is integral.
        if (isOneOfWeightArgsZero(quantity, unitPrice, unitName) || !isMetricUnit(unitName)
                && isFractionalPartZero(quantity) && isQuanitityLineNotRequired(quantity)) {
            /*
             * =================================================================
             * Common item calculation.
             */
            if (theQuantity == 0) {
                theQuantity = oneItemMFCQuantity();
            }

            if (theUnitAmount == 0L) {
                theUnitAmount = theItemAmount;
            }

            if (!isSupportedQuantity(theQuantity)) {
                throw new JposException(114, 213, "printRecItemVoid(): wrong quantity");
            }
            if (!isSupportedItemAmount(theItemAmount)) {
                throw new JposException(114, 214, "printRecItemVoid(): wrong item price");
            }
            if (!isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(114, 218, "printRecItemVoid(): wrong unit price");
            }

            /*
             * =================================================================
             * Printer specific command generation
             */
            cmds.addAll(preparePrintRecItemVoidCmds(description, theItemAmount, theQuantity, vatInfo, theUnitAmount,
                    unitName, consumePreLine(), consumePostLine()));
        } else {
            /*
             * =================================================================
             * Weight based item calculation.
             */
            if (theQuantity == 0) {
                theQuantity = oneItemMFCQuantity();
            }

            if (theUnitAmount == 0L) {
                theUnitAmount = theItemAmount;
            }

            if (!isSupportedQuantity(theQuantity)) {
                throw new JposException(114, 213,
                        "printRecItemVoid(): wrong item or unit price");
            }
            if (!isSupportedItemAmount(theItemAmount) || !isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(114, 214,
                        "printRecItemVoid(): wrong item or unit price");
            }

            // Like the refund methods, buildScaleLine gets the raw UPOS quantity and unit price,
            // and null reaches the subclass when no scale line is built. The raw UPOS unitPrice is
            // also handed on as originalUnitPrice, next to the mapped theUnitAmount.
            String scaleLine = null;
            if (scaleLineBuildingRequired()) {
                scaleLine = buildScaleLine(quantity, unitPrice, unitName);
            }

            /*
             * =================================================================
             * Printer specific command generation
             */
            cmds.addAll(preparePrintRecWeightItemVoidCmds(description, theItemAmount, theQuantity, vatInfo,
                    theUnitAmount, unitName, scaleLine, consumePreLine(), consumePostLine(), unitPrice));

        }
        // Decrease the running receipt total
        currentReceiptTotal -= theItemAmount;
        cmdProcessor.process(cmds);
    }

    /**
     * Checks whether the quantity or the unit price is 0 or the unit name is empty.
     * 
     * @param quantity
     *        to check the value
     * @param unitPrice
     *        to check the value
     * @param unitName
     *        to check
     * @return true, if one of the values is 0 or empty
     */
    private static boolean isOneOfWeightArgsZero(final int quantity, final long unitPrice, final String unitName) {
        // A zero quantity, a zero unit price or an empty unit name means the call carries no
        // weight data, which keeps the item on the common path. unitName must not be null here, or
        // length() throws NullPointerException.
        return (quantity == 0) || (unitPrice == 0) || (unitName.length() == 0);
    }

    /**
     * Checks the configured flag and the printer's need for a "quantity line".
     * 
     * @param quantity
     *        to calculate
     * @return true, if no quantity line is required
     * @throws JposException
     */
    private boolean isQuanitityLineNotRequired(final int quantity) throws JposException {
        // When quantity line printing is not configured, this is true for every quantity and
        // isQuantityLineNotNeeded is not called. Only when it is configured does the printer's own
        // rule decide.
        return !configuredQuantityLinePrinting || isQuantityLineNotNeeded(quantity);
    }

    /**
     * Prepares a list of EscSequences optimized for the MFC capabilities for printing the item data.
     *
     * @param description
     *            the description of the sale item.<br>
     * @param price
     *            price of the item.<br>
     * @param quantity
     *            number of items.<br>
     * @param vatInfo
     *            the VAT rate to be used.<br>
     * @param unitPrice
     *            price value for the given unit.
     * @param unitName
     *            Name of the unit at the discounted item.
     * @param preLine
     *        text to be displayed before this item
     * @param postLine
     *        text to be displayed after this item
     * @return list of EscSequences
     */
    protected abstract List<EscSequence> preparePrintRecItemVoidCmds(String description, long price, int quantity,
            int vatInfo, long unitPrice, String unitName, String preLine, String postLine);

    /**
     * Prepares a list of EscSequences optimized for the MFC capabilities for printing the item data.
     *
     * @param description
     *            the description of the sale item.<br>
     * @param price
     *            price of the item.<br>
     * @param quantity
     *            number of items.<br>
     * @param vatInfo
     *            the VAT rate to be used.<br>
     * @param unitPrice
     *            price value for the given unit.
     * @param unitName
     *            Name of the unit at the discounted item.
     * @param scaleLine
     *            Scale line text used for weight items.
     * @param preLine
     *        text to be displayed before this item
     * @param postLine
     *        text to be displayed after this item
     * @param originalUnitPrice
     *        original unitprice to print
     * @return list of EscSequences
     */
    protected abstract List<EscSequence> preparePrintRecWeightItemVoidCmds(String description, long price, int quantity,
            int vatInfo, long unitPrice, String unitName, String scaleLine, String preLine, String postLine,
            long originalUnitPrice);

    /*
    * 
    *                                                  F i r m w a r e   R e l a t e d   M e t h o d s 
    * 
    */

    @Override
    public final void compareFirmwareVersion(final String firmwareFileName, final int[] result) throws JposException {
        // getCapCompareFirmwareVersion is final and returns false, so this method always throws
        // with 106.
        if (getCapCompareFirmwareVersion() == false) {
            throw new JposException(106,
                    "compareFirmwareVersion() is not supported, CapCompareFirmwareVersion is false");
        }
        throw new JposException(111, "compareFirmwareVersion() is not implemented");
    }

    /**
     * Final, so subclasses cannot report firmware support; compareFirmwareVersion and
     * updateFirmware rely on this value.
     */
    @Override
    public final boolean getCapCompareFirmwareVersion() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapUpdateFirmware() throws JposException {
        return false;
    }

    @Override
    public final void updateFirmware(final String firmwareFileName) throws JposException {
        if (getCapUpdateFirmware() == false) {
            throw new JposException(106,
                    "updateFirmwareVersion() is not supported, CapUpdateFirmwareVersion is false");
        }
        throw new JposException(111, "updateFirmwareVersion() is not implemented");
    }

    /*
     * 
     *                                                   S t a t i s t i c s   R e l a t e d   M e t h o d s 
     * 
     */

    @Override
    public final boolean getCapStatisticsReporting() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapUpdateStatistics() throws JposException {
        return false;
    }

    @Override
    public final void resetStatistics(final String statisticsBuffer) throws JposException {
        // Both statistics capability getters are final and return false. resetStatistics,
        // retrieveStatistics and updateStatistics therefore always throw with 106.
        if ((getCapStatisticsReporting() && getCapUpdateStatistics()) == false) {
            throw new JposException(106,
                    "resetStatistics() is not supported, CapStatisticsReporting or CapUpdateStatistics is false");
        }
        throw new JposException(111, "resetStatistics() is not implemented");
    }

    @Override
    public final void retrieveStatistics(final String statisticsBuffer[]) throws JposException {
        if (getCapStatisticsReporting() == false) {
            throw new JposException(106,
                    "retrieveStatistics() is not supported, CapStatisticsReporting is false");
        }
        throw new JposException(111, "retrieveStatistics() is not implemented");
    }

    @Override
    public final void updateStatistics(final String statisticsBuffer) throws JposException {
        if ((getCapStatisticsReporting() && getCapUpdateStatistics()) == false) {
            throw new JposException(106,
                    "updateStatistics() is not supported, CapStatisticsReporting or CapUpdateStatistics is false");
        }
        throw new JposException(111, "updateStatistics() is not implemented");
    }

    /*
     * 
     *                                                        P R I V A T E   M e t h o d s   ( protected ) S e c t i o n   1
     * 
     */

    /**
     * Parses a UPOS date/time string (ddMMyyyyHHmm) into a Calendar.
     *
     * @param uposDateTime date and time in UPOS format
     * @return the Calendar, or null if a part is not numeric
     */
    protected Calendar mapUPOSDateTime2CalendarDate(final String uposDateTime) {
        // Expects at least 12 characters as ddMMyyyyHHmm: positions 0-1 day, 2-3 month, 4-7 year,
        // 8-9 hour, 10-11 minute. Characters beyond position 12 are ignored. Only
        // NumberFormatException yields null. A shorter string throws
        // StringIndexOutOfBoundsException and a null string throws NullPointerException.
        try {
            // Calendar.getInstance starts from the current time in the default time zone. The
            // set() call below does not touch seconds or milliseconds, so the result keeps the
            // current ones.
            final Calendar result = Calendar.getInstance();
            final int date = Integer.parseInt(uposDateTime.substring(0, 2));
            final int month = Integer.parseInt(uposDateTime.substring(2, 4));
            final int year = Integer.parseInt(uposDateTime.substring(4, 8));

            final int hour = Integer.parseInt(uposDateTime.substring(8, 10));
            final int minute = Integer.parseInt(uposDateTime.substring(10, 12));
            // Calendar months are zero-based, so UPOS month 1 becomes 0. A default Calendar is
            // lenient, so out-of-range values such as month 13 roll over instead of failing.
            result.set(year, month - 1, date, hour, minute);
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * While false, isQuanitityLineNotRequired is true for every quantity, and printRecItemVoid
     * chooses its branch without the quantity line rule.
     */
    private boolean configuredQuantityLinePrinting = false;

    /** to hold current running total of fiscal receipt */
    private long currentReceiptTotal = 0;

    /**
     * Final without an initializer, so every constructor must assign it. The configuration loaders
     * log through it.
     */
    private final WNLogger logger;

    /** printer state, this can vary over time */
    private int printerState = 1;

    /** last printer error; volatile, since it may be updated by another thread */
    private volatile int mfError = 0;

    /**
     * Returns the printerState.
     * 
     * @return the printerState
     */
    protected int printerState() {
        return printerState;
    }

    /**
     * Returns the mfError.
     * 
     * @return the mfError
     */
    protected int lastMFError() {
        return mfError;
    }

    /**
     * Attempts to load the configuration property with the given name as boolean value and returns this one.
     * 
     * @param configPropertyName name of the device configuration property to load
     * @param defaultValue value to return, if the property is NOT configured
     * @param serviceConfiguration source of the property
     * @return defaultValue, if the property is NOT configured<br>
     *         otherwise: true, if the configured property value equals "ON" (ignore case)<br>
     *         otherwise: false
     */
    protected final boolean loadBooleanConfigurationProperty(final String configPropertyName,
            final boolean defaultValue,
            final OSServiceConfiguration serviceConfiguration) {
        final String configValue = serviceConfiguration.getValue(configPropertyName);
        if (configValue != null) {
            logger.info("%s is configured to %s", configPropertyName, configValue);
            // Only "ON", in any case, gives true. Every other configured value, "TRUE" or "1"
            // included, gives false and does not fall back to the default.
            return configValue.equalsIgnoreCase("ON");
        }
        logger.warn("%s is NOT configured; assume default: %s", configPropertyName, defaultValue ? "ON" : "OFF");
        return defaultValue;
    }

    /**
     * Attempts to load the configuration property with the given name as String value and returns this one.
     * 
     * @param configPropertyName name of the device configuration property to load
     * @param defaultValue value to return, if the property is NOT configured
     * @param serviceConfiguration source of the property
     * @return defaultValue, if the property is NOT configured<br>
     *         otherwise: the configured property value
     */
    protected final String loadStringConfigurationProperty(final String configPropertyName, final String defaultValue,
            final OSServiceConfiguration serviceConfiguration) {
        final String configValue = serviceConfiguration.getValue(configPropertyName);
        if (configValue != null) {
            logger.info("%s is configured to '%s'", configPropertyName, configValue);
            // A configured value is returned unchanged, without trimming.
            return configValue;
        }
        logger.warn("%s is NOT configured; use default: '%s'", configPropertyName, defaultValue);
        return defaultValue;
    }

    /**
     * Attempts to load the configuration property with the given name as int value and returns this one.
     * 
     * @param configPropertyName name of the device configuration property to load
     * @param defaultValue value to return, if the property is NOT configured or can not be parsed
     * @param serviceConfiguration source of the property
     * @return defaultValue, if the property is NOT configured or can not be parsed<br>
     *         otherwise: the configured property value
     */
    protected final int loadIntConfigurationProperty(final String configPropertyName, final int defaultValue,
            final OSServiceConfiguration serviceConfiguration) {
        final String configValue = serviceConfiguration.getValue(configPropertyName);
        if (configValue != null) {
            logger.info("%s is configured to %s", configPropertyName, configValue);
            try {
                // Surrounding whitespace is trimmed before parsing, so " 42 " yields 42. Values
                // such as "4.2" log a warning and return the default.
                return Integer.parseInt(configValue.trim());
            } catch (NumberFormatException e) {
                logger
                        .warn("value '%s' configured for %s can not be parsed as an Integer, use default: %d",
                                configValue, configPropertyName, defaultValue);
                return defaultValue;
            }
        }
        logger.warn("%s is NOT configured; use default: %d", configPropertyName, defaultValue);
        return defaultValue;
    }

}
