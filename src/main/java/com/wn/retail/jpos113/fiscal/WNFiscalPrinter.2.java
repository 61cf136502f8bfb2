package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import java.util.ArrayList;
import java.util.List;

import jpos.JposException;
import jpos.services.FiscalPrinterService113;

/**
 * Base class of the fiscal printer services.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

    /**
     * command processor instance
     */
    private CmdProcessor cmdProcessor = null;

    /**
     * log object
     */
    private final WNLogger logger;

    // ----------------------------------------
    // further practically used constants
    // ----------------------------------------

    /**
     * convenience constant for an empty esc sequence list
     */
    public static final List<EscSequence> EMPTY_CMD_LIST = new ArrayList<EscSequence>(0);

    private int dateType = 4;

    /**
     * Starts at 1, which is MONITOR in printerStateString(). Setters that require monitor state
     * compare against this field.
     */
    private int printerState = 1;

    private int actualCurrency = 0;

    private String additionalHeader = null;

    private String additionalTrailer = null;

    private String changeDue = null;

    private int contractorId = 3;

    private int totalizerType = 2;

    private int fiscalReceiptStation = 1;

    private int fiscalReceiptType = 4;

    private boolean duplicateReceipt = false;

    private String postLine = null;

    private String preLine = null;

    private int messageType = 24;

    /**
     * total of the current receipt in MFC price units
     */
    private long currentReceiptTotal = 0L;


    /**
     * Convenience method for transforming one of the printer state
     * values into the matching constant-name string (e.g. 1 -> "MONITOR").
     *
     * @param printerState
     *     the fiscalPrinterState constant
     * @return
     *     description of constant fiscalPrinterState
     */
    protected static String printerStateString(final int printerState) {
        // Values outside 1..10 do not throw. They are rendered as "unknown state: n", for example
        // 11 gives "unknown state: 11".
        switch (printerState) {
            case 1:
                return "MONITOR";
            case 2:
                return "FISCAL_RECEIPT";
            case 3:
                return "FISCAL_RECEIPT_TOTAL";
            case 4:
                return "FISCAL_RECEIPT_ENDING";
            case 5:
                return "FISCAL_DOCUMENT";
            case 6:
                return "FIXED_OUTPUT";
            case 7:
                return "ITEM_LIST";
            case 8:
                return "LOCKED";
            case 9:
                return "NONFISCAL";
            case 10:
                return "REPORT";
            default:
                return "unknown state: " + printerState;
        }
    }


    // capability properties

    abstract public boolean getCapAdditionalHeader() throws JposException;

    abstract public boolean getCapAdditionalTrailer() throws JposException;

    abstract public boolean getCapChangeDue() throws JposException;

    /**
     * This property indicates whether an empty receipt can be voided.
     *
     * @return
     *     {@code true} if an empty receipt can be voided
     *
     * @throws JposException
     *     in case of error
     */
    public abstract boolean getCapEmptyReceiptIsVoidable() throws JposException;

    abstract public boolean getCapFiscalReceiptStation() throws JposException;

    abstract public boolean getCapFiscalReceiptType() throws JposException;

    abstract public boolean getCapMultiContractor() throws JposException;

    /**
     * This property indicates whether only the last item can be voided within the current receipt.
     *
     * @return
     *     {@code true} for allowing only voiding of the last item,
     *     {@code false} for voiding any item
     * @throws JposException
     *     in case of error
     */
    abstract public boolean getCapOnlyVoidLastItem() throws JposException;

    /**
     * This property indicates whether the printer driver is capable
     * of supporting package adjustments.
     *
     * @return
     *     always {@code false} since package adjustments are not supported
     */
    public final boolean getCapPackageAdjustment() throws JposException {
        // Fixed at false, which matches printRecPackageAdjustment() and
        // printRecPackageAdjustVoid(): both always throw error 106.
        return false;
    }

    abstract public boolean getCapPostPreLine() throws JposException;

    abstract public boolean getCapSetCurrency() throws JposException;

    abstract public boolean getCapTotalizerType() throws JposException;


    // property getters/setter

    @Override
    public final int getActualCurrency() throws JposException {
        if (!getCapSetCurrency()) {
            throw new JposException(106, "CapSetCurrency is false");
        }
        checkGlobalPropertyConstraint(3);
        return actualCurrency;
    }

    @Override
    public final String getAdditionalHeader() throws JposException {
        if (!getCapAdditionalHeader()) {
            throw new JposException(106, "CapAdditionalHeader is false");
        }
        checkGlobalPropertyConstraint(3);
        return additionalHeader;
    }

    @Override
    public final void setAdditionalHeader(final String header) throws JposException {
        if (!getCapAdditionalHeader()) {
            throw new JposException(106, "CapAdditionalHeader is false");
        }
        // An empty string is accepted, and only null is rejected. The capability check runs first,
        // so a missing capability is reported even for a null argument.
        if (header == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        additionalHeader = header;
    }

    @Override
    public final String getAdditionalTrailer() throws JposException {
        if (!getCapAdditionalTrailer()) {
            throw new JposException(106, "CapAdditionalTrailer is false");
        }
        checkGlobalPropertyConstraint(3);
        return additionalTrailer;
    }

    @Override
    public final void setAdditionalTrailer(final String trailer) throws JposException {
        if (!getCapAdditionalTrailer()) {
            throw new JposException(106, "CapAdditionalTrailer is false");
        }
        if (trailer == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        additionalTrailer = trailer;
    }

    @Override
    public final String getChangeDue() throws JposException {
        // ChangeDue skips the global property constraint check, so it can be read and written
        // wherever the capability allows.
        if (!getCapChangeDue()) {
            throw new JposException(106, "CapChangeDue is false");
        }

        return changeDue;
    }

    @Override
    public final void setChangeDue(final String changeDue) throws JposException {
        if (!getCapChangeDue()) {
            throw new JposException(106, "CapChangeDue is false");
        }
        if (changeDue == null) {
            throw new JposException(106, "parameter is a null string");
        }

        this.changeDue = changeDue;
    }

    @Override
    public final int getContractorId() throws JposException {
        checkGlobalPropertyConstraint(3);
        return contractorId;
    }

    @Override
    public final void setContractorId(final int contractorId) throws JposException {
        // Reading ContractorId needs no capability. Writing it requires CapMultiContractor, and
        // the value itself is not range-checked.
        if (!getCapMultiContractor()) {
            throw new JposException(106, "CapMultiContractor");
        }
        checkGlobalPropertyConstraint(3);

        this.contractorId = contractorId;
    }

    @Override
    public final int getDateType() throws JposException {
        checkGlobalPropertyConstraint(3);
        return dateType;
    }

    @Override
    public final void setDateType(final int dateType) throws JposException {
        checkGlobalPropertyConstraint(3);

        this.dateType = dateType;
    }

    @Override
    public final int getFiscalReceiptStation() throws JposException {
        if (!getCapFiscalReceiptStation()) {
            throw new JposException(106, "CapFiscalReceiptStation is false");
        }
        checkGlobalPropertyConstraint(3);
        return fiscalReceiptStation;
    }

    @Override
    public final void setFiscalReceiptStation(final int station) throws JposException {
        if (!getCapFiscalReceiptStation()) {
            throw new JposException(106, "CapFiscalReceiptStation is false");
        }
        // Station 2 is the slip station and needs a slip printer to be present. Capability errors
        // come first (106), then the global constraint, and finally the monitor-state check
        // (extended 207, wrong state).
        if ((station == 2) && !getCapSlpPresent()) {
            throw new JposException(106, "CapSlpPresent is false");
        }
        checkGlobalPropertyConstraint(3);
        // printerState 1 is MONITOR, as listed in printerStateString().
        if (printerState != 1) {
            throw new JposException(114, 207, "only allowed in monitor state");
        }

        fiscalReceiptStation = station;
    }

    @Override
    public final int getFiscalReceiptType() throws JposException {
        if (!getCapFiscalReceiptType()) {
            throw new JposException(106, "CapFiscalReceiptType is false");
        }
        checkGlobalPropertyConstraint(3);
        return fiscalReceiptType;
    }

    /**
     * @param fiscalReceiptType
     *     the fiscal receipt type to check
     * @return
     *     {@code true} if fiscalReceiptType is supported
     */
    abstract protected boolean isSupportedFiscalReceiptType(int fiscalReceiptType);

    @Override
    public final void setFiscalReceiptType(final int fiscalReceiptType) throws JposException {
        if (!getCapFiscalReceiptType()) {
            throw new JposException(106, "CapFiscalReceiptType is false");
        }
        checkGlobalPropertyConstraint(3);
        // The receipt type may only change in monitor state. It is then checked against the
        // subclass's supported types.
        if (printerState != 1) {
            throw new JposException(114, 207, "only allowed in monitor state");
        }
        if (!isSupportedFiscalReceiptType(fiscalReceiptType)) {
            throw new JposException(106, "fiscal receipt type is not supported: " + fiscalReceiptType);
        }

        this.fiscalReceiptType = fiscalReceiptType;
    }

    @Override
    public final int getMessageType() throws JposException {
        checkGlobalPropertyConstraint(3);
        return messageType;
    }

    @Override
    public final void setMessageType(final int type) throws JposException {
        checkGlobalPropertyConstraint(3);
        // allowed in any printer state
        if (!isSupportedMessageType(type)) {
            throw new JposException(106, "message type is not supported: " + type);
        }

        messageType = type;
    }

    abstract protected boolean isSupportedMessageType(int type);

    @Override
    public final String getPostLine() throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(106, "CapPostPreLine is false");
        }
        checkGlobalPropertyConstraint(3);

        return postLine;
    }

    @Override
    public final void setPostLine(final String postLine) throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(106, "CapPostPreLine is false");
        }
        // allow empty strings
        if (postLine == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        // the allowed length depends on the current printer state
        if (!isSupportedPostLineLength(postLine, printerState)) {
            throw new JposException(114, 222, "postLine is too long: " + postLine);
        }

        this.postLine = postLine;
    }

    /**
     * Checks the postLine length against the message length allowed in the given printer state,
     * see {@link #prepareMessageLength(int)}.
     *
     * @param postLine
     *     the postLine, must not be {@code null}
     * @param thePrinterState
     *     one of the printer state values
     * @return
     *     {@code true} if postLine is no longer than the allowed message length
     */
    protected boolean isSupportedPostLineLength(final String postLine, final int thePrinterState) {
        // Empty strings pass, because length 0 never exceeds the allowed message length.
        return (postLine.length() <= prepareMessageLength(thePrinterState));
    }

    /**
     * Returns the postLine for the next print operation and resets it.
     *
     * @return
     *     the postLine, or {@code null} if none is set or CapPostPreLine is false
     */
    protected String consumePostLine() {
        // The postLine is cleared when it is read, so it applies to exactly one print operation.
        // If the capability query throws, the stored postLine is discarded and null is returned.
        try {
            if (!getCapPostPreLine()) {
                return null;
            }
            final String returnValue = postLine;
            postLine = null;
            return returnValue;
        } catch (JposException e) {
            postLine = null;
            return null;
        }
    }

    @Override
    public final String getPreLine() throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(106, "CapPostPreLine is false");
        }
        checkGlobalPropertyConstraint(3);

        return preLine;
    }

    /**
     * Returns the preLine for the next print operation and resets it.
     *
     * @return
     *     the preLine, or {@code null} if none is set or CapPostPreLine is false
     */
    protected String consumePreLine() {
        // Works like consumePostLine() for the preLine. It is called only after the calling method
        // has validated its arguments.
        try {
            if (!getCapPostPreLine()) {
                return null;
            }
            final String returnValue = preLine;
            preLine = null;
            return returnValue;
        } catch (JposException e) {
            postLine = null;
            return null;
        }
    }

    @Override
    public final void setPreLine(final String preLine) throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(106, "CapPostPreLine is false");
        }
        if (preLine == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        // the allowed length depends on the current printer state
        if (!isSupportedPreLineLength(preLine, printerState)) {
            throw new JposException(114, 222, "preLine is too long: " + preLine);
        }

        this.preLine = preLine;
    }

    /**
     * The same check as {@link #isSupportedPostLineLength(String, int)}, for the preLine.
     *
     * @param preLine
     *     the preLine, must not be {@code null}
     * @param thePrinterState
     *     one of the printer state values
     * @return
     *     {@code true} if preLine is no longer than the allowed message length
     */
    protected boolean isSupportedPreLineLength(final String preLine, final int thePrinterState) {
        return (preLine.length() <= prepareMessageLength(thePrinterState));
    }

    @Override
    public final int getTotalizerType() throws JposException {
        checkGlobalPropertyConstraint(3);
        return totalizerType;
    }

    @Override
    public final void setTotalizerType(final int totalizerType) throws JposException {
        checkGlobalPropertyConstraint(3);
        // Reading TotalizerType has no extra check. Writing it depends on the subclass's list of
        // supported types.
        if (!isSupportedTotalizerType(totalizerType)) {
            throw new JposException(106, "totalizer type not supported: " + totalizerType);
        }

        this.totalizerType = totalizerType;
    }

    abstract protected boolean isSupportedTotalizerType(int totalizerType);


    /**
     * Sets the currency while the fiscal day is closed. The SC_EURO value is mapped
     * by {@link #processSC_EURO()}.
     *
     * @param newCurrency
     *     the new currency identifier which shall be used in the next fiscal day
     * @throws JposException
     *     if the currency cannot be set
     */
    @Override
    public final void setCurrency(final int newCurrency) throws JposException {
        if (!getCapSetCurrency()) {
            throw new JposException(106, "currency setting not supported due to property CapSetCurrency");
        }

        checkGlobalConstraints();
        // The currency may only be changed while the fiscal day is closed. The new currency takes
        // effect for the next fiscal day.
        if (fiscalDayOpened()) {
            throw new JposException(106, "fiscal day is open but must be closed");
        }

        int currency = newCurrency;
        // The value 1 is first mapped through processSC_EURO(), which returns 3 by default. The
        // mapped value, not the caller's value, is then checked and stored.
        if (currency == 1) {
            currency = processSC_EURO();
        }
        if (!isSupportedCurrency(currency)) {
            throw new JposException(106, "currency is not supported");
        }

        final List<EscSequence> cmdList = prepareSetCurrencyCmds(currency);
        // The currency commands are sent synchronously. ActualCurrency is updated only after
        // processSynchron() returns without an exception, so a failed send leaves the old currency
        // in place.
        cmdProcessor.processSynchron(cmdList);

        actualCurrency = currency;
        logger.debug("setCurrency(): ActualCurrency has been changed and set to %d", Integer.valueOf(currency));
    }

    /**
     * Maps the SC_EURO value given to {@link #setCurrency(int)} to the currency
     * identifier which is actually set. Subclasses may override this mapping.
     *
     * @return
     *     the currency identifier to use instead of SC_EURO
     */
    protected int processSC_EURO() {
        return 3;
    }

    /**
     * This method prepares a list of cmd strings which need to be sent to the printer
     * to activate the newly set currency.
     *
     * @param currency
     *     the new currency identifier which shall be used in the next fiscal day.
     * @return
     *     list of escape sequences to send to the printer
     */
    abstract protected List<EscSequence> prepareSetCurrencyCmds(int currency);

    /**
     * @param currency
     *     the new currency identifier
     * @return
     *     {@code true} if the currency value is supported
     */
    abstract protected boolean isSupportedCurrency(int currency);


    // ------------------------------------------------
    // fiscal receipt/unfixed printing methods
    // ------------------------------------------------

    /**
     * Prints a cash-in or cash-out amount within the current fiscal receipt.
     *
     * @param amount
     *     the cash amount as UPOS price value
     * @throws JposException
     *     in case of error
     */
    @Override
    public final void printRecCash(final long amount) throws JposException {
        if (!getCapFiscalReceiptType()) {
            throw new JposException(106,
                    "cash receipt printing not supported due to property CapFiscalReceiptType");
        }
        // getFiscalReceiptType() throws if the capability is missing or the global property
        // constraint fails. Only types 1 and 2 (cash in and cash out) are accepted here.
        if ((getFiscalReceiptType() != 1) && (getFiscalReceiptType() != 2)) {
            throw new JposException(106,
                    "FiscalReceiptType is not set to FPTR_RT_CHAS_IN|OUT");
        }
        if (getPrinterState() != 2) {
            throw new JposException(114, 207,
                    "fiscal printer is not in the fiscal receipt state");
        }

        // Unlike the item and void methods, a cash amount does not change currentReceiptTotal.
        final List<EscSequence> cmdList = preparePrintRecCashCmds(mapUPOSPriceToMFCPrice(amount));
        cmdProcessor.process(cmdList);
    }

    abstract protected List<EscSequence> preparePrintRecCashCmds(long mfcPrice);

    /**
     * Prints a fuel item within the current fiscal receipt.
     *
     * @throws JposException
     *     if fuel methods are not supported, one of the string parameters is {@code null},
     *     the printer is in a wrong state or one of the values is not supported
     * @see #checkGlobalConstraints()
     * @see #fuelMethodsSupported()
     * @see #preparePrintRecItemFuelCmds(String, long, int, int, long, String, long, String, long)
     */
    @Override
    public final void printRecItemFuel(final String description, final long price, final int quantity, final int vatInfo,
                                       final long unitPrice, final String unitName, final long specialTax,
                                       final String specialTaxName) throws JposException {

        // Null strings are rejected before the global constraints and the printer state are
        // checked, so a null argument always gives error 106.
        if ((description == null) || (unitName == null) || (specialTaxName == null)) {
            throw new JposException(106, "parameter is a null string");
        }
        // The global constraints are checked before the fiscal receipt state (2), so a global
        // failure is reported first.
        checkGlobalConstraints();
        checkState(2);
        if (!fuelMethodsSupported()) {
            throw new JposException(106, "printRecItemFuel(): not uspported");
        }
        // VAT IDs are validated only when the printer has a VAT table. Otherwise any vatInfo is
        // passed through unchecked.
        if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
            // only in this case VAT mappings must be checked
            throw new JposException(114, 217,
                    "printRecItemFuel(): unsupported VAT ID: " + vatInfo);
        }
        final long mfcPrice = mapUPOSPriceToMFCPrice(price);
        final long mfcUnitPrice = mapUPOSPriceToMFCPrice(unitPrice);
        // Fuel quantities use their own mapping hook, which delegates to the regular quantity
        // mapping unless overridden.
        final int mfcQuantity = mapUPOSQuantityToMFCFuelQuantity(quantity);
        final long mfcTaxAmount = mapUPOSPriceToMFCPrice(specialTax);

        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (!isSupportedQuantity(mfcQuantity)) {
            throw new JposException(114, 213, "printRecItemFuel(): wrong item quantity");
        }
        // The item price and the unit price are both validated as item amounts after mapping. One
        // wrong value gives extended error 214 (bad item amount), and no command is sent.
        if (!isSupportedItemAmount(mfcPrice) || !isSupportedItemAmount(mfcUnitPrice)) {
            throw new JposException(114, 214, "printRecItemFuel(): wrong item or unit price");
        }
        // With the default isSupportedTaxAmount(), which always returns false, both fuel methods
        // end here with error 214 even when fuelMethodsSupported() is overridden to return true. A
        // subclass has to override both.
        if (!isSupportedTaxAmount(mfcTaxAmount)) {
            throw new JposException(114, 214, "printRecItemFuel(): wrong tax amount");
        }

        // The raw UPOS unit price is passed along with the mapped one, for subclasses that need
        // the unmapped value.
        cmdList.addAll(preparePrintRecItemFuelCmds(description, mfcPrice, mfcQuantity, vatInfo, mfcUnitPrice, unitName,
                mfcTaxAmount, specialTaxName, unitPrice));

        // update internal total value of the current receipt
        currentReceiptTotal += mfcPrice;
        cmdProcessor.process(cmdList);
    }

    /**
     * Maps the UPOS fuel quantity to the MFC quantity. By default the same mapping
     * as {@link #mapUPOSQuantityToMFCQuantity(int)} is used; subclasses may override it.
     *
     * @param quantity
     *     the UPOS quantity value
     * @return
     *     the MFC quantity value
     */
    protected int mapUPOSQuantityToMFCFuelQuantity(final int quantity) {
        return mapUPOSQuantityToMFCQuantity(quantity);
    }

    /**
     * @param mfcTaxAmount
     *     the special tax amount in MFC price units
     * @return
     *     {@code true} if the tax amount is supported, else {@code false}
     */
    protected boolean isSupportedTaxAmount(final long mfcTaxAmount) {
        // no tax amounts by default, to be overridden by subclasses
        return false;
    }

    /**
     * Prepares the commands for printing a fuel item; subclasses supporting fuel
     * methods override this.
     *
     * @return
     *     the commands to send, by default an empty list
     */
    protected List<EscSequence> preparePrintRecItemFuelCmds(final String description, final long price, final int quantity, final int vatInfo,
                                                            final long mfcUnitPrice, final String unitName, final long mfcTaxAmount, final String specialTaxName,
                                                            final long uposUnitPrice) {
        return EMPTY_CMD_LIST;
    }

    /**
     * Voids a fuel item within the current fiscal receipt.
     *
     * @param description
     *     the item description
     * @param price
     *     the price of the item void
     * @param vatInfo
     *     the vatId of the item.
     * @param specialTax
     *     the special tax amount
     * @throws JposException
     *     if fuel methods are not supported or the description is a {@code null}
     *     string
     */
    @Override
    public final void printRecItemFuelVoid(final String description, final long price, final int vatInfo,
                                           final long specialTax) throws JposException {

        if (description == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalConstraints();
        checkState(2);
        if (!fuelMethodsSupported()) {
            throw new JposException(106, "printRecItemFuelVoid(): not uspported");
        }
        if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
            // only in this case VAT mappings must be checked
            throw new JposException(114, 217,
                    "printRecItemFuel(): unsupported VAT ID: " + vatInfo);
        }
        final long mfcPrice = mapUPOSPriceToMFCPrice(price);
        final long mfcTaxAmount = mapUPOSPriceToMFCPrice(specialTax);

        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (!isSupportedItemAmount(mfcPrice)) {
            throw new JposException(114, 214, "printRecItemFuel(): wrong item or unit price");
        }
        if (!isSupportedTaxAmount(mfcTaxAmount)) {
            throw new JposException(114, 214, "printRecItemFuel(): wrong tax amount");
        }

        cmdList.addAll(preparePrintRecItemFuelVoidCmds(description, mfcPrice, vatInfo, mfcTaxAmount));

        // Voiding a fuel item lowers the total by the mapped price, mirroring the addition in
        // printRecItemFuel().
        currentReceiptTotal -= mfcPrice;
        cmdProcessor.process(cmdList);
    }

    /**
     * @return
     *     {@code true} if methods printRecItemFuel(...) and printRecItemFuelVoid(...) are supported,
     *     by default {@code false}
     */
    protected boolean fuelMethodsSupported() {
        return false;
    }

    /**
     * Prepares the commands for voiding a fuel item; subclasses supporting fuel
     * methods override this.
     *
     * @param description
     *     the description of the fuel item which shall be voided in the receipt
     * @return
     *     the commands to send, by default an empty list
     */
    protected List<EscSequence> preparePrintRecItemFuelVoidCmds(final String description, final long price, final int vatInfo,
                                                                final long specialTax) {
        return EMPTY_CMD_LIST;
    }

    /**
     * Package adjustments are not supported.
     *
     * @param adjustmentType
     *     the type of adjustment which applies on the current package
     * @param description
     *     the package adjustment description
     * @param amount
     *     the adjustment amount
     * @throws JposException
     *     always, package adjustments are not supported at all
     */
    @Override
    public final void printRecPackageAdjustment(final int adjustmentType, final String description,
                                                final String amount) throws JposException {
        throw new JposException(106,
                "printRecPackageAdjustment() method is not supported due to CapPackageAdjustment is false");
    }

    /**
     * Package adjustments are not supported.
     *
     * @param adjustmentType
     *     the type of a previous adjustment which applies on the current package
     * @param vatAdjustment
     *     the VAT adjustment of the package
     * @throws JposException
     *     always, package adjustments are not supported at all
     */
    @Override
    public final void printRecPackageAdjustVoid(final int adjustmentType, final String vatAdjustment)
            throws JposException {
        throw new JposException(106,
                "printRecPackageAdjustVoid() method is not supported due to CapPackageAdjustment is false");
    }

    /**
     * The amount is checked like an item amount with {@link #isSupportedItemAmount(long)}.
     * A fiscal receipt must be opened.
     *
     * @param description
     *     refund message
     * @param amount
     *     refund value
     * @param vatInfo
     *     the category of the referring receipt entry
     * @throws JposException
     *     if the method is called in a wrong state or a value is not supported
     */
    @Override
    public final void printRecRefundVoid(final String description, final long amount, final int vatInfo)
            throws JposException {

        if (description == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
            // only in this case VAT mappings must be checked
            throw new JposException(114, 217,
                    "printRecRefundVoid(): unsupported VAT ID: " + vatInfo);
        }

        final long mfcAmount = mapUPOSPriceToMFCPrice(amount);
        // The refund amount is validated with the item-amount rule after mapping to MFC units.
        if (!isSupportedItemAmount(mfcAmount)) {
            throw new JposException(114, 214,
                    "printRecRefundVoid(): wrong refund amount");
        }

        // consumePreLine() runs only after every check has passed, so a rejected call leaves the
        // preLine set for the next print operation.
        final List<EscSequence> cmdList = preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo,
                consumePreLine());

        // Voiding a refund raises the total. The total is changed before the commands are
        // processed, so it already includes this amount if processing throws.
        currentReceiptTotal += mfcAmount;
        cmdProcessor.process(cmdList);
    }

    abstract protected List<EscSequence> preparePrintRecRefundVoidCmds(String description, long mfcAmount, int vatInfo,
                                                                       String preLine);


    /**
     * The value of adjustmentType is checked against the subtotal adjustment capabilities.
     * A fiscal receipt must be opened.
     *
     * @param adjustmentType
     *     the type of adjustment which is voided
     * @param amount
     *     the subtotal adjustment amount to void
     * @throws JposException
     *     if the method is called in a wrong state or a value is not supported
     */
    @Override
    public final void printRecSubtotalAdjustVoid(final int adjustmentType, final long amount)
            throws JposException {

        checkGlobalConstraints();
        checkState(2);

        // Types 1, 2 and 5 count as amount adjustments and types 3, 4 and 6 as percentage
        // adjustments. Types 2 and 4 also need the positive subtotal capability. A type that fails
        // a capability check is rejected before the amount is mapped or any command is built.
        if ((!getCapSubAmountAdjustment())
                && ((adjustmentType == 1) || (adjustmentType == 2) || (adjustmentType == 5))) {
            throw new JposException(106,
                    "printRecSubtotalAdjustVoid(): adjustmentType not allowed due to CapAmountAdjustment is false" + adjustmentType);
        }
        if ((!getCapSubPercentAdjustment())
                && ((adjustmentType == 3) || (adjustmentType == 4) || (adjustmentType == 6))) {
            throw new JposException(106,
                    "printRecSubtotalAdjustVoid(): adjustmentType not allowed due to CapPercentAdjustment is false" + adjustmentType);
        }
        if ((!getCapPositiveSubtotalAdjustment())
                && ((adjustmentType == 2) || (adjustmentType == 4))) {
            throw new JposException(106,
                    "printRecSubtotalAdjustVoid(): adjustmentType not allowed due to CapPositiveSubtotalAdjustment is false" + adjustmentType);
        }

        final long mfcAmount = mapUPOSPriceToMFCPrice(amount);
        // The adjustment amount is validated after mapping, so the limits apply in MFC units.
        if (!isSupportedAdjustmentAmount(mfcAmount)) {
            throw new JposException(114, 214,
                    "printRecSubtotalAdjustVoid(): wrong adjustment amount");
        }

        final List<EscSequence> cmdList = preparePrintRecSubtotalAdjustVoidCmds(adjustmentType, mfcAmount,
                consumePreLine());
        // Voiding a discount (types 1, 3 and 5) raises the receipt total by the amount, and
        // voiding a surcharge (types 2 and 4) lowers it. The amount is added or subtracted in MFC
        // units even for the percentage types 3 and 4. Any other type throws here before anything
        // is sent, but the preLine has already been consumed by then.
        switch (adjustmentType) {
            case 1:
            case 5:
                currentReceiptTotal += mfcAmount;
                break;
            case 2:
                currentReceiptTotal -= mfcAmount;
                break;
            case 3:
                currentReceiptTotal += mfcAmount;
                break;
            case 4:
                currentReceiptTotal -= mfcAmount;
                break;
            default:
                throw new JposException(106, "unknown adjustment type: " + adjustmentType);
        }
        cmdProcessor.process(cmdList);
    }

    /**
     * @param adjustmentType
     *     the UPOS type of adjustment which is voided
     * @param mfcAmount
     *     the subtotal adjustment amount to void
     * @param preLine
     *     the preLine to print, may be {@code null}
     * @return
     *     the escape sequences to send due to voiding a subtotal adjustment item
     * @see #printRecSubtotalAdjustVoid(int, long)
     */
    abstract protected List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(int adjustmentType, long mfcAmount,
                                                                               String preLine) throws JposException;

    /**
     * Prints the tax ID while the fiscal receipt is ending.
     *
     * @param taxId
     *     the TAX ID of the current contractor/buyer.
     * @throws JposException
     *     if the method is called in a wrong state or the tax ID is not supported
     */
    @Override
    public final void printRecTaxID(final String taxId) throws JposException {
        if (taxId == null) {
            throw new JposException(106, "parameter is a null string");
        }
        checkGlobalConstraints();
        // The tax ID may only be printed in state 4, FISCAL_RECEIPT_ENDING. With the default
        // isSupportedTaxId() it is always rejected.
        checkState(4);

        if (!isSupportedTaxId(taxId)) {
            throw new JposException(106, "printing tax Id is not supported at all, or given tax Id not allowed");
        }
        final List<EscSequence> cmdList = preparePrintRecTaxIdCmds(taxId);
        cmdProcessor.process(cmdList);
    }

    /**
     * To be overridden by subclasses which support tax ID printing.
     *
     * @param taxId
     *     the TAX ID of the current contractor/buyer.
     * @return
     *     {@code true} if TAX-ID printing is supported and taxId is allowed, by default {@code false}
     */
    protected boolean isSupportedTaxId(final String taxId) {
        return false;
    }

    /**
     * The tax ID format is country-specific, so subclasses override this method.
     *
     * @param taxId
     *     the TAX ID of the current contractor/buyer.
     * @return
     *     the TAX command strings to send, by default an empty list
     */
    protected List<EscSequence> preparePrintRecTaxIdCmds(final String taxId) {
        return EMPTY_CMD_LIST;
    }


    // capability properties

    abstract public boolean getCapAdditionalLines() throws JposException;

    abstract public boolean getCapAmountAdjustment() throws JposException;

    /**
     * This property is deprecated.
     *
     * @throws JposException
     *     always
     */
    public final boolean getCapAmountNotPaid() throws JposException {
        // Reading this property always fails with error 115 (deprecated), regardless of the device
        // state.
        throw new JposException(115, "deprecated since UPOS 1.11");
    }

    abstract public boolean getCapCheckTotal() throws JposException;

    abstract public boolean getCapCoverSensor() throws JposException;

    abstract public boolean getCapDoubleWidth() throws JposException;

    /**
     * @return
     *     {@code true} if an electronic journal is present which supports reprinting
     *     the last receipt
     */
    @Override
    public final boolean getCapDuplicateReceipt() throws JposException {
        // hasEJ() is evaluated first, so electronicJournal() is only queried when a journal is
        // present.
        return hasEJ() && electronicJournal().supportsLastReceiptReprinting();
    }

    /**
     * @param duplicateReceipt
     *     the new DuplicateReceipt value
     * @throws JposException
     *     if CapDuplicateReceipt is false
     */
    @Override
    public final void setDuplicateReceipt(final boolean duplicateReceipt) throws JposException {
        // Only the capability is checked, with no global constraint or printer state check. The
        // capability requires an electronic journal that can reprint the last receipt.
        if (!getCapDuplicateReceipt()) {
            throw new JposException(106, "CapDuplicateReceipt is false");
        }
        this.duplicateReceipt = duplicateReceipt;
    }

    abstract public boolean getCapFixedOutput() throws JposException;

    abstract public boolean getCapHasVatTable() throws JposException;

    abstract public boolean getCapIndependentHeader() throws JposException;

    /**
     * @return
     *     always {@code false} since item lists are not supported
     * @throws JposException
     */
    public final boolean getCapItemList() throws JposException {
        // Fixed at false. Item lists cannot be enabled by a subclass because the method is final.
        return false;
    }

    /**
     * @return
     *     whether the journal printer is able to report a paper empty status
     * @throws JposException
     *     in case of error
     */
    abstract public boolean getCapJrnEmptySensor() throws JposException;

    abstract public boolean getCapJrnNearEndSensor() throws JposException;

    abstract public boolean getCapJrnPresent() throws JposException;

    abstract public boolean getCapNonFiscalMode() throws JposException;

    abstract public boolean getCapOrderAdjustmentFirst() throws JposException;

}
