package com.wn.retail.jpos113.fiscal.turkey;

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
 * Turkey specific base implementation of the fiscal printer service. Each sub class has to provide the command creator of
 * the supported printer.
 *
 */
public abstract class WNFiscalPrinterTurkey extends WNFiscalPrinter {

    /** number of VAT rates for Turkey */
    protected static final int NUM_VAT_RATES = 8;
    /** number of decimal places for quantity for Turkey */
    protected static final int QUANTITY_DECIMAL_PLACES = 2;
    /** maximum length of a freetext line after total */
    private static final int MAX_FREEPRINT_LINE_LENGTH = 40;
    /** length of header of the fiscal receipt */
    protected static final short NUMBER_HEADER_LINES = 6;
    /** last received FiscalStatus */
    private final MFC.FiscalStatus lastFiscalStatus = new MFC.FiscalStatus((byte) 0, (byte) 0);

    /**
     * Set by directIO 601 and reset to "0" after each payment.
     */
    protected String paymentType = "0"; // allowed values are 0-49
    /**
     * Null when no value was given. Otherwise it holds a non-negative decimal string exactly as
     * received.
     */
    protected String realPaymentValue = null; // must not be negative
    /**
     * description stored from preparePrintRecSubtotalAdjustmentCmds() to be used in preparePrintRecSubtotalAdjustVoidCmds(),
     * since the void command contains this description as well as the normal command
     */
    protected String printRecSubtotalAdjustVoidDescription = " ";

    private final WNLogger logger;

    /**
     * Constructor.
     */
    protected WNFiscalPrinterTurkey(final String loggerBaseName) {
        super(loggerBaseName);
        this.logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterTurkey.class.getSimpleName());
    }

    @Override
    public void directIO(final int command, final int[] data, final Object obj) throws JposException {
        switch (command) {

        // Only records the file name and sets the flag. The 901 report and
        // preparePrintXReportCmds() read the flag later.
        case 3: // soft copy
            softCopyFileName = checkAndExtractStringFromDirectIOArgument(command, obj);
            performSoftCopy = true;
            break;

        // Prepares the payment type and optional real value used by the next payment command only.
        case 601: // prepare payment

            // Null, a non String[] object, an empty array and an empty first element are all
            // rejected with JPOS_E_ILLEGAL.
            if ((null == obj) || !(obj instanceof String[]) || (((String[]) obj).length < 1) || (((String[]) obj)[0].length() <= 0)) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "DIRECTIO_PREPARE_PAYMENT): for parameter 'obj' a String[] is expected");
            }
            // The argument has the form "type" or "type:value", e.g. "3:15000". split drops
            // trailing empty parts, so "3:" is treated like "3" and clears realPaymentValue.
            final String[] colonSeparatedPaymentInfo = ((String[]) obj)[0].split(":");
            // This is assigned before validation, so a JposException below leaves the field
            // holding the checked text.
            this.paymentType = colonSeparatedPaymentInfo[0];

            try {
                // Only the numeric range is checked. The string itself is stored and sent as
                // given, so "03" passes and is sent as "03".
                final int pt = Integer.parseInt(this.paymentType);
                if ((pt < 0) || (pt > 49)) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "paymentType is not in range of 0-49");
                }
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "paymentType is not a integer:" + e.getMessage());
            }

            if (colonSeparatedPaymentInfo.length >= 2) {
                this.realPaymentValue = colonSeparatedPaymentInfo[1];
                try {
                    // Parsed only for validation; the original text is kept. Zero is allowed.
                    if (Long.parseLong(this.realPaymentValue) < 0) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "negative realPaymentValue is not allowed");
                    }
                } catch (final NumberFormatException e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "realPaymentValue is not a long integer:" + e.getMessage());
                }
            } else {
                // A payment type without a value part clears any value left from an earlier call.
                this.realPaymentValue = null;
            }
            break;

        case 901: // block to block report
            if ((null == obj) || !(obj instanceof String[]) || (((String[]) obj).length < 1) || (((String[]) obj)[0].length() <= 0)) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "DIRECTIO_PREPARE_PAYMENT): for parameter 'obj' a String[] is expected");
            }
            // The first element is expected as "from:to". Its first two parts are passed to the
            // block to block report.
            final String[] colonSeparatedBlockInfo = ((String[]) obj)[0].split(":");
            // With soft copy the extra argument "16" is passed, and the soft copy file is written
            // after the report has been processed synchronously.
            if (performSoftCopy) {
                cmdProcessor().processSynchron(
                        cmdCreator().createREPORT_BLOCK2BLOCK(colonSeparatedBlockInfo[0], colonSeparatedBlockInfo[1], "16"));
                writeSoftCopyFile(softCopyFileName);
            } else {
                cmdProcessor().processSynchron(cmdCreator().createREPORT_BLOCK2BLOCK(colonSeparatedBlockInfo[0], colonSeparatedBlockInfo[1]));
            }
            break;

        default:
            // All other commands are handled by the base class.
            super.directIO(command, data, obj);
            break;
        }
    }

    /**
     * Called after every prepared payment, so a directIO 601 setting affects only the next
     * payment. Later payments use type "0" and no real value.
     */
    protected void resetPaymentInfo() {
        this.paymentType = "0"; // this default value is used for the following payment
        this.realPaymentValue = null; // reset. This value is needed only for the next following payment  
    }

    /**
     * Implementation returns the number of decimal places of amounts and prices for the connected fiscal device.
     */
    @Override
    protected int amountDecimalPlaces() {
        return 2;
    }

    /**
     * Returns the Turkey specific command creator.
     *
     * @return the instance returned by cmdCreatorTurkey()
     */
    @Override
    protected CmdCreator cmdCreator() {
        return cmdCreatorTurkey();
    }

    /**
     * Returns the Turkey specific command creator of the supported printer.
     * @return a {@link CmdCreatorTurkey} instance
     */
    protected abstract CmdCreatorTurkey cmdCreatorTurkey();

    /**
     * Nothing to do.
     */
    @Override
    public void deleteInstance() throws JposException {
    }

    /**
     * Returns the day opened flag of the fiscal status after the last command.
     *
     * @return the fiscalDayOpened state
     */

    @Override
    protected boolean fiscalDayOpened() {
        return cmdProcessor().mfc().fiscalStatus().dayOpened();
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
    public boolean getCapCoverSensor() throws JposException {
        return true;
    }

    @Override
    public boolean getCapDoubleWidth() throws JposException {
        return true;
    }

    @Override
    public boolean getCapEmptyReceiptIsVoidable() throws JposException {
        return true;
    }

    @Override
    public boolean getCapFiscalReceiptStation() throws JposException {
        return false;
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
    public boolean getCapMultiContractor() throws JposException {
        return false;
    }

    @Override
    public boolean getCapNonFiscalMode() throws JposException {
        return false;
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
        return false;
    }

    @Override
    public boolean getCapPositiveSubtotalAdjustment() throws JposException {
        return true;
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
        return false;
    }

    @Override
    public boolean getCapSetCurrency() throws JposException {
        return false;
    }

    @Override
    public boolean getCapSetHeader() throws JposException {
        return true;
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
    public boolean getCapXReport() throws JposException {
        return true;
    }

    @Override
    public int getCountryCode() throws JposException {
        return 32;
    }

    @Override
    public int getDescriptionLength() throws JposException {
        return 20;
    }

    @Override
    public int getNumVatRates() throws JposException {
        return NUM_VAT_RATES;
    }

    @Override
    public int getQuantityDecimalPlaces() throws JposException {
        return QUANTITY_DECIMAL_PLACES;
    }

    @Override
    public int getQuantityLength() throws JposException {
        // No length limit is reported for quantities.
        return Integer.MAX_VALUE;
    }

    @Override
    public String getReservedWord() throws JposException {
        return "";
    }

    /**
     * Creates the initial VAT table. If the table has 8 entries, every entry is set to "9999".
     *
     * @return a string array of length numVatRates
     */
    @Override
    protected String[] initVATTable(final int numVatRates) {

        final String[] vatTable = new String[numVatRates];

        // Only a table of exactly 8 entries is prefilled. Any other size keeps null entries.
        if (NUM_VAT_RATES == numVatRates) {
            for (int i = 0; i < vatTable.length; i++) {
                vatTable[i] = "9999";
            }
        }
        return vatTable;
    }

    @Override
    protected boolean isSupportedAdjustmentAmount(final long mfcAdjustment) {
        // Accepts 1 to 99,999,999; zero and negative adjustments are rejected.
        return (mfcAdjustment > 0) && (mfcAdjustment < 100000000);
    }

    @Override
    protected boolean isSupportedCurrency(final int currency) {
        return false;
    }

    @Override
    protected boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
        switch (fiscalReceiptType) {
        case 1:
        case 2:
        case 3:
        case 4:
            return true;
        default:
            return false;

        }
    }

    @Override
    protected boolean isSupportedHeaderLineLength(final int lineNumber, final int headerLineLength) {
        // The line number is ignored; every header line may have up to 40 characters.
        return headerLineLength <= 40;
    }

    @Override
    protected boolean isSupportedItemAmount(final long mfcAmount) {
        // Accepts 1 to 99,999,999; zero and negative amounts are rejected.
        return (mfcAmount > 0) && (mfcAmount < 100000000);
    }

    @Override
    protected boolean isSupportedMessageType(final int messageType) {
        return (messageType == 24);
    }

    @Override
    protected boolean isSupportedPayment(final long mfcPayment) {
        // Accepts -1,000,000,000 up to 999,999,999, so negative payments pass.
        return (mfcPayment >= -1000000000) && (mfcPayment < 1000000000);
    }

    @Override
    protected boolean isSupportedQuantity(final int mfcQuantity) {
        // A zero quantity passes.
        return mfcQuantity >= 0;
    }

    @Override
    protected boolean isSupportedReportType(final int reportType) {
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
    protected boolean isSupportedSlipKindDocument(final int slipKindDocument) {
        return false;
    }

    @Override
    protected boolean isSupportedTotalAmount(final long mfcTotal) {
        // Accepts 0 to 999,999,999.
        return (mfcTotal >= 0) && (mfcTotal < 1000000000);
    }

    @Override
    protected boolean isSupportedTotalizerType(final int totalizerType) {
        // Only type 1 is rejected. readTotalizer() answers types 2, 3 and 4 and returns an empty
        // string for any other.
        if (totalizerType == 1) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean isSupportedVATCategory(final int vatCategory) {
        // Nine categories, 0 to 8, are accepted.
        return (vatCategory >= 0) && (vatCategory <= 8);
    }

    /**
     * Converts a MFPrice into a UPOS Price Factor 100 int numbers: MFCPrice = UPOSPrice / 100
     *
     * @param mfcPrice price from the printer
     * @return price for UPOS presentation (decimal places: 2)
     */
    @Override
    protected long mapMFCPriceToUPOSPrice(final long mfcPrice) {
        // Printer prices carry two fewer decimal places, so 1234 becomes 123400.
        return 100 * mfcPrice;
    }

    /**
     * Maps the printer date time string (time at positions 0-4, date at positions 9-16) to the UPOS format "ddMMyyyyHHmm".
     *
     * @param mfcDateTime string to format
     * @return formated string, or null if the given string is too short
     */
    @Override
    protected String mapMfcDateTimeToUPOSDateTime(final String mfcDateTime) {

        // Null or anything shorter than 17 characters yields null instead of an index exception.
        if ((mfcDateTime != null) && (mfcDateTime.length() >= 17)) {
            final StringBuilder resultDate = new StringBuilder(12);
            // The input layout is "hh?mm????dd?MM?yy", where the ? positions are skipped, and the
            // result is "ddMM20yyhhmm". Only two year digits are taken, so the century is always
            // 20.
            resultDate.append(mfcDateTime.substring(9, 11)).append(mfcDateTime.substring(12, 14)).append("20").append(mfcDateTime.substring(15, 17)).append(mfcDateTime.substring(0, 2)).append(mfcDateTime.substring(3, 5));
            return resultDate.toString();
        }
        return null;
    }

    /**
     * Factor 0.01 change in representation as int numbers - no rounding happens: UPOSPrice = 100 * MFCPrice
     *
     * @param price in UPOS presentation (decimal places: 2)
     * @return the given price in printer presentation
     */
    @Override
    protected long mapUPOSPriceToMFCPrice(final long price) {
        // Integer division truncates toward zero, so the last two digits are dropped: 123456
        // becomes 1234 and -150 becomes -1.
        return price / 100;
    }

    /**
     * Nothing to implement - nothing needs to be done for this printer model.
     *
     * @param quantity to map
     * @return just given quantity
     *
     */
    @Override
    protected int mapUPOSQuantityToMFCQuantity(final int quantity) {
        return quantity;
    }

    @Override
    protected boolean nonFiscalTicketOpened() {
        return false;
    }

    /**
     * If the header has been set, all header lines are concatenated into a single String, separated by '\r\n', and used as
     * parameter for the cmd "SET_HEADER". Then the day is begun.
     *
     * @return esc sequence objects for beginning the day
     */

    @Override
    protected List<EscSequence> prepareBeginDayCmds(final boolean printHeader, final FiscalHeader fiscalHeader, final FiscalTrailer fiscalTrailer) {

        final List<EscSequence> cmdList = new ArrayList<>();

        // The header is sent only when it has been set, and SET_HEADER is placed before DAY_BEGIN
        // in the list.
        if (fiscalHeader.hasBeenSet()) {
            // build header string
            final StringBuilder header = new StringBuilder();
            // Always six lines, each ending in CR LF, with empty lines for missing ones. With only
            // lines 0 and 1 set, the result is "A\r\nB\r\n\r\n\r\n\r\n\r\n".
            for (int i = 0; i < NUMBER_HEADER_LINES; i++) {
                final String headerLine = fiscalHeader.getHeaderLine(i);
                if (headerLine != null) {
                    header.append(headerLine).append("\r\n");
                } else {
                    header.append("\r\n");
                }
            }
            cmdList.add(cmdCreatorTurkey().createSET_HEADER(header.toString()));
        }

        // DAY_BEGIN is added whether or not a header was sent.
        cmdList.add(cmdCreatorTurkey().createDAY_BEGIN());
        return cmdList;
    }

    @Override
    protected List<EscSequence> prepareBeginNonFiscalCmds() {
        return EMPTY_CMD_LIST;
    }

    @Override
    protected List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader, final int fiscalReceiptStation, final int fiscalReceiptType, final String[] additionalHeaderLines, final int contractorID) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        if (additionalHeaderLines != null) {
            cmdList.add(cmdCreatorTurkey().createRECEIPT_BEGIN(mapFiscalReceiptType(fiscalReceiptType), cmdCreatorTurkey().createAdditionalLines(additionalHeaderLines)));
        } else {
            cmdList.add(cmdCreatorTurkey().createRECEIPT_BEGIN(mapFiscalReceiptType(fiscalReceiptType), null /* description */));
        }
        return cmdList;
    }

    /**
     * If the fiscal day is opened, it is restarted when the last command was interrupted, otherwise it is ended.
     *
     * @return esc sequence objects for ending the day
     */
    @Override
    protected List<EscSequence> prepareEndDayCmds() {
        final List<EscSequence> cmdList = new ArrayList<>();
        // A closed day yields an empty list, so nothing is sent.
        if (cmdProcessor().mfc().fiscalStatus().dayOpened()) {
            // An interrupted command is answered with a restart instead of ending the day, so the
            // day stays open.
            if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
                cmdList.add(cmdCreatorTurkey().createSPECIAL_CMD_RESTART());
            } else {
                cmdList.add(cmdCreatorTurkey().createDAY_END());
            }
        }
        return cmdList;
    }

    /**
     * Ends the receipt. The additional trailer lines, if given, are passed to the cmd "RECEIPT_END".
     *
     * @return esc sequence objects for ending the receipt
     */

    @Override
    protected List<EscSequence> prepareEndFiscalReceiptCmds(final boolean printHeader, final String[] additionalTrailerLines) {
        final List<EscSequence> cmdList = new ArrayList<>();

        if (additionalTrailerLines != null) {
            cmdList.add(cmdCreatorTurkey().createRECEIPT_END(cmdCreatorTurkey().createAdditionalLines(additionalTrailerLines)));
        } else {
            cmdList.add(cmdCreatorTurkey().createRECEIPT_END(null /* description */));
        }
        return cmdList;
    }

    @Override
    protected List<EscSequence> prepareEndNonFiscalCmds() {
        return EMPTY_CMD_LIST;
    }

    /**
     * @return the station used for free print commands
     */

    @Override
    protected String prepareFiscalReceiptStation() {
        return "3";
    }

    /**
     * Prepares a FREE_PRINT command for the given message String, if the fiscal receipt state allows it.
     *
     * @param message - the String containing the message
     * @param fiscalReceiptState - the state of the fiscal receipt
     *
     * @return list of commands to print the message
     *
     */
    @Override
    protected List<EscSequence> prepareFreePrintOnFiscalReceipt(final String message, final int fiscalReceiptState) {
        List<EscSequence> cmdList = new ArrayList<>();

        // Only states 2, 3, 4 and 9 print. In any other state the message is dropped without
        // error.
        if ((9 == fiscalReceiptState) || (2 == fiscalReceiptState) ||
                (3 == fiscalReceiptState) || (4 == fiscalReceiptState)) {
            cmdList.add(prepareFreePrintEscSequence(message));
        } else {
            cmdList = EMPTY_CMD_LIST;
        }

        return cmdList;
    }

    /**
     * Runs the text through the escape sequence replacer and picks subcommand 2 when a barcode or
     * graphic was replaced, otherwise subcommand 1. The replacer flags describe the last replace
     * call, so replace must come before the flags are read.
     */
    private EscSequence prepareFreePrintEscSequence(final String message) {
        // check graphic replacements
        final String line = cmdCreatorTurkey().uposEscapeSeqReplacer().replace(message);

        // barcodes and graphics need the FREE_PRINT_NORMAL_CODE(2) subcommand
        if (cmdCreatorTurkey().uposEscapeSeqReplacer().barcodeHasBeenReplaced() || cmdCreatorTurkey().uposEscapeSeqReplacer().graphicHasBeenReplaced()) {
            return cmdCreatorTurkey().createFREEPRINT_NORMALCode2(prepareFiscalReceiptStation(), line);
        } else {
            return cmdCreatorTurkey().createFREEPRINT_NORMALCode1(prepareFiscalReceiptStation(), line);
        }

    }

    @Override
    protected int prepareMessageLength(final int printerState) {
        return 20;
    }

    @Override
    protected String preparePredefinedChangeDueDescription() {
        return "Alacak Miktar";
    }

    /**
     * Precondition: All Parameters are checked. Voids an item adjustment with the cmd "ARTICLE_DISCOUNT_VOID". Unsupported
     * adjustment types are only logged.
     *
     * @param description up to MaxDescriptionLength characters
     * @param adjustmentType type of the adjustment
     * @param adjustment amount of this adjustment
     * @param vatInfo the VAT category of this adjustment
     * @param preLine String to be printed on receipt before this call is done
     * @return command objects for processing
     */
    @Override
    protected List<EscSequence> preparePrintItemAdjustmentVoidCmds(final String description, final int adjustmentType, final long adjustment, final int vatInfo,
            final String preLine) {
        final List<EscSequence> cmdList = new ArrayList<>();

        // Unlike the item methods, an empty preLine is still printed; only null is skipped.
        if (null != preLine) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }

        // Types 1 and 5 both map to ARTICLE_DISCOUNT. Other types only log a warning, and the list
        // then holds at most the preline.
        switch (adjustmentType) {
        case 1:
        case 5:
            // Types 1 and 5 both map to ARTICLE_DISCOUNT_VOID, mirroring
            // preparePrintRecItemAdjustmentCmds().
            cmdList.add(cmdCreatorTurkey().createARTICLE_DISCOUNT_VOID(description, Long.toString(adjustment), Integer.toString(vatInfo)));
            break;

        default:
            logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
            break;
        }

        return cmdList;
    }

    /**
     * Prepares free print commands for the given lines. Unexpected states, receipt types and stations are only logged.
     */
    @Override
    protected List<EscSequence> preparePrintNormalCmds(final int fiscalState, final int fiscalReceiptType, final int station, final String[] printDataLines) {
        final List<EscSequence> cmdList = new ArrayList<>();

        if ((fiscalState != 9) && (fiscalState != 2)) {
            logger.warn("preparePrintNormalCmds(): unexpected state: %d - continue", fiscalState);
        }

        if ((fiscalReceiptType != 3) && (fiscalReceiptType != 1) && (fiscalReceiptType != 2)) {
            logger.warn("preparePrintNormalCmds(): unexpected receipt type: %d - continue", fiscalReceiptType);
        }

        // The station is only checked for logging. Output always goes to the station from
        // prepareFiscalReceiptStation().
        if ((station != 2) && (station != 3)) {
            logger.warn("preparePrintNormalCmds(): unexpected print station: %d - is ignored", station);
        }

        // printDataLines must not be null. An empty array gives an empty list.
        for (int i = 0; i < printDataLines.length; i++) {
            // check for printer control commands; retrieve Graphics and replace markers
            final String line = cmdCreatorTurkey().uposEscapeSeqReplacer().replace(printDataLines[i]);

            // This path selects subcommand 2 for any successful replacement, not only for barcodes
            // and graphics as prepareFreePrintEscSequence() does.
            final boolean somthingReplaced = cmdCreatorTurkey().uposEscapeSeqReplacer().successfullReplacementCount() > 0;

            if (somthingReplaced) {
                cmdList.add(cmdCreatorTurkey().createFREEPRINT_NORMALCode2(prepareFiscalReceiptStation(), line));
            } else {
                cmdList.add(cmdCreatorTurkey().createFREEPRINT_NORMALCode1(prepareFiscalReceiptStation(), line));
            }
        }
        return cmdList;
    }

    /**
     * Prepares the cmd paymentIn or paymentOut for the given amount. Precondition: Sign of amount is correctly set
     *
     * @param amount to pass to the PAYMENT_IN / PAYMENT_OUT command in UPOS number representation (decimal places: 2)
     * @return command objects for processing
     */
    @Override
    protected List<EscSequence> preparePrintRecCashCmds(final long amount) {
        final List<EscSequence> cmdList = new ArrayList<>(1);

        // Receipt type 1 maps to payment in with argument "2", and type 2 maps to payment out with
        // "3". Other receipt types add no command.
        if (fiscalReceiptType() == 1) {
            // A negative amount becomes the matching void with the absolute value, so -500 sends
            // "500".
            if (amount < 0) {
                cmdList.add(cmdCreatorTurkey().createPAYMENT_IN_VOID(this.paymentType, "2", Long.toString(-amount), this.realPaymentValue));
            } else {
                cmdList.add(cmdCreatorTurkey().createPAYMENT_IN(this.paymentType, "2", Long.toString(amount), this.realPaymentValue));
            }
        } else if (fiscalReceiptType() == 2) {
            if (amount < 0) {
                cmdList.add(cmdCreatorTurkey().createPAYMENT_OUT_VOID(this.paymentType, "3", Long.toString(-amount), this.realPaymentValue));
            } else {
                cmdList.add(cmdCreatorTurkey().createPAYMENT_OUT(this.paymentType, "3", Long.toString(amount), this.realPaymentValue));
            }
        }

        // Reset even when no command was added, so the prepared payment info is consumed by this
        // call in every case.
        resetPaymentInfo();

        return cmdList;
    }

    /**
     * First printing the preline, so it's done before printing the adjustment.
     *
     * @param adjustmentType - type of this adjustment
     * @param description - String specifying this adjustment
     * @param adjustment - the adjustment amount
     * @param vatInfo - the VatInfo of this item
     * @param preLine - String to be printed on receipt
     * @return command objects for processing
     *
     *         precondition: all parameters are valid
     */

    @Override
    protected List<EscSequence> preparePrintRecItemAdjustmentCmds(final int adjustmentType, final String description, final long adjustment, final int vatInfo, final String preLine) {
        final List<EscSequence> cmdList = new ArrayList<>();

        if (preLine != null) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }

        switch (adjustmentType) {
        case 1:
        case 5:
            cmdList.add(cmdCreatorTurkey().createARTICLE_DISCOUNT(description, Long.toString(adjustment), Integer.toString(vatInfo)));
            break;

        default:
            logger.warn("preparePrintRecItemAdjustment(): Warning - unsupported adjustment type: %d", adjustmentType);
            break;
        }

        return cmdList;
    }

    /**
     * Prepares the cmd "ARTICLE_SELL", surrounded by the optional pre- and postline.
     */
    @Override
    protected List<EscSequence> preparePrintRecItemCmds(final String description, final long price, final int quantity, final int vatInfo, final long unitPrice, final String unitName,
            final String preLine, final String postLine) {
        final List<EscSequence> cmdList = new ArrayList<>(1);

        // Null and empty pre and post lines are both skipped.
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }

        // Only description, price and VAT are sent. Quantity, unit price and unit name are not
        // part of the command.
        cmdList.add(cmdCreatorTurkey().createARTICLE_SELL(description, Long.toString(price), Integer.toString(vatInfo)));

        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(postLine));
        }

        return cmdList;
    }

    /**
     * currently turkey not supported.
     */
    @Override
    protected List<EscSequence> preparePrintRecItemRefundCmds(final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName, final String preLine) {
        return EMPTY_CMD_LIST;
    }

    /**
     * currently turkey not supported.
     */
    @Override
    protected List<EscSequence> preparePrintRecItemRefundVoidCmds(final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName) {
        return EMPTY_CMD_LIST;
    }

    /**
     * Prepares the cmd "ARTICLE_VOID", surrounded by the optional pre- and postline.
     *
     * @param description as already passed to preparePrintRecItemCmds()
     * @param price including vat and calculation of quantity as already passed to preparePrintRecItemCmds()
     * @param quantity as already passed to preparePrintRecItemCmds()
     * @param vatInfo as already passed to preparePrintRecItemCmds()
     * @param uposUnitPrice as already passed to preparePrintRecItemCmds()
     * @param unitName as already passed to preparePrintRecItemCmds()
     * @param preLine String to be printed before the void
     * @param postLine String to be printed after the void
     * @return command objects for processing
     *
     *         precondition: all parameters are valid
     */
    @Override
    protected List<EscSequence> preparePrintRecItemVoidCmds(final String description, final long price, final int quantity, final int vatInfo, final long uposUnitPrice, final String unitName,
            final String preLine, final String postLine) {
        final List<EscSequence> cmdList = new ArrayList<>();

        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }

        cmdList.add(cmdCreatorTurkey().createARTICLE_VOID(description, Long.toString(price), Integer.toString(vatInfo)));

        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(postLine));
        }

        return cmdList;
    }

    /**
     * currently turkey not supported.
     */
    @Override
    protected List<EscSequence> preparePrintRecNotPaidCmds(final String description, final long mfcAmount) {
        return EMPTY_CMD_LIST;
    }

    /**
     * currently turkey not supported.
     */
    @Override
    protected List<EscSequence> preparePrintRecRefundCmds(final String description, final long mfcAmount, final int vatInfo, final String preLine) {
        return EMPTY_CMD_LIST;
    }

    /**
     * currently turkey not supported.
     */
    @Override
    protected List<EscSequence> preparePrintRecRefundVoidCmds(String description, long mfcAmount, int vatInfo, String preLine) {
        return EMPTY_CMD_LIST;
    }

    /**
     * The value of the description is saved in the field printRecSubtotalAdjustVoidDescription for later use in the void case.
     *
     * @param adjustmentType - 1 for discount, 2 for surcharge
     * @param mfcAmount - In UPOS number representation (decimal places: 2)
     * @param description - String specifying the type of this adjustment
     * @param preLine - String to be printed on receipt before this call is done
     * @return command objects for processing
     *
     *         precondition: all parameters are valid
     */
    @Override
    protected List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(final int adjustmentType, final String description, final long mfcAmount, final String preLine) throws JposException {
        // The description is stored before the type is checked, so even an unsupported type
        // replaces the description used by a later void.
        final List<EscSequence> cmdList = new ArrayList<>();

        // save description for void command
        this.printRecSubtotalAdjustVoidDescription = description;

        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }

        switch (adjustmentType) {
        case 1: // discount
            cmdList.add(cmdCreatorTurkey().createSUBTOTAL_DISCOUNT(description, Long.toString(mfcAmount)));
            break;
        case 2: // surcharge
            cmdList.add(cmdCreatorTurkey().createSUBTOTAL_SURCHARGE(description, Long.toString(mfcAmount)));
            break;
        default:
            logger.warn("preparePrintRecSubtotalAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
            break;
        }

        return cmdList;
    }

    /**
     * Voids a subtotal adjustment using the description stored by preparePrintRecSubtotalAdjustmentCmds().
     *
     * @param adjustmentType - 1 for discount, 2 for surcharge
     * @param mfcAmount - In UPOS number representation (decimal places: 2)
     * @param preLine - not printed
     * @return command objects for processing
     *
     *         precondition: all parameters are valid
     */
    @Override
    protected List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(final int adjustmentType, final long mfcAmount, final String preLine) throws JposException {
        final List<EscSequence> cmdList = new ArrayList<>();

        final String description = (preLine != null) ? preLine : "";

        // The void sends the description of the last subtotal adjustment, or " " if there was
        // none. preLine is not printed.
        switch (adjustmentType) {
        case 1: // discount
            cmdList.add(cmdCreatorTurkey().createSUBTOTAL_DISCOUNT_VOID(printRecSubtotalAdjustVoidDescription, Long.toString(mfcAmount)));
            break;
        case 2: // surcharge
            cmdList.add(cmdCreatorTurkey().createSUBTOTAL_SURCHARGE_VOID(printRecSubtotalAdjustVoidDescription, Long.toString(mfcAmount)));
            break;
        default:
            logger.warn("preparePrintRecSubtotalAdjustVoidCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
            break;
        }

        return cmdList;
    }

    /**
     * Voids the change due amount (accumulated payment minus total) with PAYMENT_IN_VOID and prints it with the given
     * description.
     *
     * @param totalValue - the total of this transaction
     * @param accumulatedPayment - the sum of all payments including the previous one
     * @param description - the String to be printed on the receipt
     * @return command objects for processing
     *
     *         precondition: all parameters are valid
     */
    @Override
    protected List<EscSequence> preparePrintRecTotalChangeDueCmds(final long totalValue, final long accumulatedPayment, final String description) {
        final List<EscSequence> cmdList = new ArrayList<>(1);

        // Payments of 12000 against a total of 10550 give 1450. This is sent as a payment in void
        // and printed as "*14,50".
        final long changeDueAmount = accumulatedPayment - totalValue;
        cmdList.add(cmdCreatorTurkey().createPAYMENT_IN_VOID(this.paymentType, "0", Long.toString(changeDueAmount), this.realPaymentValue));
        cmdList.add(prepareAmountFreePrintLine(description, changeDueAmount));

        resetPaymentInfo();

        return cmdList;
    }

    /**
     * Appends the ESC sequence which prints the total value and, if the payment isn't 0, the commands for handling the
     * payment.
     *
     * @param total total of this receipt that shall be printed
     * @param payment payed amount
     * @param paymentDescription the String to put on the receipt
     * @return command objects for processing
     */

    @Override
    protected List<EscSequence> preparePrintRecTotalCmds(final long total, final long payment, final String paymentDescription) {
        final List<EscSequence> cmdList = new ArrayList<>();

        cmdList.add(cmdCreatorTurkey().createTOTAL_LINE(Long.toString(total)));

        // A zero payment prints only the total line and leaves the prepared payment info
        // untouched.
        if (payment != 0) {
            // The total is passed as the accumulated payment as well.
            cmdList.addAll(preparePrintRecTotalPaymentCmds(total, total, payment, paymentDescription));
        }

        return cmdList;
    }

    /**
     * Prepares PAYMENT_IN (or PAYMENT_IN_VOID for a negative payment) and a line with the payment description and amount.
     *
     * @param total - the actually already printed total amount
     * @param accumulatedPayment - the accumulated payment
     * @param actualPayment - the amount this payment would deliver
     * @param paymentDescription - the String to be printed on the receipt
     * @return command objects for processing
     *
     *         precondition: all parameters are valid
     */
    @Override
    protected List<EscSequence> preparePrintRecTotalPaymentCmds(final long total, final long accumulatedPayment, final long actualPayment, final String paymentDescription) {
        final List<EscSequence> cmdList = new ArrayList<>();

        // The printer gets the absolute amount, but the printed line keeps the sign: -250 sends
        // "250" and prints "*-2,50".
        if (actualPayment < 0) {
            cmdList.add(cmdCreatorTurkey().createPAYMENT_IN_VOID(this.paymentType, "0", Long.toString(-actualPayment), this.realPaymentValue));
        } else {
            cmdList.add(cmdCreatorTurkey().createPAYMENT_IN(this.paymentType, "0", Long.toString(actualPayment), this.realPaymentValue));
        }

        cmdList.add(prepareAmountFreePrintLine(paymentDescription, actualPayment));
        resetPaymentInfo();

        return cmdList;
    }

    /**
     * Concatenates the description and the amount to a freePrint string and uses this for preparing the FreePrintEscSequence.
     *
     * @param description - a String
     * @param amount - calculated amount to be printed
     * @return esc sequence object for printing the amount
     */
    protected EscSequence prepareAmountFreePrintLine(final String description, final long amount) {
        // prepare amount string with 2 decimal places

        final StringBuilder amountStrBuf = new StringBuilder();
        // Splits the amount in hundredths into whole and fractional parts by truncating division.
        // 1234 gives 12 and 34, 5 gives 0 and 5, and -250 gives -2 and -50, so the whole part
        // carries the sign; a whole part of 0 gets it added, so -50 prints as "*-0,50".
        final long maj = amount / 100;
        long min = amount % 100;

        amountStrBuf.append("*").append(amount < 0 && amount > -100 ? "-" : "").append(maj).append(",");

        // The remainder keeps the sign of the amount, so it is made positive here. -250 then
        // prints as "*-2,50" rather than "*-2,-50".
        min = Math.abs(min);

        // The fraction always has exactly two digits: 0 becomes "00" and 5 becomes "05", so 1205
        // prints as "*12,05".
        if (min == 0) {
            amountStrBuf.append("00");
        } else if (min < 10) {
            amountStrBuf.append("0").append(min);
        } else {
            amountStrBuf.append(min);
        }

        final StringBuilder printLine = new StringBuilder();

        // The amount is right aligned in a 40 character line. "Cash" (4) and "*12,34" (6) leave 30
        // blanks between them.
        final int paddingLen = MAX_FREEPRINT_LINE_LENGTH - (description.length() + amountStrBuf.length());
        // When description and amount fill 40 or more characters, the description is shortened so
        // that exactly one blank separates it from the amount. A 38 character description with
        // "*12,34" gives paddingLen -4 and cutLen -5, so 33 characters are kept and the line is
        // again 40 long. At paddingLen 0 one character is cut.
        if (paddingLen <= 0) {
            // for this case we want a minimum of 1 blank, therefore cut the description

            final int cutLen = paddingLen - 1;

            printLine.append(description.substring(0, description.length() + cutLen)).append(" ").append(amountStrBuf);

        } else {
            printLine.append(description);
            for (int i = 0; i < paddingLen; i++) {
                printLine.append(" ");
            }
            printLine.append(amountStrBuf);
        }

        // Only a debug log entry; the line is sent whatever its length.
        if (printLine.length() != MAX_FREEPRINT_LINE_LENGTH) {
            logger.debug("assertion (printLine.length() != MAX_LINE_WIDTH_FREEPRINT_AFTER_TOTAL) failed");
        }

        return prepareFreePrintEscSequence(printLine.toString());
    }

    /**
     * Prepare the void command for the given MFC printer. If the description is not null, it is printed first.
     *
     * @param description - the String to be printed
     * @return command objects for processing
     *
     */
    @Override
    protected List<EscSequence> preparePrintRecVoidCmds(final String description) {
        final List<EscSequence> cmdList = new ArrayList<>(2);

        // Only null is skipped, so an empty description still prints a line before
        // SPECIAL_ALL_VOID.
        if (description != null) {
            cmdList.add(prepareFreePrintEscSequence(description));
        }

        cmdList.add(cmdCreator().createSPECIAL_ALL_VOID());
        return cmdList;
    }

    /**
     * First printing the preline, then the scale line, then the item and finally the postline.
     *
     * @param description #
     * @param price #
     * @param quantity #
     * @param vatInfo #
     * @param unitPrice #
     * @param unitName #
     * @param scaleLine #
     * @param preLine #
     * @param postLine #
     * @param uposUnitPrice #
     * @return command objects for processing
     */
    @Override
    protected List<EscSequence> preparePrintRecWeightItemCmds(final String description, final long price, final int quantity, final int vatInfo, final long unitPrice, final String unitName,
            final String scaleLine, final String preLine, final String postLine, final long uposUnitPrice) {

        final List<EscSequence> cmdList = new ArrayList<>();

        // The order is preline, scale line, ARTICLE_SELL, postline. The scale line is printed
        // without a null or empty check.
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }

        // printing scale data next
        cmdList.add(prepareFreePrintEscSequence(scaleLine));
        cmdList.add(cmdCreatorTurkey().createARTICLE_SELL(description, Long.toString(price), Integer.toString(vatInfo)));

        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(postLine));
        }

        return cmdList;
    }

    /**
     * currently not supported in turkey
     */
    @Override
    protected List<EscSequence> preparePrintRecWeightItemRefundCmds(final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName, final String scaleLine, final String preLine) {
        return EMPTY_CMD_LIST;
    }

    /**
     * currently not supported in turkey
     */
    @Override
    protected List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(final String description, final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName, final String scaleLine) {
        return EMPTY_CMD_LIST;
    }

    /**
     * Prints the optional preline and the scale line, then prepares the cmd "ARTICLE_VOID" and the optional postline.
     *
     * @param description as already passed to preparePrintRecWeightItemCmds()
     * @param price including vat and calculation of quantity as already passed to preparePrintRecWeightItemCmds()
     * @param quantity as already passed to preparePrintRecWeightItemCmds()
     * @param vatInfo as already passed to preparePrintRecWeightItemCmds()
     * @param mfcUnitPrice as already passed to preparePrintRecWeightItemCmds()
     * @param unitName as already passed to preparePrintRecWeightItemCmds()
     * @param scaleLine #
     * @param preLine #
     * @param postLine as already passed to preparePrintRecWeightItemCmds()
     * @param uposUnitPrice #
     * @return command objects for processing
     */
    @Override
    protected List<EscSequence> preparePrintRecWeightItemVoidCmds(final String description, final long price, final int quantity, final int vatInfo, final long mfcUnitPrice, final String unitName,
            final String scaleLine, final String preLine, final String postLine, final long uposUnitPrice) {

        final List<EscSequence> cmdList = new ArrayList<>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(preLine));
        }
        // As for the sale, the scale line comes before the article and is printed without a null
        // or empty check.
        cmdList.add(prepareFreePrintEscSequence(scaleLine));
        cmdList.add(cmdCreatorTurkey().createARTICLE_VOID(description, Long.toString(price), Integer.toString(vatInfo)));

        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.add(prepareFreePrintEscSequence(postLine));
        }

        return cmdList;
    }

    @Override
    protected List<EscSequence> preparePrintXReportCmds() {
        final List<EscSequence> l = new ArrayList<>(1);
        // With soft copy requested through directIO 3, the X report gets the extra argument "16",
        // as the block to block report does.
        if (this.performSoftCopy) {
            // soft copy requested
            l.add(cmdCreatorTurkey().createDAY_XREPORT("16"));
        } else {
            l.add(cmdCreatorTurkey().createDAY_XREPORT(null));
        }
        return l;
    }

    @Override
    protected List<EscSequence> prepareSetCurrencyCmds(final int newCurrency) {
        return EMPTY_CMD_LIST;
    }

    /**
     * Prepares a list of objects for processing the Subtotals commands
     *
     * @param amount in UPOS number presentation to handle
     * @param postLine free text line printed after the subtotal, if not null
     * @return command objects for processing
     */
    @Override
    protected List<EscSequence> prepareSubtotalCommands(final long amount, final String postLine) {
        final List<EscSequence> cmdList = new ArrayList<>();

        cmdList.add(cmdCreatorTurkey().createSUBTOTAL_LINE(Long.toString(amount)));

        // print the free text line, if there is one
        if (null != postLine) {
            // An empty postLine is still printed; only null is skipped.
            cmdList.add(prepareFreePrintEscSequence(postLine));
        }

        return cmdList;
    }

    @Override
    protected EscSequence prepareVATTableSetCmd(final String[] vatTable) {
        // Reads indices 0 to 7, so the table must hold at least 8 entries.
        return cmdCreatorTurkey().createSET_VATRATES(vatTable[0], vatTable[1], vatTable[2], vatTable[3], vatTable[4], vatTable[5], vatTable[6], vatTable[7]);
    }

    /**
     * Fires direct IO events when the electronic journal state changes and remembers the given fiscal status.
     *
     * @param newFiscalStatus
     */
    @Override
    protected void processDirectIOEvent(final MFC.FiscalStatus newFiscalStatus) {
        // The EJ ok event 1100 is fired at most once per call, even if the nearly full and full
        // flags clear together.
        boolean fireEJOKNeeded = false;

        // EJ nearly full state changed?
        if (this.lastFiscalStatus.ejNearlyFull() != newFiscalStatus.ejNearlyFull()) {
            if (newFiscalStatus.ejNearlyFull()) { // fire EJ nearly full
                cmdProcessor().fireDirectIOEvent(1101, 0, null);
            } else {
                fireEJOKNeeded = true;
            }
        }

        // EJ full state changed?
        if (this.lastFiscalStatus.ejFull() != newFiscalStatus.ejFull()) {
            if (newFiscalStatus.ejFull()) { // fire EJ full
                cmdProcessor().fireDirectIOEvent(1102, 0, null);
            } else {
                fireEJOKNeeded = true;
            }
        }

        // This comes after any nearly full (1101) or full (1102) event of the same call. A status
        // that clears one flag and sets the other therefore fires that event first, then 1100.
        if (fireEJOKNeeded) { // fire EJ ok
            cmdProcessor().fireDirectIOEvent(1100, 0, null);
        }

        // remember the just received FiscalStatus
        this.lastFiscalStatus.updateMFStatus(newFiscalStatus);

    }

    /**
     * Printer status changes raise no events for this printer.
     */
    @Override
    protected void processDirectIOEvent(final MFC.PrinterStatus newPrinterStatus) {

    }

    @Override
    public void getData(final int dataItems, final int[] optArgs, final String[] data) throws JposException {
        super.getData(dataItems, optArgs, data);
    }

    /**
     * Implement the behavior of the getData() method.
     */
    @Override
    protected String readData(final int dataItems, final int[] optArgs, final int contractorID) throws JposException {

        switch (dataItems) {

        case 1: {
            // current total of the open fiscal receipt
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_RECEIPT_TOTALIZER());

            // Errors are not checked while processing. Only the presence of parameters in the last
            // ESC s answer decides between a value and JPOS_E_FAILURE.
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(CURRENT_TOTAL) failed");
            if (answer.hasParameters()) {
                return answer.parameter(0);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(CURRENT_TOTAL) failed - wrong ESC s answer");
            }
        }

        case 2:
        case 4:
        case 12: {
            // get the current daily totalizer sent via ESC s
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_DAY_TOTALIZER());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(DAILY_TOTAL) failed");

            if (answer.hasParameters()) {
                // All three items come from the same day totalizer answer, at parameters 0, 13 and
                // 15.
                switch (dataItems) {
                case 2: {
                    return answer.parameter(0);
                }
                case 4: {
                    return answer.parameter(13);
                }
                case 12: {
                    return answer.parameter(15);
                }
                default:     throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
                }
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(DAILY_TOTAL) failed - wrong ESC s answer");
            }
         }

        case 3: {
            // the current receipt number since day begin
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_DAY_FISCAL_CNT());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(RECEIPT_NUMBER) failed");
            if (answer.hasParameters()) {
                return answer.parameter(1);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(GD_RECEIPT_NUMBER) failed - wrong ESC s answer");
            }
        }

        case 5: {
            // nothing to retrieve for Turkey
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported in Turkey");
        }

        case 6: {
            // nothing to retrieve for Turkey
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported in Turkey");
        }

        case 7:
        case 13:
        case 14:
        case 16:
        case 17:
        {
           final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createTEST_MFMEM_FORMAT());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");
            // The answer bytes read below all lie between index 15 and 22.
            final int dataOffset = 5;
            switch (dataItems) {
            case 7: {
                // Two bytes, high byte first, plus one. Bytes 0x01 and 0x2C at indices 15 and 16
                // give 1 + 256 + 44 = 301. The & 0xff keeps bytes above 127 positive.
                final int value = 1 + ((answer.answerByte(dataOffset + 10) & 0xff) * 256) + (answer.answerByte(dataOffset + 11) & 0xff);
                return Integer.toString(value);
            }
            case 13:
            {
                // Same two byte layout without the added one, from indices 19 and 20.
                final int value = (answer.answerByte(dataOffset + 14) & 0xff) * 256 + (answer.answerByte(dataOffset + 15) & 0xff);
                return Integer.toString(value);
            }
            case 14:        // always return 0
            {
                return "0";
            }
            case 16:
            {
                // Same two byte layout from indices 21 and 22.
                final int value = (answer.answerByte(dataOffset + 16) & 0xff) * 256 + (answer.answerByte(dataOffset + 17) & 0xff);
                return Integer.toString(value);
            }
            case 17:
             {
                // Same two byte layout from indices 17 and 18.
                final int value = (answer.answerByte(dataOffset + 12) & 0xff) * 256 + (answer.answerByte(dataOffset + 13) & 0xff);
                return Integer.toString(value);
            }
            default: {
                throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
            }
            }
        }

        case 8: {
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_GRAND_TOTALIZER());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(GRAND_TOTAL) failed");
            if (answer.hasParameters()) {
                return answer.parameter(0);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(GRAND_TOTAL) failed - wrong ESC s answer");
            }
        }

        case 9: {
            // the printer ID is a part of the MFCInfo parameter block
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createMFC_INFO());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");

            // the serial number starts at the constant index 37 and has 10 characters
            if (answer.answerLength() < 50) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(PRINTER_ID): wrong answer for MFC_INFO (too small)");
            }
            final int printerIndex = 37;
            final int printerCount = 10;
            final StringBuilder result = new StringBuilder(12);
            for (int i = printerIndex; i < (printerIndex + printerCount); i++) {
                // Each byte becomes one char in the range 0 to 255; no character set decoding is
                // applied.
                result.append((char) (answer.answerByte(i) & 0xff));
            }
            return result.toString();
        }

        case 10: {
            return readFirmwareVersion().toString();
        }

        case 11:
        case 23:
        case 25:
        { // not supported in Turkey
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
        }

        case 15: {
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createGET_MFMEM_LAST_BL_NUM());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(NUMB_*_BLOCK) failed");

            if (answer.hasParameters()) {
                // Fewer than five parameters, or none at all, give an empty string instead of an
                // exception.
                if (answer.parameterCount() > 4) {
                    return answer.parameter(4);
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }

        case 18:
        case 19:
        // Reported as zero rather than rejected.
        case 22: {
            return "0"; // not supported in Turkey
        }

        case 20:
        case 21:
        case 24: {
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_DAY_FISCAL_CNT());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(FISCAL_REC*) failed");

            if (answer.hasParameters()) {
                switch (dataItems) {
                case 20: {
                    // Item 20 reads the same parameter of the same answer as item 3.
                    return answer.parameter(1);
                }
                case 21: {
                    return answer.parameter(2);
                }
                case 24: {
                    return answer.parameter(4);
                }
                default:
                    throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + dataItems);
                }
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(FISCAL_REC*) failed - wrong ESC s answer");
            }
        }

        case 26: {
            // CapPredefinedPaymentLines is not supported in Turkey
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "due to CapPredefinedPaymentLines is false");
        }

        case 27: {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "not supported");
        }

        case 28: {
            // optArgs must hold at least one element. A null or empty array throws a runtime
            // exception, not a JposException.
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
                return "0";
            case 9:
                return "20";
            case 10:
                return "38";
            case 11:
                return "20";
            case 12:
                return "20";
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(): unknown optArgs constant: " + optArgs[0]);
            }
        }

        default: {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "getData(): unknown dataItem constant: " + dataItems);
        }

        }
    }

    /**
     * Delegates to the super class.
     */
    @Override
    public void getTotalizer(final int vatID, final int optArg, final String[] data) throws JposException {
        super.getTotalizer(vatID, optArg, data);
    }

    /**
     * Implements the behavior of getTotalizer().
     */
    @Override
    protected String readTotalizer(final int vatID, final int optArg, final int totalizerType, final int contractorID) throws JposException {

        // Type 4 reads grand totals, type 2 day totals and type 3 receipt totals. Any other type
        // returns an empty string.
        if (totalizerType == 4) {

            List<MFC.Answer> answerList = null;

            // Only optArg 1, 16 and 17 are answered for grand totals; 2 to 15 are rejected.
            switch (optArg) {

            case 1: // getting Grand grossTotalizer
            {
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_GRAND_TOTALIZER());
                MFC.ESCsAnswer answer;
                answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting Grand brutto sales totalizers failed");
                if (answer.hasParameters() && (answer.parameterCount() >= 1)) {
                    return answer.parameter(0);
                }
                // Leaving the switch means the answer had too few parameters. The code after the
                // switch then turns the answer list into an exception.
                break;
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
            case 15: {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            }

            // Both 16 and 17 return parameter 1 of the grand totalizer answer; vatID is not used
            // here.
            case 16:
            case 17: {
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_GRAND_TOTALIZER());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotlizer(): getting VAT AMOUNT totalizers failed");

                if (answer.hasParameters() && (answer.parameterCount() >= 2)) {
                    return answer.parameter(1);
                }
                break;
            }

            default: {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
            }
            }
            // An error found in the answer list takes precedence over the generic failure below.
            final JposException e = createJposExceptionFrom(answerList);
            if (e != null) {
                throw e; // if sequence invalid then we can't handle the answer byte array anymore
            }
            throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
        } else if (totalizerType == 2) {

            List<MFC.Answer> answerList = null;

            switch (optArg) {
            case 1:
            case 3:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 16: { // getting day totalizers
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_DAY_TOTALIZER());

                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
                // At least 21 parameters are required before any index is read, although the
                // highest index used is 15.
                if (answer.hasParameters() && (answer.parameterCount() >= 21)) {
                    switch (optArg) {
                    case 1:
                        return answer.parameter(0);
                    case 3:
                        return answer.parameter(2);
                    case 6:
                        return answer.parameter(3);
                    case 8:
                        return answer.parameter(13);
                    case 9:
                        return answer.parameter(15);
                    case 10:
                        return answer.parameter(4);
                    case 12:
                        return answer.parameter(5);
                    case 16:
                        return answer.parameter(1);
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
            }

            case 2:
            case 4:
            case 5:
            case 7:
            case 11:
            case 13:
            case 14:
            case 15: {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            }

            case 17: { // getting day VAT amount of the given VAT ID
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_DAY_VAT_AMOUNT());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_VAT day totalizers failed");
                if (answer.hasParameters() && (answer.parameterCount() >= 8)) {
                    // vatID indexes the answer directly. At least 8 parameters are ensured, so IDs
                    // 0 to 7 are in range.
                    return answer.parameter(vatID);
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
            }

            default: {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
            }
            }
        } else if (totalizerType == 3) {
            List<MFC.Answer> answerList = null;

            switch (optArg) {
            case 1:
            case 3:
            case 6:
            case 10:
            case 14:
            case 16: { // getting receipt totalizers
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_RECEIPT_TOTALIZER());

                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting day totalizers failed");
                if (answer.hasParameters() && (answer.parameterCount() >= 6)) {
                    switch (optArg) {
                    case 1:
                        return answer.parameter(0);
                    case 3:
                        return answer.parameter(2);
                    case 6:
                        return answer.parameter(3);
                    case 10:
                        return answer.parameter(4);
                    case 14:
                        return answer.parameter(5);
                    case 16:
                        return answer.parameter(1);
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: " + optArg);
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
            }

            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 15: {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unsupported getTotalizer constant in parameter optArg: " + optArg);
            }

            case 17: { // getting receipt VAT amount of the given VAT ID
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_RECEIPT_VAT_AMOUNT());
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "readTotalizer(): getting FPTR_GT_VAT day totalizers failed");
                if (answer.hasParameters() && (answer.parameterCount() >= 8)) {
                    return answer.parameter(vatID);
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
            }

            default: {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "unknown getTotalizer constant in parameter optArg: " + optArg);
            }

            }

        } else {
            // totalizerType was already proofed
            return "";
        }
    }

    /**
     * Read the desired VAT rate from the printer and multiply it by 100 to get the value expected by UPOS.
     *
     * @param vatID - index of the VAT rate
     * @return the VAT rate in UPOS presentation
     */
    @Override
    protected int readVatRate(final int vatID) throws JposException {

        int vatEntry = 0;

        // The rate must be a whole number: "18" becomes 1800. A value such as "18.5" fails parsing
        // and is reported as JPOS_E_FAILURE.
        try {
            final List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreatorTurkey().createGET_VAT_RATES());

            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getVatEntry(): getting VAT rates failed");

            // A missing parameter for this vatID is reported with the processor error if there is
            // one, otherwise with JPOS_E_FAILURE.
            if (!answer.hasParameters() || (answer.parameterCount() <= vatID)) {
                final JposException e = createJposExceptionFrom(answerList);
                if (e != null) {
                    throw e; // if sequence invalid then we can't handle the answer byte array anymore
                }
                throw new JposException(JposConst.JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, wrong parameter count");
            }

            // Change the value that is retrieved from the printer into an expected value from UPOS
            vatEntry = Integer.parseInt(answer.parameter(vatID)) * 100;

            return vatEntry;

        } catch (final NumberFormatException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "getVatEntry(): wrong ESCs answer received, VAT rate number format wrong: " + e.getMessage());
        }
    }

    /**
     * return true, because scale lines must be built for this printer.
     */
    @Override
    protected boolean scaleLineBuildingRequired() {
        return true;
    }

    /**
     * Maps the fiscal receipt type to the printer specific receipt type.
     *
     * @param fiscalReceiptType type of the receipt
     * @return the converted "fiscalReceiptType" to the printer specific a String
     */

    private String mapFiscalReceiptType(final int fiscalReceiptType) {
        // Receipt types 1 to 3 share printer type "2", type 4 maps to "1" and all others to "0".
        // isSupportedFiscalReceiptType() lets only 1 to 4 through.
        switch (fiscalReceiptType) {
        case 1:
            return "2";
        case 2:
            return "2";
        case 3:
            return "2";
        case 4:
            return "1";
        default:
            return "0";

        }

    }

}
