/*
 * Turns UPOS fiscal printer calls for an Italian device into lists of MFC escape sequences, and
 * reports the fixed capabilities of that device family. Each prepare method builds a new command
 * list from the abstract cmdCreatorItaly() factory and returns it without sending it. Prices are
 * cut from UPOS currency units to two-decimal MFC amounts, while quantities keep three decimals in
 * both. Many receipt steps first turn pre-lines, post-lines and scale lines into restricted
 * free-print lines through prepareFreePrintBeforeTotal. Status checks, directIO and readData talk
 * to the device directly through cmdProcessor(), and subclasses supply the command factory and the
 * restricted line width.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.fiscal.CmdCreator;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorTH230;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;
import com.wn.retail.jpos113.images.POSPrinterImage;
import com.wn.retail.jpos113.images.THFPrinterImage;

import java.util.ArrayList;
import java.util.List;

import jpos.JposException;

public abstract class WNFiscalPrinterItaly extends WNFiscalPrinter {
    /** number decimals places used by MFC commands */
    static final int QUANTITY_DECIMAL_PLACES = 3;

    /** Number of header lines supported by MFC */
    static final int NUMBER_HEADER_LINES = 5;


    /**
     * Used for the warnings about unsupported adjustment types and about image commands that do
     * not match, and handed to THFPrinterImage.
     */
    private final WNLogger logger;


    /**
     * Gets a logger named by the base name and this class's simple name, kept apart from the one
     * the superclass builds from the same base name.
     */
    protected WNFiscalPrinterItaly(String loggerBaseName) {
        super(loggerBaseName);
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterItaly.class.getSimpleName());
    }
    /**
     * Shares one supplied logger with the superclass, so both write to the same log.
     */
    protected WNFiscalPrinterItaly(WNLogger logger) {
        super(logger);
        this.logger = logger;
    }


    /**
     * Final, so every command the superclass builds through cmdCreator() comes from the Italian
     * factory; subclasses only supply cmdCreatorItaly().
     */
    @Override
    protected final CmdCreator cmdCreator() {
        return cmdCreatorItaly();
    }

    protected abstract CmdCreatorItaly cmdCreatorItaly();


    /**
     * Two amount decimals match mapUPOSPriceToMFCPrice, which removes two of the four UPOS
     * currency decimals.
     */
    @Override
    protected final int amountDecimalPlaces() {
        return 2;
    }

    @Override
    public final boolean getCapAdditionalLines() throws JposException {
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
        return true;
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

    /**
     * Unlike most capability getters here, this one and getCapFiscalReceiptType are not final, so
     * a subclass can report a different answer.
     */
    @Override
    public boolean getCapFiscalReceiptStation() throws JposException {
        return false;
    }

    @Override
    public boolean getCapFiscalReceiptType() throws JposException {
        return true;
    }

    @Override
    public final boolean getCapFixedOutput() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapHasVatTable() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapMultiContractor() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapNonFiscalMode() throws JposException {
        return true;
    }

    /**
     * prepareBeginDayCmds sends exactly this many header lines.
     */
    @Override
    public final int getNumHeaderLines() throws JposException {
        return NUMBER_HEADER_LINES;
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
        return false;
    }

    @Override
    public final boolean getCapPositiveSubtotalAdjustment() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapPostPreLine() throws JposException {
        return true;
    }

    @Override
    public final int getCapPowerReporting() throws JposException {
        return JPOS_PR_NONE;
    }

    @Override
    public final boolean getCapRemainingFiscalMemory() throws JposException {
        return true;
    }

    @Override
    public final boolean getCapReservedWord() throws JposException {
        return true;
    }

    @Override
    public final boolean getCapSetHeader() throws JposException {
        return true;
    }

    @Override
    public final boolean getCapSetPOSID() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapSetStoreFiscalID() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapSetVatTable() throws JposException {
        return false;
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
        return false;
    }

    @Override
    public final int getCountryCode() throws JposException {
        return FPTR_CC_ITALY;
    }

    @Override
    public final int getNumVatRates() throws JposException {
        return 0;
    }

    @Override
    public final int getQuantityDecimalPlaces() throws JposException {
        return QUANTITY_DECIMAL_PLACES;
    }

    @Override
    public String getReservedWord() throws JposException {
        // The pattern accepts any letter case, optional whitespace between letters and a zero in
        // place of the O, so "t o 0 tale" matches; otherwise only the literal word is returned.
        if (configuredReservedWordAsPattern) {
            return "[Tt]\\s*[Oo0]\\s*[Tt]\\s*[Aa]\\s*[Ll]\\s*[Ee]"; // TOTALE - regex pattern is allowed
        }
        else {
            return "TOTALE";
        }
    }





    @Override
    protected final boolean isSupportedCurrency(int currency) {
        return false;
    }

    /**
     * Only the three listed report type codes pass; every other value is rejected.
     */
    @Override
    protected final boolean isSupportedReportType(int reportType) {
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
    protected final boolean isSupportedQuantity(int mfcQuantity) {
        // accept any non-negative quantity
        return mfcQuantity >= 0;
    }

    @Override
    protected final boolean isSupportedVATCategory(int vatCategory) {
        return false;
    }

    /**
     * Integer division truncates instead of rounding: a UPOS price of 123456 (12.3456) becomes
     * 1234 (12.34).
     */
    @Override
    protected final long mapUPOSPriceToMFCPrice(long price) {
        // drop two decimal places: the MFC works with 2 amount decimal places
        return price / 100L;
    }

    /**
     * Inverse of mapUPOSPriceToMFCPrice, but digits dropped there are not restored: 123456 goes to
     * 1234 and comes back as 123400.
     */
    @Override
    protected long mapMFCPriceToUPOSPrice(long mfcPrice) {
        return mfcPrice * 100L;
    }

    @Override
    protected final int mapUPOSQuantityToMFCQuantity(int quantity) {
        // pass through because we use 3 decimal places in both UPOS and MFC
        return quantity;
    }

    @Override
    protected String mapMfcDateTimeToUPOSDateTime(String mfcDateTime) {
        // rearranges the MFC date/time string into the UPOS format ddMMyyyyHHmm
        if (mfcDateTime != null && mfcDateTime.length() >= 17) {
            // Copies characters 9-10, then 12-13, then the century "20", then 15-16, then 6-7,
            // then 3-4, giving a 12-character result. A null input, or one shorter than 17
            // characters, yields null instead of throwing.
            StringBuilder resultDate = new StringBuilder(12);
            resultDate.append(mfcDateTime.substring(9, 11)).
                    append(mfcDateTime.substring(12, 14)).
                    append("20").
                    append(mfcDateTime.substring(15, 17)).
                    append(mfcDateTime.substring(6, 8)).
                    append(mfcDateTime.substring(3,5));
            return resultDate.toString();
        }
        else {
            return null;
        }
    }

    /**
     * Only the MFC fiscal-mode flag is read: any moment the device is outside fiscal mode counts
     * as an open non-fiscal ticket.
     */
    @Override
    protected final boolean nonFiscalTicketOpened() {
        return !cmdProcessor().mfc().fiscalStatus().fiscalMode();
    }

    @Override
    protected List<EscSequence> prepareBeginDayCmds(boolean printHeader, FiscalHeader fiscalHeader, FiscalTrailer fiscalTrailer) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // The header is one newline-separated text. When set, it always has NUMBER_HEADER_LINES
        // lines, and null lines become empty lines so later lines keep their positions. When not
        // set, a single newline is sent.
        StringBuilder header = new StringBuilder();
        if (fiscalHeader.hasBeenSet()) {
            for (int i = 0; i < NUMBER_HEADER_LINES; i++) {
                String headerLine = fiscalHeader.getHeaderLine(i);
                if (headerLine != null) {
                    header.append(headerLine).append("\n");
                }
                else {
                    header.append("\n");
                }
            }
        }
        else {
            header.append("\n");
        }
        cmdList.add(cmdCreatorItaly().createDAY_BEGIN(header.toString()));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareBeginNonFiscalCmds() {
        // A single command opens non-fiscal mode; prepareEndNonFiscalCmds closes it the same way.
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        cmdList.add(cmdCreatorItaly().createNONFISCAL_BEGIN());
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareEndDayCmds() {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        cmdList.add(cmdCreatorItaly().createDAY_END());
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareEndNonFiscalCmds() {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        cmdList.add(cmdCreatorItaly().createNONFISCAL_END());
        return cmdList;
    }

    /**
     * fiscalState does not change the output: the message always becomes one restricted free-print
     * command.
     */
    @Override
    protected final List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, int fiscalState) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        cmdList.add(cmdCreatorItaly().createFREEPRINT_RESTRICTED(message));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintNormalCmds(int fiscalState, int fiscalReceiptType, int station, String[] printDataLines) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        // Non-fiscal printing joins all lines into one command, each line ending in a newline, and
        // sends it to the station from prepareFiscalReceiptStation().
        if (fiscalState == FPTR_PS_NONFISCAL) {
            StringBuilder printLine = new StringBuilder();
            for (int i = 0; i < printDataLines.length; i++) {
                printLine.append(printDataLines[i]).append("\n");
            }
            cmdList.add(cmdCreatorItaly().createNONFISCAL_PRINT(prepareFiscalReceiptStation(), printLine.toString()));
        }
        else if ((fiscalState == 2) || (fiscalState == 3)) {
            for (int i = 0; i < printDataLines.length; i++) {
                cmdList.add(cmdCreatorItaly().createFREEPRINT_RESTRICTED(printDataLines[i]));
            }
        }
        else if (fiscalState == 4) {
            for (int i = 0; i < printDataLines.length; i++) {
                cmdList.add(cmdCreatorItaly().createFREEPRINT_NORMAL(printDataLines[i], prepareFiscalReceiptStation()));
            }
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecCashCmds(long amount) {
        return null;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemAdjustmentCmds(int adjustmentType, String description, long adjustment, int vatInfo, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // The pre-line is printed before the discount, and only when it is non-empty.
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }

        // Only amount and coupon amount discounts produce a device command. Other types are
        // logged, and the returned list then holds at most the pre-line.
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_COUPON_AMOUNT_DISCOUNT:
                cmdList.add(cmdCreatorItaly().createARTICLE_DISCOUNT(description, Long.toString(adjustment)));
                break;
            default:
                logger.warn("preparePrintRecItemAdjustment(): Warning - unsupported adjustment type: %d", adjustmentType);
        }
        return cmdList;
    }

    /**
     * prepare a free print line on the fiscal receipt before the total
     */
    protected List<EscSequence> prepareFreePrintBeforeTotal(String printLine) {
        return prepareFreePrintOnFiscalReceipt(printLine, 2);
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemCmds(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, String preLine, String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // The order is pre-line, sale line, then post-line; empty or null pre-lines and post-lines
        // add no command.
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        cmdList.add(cmdCreatorItaly().createARTICLE_SELL(description, Long.toString(price)));
        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(int adjustmentType, String description, long mfcAmount, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // Uses the same discount command as item adjustments, but with the amount already in MFC
        // units as passed in.
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_COUPON_AMOUNT_DISCOUNT:
                cmdList.add(cmdCreatorItaly().createARTICLE_DISCOUNT(description, Long.toString(mfcAmount)));
                break;
            default:
                logger.warn("preparePrintRecSubtotalAdjustment(): Warning - unsupported adjustment type: %d", adjustmentType);
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(int adjustmentType, long mfcAmount, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_COUPON_AMOUNT_DISCOUNT:
                // This void path gets no description parameter, so a single space is sent in its
                // place.
                cmdList.add(cmdCreatorItaly().createARTICLE_DISCOUNT_VOID(" ", Long.toString(mfcAmount)));  // blank description
                break;
            default:
                logger.warn("preparePrintRecSubtotalAdjustVoidCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecTotalChangeDueCmds(long totalValue, long accumulatedPayment, String description) {
        // Change due is the accumulated payment minus the total: a total of 1500 and payment of
        // 2000 print as 5,00 beside the description.
        long changeDueValue = accumulatedPayment - totalValue;
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        cmdList.addAll(prepareAmountFreePrintLine(description, changeDueValue));
        return cmdList;
    }

    @Override
    protected final String preparePredefinedChangeDueDescription() {
        return "Resto";
    }

    @Override
    protected List<EscSequence> preparePrintRecTotalCmds(long total, long actualPayment, String description) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // The total line always comes first. A payment line follows only for a nonzero
        // actualPayment, so a zero payment prints just the total.
        cmdList.add(cmdCreatorItaly().createTOTAL_LINE(Long.toString(total)));
        if (actualPayment != 0) {
            cmdList.addAll(prepareAmountFreePrintLine(description, actualPayment));
        }
        return cmdList;
    }

    @Override
    protected List<EscSequence> preparePrintRecTotalPaymentCmds(long total, long accumulatedPayment, long actualPayment, String paymentDescription) {
        // write a free print line with specified paymentDescription right adjusted with actualPayment
        return prepareAmountFreePrintLine(paymentDescription, actualPayment);
    }

    /**
     * create restricted free print line, containing description aligned left and amount aligned right
     */
    protected List<EscSequence> prepareAmountFreePrintLine(String description, long amount) {
        // Builds the amount as units, a comma and two cent digits from the absolute values, with a
        // leading minus for negatives. -1205 gives "-12,05", and -50 gives "-0,50" because -50 /
        // 100 is 0 and the sign is written separately.
        StringBuilder amountStrBuf = new StringBuilder();
        if (amount < 0) {
            amountStrBuf.append("-");
        }
        amountStrBuf.append(Math.abs(amount / 100L)).append(",");
        long modulo = Math.abs(amount % 100);
        if (modulo == 0) {
            amountStrBuf.append("00");
        } else if (modulo < 10) {
            amountStrBuf.append("0").append(modulo);
        } else {
            amountStrBuf.append(modulo);
        }

        StringBuilder printLine = new StringBuilder();
        // Padding fills the line to exactly the restricted width. With width 20, "Contanti" (8)
        // and "-12,05" (6) get 6 spaces.
        int paddingLen = freePrintRestrictedLineWidth() - (description.length() + amountStrBuf.length());

        // When the text does not fit, the description is cut so one space still separates it from
        // the amount. With width 20, an 18-character description and a 6-character amount give
        // padding -4, which becomes -5, so 13 description characters plus space plus amount make
        // 20.
        if (paddingLen <= 0) {
            paddingLen--; // at least one space
            printLine.append(description.substring(0, description.length() + paddingLen)).append(" ").append(amountStrBuf);
        } else {
            printLine.append(description);
            for (int i = 0; i < paddingLen; i++) {
                printLine.append(" ");
            }
            printLine.append(amountStrBuf);
        }
        // Only checked when the JVM runs with assertions enabled.
        assert printLine.length() == freePrintRestrictedLineWidth() : "assertion (printLine.length() == PRINT_LINE_WIDTH) failed";

        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        cmdList.add(cmdCreatorItaly().createFREEPRINT_RESTRICTED(printLine.toString()));
        return cmdList;
    }

    /**
     * Package-private, so only subclasses in this package can supply the width used by
     * prepareAmountFreePrintLine.
     */
    abstract int freePrintRestrictedLineWidth();

    @Override
    protected final List<EscSequence> preparePrintRecVoidCmds(String description) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
        // The description is printed as a restricted free-print line before the command that voids
        // the whole receipt.
        cmdList.addAll(prepareFreePrintBeforeTotal(description));
        cmdList.add(cmdCreatorItaly().createSPECIAL_ALL_VOID());
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecWeightItemCmds(String description, long price, int quantity, int vatInfo, long unitPrice, String unitName, String scaleLine, String preLine, String postLine, long uposUnitPrice) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // The scale line is always added after the pre-line and before the sale command, with no
        // null or empty check as the pre-line and post-line have.
        cmdList.addAll(prepareFreePrintBeforeTotal(scaleLine));
        cmdList.add(cmdCreatorItaly().createARTICLE_SELL(description, Long.toString(price)));
        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintXReportCmds() {
        // X reports are not printed
        return null;
    }

    @Override
    protected List<EscSequence> preparePrintRecRefundCmds(String description, long mfcAmount, int vatInfo, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // A refund is sent as a credit article for the given MFC amount.
        cmdList.add(cmdCreatorItaly().createARTICLE_CREDIT(description, Long.toString(mfcAmount)));
        return cmdList;
    }

    @Override
    protected List<EscSequence> preparePrintRecRefundVoidCmds(String description, long mfcAmount, int vatInfo, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // a refund is voided by selling the same amount again
        cmdList.add(cmdCreatorItaly().createARTICLE_SELL(description, Long.toString(mfcAmount)));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareSubtotalCommands(long amount, String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // The subtotal line comes first and the optional post-line after it.
        cmdList.add(cmdCreatorItaly().createSUBTOTAL_LINE(Long.toString(amount)));
        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
        }
        return cmdList;
    }

    @Override
    protected final EscSequence prepareVATTableSetCmd(String[] vatTable) {
        return null; // we don't support VatTableCxx property
    }

    @Override
    protected final List<EscSequence> preparePrintItemAdjustmentVoidCmds(String description, int adjustmentType, long adjustment, int vatInfo, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // Mirrors preparePrintRecItemAdjustmentCmds: the discount-void command for the two
        // amount-discount types, and a logged warning for any other type.
        switch (adjustmentType) {
            case FPTR_AT_AMOUNT_DISCOUNT:
            case FPTR_AT_COUPON_AMOUNT_DISCOUNT:
                cmdList.add(cmdCreatorItaly().createARTICLE_DISCOUNT_VOID(description, Long.toString(adjustment)));
                break;
            default:
                logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d", adjustmentType);
        }
        return cmdList;
    }


    @Override
    protected final int readVatRate(int vatID) throws JposException {
        return 0;
    }

    @Override
    protected final boolean scaleLineBuildingRequired() {
        return true;
    }

    /**
     * Read live from the MFC fiscal status, not from a cached field.
     */
    @Override
    protected final boolean fiscalDayOpened() {
        return cmdProcessor().mfc().fiscalStatus().dayOpened();
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws JposException {
        switch (command) {
            case 1201: // erase all images
                cmdProcessor().processSynchron(PrinterSeqCreatorTH230.createIMAGE_ERASE_ALL());
                break;

            case 1202: // load an image
                // The object argument must hold the image file name and the file must exist;
                // data[0] holds the image number. The image number is turned into the key code
                // pair used by the erase and load commands.
                String imageName = checkAndExtractStringFromDirectIOArgument(command, object);
                checkFileExists(imageName);
                if (data == null || data.length < 1) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO: type int[1] expected for parameter <data> in LOAD_IMAGE");
                }
                if (!PrinterSeqCreatorTH230.isValidBitmapNumber(data[0])) {
                    throw new JposException(JPOS_E_ILLEGAL, "directIO: LOAD_IMAGE: image number " + data[0] + " is too small or too big");
                }
                short[] keyCodePair = PrinterSeqCreatorTH230.keyCode(data[0]);
                POSPrinterImage printerImage = new THFPrinterImage(imageName, keyCodePair[0], keyCodePair[1], logger);
                byte[] eraseCmd = printerImage.buildImageEraseCmd();
                byte[] loadCmd = printerImage.buildImageLoadCmd();
                byte[] printCmd = printerImage.buildImageReferencePrintCmd();
                // Runs only when warnings are logged. It compares the generated print command byte
                // by byte with the UPOS escape "ESC|<n>B" after replacement, stops at the shorter
                // of the two, and logs each position that differs. The print command is used for
                // nothing else.
                if (logger.isWarnEnabled()) {
                    String cmdPrint = cmdCreator().uposEscapeSeqReplacer().replace("\u001B|" + data[0] + "B");
                    for (int i = 0; i < printCmd.length && i < cmdPrint.length(); i++) {
                        if ((printCmd[i] & 0xFF) != (cmdPrint.charAt(i) & 0xFF)) {
                            logger.warn("WARNING: created image print command differ from native image print command at position" + "%d", i);
                        }
                    }
                }

                // The image slot is erased before loading, and both commands are processed
                // synchronously in this order in one call.
                List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
                cmdList.add(PrinterSeqCreatorTH230.createIMAGE_ERASE(eraseCmd));
                cmdList.add(PrinterSeqCreatorTH230.createIMAGE_LOAD(loadCmd));
                cmdProcessor().processSynchron(cmdList);
                break;

            default:
                // Every other command code, including 1201's neighbours, falls through to the
                // superclass handler.
                super.directIO(command, data, object);
        }
    }


    @Override
    public void getData(int dataItems, int[] optArgs, String[] data) throws JposException {
        // Only delegates; the Italian data items are resolved in readData.
        super.getData(dataItems, optArgs, data);
    }

    @Override
    protected String readData(int dataItems, int[] optArgs, int contractorID) throws JposException {
        // Most supported items read a totalizer with fixed arguments. Items answered with a
        // constant "0" need no device call. Known but unsupported items throw JPOS_E_ILLEGAL, and
        // unlisted numbers such as 3 or 7 throw JPOS_E_FAILURE.
        switch (dataItems) {
            case 1: return readTotalizer(0, 1, 3, 3);
            case 2: return readTotalizer(0, 1, 2, 3);
            case 4: throw new JposException(JPOS_E_ILLEGAL, "not supported");
            case 5: return readTotalizer(0, 7, 2, 3);
            case 6: throw new JposException(JPOS_E_ILLEGAL, "not supported");
            case 8: return readTotalizer(0, 1, 4, 3);
            case 9: {
                // Sends MFC_INFO without the usual error check; lastESCsAnswer takes the last ESC
                // answer and uses the given message if none is found.
                List<MFC.Answer> answerList = cmdProcessor().processSynchronWithoutErrorCheck(cmdCreator().createMFC_INFO());
                MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(PRINTER_ID) failed");
                // The answer needs at least 50 bytes because bytes 42 to 49 are copied as eight
                // characters, each byte read as unsigned.
                if (answer.answerLength() >= 50) {
                    StringBuilder result = new StringBuilder(12);
                    for (int i = 42; i <= 49; i++) {
                        result.append((char) (answer.answerByte(i) & 0xFF));
                    }
                    return result.toString();
                }
                else {
                    throw new JposException(JPOS_E_FAILURE, "getData(PRINTER_ID): wrong answer for MFC_INFO (too small)");
                }
            }
            case 10: return readFirmwareVersion().toString();
            case 11: throw new JposException(JPOS_E_ILLEGAL, "not supported");
            case 12: throw new JposException(JPOS_E_ILLEGAL, "not supported");
            case 15: return "0";
            case 18:
            case 19:
            case 22: return "0";
            case 21:
            case 23:
            case 25: throw new JposException(JPOS_E_ILLEGAL, "not supported");
            case 26: throw new JposException(JPOS_E_ILLEGAL, "due to CapPredefinedPaymentLines is false");
            case 27: throw new JposException(JPOS_E_ILLEGAL, "not supported");

            default: throw new JposException(JPOS_E_FAILURE, "getData(): unknown dataItem constant: " + dataItems);
        }
    }

    @Override
    protected List<EscSequence> prepareSetCurrencyCmds(int newCurrency) {
        // Returns the shared empty list rather than null, so the caller gets no commands to send.
        return EMPTY_CMD_LIST;
    }

    @Override
    protected boolean hasDocStationSupport() {
        return false;
    }

    @Override
    protected String[] initVATTable(int numVatRates) {
        // Every rate starts as "0000"; a count of zero gives an empty array.
        String[] vatTable = new String[numVatRates];
        // initially the list is filled with 0000
        for (int i = 0; i < vatTable.length; i++) {
            vatTable[i] = "0000";
        }
        return vatTable;
    }

    @Override
    protected List<EscSequence> preparePrintRecItemRefundCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo, long mfcUnitAmount, String unitName, String preLine) {
        // Quantity, unit amount and unit name are dropped: an item refund prints like a plain
        // refund for its total MFC amount.
        return preparePrintRecRefundCmds(description, mfcAmount, vatInfo, preLine);
    }

    @Override
    protected List<EscSequence> preparePrintRecItemRefundVoidCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo, long mfcUnitAmount, String unitName) {
        // Passes a null pre-line, so only the sale command that cancels the refund is produced.
        return preparePrintRecRefundVoidCmds(description, mfcAmount, vatInfo, null);
    }

    @Override
    protected List<EscSequence> preparePrintRecWeightItemRefundCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo, long mfcUnitAmount, String unitName, String scaleLine, String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // As for weight sales, the scale line is printed unconditionally, but here before a credit
        // article instead of a sale.
        cmdList.addAll(prepareFreePrintBeforeTotal(scaleLine));
        cmdList.add(cmdCreatorItaly().createARTICLE_CREDIT(description, Long.toString(mfcAmount)));
        return cmdList;
    }

    @Override
    protected List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo, long mfcUnitAmount, String unitName, String scaleLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // This variant has no pre-line parameter, so it starts with the scale line, then sells the
        // amount to cancel the refund.
        cmdList.addAll(prepareFreePrintBeforeTotal(scaleLine));
        cmdList.add(cmdCreatorItaly().createARTICLE_SELL(description, Long.toString(mfcAmount)));
        return cmdList;

    }

    @Override
    protected List<EscSequence> preparePrintRecItemVoidCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo, long mfcUnitPrice, String unitName, String preLine, String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // Voids the item with a dedicated void command for the MFC amount, framed by optional
        // pre-lines and post-lines like a sale.
        cmdList.add(cmdCreatorItaly().createARTICLE_VOID(description, Long.toString(mfcAmount)));
        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
        }
        return cmdList;
    }

    @Override
    protected List<EscSequence> preparePrintRecWeightItemVoidCmds(String description, long mfcAmount, int mfcQuantity, int vatInfo, long mfcUnitPrice, String unitName, String scaleLine, String preLine, String postLine, long uposUnitPrice) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if ((preLine != null) && (preLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(preLine));
        }
        // The same order as a weight sale, with the void command in place of the sale: pre-line,
        // scale line, void, post-line.
        cmdList.addAll(prepareFreePrintBeforeTotal(scaleLine));
        cmdList.add(cmdCreatorItaly().createARTICLE_VOID(description, Long.toString(mfcAmount)));
        if ((postLine != null) && (postLine.length() > 0)) {
            cmdList.addAll(prepareFreePrintBeforeTotal(postLine));
        }
        return cmdList;
    }

    @Override
    public boolean getCapTrainingMode() throws JposException {
        return true;
    }

    @Override
    protected List<EscSequence> prepareBeginTrainingCmds() {
        // A single command switches training mode on; prepareEndTrainingCmds switches it off.
        List<EscSequence> cmds = new ArrayList<EscSequence>(1);
        cmds.add(cmdCreatorItaly().createTRAINING_BEGIN());
        return cmds;
    }

    @Override
    protected List<EscSequence> prepareEndTrainingCmds() {
        List<EscSequence> cmds = new ArrayList<EscSequence>(1);
        cmds.add(cmdCreatorItaly().createTRAINING_END());
        return cmds;
    }

    @Override
    protected boolean isSupportedDateType(int dateType) {
        // Only the four listed date type codes are accepted; any other value is rejected.
        switch (dateType) {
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
    protected String queryFiscalDayStartDateTime() throws JposException {
        // Twelve zeros, the same length as the 12-character date/time strings built by
        // mapMfcDateTimeToUPOSDateTime.
        return "000000000000";
    }
}
