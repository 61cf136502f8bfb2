package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import java.util.ArrayList;
import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.FiscalPrinterService113;

public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

    /**
     * UDM variants of a command are its base number plus this offset. For example,
     * DIRECTIO_SET_ARTICLE_LIST 103 becomes 10103. Base numbers must stay below 10000 so the two
     * ranges cannot collide.
     */
    protected static final int UDM_DIRECTIO_OFFSET = 10000;

    /**
     * command constants
     */
    protected static final int DIRECTIO_GET_MFC_ERROR = 1;
    protected static final int DIRECTIO_GET_CONFIGURATION = 2;
    protected static final int MAKE_SOFT_COPY = 3;

    protected static final int DIRECTIO_SET_CURRENCY_CHANGE_DATE = 101;
    protected static final int DIRECTIO_SET_INVOICE_RANGE = 102;
    protected static final int DIRECTIO_SET_ARTICLE_LIST = 103;
    protected static final int DIRECTIO_SET_ARTICLE_LIST_UDM = DIRECTIO_SET_ARTICLE_LIST + UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_SET_ARTICLE_LIST_VOID = 104;
    protected static final int DIRECTIO_SET_ARTICLE_LIST_PRICE = 105;
    protected static final int DIRECTIO_SET_ARTICLE_LIST_PRICE_UDM = DIRECTIO_SET_ARTICLE_LIST_PRICE+ UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_SET_DEPARTMENT_LIST = 106;
    protected static final int DIRECTIO_SET_DEPARTMENT_LIST_UDM = DIRECTIO_SET_DEPARTMENT_LIST + UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_SET_DEPARTMENT_LIST_VOID = 107;
    protected static final int DIRECTIO_SET_SERVICE_COMPANY = 108;
    protected static final int DIRECTIO_SET_DOCUMENT_LINE_FEED_BEFORE_CANCELLATION = 109;
    protected static final int DIRECTIO_SET_TIME_ZONE = 110;
    protected static final int DIRECTIO_SET_PAYMENT_LIST = 111;
    protected static final int DIRECTIO_SET_PAYMENT_LIST_VOID = 112;
    protected static final int DIRECTIO_SET_TAX_TERMINAL_MODE = 113;

    protected static final int DIRECTIO_GET_DATE_FIRST_RECEIPT = 201;
    protected static final int DIRECTIO_GET_DATE_FIRST_RECEIPT_UDM = DIRECTIO_GET_DATE_FIRST_RECEIPT + UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_GET_CURRENCY_CHANGE_DATE = 202;
    protected static final int DIRECTIO_GET_INVOICE_RANGE = 203;
    protected static final int DIRECTIO_GET_ARTICLE_LIST = 204;
    protected static final int DIRECTIO_GET_ARTICLE_LIST_UDM = DIRECTIO_GET_ARTICLE_LIST + UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_GET_DEPARTMENT_LIST = 205;
    protected static final int DIRECTIO_GET_DEPARTMENT_LIST_UDM = DIRECTIO_GET_DEPARTMENT_LIST + UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_GET_HEADER = 206;
    protected static final int DIRECTIO_TOGGLE_CUMMULATED_TOTALIZERS = 207;
    protected static final int DIRECTIO_GET_PAYMENT_LIST = 208;
    protected static final int DIRECTIO_GET_RECEIPT_PAYMENT = 209;
    protected static final int DIRECTIO_GET_DAY_PAYMENT = 210;
    protected static final int DIRECTIO_GET_DAY_DRAWER_CONTENT = 211;

    protected static final int DIRECTIO_DAY_OPEN_RECEIPT_PRINT_REQUIRED = 301;

    protected static final int DIRECTIO_RECEIPT_TYPE_REQUEST = 401;
    protected static final int DIRECTIO_LAST_TICKET_STATUS = 402;
    protected static final int DIRECTIO_LAST_TICKET_STATUS_UDM = DIRECTIO_LAST_TICKET_STATUS+ UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_INVOICE_CUSTOMER_DATA = 403;
    protected static final int DIRECTIO_SET_PAPER_NEAR_END_RECEIPT_COUNTER = 404;
    protected static final int DIRECTIO_ARTICLE_COUPON_TOGGELING = 501;
    protected static final int DIRECTIO_ARTICLE_SERVICE_TOGGELING = 502;
    protected static final int DIRECTIO_USE_ARTICLE_LIST_INDEX = 503;
    protected static final int DIRECTIO_USE_DEPARTMENT_LIST_INDEX = 504;

    protected static final int DIRECTIO_PREPARE_PAYMENT = 601;
    protected static final int DIRECTIO_FORCE_DOC_TOTAL_POPULATION = 602;

    protected static final int DIRECTIO_CURRENCY_CHANGE_RATE_POSTLINE = 701;

    protected static final int DIRECTIO_REGISTER_CASH_DRAWER_CONTENT = 801;
    protected static final int DIRECTIO_GET_FISCALIZATION_INFO = 802;
    protected static final int DIRECTIO_WRITE_AEE_LOG_FILES = 803;
    protected static final int DIRECTIO_GET_AEE_STATUS = 804;
    protected static final int DIRECTIO_MAKE_PAIRING = 805;
    protected static final int DIRECTIO_CHECK_PAIRING = 806;
    protected static final int DIRECTIO_GENERIC_REC_DESCRIPTION = 807;    
    protected static final int DIRECTIO_SET_CASH_DRAWER_BALANCE_TYPE = 808;
    protected static final int DIRECTIO_PRINT_AEE_LOG_FILES = 809;    
    protected static final int DIRECTIO_PRINT_SELFTEST = 810;
    protected static final int DIRECTIO_SET_PARTIAL_CUT = 811;

    protected static final int DIRECTIO_REPORT_BLOCK2BLOCK = 901;
    protected static final int DIRECTIO_REPORT_BLOCK2BLOCK_UDM = DIRECTIO_REPORT_BLOCK2BLOCK+ UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_REPORT_TOTAL_EOD2EOD = 902;
    protected static final int DIRECTIO_REPORT_TOTAL_EOD2EOD_UDM = DIRECTIO_REPORT_TOTAL_EOD2EOD + UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_REPORT_MD_DATE2DATE = 903;
    protected static final int DIRECTIO_REPORT_MD_DATE2DATE_UDM = DIRECTIO_REPORT_MD_DATE2DATE+ UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_REPORT_MD_EOD2EOD = 904;
    protected static final int DIRECTIO_REPORT_MD_EOD2EOD_UDM = DIRECTIO_REPORT_MD_EOD2EOD+ UDM_DIRECTIO_OFFSET;
    
    protected static final int DIRECTIO_TEST_GET_TKD_INFO = 1001;
    protected static final int DIRECTIO_TEST_GET_TKD_INFO_UDM = DIRECTIO_TEST_GET_TKD_INFO + UDM_DIRECTIO_OFFSET;

    protected static final int DIRECTIO_EJ_GET_SIZE = 1101;
    protected static final int DIRECTIO_EJ_GET_FREE_SPACE = 1102;
    protected static final int DIRECTIO_EJ_GET_FREE_SPACE_UDM = DIRECTIO_EJ_GET_FREE_SPACE+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_REPRINT_TICKET2TICKET_BY_DATE = 1103;
    protected static final int DIRECTIO_EJ_REPRINT_TICKET2TICKET_BY_DATE_UDM = DIRECTIO_EJ_REPRINT_TICKET2TICKET_BY_DATE+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_INIT = 1104;
    protected static final int DIRECTIO_EJ_REPRINT_TICKET2TICKET_BY_SESSION = 1105;
    protected static final int DIRECTIO_EJ_REPRINT_TICKET2TICKET_BY_SESSION_UDM = DIRECTIO_EJ_REPRINT_TICKET2TICKET_BY_SESSION+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE = 1106;
    protected static final int DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE_UDM = DIRECTIO_EJ_GET_EOD_NUMBER_BY_DATE+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_REPRINT_SESSION = 1107;
    protected static final int DIRECTIO_EJ_SET_COMPRESSION_MODE = 1108;
    protected static final int DIRECTIO_EJ_SET_COMPRESSION_MODE_UDM = DIRECTIO_EJ_SET_COMPRESSION_MODE+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_GET_COMPRESSION_MODE = 1109;
    protected static final int DIRECTIO_EJ_GET_COMPRESSION_MODE_UDM = DIRECTIO_EJ_GET_COMPRESSION_MODE+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_VERIFY_FILE = 1110;
    protected static final int DIRECTIO_EJ_READ_FILE = 1111;
    protected static final int DIRECTIO_EJ_GET_STATUS = 1112;
    protected static final int DIRECTIO_EJ_GET_STATUS_UDM = DIRECTIO_EJ_GET_STATUS+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_GET_EJ_FILE_PATH = 1113;
    protected static final int DIRECTIO_EJ_SET_LIMITS = 1114;
    protected static final int DIRECTIO_EJ_SET_LIMITS_UDM = DIRECTIO_EJ_SET_LIMITS+UDM_DIRECTIO_OFFSET;
    protected static final int DIRECTIO_EJ_GET_MEDIUM_INFO = 1115;
    protected static final int DIRECTIO_EJ_GET_LAST_MEDIUM_INFO = 1116;
    protected static final int DIRECTIO_EJ_GET_ACCESS_MODE = 1117;
    protected static final int DIRECTIO_EJ_GET_TICKET_NUMBER = 1118;
    protected static final int DIRECTIO_EJ_REPRINT_EJMEM_SUMMARY = 1120;
    protected static final int DIRECTIO_EJ_REPRINT_CONTENT_EOD2EOD = 1121;
    protected static final int DIRECTIO_EJ_REPRINT_LAST_TRACK = 1122;
    protected static final int DIRECTIO_EJ_GET_EOD_RANGE = 1123;

    protected static final int DIRECTIO_ERASE_ALL_IMAGES = 1201;
    protected static final int DIRECTIO_LOAD_IMAGE = 1202;
    protected static final int DIRECTIO_MAP_IMAGE_KEY = 1203;

    protected static final int DIRECTIO_SET_DOCUMENT_TYPE = 1401;

    /**
     * DirectIO event numbers
     */
    protected static final int DIRECTIOEVENT_EJ_OK = 1100;
    /**
     * These event numbers have the same values as the EJ command codes 1101 to 1103, so events and
     * commands must never be compared against each other.
     */
    protected static final int DIRECTIOEVENT_EJ_NEARLY_FULL = 1101;
    protected static final int DIRECTIOEVENT_EJ_FULL = 1102;
    protected static final int DIRECTIOEVENT_EJ_ERROR = 1103;

    protected static final String HOST_STATION = "16";

    private final WNLogger logger;

    private static final String SOFT_COPY_XSLT_FILE = "mfSoftCopy.xslt";
    /**
     * Resolves to "com/wn/retail/jpos113/fiscal/mfSoftCopy.xslt", i.e. the package path followed
     * by the file name.
     */
    private static final String SOFT_COPY_XSLT_PATH = "com/wn/retail/jpos113/fiscal/" + SOFT_COPY_XSLT_FILE;
    protected String softCopyFileName = null;
    protected boolean performSoftCopy = false;

    /**
     * A single shared instance handed to every caller. Anything added to it would be seen by all
     * users, so treat it as read-only.
     */
    public static final List<EscSequence> EMPTY_CMD_LIST = new ArrayList<>(0);

    private static final String SCALE_LINE_PLACEHODER_NAME_UNIT_PRICE = "unitPrice";
    private static final String SCALE_LINE_PLACEHODER_NAME_QUANTITY = "quantity";
    private static final String SCALE_LINE_PLACEHODER_NAME_UNIT_NAME = "unitName";

    static final int OPEN = 1;
    static final int CLAIMED = 2;
    static final int ENABLED = 3;
    private boolean deviceEnabled = false;
    private int powerNotify = 0;
    private int powerState = JposConst.JPOS_PS_UNKNOWN;
    private int dateType = 4;
    private int printerState = FiscalPrinterConst.FPTR_PS_MONITOR;
    private int fiscalReceiptStation = 1;
    private int actualCurrency = 0;
    private int fiscalReceiptType = 4;
    /**
     * Field initializers run in declaration order, so fiscalReceiptType must stay declared above
     * this line for both to start at the same value.
     */
    private int lastFiscalReceiptType = fiscalReceiptType;
    private boolean duplicateReceipt = false;
    private int messageType = 24;
    private int slipSelection = 1;
    private String predefinedPaymentLines = "";
    private AsyncErrorStatus asyncError = AsyncErrorStatus.NO_ASYNC_ERROR;
    private boolean trainingModeActive = false;

    /**
     * configuration keys
     */
    static final String CONF_KEY_METRIC_UNIT_NAMES = "MetricUnitNames";
    static final String CONF_KEY_COMPORT = "port";
    static final String CONF_KEY_SCALE_LINE_PATTERN = "ScaleLinePattern";
    static final String CONF_KEY_CODEPAGE_MAPPING = "codePageMapping";
    static final String CONF_KEY_NO_FW_CHECK = "FirmwareCheck";
    static final String CONF_KEY_SOFT_COPY_XSLT_PATH = "SoftCopyXSLTPath";
    static final String CONF_KEY_NORMALIZE_TOTALIZERS = "TotalizerNormalization";
    static final String CONF_KEY_QUANTITY_LINE_PRINTING = "quantityLinePrinting";
    static final String CONF_KEY_RESERVED_WORD_AS_PATTERN = "reservedWordAsPattern";
    static final String CONF_KEY_PARTIAL_CUT = "partialCutPercentage";
    static final String CONF_SPECIFIC_PROTOCOL_TIMEOUTS = "specificProtocolTimeouts";
    static final String CONF_RESYNC_ON_ZREPORT_TIMEOUT = "resyncOnPrintZReportTimeout";

    /**
     * configured values
     */
    private String configuredMetricUnitNames = "";
    private int configuredCOMPort = 0;
    private String configuredScaleLinePattern = "";
    private boolean configuredFirmwareCheck = true;
    private String configuredXsltFilePath = null;
    private boolean configuredNormalizeTotalizers = true;
    private boolean configuredQuantityLinePrinting = false;
    protected boolean configuredReservedWordAsPattern = false;

    private boolean configRetrySynchronizationOnPrintZReportTimeout = false;

    private FirmwareVersion firmwareVersion = null;
    private PrinterType printerType = null;
    private FiscalHeader fiscalHeader = null;
    private FiscalTrailer fiscalTrailer = null;

    protected abstract boolean hasEJ();

    /**
     * A subclass whose hasEJ() returns true must override this. Otherwise the call fails instead
     * of returning null. Callers get null only when there is no EJ.
     */
    protected ElectronicJournal electronicJournal() {
        if(hasEJ())
            throw new UnsupportedOperationException("electronicJournal() is not implemented but hasEJ() returns true");
        return null;
    }

    protected abstract boolean hasDocStationSupport();

    /**
     * Same contract as electronicJournal(). Overriding is required whenever hasDocStationSupport()
     * returns true, and null is returned only without doc station support.
     */
    protected DocStation docStation() {
        if(hasDocStationSupport())
            throw new UnsupportedOperationException("docStation() is not implemente but hasDocStationSupport is true");
        return null;
    }

    protected WNFiscalPrinter(String loggerBaseName) {
        // The logger name is built from the base name and this class's simple name, not the
        // subclass's, so all subclasses share the WNFiscalPrinter suffix.
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinter.class.getSimpleName());
    }

    protected WNFiscalPrinter(WNLogger logger) {
        this.logger = logger;
    }

    private MFC mfc = null;

    private CmdProcessor cmdProcessor = null;


    protected final CmdProcessor cmdProcessor() {
        return cmdProcessor;
    }

    /**
     * Final, so this one object is kept for the lifetime of the service. It starts as a four-byte
     * status with every byte zero until a real status is stored.
     */
    private final MFC.PrinterStatus lastPrinterStatus = new MFC.PrinterStatus(new byte[]{0, 0, 0, 0});

    protected final FirmwareVersion firmwareVersion() {
        return firmwareVersion;
    }

    protected final PrinterType printerType() {
        return printerType;
    }

    protected final int fiscalReceiptStation() {
        return fiscalReceiptStation;
    }

    protected final int actualCurrency() {
        return actualCurrency;
    }

    /**
     * Reads a field declared further down. Instance fields are initialised before any method can
     * run, so this returns 3 until it is changed.
     */
    protected final int contractorId() {
        return contractorId;
    }

    protected final int dateType() {
        return dateType;
    }

    protected final int fiscalReceiptType() {
        return fiscalReceiptType;
    }

    private boolean printRecVoidHasBeenCalledBefore = false;

    private static final int MFC_ERR_CMD_WRONG_ORDER = 82;

    /**
     * properties
     */
    private boolean claimed = false;

    protected long currentReceiptTotal() {
        return currentReceiptTotal;
    }

    protected abstract void processDirectIOEvent(MFC.FiscalStatus fiscalStatus);

    protected abstract void processDirectIOEvent(MFC.PrinterStatus printerStatus);

    protected int currentTimeZone = 1;
    private String additionalHeader = null;
    private String additionalTrailer = null;
    private String changeDue = null;
    private int contractorId = 3;
    private boolean checkTotal = true;
    private int totalizerType = 2;
    private String postLine = null;
    private String preLine = null;
    private String[] vatTable;
    private long currentReceiptTotal = 0L;
    private String posID = null;
    private String cashierID = null;
    private String storeFiscalID = null;
    private int partialCutValue = 100;

    protected final int partialCutValue() {
        return partialCutValue;
    }

    /**
     * By default the supported range spans every firmware version, so no version is rejected
     * unless a subclass narrows these bounds.
     */
    protected FirmwareVersion oldestSupportedFirmwareVersion = FirmwareVersion.OldestFirmwareVersionAtAll;
    protected FirmwareVersion youngestSupportedFirmwareVersion = FirmwareVersion.YoungestFirmwareVersionAtAll;

    protected String checkHealthResult = null;

    private int fiscalStateBeforeFiscalDocument;


    /**
     * Checked in this order, and only the first matching condition raises. A blocked printer also
     * moves printerState to FPTR_PS_LOCKED before throwing JPOS_E_EXTENDED with
     * JPOS_EFPTR_TECHNICAL_ASSISTANCE. The two interruption cases throw JPOS_E_FAILURE and leave
     * the state alone. mfc must be set before this is called.
     */
    protected final void checkSpecialErrorSituations() throws JposException {
        if (mfc.fiscalStatus().blocked()) {
            makePrinterStateTransition(FiscalPrinterConst.FPTR_PS_LOCKED);
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_TECHNICAL_ASSISTANCE);
        } else if (mfc.fiscalStatus().cmdInterrupted()) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "command has been interrupted and has to be restarted - call clearError()");
        } else if (mfc.fiscalStatus().printoutInterrupted()) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "fiscal receipt has been interrupted and has to be canceled - call clearError()");
        }
    }

    /**
     * Check methods
     */
    private void makePrinterStateTransition(int wantedTargetState) {
        // Never throws. A rejected transition leaves printerState unchanged and is only visible in
        // the debug log, so callers that need the new state must check it themselves, e.g. with
        // checkState. A blocked fiscal status forces FPTR_PS_LOCKED whatever state was wanted.
        int newPrinterState = printerState;
        String rejectionReason = "no reason found";

        // check for not recoverable state situation
        if (mfc.fiscalStatus().blocked()) {
            newPrinterState = FiscalPrinterConst.FPTR_PS_LOCKED;
            rejectionReason = "fiscal printer blocked";
        } else {
            // entering and leaving the fiscal document state is always accepted
            if ((wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT && printerState != wantedTargetState) || printerState == FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT) {
                newPrinterState = wantedTargetState;
            } else {
                // check valid transitions
                switch (printerState) {
                    case FiscalPrinterConst.FPTR_PS_MONITOR:
                        // From monitor, the fiscal receipt state is entered only when the printer
                        // reports an opened receipt. Total and ending cannot be reached directly,
                        // and every other target is accepted.
                        if (wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT && !mfc.fiscalStatus().receiptOpended()) {
                            rejectionReason = "not opened receipt";
                        } else if (wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL || wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING) {
                            rejectionReason = "not allowed transition";
                        } else {
                            newPrinterState = wantedTargetState;
                        }
                        break;
                    case FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT:
                        if (wantedTargetState == printerState || wantedTargetState == FiscalPrinterConst.FPTR_PS_MONITOR || wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL || wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING) {
                            newPrinterState = wantedTargetState;
                        }
                        // The reason is set even when the transition succeeded. It is only logged
                        // when the wanted and resulting states differ, so this is harmless.
                        rejectionReason = "not allowed transition";
                        break;
                    case FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL:
                        if (wantedTargetState == printerState || wantedTargetState == FiscalPrinterConst.FPTR_PS_MONITOR || wantedTargetState == FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING) {
                            newPrinterState = wantedTargetState;
                        }
                        rejectionReason = "not allowed transition";
                        break;
                    case FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_ENDING:
                    case FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT:
                    case FiscalPrinterConst.FPTR_PS_FIXED_OUTPUT:
                    case FiscalPrinterConst.FPTR_PS_ITEM_LIST:
                    case FiscalPrinterConst.FPTR_PS_NONFISCAL:
                    case FiscalPrinterConst.FPTR_PS_REPORT:
                        if (wantedTargetState == printerState || wantedTargetState == FiscalPrinterConst.FPTR_PS_MONITOR) {
                            newPrinterState = wantedTargetState;
                        }
                        rejectionReason = "not allowed transition";
                        break;
                    // Once locked, every other target is refused and the state stays
                    // FPTR_PS_LOCKED.
                    case FiscalPrinterConst.FPTR_PS_LOCKED:
                        if (wantedTargetState != printerState) {
                            rejectionReason = "not allowed transition; fiscal printer is blocked";
                        }
                        break;
                    // An unrecognised current state accepts any target, so adding a new state
                    // value without a case here makes it fully permissive.
                    default:
                        logger.debug("unknown printer state %d", printerState);
                        newPrinterState = wantedTargetState;
                }
            }
        }

        // The state strings are built only when debug logging is on, and the assignment below
        // happens either way.
        if (logger.isDebugEnabled()) {
            if (newPrinterState != printerState) {
                logger.debug("PrinterState Transition from %s to %s", new Object[]{printerStateString(printerState), printerStateString(newPrinterState)});
            }
            if (wantedTargetState != newPrinterState) {
                logger.debug("transition from %s to %s rejected due to %s", new Object[]{printerStateString(printerState), printerStateString(wantedTargetState), rejectionReason});
            }
        }
        printerState = newPrinterState;
    }

    /**
     * check if minimum lifecycle conditions are met
     */
    protected void checkGlobalConstraints() throws JposException {
        // Checks run in this order and the first failure wins: closed, not claimed, not enabled,
        // busy. Processor state 1 is reported as closed and state 3 as busy.
        if(cmdProcessor().getState().is(1)) {
            throw new JposException(JposConst.JPOS_E_CLOSED, "device closed");
        }
        if(!claimed) {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed");
        }
        if(!deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "device not enabled");
        }
        // Busy is only reported in synchronous mode. In async mode a command may be queued while
        // another is running.
        if(!cmdProcessor.getAsyncMode() && cmdProcessor().getState().is(3)) {
            throw new JposException(JposConst.JPOS_E_BUSY, "device is busy");
        }
    }

    /**
     * check the lifecycle constraints up to the given level (OPEN, CLAIMED, ENABLED)
     */
    protected void checkGlobalPropertyConstraint(int status) throws JposException {
        // The levels are cumulative because OPEN < CLAIMED < ENABLED (1, 2, 3). For example,
        // CLAIMED checks closed and claimed but not enabled. A level below 1 checks nothing, and
        // unlike checkGlobalConstraints there is no busy check.
        if(status >= OPEN && cmdProcessor().getState().is(1))
            throw new JposException(JposConst.JPOS_E_CLOSED, "device closed");
        if(status >= CLAIMED && !claimed)
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device not claimed");
        if(status >= ENABLED && !deviceEnabled)
            throw new JposException(JposConst.JPOS_E_DISABLED, "device not enabled");
    }

    /**
     * check whether the printer is in the required state
     */
    protected void checkState(int requiredPrinterState) throws JposException {
        if(printerState != requiredPrinterState) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE,
                    "wrong fiscal printer state; state " + printerStateString(requiredPrinterState) +
                            " required but is in " + printerStateString(printerState));
        }
    }

    /**
     * The inverse of checkState: only the one given state is refused, and every other state
     * passes.
     */
    protected void checkNotState(int wrongPrinterState) throws JposException {
        if(printerState == wrongPrinterState) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE,
                    "wrong fiscal printer state; state " + printerStateString(wrongPrinterState) +
                            " is not allowed for this method call");
        }
    }

    /**
     * Passes if the current state matches any entry. An empty array always throws, with an empty
     * state list in the message.
     */
    protected void checkState(int[] allowedStates) throws JposException {
        for (int i = 0; i < allowedStates.length; i++) {
            if (printerState == allowedStates[i])
                return;
        }
        StringBuilder stateList = new StringBuilder();
        for (int i = 0; i < allowedStates.length; i++) {
            stateList.append(" ").append(printerStateString(allowedStates[i]));
        }
        throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_WRONG_STATE,
                "wrong fiscal printer state; only states" + stateList.toString() +
                        " allowed but is in " + printerStateString(printerState));
    }

}
