package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import com.wn.retail.jpos113base.utils.WNManifestReader;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.jar.Attributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.events.ErrorEvent;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService113;

/**
 * Base class of the fiscal printer services.
 *
 * Abstract base for the fiscal printer services. The public methods are final and follow one
 * order: capability checks, checkGlobalConstraints, checkState, sending commands, checking the
 * device's fiscal status, and only then the printer state transition. Subclasses supply the
 * command lists and the price, quantity and date mappings.
 *
 * UnifiedPOS implementation for fiscal printers.
 *
 * Base service for the fiscal printer. Subclasses supply the command building, trailer formatting
 * and firmware limits, while the JavaPOS state checks and the enable, claim and close order stay
 * here.
 *
 * Abstract base class of the fiscal printer services. <br/>
 * It provides generic functions which can be used for all fiscal printers.
 *
 * Base implementation of the FiscalPrinterService113 interface. It shall be
 * extended when concrete fiscal hardware devices get implemented to not
 * implement the UPOS interface from scratch.
 * 
 *
 * Abstract fiscal printer service for JavaPOS 1.13. This class validates arguments, maps UPOS
 * prices and quantities to the printer's formats, keeps a running receipt total and passes the
 * EscSequence lists built by subclasses to the command processor. Subclasses supply the
 * printer-specific commands and capabilities. Firmware and statistics functions always fail,
 * because their final capability getters return false.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener, JposConst, FiscalPrinterConst {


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

    /**
     * Final without an initializer, so every constructor must assign it. The configuration loaders
     * log through it.
     */
    private final WNLogger logger;

    private static final String SOFT_COPY_XSLT_FILE = "mfSoftCopy.xslt";
    /**
     * Resolves to "com/wn/retail/jpos113/fiscal/mfSoftCopy.xslt", i.e. the package path followed
     * by the file name.
     */
    private static final String SOFT_COPY_XSLT_PATH = "com/wn/retail/jpos113/fiscal/" + SOFT_COPY_XSLT_FILE;

	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// Instance members
	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// Filename for softcopy file
	protected String softCopyFileName = null;
	// true if softcopy should be performed - used in the subclasses
	protected boolean performSoftCopy = false;

    // ----------------------------------------
    // further practically used constants
    // ----------------------------------------

    /**
     * convenience constant for an empty esc sequence list
     */
    public static final List<EscSequence> EMPTY_CMD_LIST = new ArrayList<EscSequence>(0);

    private static final String SCALE_LINE_PLACEHODER_NAME_UNIT_PRICE = "unitPrice";
    private static final String SCALE_LINE_PLACEHODER_NAME_QUANTITY = "quantity";
    private static final String SCALE_LINE_PLACEHODER_NAME_UNIT_NAME = "unitName";

    static final int OPEN = 1;
    static final int CLAIMED = 2;
    static final int ENABLED = 3;
    private boolean deviceEnabled = false;
    private int powerNotify = 0;
    private int powerState = JposConst.JPOS_PS_UNKNOWN;

  /** The date type used in {@link #getDate(String[])}. */
  private int dateType = 4;

    /**
     * Starts at 1, which is MONITOR in printerStateString(). Setters that require monitor state
     * compare against this field.
     */
    private int printerState = 1;
    private int fiscalReceiptStation = 1;
    private int actualCurrency = 0;

  /** The last used fiscal receipt type. */
  private int fiscalReceiptType = 4;
    /**
     * Field initializers run in declaration order, so fiscalReceiptType must stay declared above
     * this line for both to start at the same value.
     */
    private int lastFiscalReceiptType = fiscalReceiptType;

  /** If <code>duplicateReceipt</code> is true,  the duplicate contents is already
    * buffered and available for printing on request. It can still be printed
    * until the next fiscal transaction has finished, but only once.
    * If <code>duplicateReceipt</code> is false then there is no buffered
    * transaction to print.
    * This attribute gets initialized with <code>false</code>. */
  private boolean duplicateReceipt = false;
    private int messageType = 24;
    private int slipSelection = 1;
    private String predefinedPaymentLines = "";
    private AsyncErrorStatus asyncError = AsyncErrorStatus.NO_ASYNC_ERROR;

  /** Indicates whether the training mode is active. */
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

	/** configured com port where the fiscal device is connected */
	private int configuredCOMPort = 0;
    private String configuredScaleLinePattern = "";

	/** flag whether the firmware check should be executed or not, default is true */
	private boolean configuredFirmwareCheck = true;
    private String configuredXsltFilePath = null;

  /** Flag for normalization of price based totalizers returned by
    * {@link #getTotalizer(int, int, String[])} respectively
    * {@link #getData(int, int[], String[])}. */
  private boolean configuredNormalizeTotalizers = true;

    /**
     * While false, isQuanitityLineNotRequired is true for every quantity, and printRecItemVoid
     * chooses its branch without the quantity line rule.
     */
    private boolean configuredQuantityLinePrinting = false;

    /**
     * Configured by property "reservedWordAsPattern" (value "YES").
     */
    protected boolean configuredReservedWordAsPattern = false;

    private boolean configRetrySynchronizationOnPrintZReportTimeout = false;

	/** firmware version of the connected fiscal printer, set while enabling */
	private FirmwareVersion firmwareVersion = null;

	/** printer type of the connected fiscal printer, set while enabling */
	private PrinterType printerType = null;

	/**
	 * Holds the fiscal header details.
	 */
	private FiscalHeader fiscalHeader = null;

	/**
	 * Holds the fiscal trailer details.
	 */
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

	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// MFC and Command Processing
	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	/**
	 * MFC to communicate with.
	 */
	private MFC mfc = null;

	/**
	 * Every print method calls this without a null check, so it must be set before any of them
	 * runs.
	 */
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

	/**
	 * A flag which indicates that printRecVoid() has been called before. So this flag can be used to determine whether
	 * we have a void receipt or not.
	 */
	private boolean printRecVoidHasBeenCalledBefore = false;

    private static final int MFC_ERR_CMD_WRONG_ORDER = 82;

    //// UPOS 1.13 Device Properties ////////////////////////////////////////////////

    private boolean claimed = false;

    protected long currentReceiptTotal() {
        return currentReceiptTotal;
    }

    protected abstract void processDirectIOEvent(MFC.FiscalStatus fiscalStatus);

    protected abstract void processDirectIOEvent(MFC.PrinterStatus printerStatus);

    protected int currentTimeZone = 1;
    private String additionalHeader = null;

  /** the an additional trailer, which will be printed on the end fiscal
    * receipt  */
  private String additionalTrailer = null;
    private String changeDue = null;

  /** The contractor ID used in readData and readTotalizer. */
  private int contractorId = 3;
    private boolean checkTotal = true;

  /** The totalizer type used in {@link #getTotalizer(int, int, String[])}. */
  private int totalizerType = 2;
    private String postLine = null;
    private String preLine = null;

	/** VAT table to store the vatTableValues after setVatValue() and send them */
	private String vatTable[];

    /**
     * total of the current receipt in MFC price units
     */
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
	
	/** youngest supported firmware version for the fiscal device */
	protected FirmwareVersion youngestSupportedFirmwareVersion = FirmwareVersion.YoungestFirmwareVersionAtAll;

	/** reflects the actual status of the health check */
	protected String checkHealthResult = null;

  /** The fiscal state is preserved, when beginning a fiscal document and
    * restored on end fiscal document.
    */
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
            throw new JposException(JPOS_E_ILLEGAL, "CapSetCurrency is false");
        }
        checkGlobalPropertyConstraint(3);
        return actualCurrency;
    }

    @Override
    public final String getAdditionalHeader() throws JposException {
        if (!getCapAdditionalHeader()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapAdditionalHeader is false");
        }
        checkGlobalPropertyConstraint(3);
        return additionalHeader;
    }

    @Override
    public final void setAdditionalHeader(final String header) throws JposException {
        if (!getCapAdditionalHeader()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapAdditionalHeader is false");
        }
        // An empty string is accepted, and only null is rejected. The capability check runs first,
        // so a missing capability is reported even for a null argument.
        if (header == null) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        additionalHeader = header;
    }

    @Override
    public final String getAdditionalTrailer() throws JposException {
        if (!getCapAdditionalTrailer()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapAdditionalTrailer is false");
        }
        checkGlobalPropertyConstraint(3);
        return additionalTrailer;
    }

    @Override
    public final void setAdditionalTrailer(final String trailer) throws JposException {
        if (!getCapAdditionalTrailer()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapAdditionalTrailer is false");
        }
        if (trailer == null) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        additionalTrailer = trailer;
    }

    @Override
    public final String getChangeDue() throws JposException {
        // ChangeDue skips the global property constraint check, so it can be read and written
        // wherever the capability allows.
        if (!getCapChangeDue()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapChangeDue is false");
        }

        return changeDue;
    }

    @Override
    public final void setChangeDue(final String changeDue) throws JposException {
        if (!getCapChangeDue()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapChangeDue is false");
        }
        if (changeDue == null) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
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
            throw new JposException(JPOS_E_ILLEGAL, "CapMultiContractor");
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
            throw new JposException(JPOS_E_ILLEGAL, "CapFiscalReceiptStation is false");
        }
        checkGlobalPropertyConstraint(3);
        return fiscalReceiptStation;
    }

    @Override
    public final void setFiscalReceiptStation(final int station) throws JposException {
        if (!getCapFiscalReceiptStation()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapFiscalReceiptStation is false");
        }
        // Station 2 is the slip station and needs a slip printer to be present. Capability errors
        // come first (106), then the global constraint, and finally the monitor-state check
        // (extended 207, wrong state).
        if ((station == 2) && !getCapSlpPresent()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapSlpPresent is false");
        }
        checkGlobalPropertyConstraint(3);
        // printerState 1 is MONITOR, as listed in printerStateString().
        if (printerState != 1) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "only allowed in monitor state");
        }

        fiscalReceiptStation = station;
    }

    @Override
    public final int getFiscalReceiptType() throws JposException {
        if (!getCapFiscalReceiptType()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapFiscalReceiptType is false");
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
            throw new JposException(JPOS_E_ILLEGAL, "CapFiscalReceiptType is false");
        }
        checkGlobalPropertyConstraint(3);
        // The receipt type may only change in monitor state. It is then checked against the
        // subclass's supported types.
        if (printerState != 1) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE, "only allowed in monitor state");
        }
        if (!isSupportedFiscalReceiptType(fiscalReceiptType)) {
            throw new JposException(JPOS_E_ILLEGAL, "fiscal receipt type is not supported: " + fiscalReceiptType);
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
            throw new JposException(JPOS_E_ILLEGAL, "message type is not supported: " + type);
        }

        messageType = type;
    }

    abstract protected boolean isSupportedMessageType(int type);

    @Override
    public final String getPostLine() throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapPostPreLine is false");
        }
        checkGlobalPropertyConstraint(3);

        return postLine;
    }

    @Override
    public final void setPostLine(final String postLine) throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapPostPreLine is false");
        }
        // allow empty strings
        if (postLine == null) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        // the allowed length depends on the current printer state
        if (!isSupportedPostLineLength(postLine, printerState)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_LENGTH, "postLine is too long: " + postLine);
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
            throw new JposException(JPOS_E_ILLEGAL, "CapPostPreLine is false");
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
            preLine = null;
            return null;
        }
    }

    @Override
    public final void setPreLine(final String preLine) throws JposException {
        if (!getCapPostPreLine()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapPostPreLine is false");
        }
        if (preLine == null) {
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalPropertyConstraint(3);

        // the allowed length depends on the current printer state
        if (!isSupportedPreLineLength(preLine, printerState)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_LENGTH, "preLine is too long: " + preLine);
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
            throw new JposException(JPOS_E_ILLEGAL, "totalizer type not supported: " + totalizerType);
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
            throw new JposException(JPOS_E_ILLEGAL, "currency setting not supported due to property CapSetCurrency");
        }

        checkGlobalConstraints();
        // The currency may only be changed while the fiscal day is closed. The new currency takes
        // effect for the next fiscal day.
        if (fiscalDayOpened()) {
            throw new JposException(JPOS_E_ILLEGAL, "fiscal day is open but must be closed");
        }

        int currency = newCurrency;
        // The value 1 is first mapped through processSC_EURO(), which returns 3 by default. The
        // mapped value, not the caller's value, is then checked and stored.
        if (currency == 1) {
            currency = processSC_EURO();
        }
        if (!isSupportedCurrency(currency)) {
            throw new JposException(JPOS_E_ILLEGAL, "currency is not supported");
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
            throw new JposException(JPOS_E_ILLEGAL,
                    "cash receipt printing not supported due to property CapFiscalReceiptType");
        }
        // getFiscalReceiptType() throws if the capability is missing or the global property
        // constraint fails. Only types 1 and 2 (cash in and cash out) are accepted here.
        if ((getFiscalReceiptType() != 1) && (getFiscalReceiptType() != 2)) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "FiscalReceiptType is not set to FPTR_RT_CHAS_IN|OUT");
        }
        if (getPrinterState() != 2) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE,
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        // The global constraints are checked before the fiscal receipt state (2), so a global
        // failure is reported first.
        checkGlobalConstraints();
        checkState(2);
        if (!fuelMethodsSupported()) {
            throw new JposException(JPOS_E_ILLEGAL, "printRecItemFuel(): not uspported");
        }
        // VAT IDs are validated only when the printer has a VAT table. Otherwise any vatInfo is
        // passed through unchecked.
        if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
            // only in this case VAT mappings must be checked
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT,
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
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY, "printRecItemFuel(): wrong item quantity");
        }
        // The item price and the unit price are both validated as item amounts after mapping. One
        // wrong value gives extended error 214 (bad item amount), and no command is sent.
        if (!isSupportedItemAmount(mfcPrice) || !isSupportedItemAmount(mfcUnitPrice)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecItemFuel(): wrong item or unit price");
        }
        // With the default isSupportedTaxAmount(), which always returns false, both fuel methods
        // end here with error 214 even when fuelMethodsSupported() is overridden to return true. A
        // subclass has to override both.
        if (!isSupportedTaxAmount(mfcTaxAmount)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecItemFuel(): wrong tax amount");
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalConstraints();
        checkState(2);
        if (!fuelMethodsSupported()) {
            throw new JposException(JPOS_E_ILLEGAL, "printRecItemFuelVoid(): not uspported");
        }
        if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
            // only in this case VAT mappings must be checked
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT,
                    "printRecItemFuel(): unsupported VAT ID: " + vatInfo);
        }
        final long mfcPrice = mapUPOSPriceToMFCPrice(price);
        final long mfcTaxAmount = mapUPOSPriceToMFCPrice(specialTax);

        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (!isSupportedItemAmount(mfcPrice)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecItemFuel(): wrong item or unit price");
        }
        if (!isSupportedTaxAmount(mfcTaxAmount)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecItemFuel(): wrong tax amount");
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
        throw new JposException(JPOS_E_ILLEGAL,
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
        throw new JposException(JPOS_E_ILLEGAL,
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
            // only in this case VAT mappings must be checked
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT,
                    "printRecRefundVoid(): unsupported VAT ID: " + vatInfo);
        }

        final long mfcAmount = mapUPOSPriceToMFCPrice(amount);
        // The refund amount is validated with the item-amount rule after mapping to MFC units.
        if (!isSupportedItemAmount(mfcAmount)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
            throw new JposException(JPOS_E_ILLEGAL,
                    "printRecSubtotalAdjustVoid(): adjustmentType not allowed due to CapAmountAdjustment is false" + adjustmentType);
        }
        if ((!getCapSubPercentAdjustment())
                && ((adjustmentType == 3) || (adjustmentType == 4) || (adjustmentType == 6))) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "printRecSubtotalAdjustVoid(): adjustmentType not allowed due to CapPercentAdjustment is false" + adjustmentType);
        }
        if ((!getCapPositiveSubtotalAdjustment())
                && ((adjustmentType == 2) || (adjustmentType == 4))) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "printRecSubtotalAdjustVoid(): adjustmentType not allowed due to CapPositiveSubtotalAdjustment is false" + adjustmentType);
        }

        final long mfcAmount = mapUPOSPriceToMFCPrice(amount);
        // The adjustment amount is validated after mapping, so the limits apply in MFC units.
        if (!isSupportedAdjustmentAmount(mfcAmount)) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
                throw new JposException(JPOS_E_ILLEGAL, "unknown adjustment type: " + adjustmentType);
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }
        checkGlobalConstraints();
        // The tax ID may only be printed in state 4, FISCAL_RECEIPT_ENDING. With the default
        // isSupportedTaxId() it is always rejected.
        checkState(4);

        if (!isSupportedTaxId(taxId)) {
            throw new JposException(JPOS_E_ILLEGAL, "printing tax Id is not supported at all, or given tax Id not allowed");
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
        throw new JposException(JPOS_E_DEPRECATED, "deprecated since UPOS 1.11");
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
            throw new JposException(JPOS_E_ILLEGAL, "CapDuplicateReceipt is false");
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

    //// State members:

    /**
     * For some pure informational reasons the last known error or warning from
     * the MFC is stored in this variable; it can be read out with directIO
     * command 1.
     *
     * @see #directIO(int, int[], Object)
     */
    private volatile int mfError = 0;
	
	/**
	 * 
	 * map to remember distributed subtotal amount adjustments.
	 * 
	 * key: the originally received subtotal amount adjustment
	 * 
	 * value: the distributed subtotal amount adjustments
	 */
	HashMap<Long, Deque<long []>> prevAdjustments = new HashMap<Long, Deque<long []>>();

  
  //---------------------------------------------------------------------------

  public abstract boolean getCapPercentAdjustment() throws JposException;

  public abstract boolean getCapPositiveAdjustment() throws JposException;

  public final boolean    getCapPowerLossReport()
                            throws JposException
  {
    return false;
  }
  
  public abstract int     getCapPowerReporting() throws JposException;

  public final boolean    getCapPredefinedPaymentLines()
                            throws JposException
  {
    return false;
  }

  public abstract boolean   getCapReceiptNotPaid() throws JposException;

  public abstract boolean getCapRecEmptySensor() throws JposException;

  public abstract boolean getCapRecNearEndSensor() throws JposException;

  public abstract boolean getCapRecPresent() throws JposException;

  public abstract boolean getCapRemainingFiscalMemory() throws JposException;

  public abstract boolean getCapReservedWord() throws JposException;

  public abstract boolean getCapSetHeader() throws JposException;

  public abstract boolean getCapSetPOSID() throws JposException;

  public abstract boolean getCapSetStoreFiscalID() throws JposException;

  public boolean getCapSetTrailer() throws JposException
  {
    return false;
  }

  public abstract boolean getCapSetVatTable() throws JposException;

  public abstract boolean getCapSlpEmptySensor() throws JposException;

  public final boolean getCapSlpFiscalDocument() throws JposException
  {
    // Fiscal documents are available only where a slip station exists.
    return getCapSlpPresent();
  }

  public abstract boolean getCapSlpFullSlip() throws JposException;

  public abstract boolean getCapSlpNearEndSensor() throws JposException;

  public abstract boolean getCapSlpPresent() throws JposException;

  public abstract boolean getCapSlpValidation() throws JposException;

  public abstract boolean getCapSubAmountAdjustment()
                            throws JposException;

  public abstract boolean   getCapSubPercentAdjustment()
                            throws JposException;

  public abstract boolean getCapSubtotal() throws JposException;

  public boolean          getCapTrainingMode()
                            throws JposException
  {
    return false;
  }
  
  public abstract boolean  getCapValidateJournal()
                             throws JposException;

  public abstract boolean getCapXReport() throws JposException;

  public final int getOutputID() throws JposException
  {
    return cmdProcessor.getOutputID();
  }
  
  public final int getPowerNotify() throws JposException
  {
    return powerNotify;
  }
  
  public final void setPowerNotify( int notification ) throws JposException
  {
    // PowerNotify may only change while the device is disabled.
    if( deviceEnabled )
    {
      throw new JposException( JPOS_E_ILLEGAL, "device enabled" );
    }
    // PN_ENABLED is refused without power reporting before the value range is checked.
    if( getCapPowerReporting() == 0 && notification == 1 )
    {
      throw new JposException( JPOS_E_ILLEGAL, "CapPowerReporting is false" );
    }
    if( notification != 1 && notification != 0 )
    {
      throw new JposException( JPOS_E_ILLEGAL, "invalid PowerNotify value; PN_ENABLED/PN_DISABLED allowed" );
    }
    powerNotify = notification;
  }

  public final int    getPowerState() throws JposException
  {
    return powerState;
  }
  
  public final int getAmountDecimalPlace()
                          throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return amountDecimalPlaces();
  }

  public int getAmountDecimalPlaces()
          throws JposException
  {
    // Delegates so that the property constraint check always applies.
    return getAmountDecimalPlace();
  }

  protected abstract int amountDecimalPlaces();


  public final boolean    getAsyncMode() throws JposException
  {
    return cmdProcessor.getAsyncMode();
  }
  
  public final void setAsyncMode( boolean asyncMode ) throws JposException
  {
    cmdProcessor.setAsyncMode( asyncMode );
  }

  public final boolean    getCheckTotal()
                            throws JposException
  {
    if( !getCapCheckTotal() ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "CapCheckTotal is false" );
    } 
    return checkTotal;
  }
  
  public final void       setCheckTotal( boolean check_total_value )
                                    throws JposException
  {
    if( !getCapCheckTotal() ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "CapCheckTotal is false" );
    } 
    this.checkTotal = check_total_value;
  }

  public abstract int getCountryCode() throws JposException;

  public final boolean getCoverOpen() throws JposException
  {
    // Without a cover sensor, false is returned before the property constraint is checked.
    if( !getCapCoverSensor() ) { return false; }
    checkGlobalPropertyConstraint( 3 );
    return mfc.printerStatus().coverOpened();
  }

  public final boolean    getDayOpened() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return fiscalDayOpened();
  }

  public abstract int getDescriptionLength() throws JposException;

  public final boolean getDuplicateReceipt()
                            throws JposException
  {
    if( !getCapDuplicateReceipt() ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "CapDuplicateReceipt is false" );
    }
    return duplicateReceipt;
  }
  
  public final int        getErrorLevel() throws JposException
  {
    return asyncError.errorLevel();
  }
  
  public final int        getErrorOutID() throws JposException
  {
    return asyncError.errorOutputID();
  }
  
  public final int        getErrorState() throws JposException
  {
    return asyncError.errorState();
  }
  
  public final int        getErrorStation() throws JposException
  {
    return asyncError.errorStation();
  }
  
  public final String     getErrorString() throws JposException
  {
    return asyncError.errorString();
  }
  
  public final boolean    getFlagWhenIdle() throws JposException
  {
    return cmdProcessor.getFlagWhenIdle();
  }
  
  public final void       setFlagWhenIdle( boolean flag )
                            throws JposException
  {
    // In command processor state 2, the flag stays false and status update 1001 is fired instead.
    if( flag == true && cmdProcessor().getState().is( 2 ) )
    {
      // do not set flag true if busy
      cmdProcessor.setFlagWhenIdle( false );
      cmdProcessor.fireStatusUpdateEvent( 1001 );
    }
    else
    {
      cmdProcessor.setFlagWhenIdle( flag );
    }
  }

  public final boolean    getJrnEmpty()
                            throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    // The constraint is checked before the capability here, unlike getCoverOpen.
    if( !getCapJrnPresent() ) { return false; }
    return mfc.printerStatus().journalEnd();
  }
  
  public final boolean getJrnNearEnd()
                            throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapJrnPresent() ) { return false; }
    return mfc.printerStatus().journalNearEnd();
  }
  
  public final int getMessageLength()
                          throws JposException
  {
    return prepareMessageLength( printerState );
  }
  
  protected abstract int prepareMessageLength( int state );

  public abstract int getNumHeaderLines() throws JposException;

  public abstract int getNumTrailerLines() throws JposException;

  public abstract int getNumVatRates() throws JposException;

  public final String     getPredefinedPaymentLines()
                            throws JposException
  {
    if( !getCapPredefinedPaymentLines() ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "not supported due to getCapPredefinedPaymentLines()" );
    }
    return predefinedPaymentLines ;
  }
  
  public final int getPrinterState() throws JposException 
  {
    return printerState;
  }

  public abstract int getQuantityDecimalPlaces() throws JposException;

  public abstract int getQuantityLength() throws JposException;

  
  public final boolean getRecEmpty() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapRecPresent() ) { return false; }
    return mfc.printerStatus().receiptEnd();
  }
  
  public final boolean getRecNearEnd()
                            throws JposException 
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapRecPresent() ) { return false; }
    return mfc.printerStatus().receiptNearEnd();
  }
  
  public final int        getRemainingFiscalMemory() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( cmdCreator().createTEST_MFMEM() );
    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList, "no answer received from MFC" );
		// The free block count arrives as two bytes, high byte 5 and low byte 6, each masked to
		// 0..255. For example, 0x01 and 0x2C give 256 + 44 = 300, so the result is always in
		// 0..65535.
		int freeBlocks = (int)answer.answerByte( 6 ) & 0xff;
		freeBlocks += ((int)answer.answerByte( 5 ) & 0xff) * 256;
		return freeBlocks;
  }

  public abstract String getReservedWord() throws JposException;

  public final boolean getSlpEmpty() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapSlpEmptySensor() ) { return false; }
    // Empty means no document is inserted.
    return !mfc.printerStatus().docInserted();
  }

  public final boolean getSlpNearEnd() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !getCapSlpNearEndSensor() ) { return false; }
    // Near end means the inserted document cannot be printed on.
    return !mfc.printerStatus().docPossibleToPrint();
  }
  
  public final int getSlipSelection() throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return slipSelection;
  }

  public final void setSlipSelection( int slipKindDocument )
                        throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    if( !isSupportedSlipKindDocument( slipKindDocument ) )
    {
      throw new JposException( JPOS_E_ILLEGAL, "document kind is not supported: " + slipKindDocument );
    }
    slipSelection = slipKindDocument;
  }

  protected abstract boolean isSupportedSlipKindDocument( int slipKind );

  public final boolean    getTrainingModeActive()
                            throws JposException
  {
    checkGlobalPropertyConstraint( 3 );
    return trainingModeActive;
  }

  public final void beginFiscalDocument( int documentAmount )
                        throws JposException
  {
    if( !getCapSlpFiscalDocument() )
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginFiscalDocument(): CapSlpFiscalDocument is false" );
    } 
    if( !hasDocStationSupport() ) 
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginFiscalDocument(): document station functionality is not supported" );
    }
    if( !getCapSlpPresent() ) 
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginFiscalDocument(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    checkNotState( 5 );
    // The fiscal day is opened without printing a header when a document is begun outside an open
    // day.
    if( !fiscalDayOpened() ) { openFiscalDay( false ); } // open day automatically
    docStation().beginFiscalDocument( mapUPOSPriceToMFCPrice( documentAmount ), fiscalReceiptType );
    if( mfc.fiscalStatus().documentOpened() )
    {
      // The state before the document is saved just before switching to fiscal document state.
      fiscalStateBeforeFiscalDocument = printerState;
      makePrinterStateTransition( 5 );
      // Lines set before the document do not carry into it.
      preLine = null;
      postLine = null;
    } 
    else
    {
      throw new JposException( JPOS_E_FAILURE, "fiscal document state has not been enabled - fiscal document could not be opened" );
    }
  }
  
  protected abstract List<EscSequence> prepareBeginDayCmds( boolean printHeader, FiscalHeader fiscalHeader, FiscalTrailer fiscalTrailer );

  protected abstract List<EscSequence> prepareBeginReceiptCmds( boolean printHeader
                                                              , int station
                                                              , int theFiscalReceiptType
                                                              , String[] additionalHeaderLines 
                                                              , int theContractorId );

  public final void beginFiscalReceipt( boolean printHeader )
                        throws JposException
  {
    checkGlobalConstraints();
    checkState( 1 );
    // The total is reset before the day is opened, so it is zero even if opening the day or
    // receipt fails.
    currentReceiptTotal = 0;
    if( !fiscalDayOpened() )
    {
      checkDayBeginConstraints();
      openFiscalDay( printHeader );
    }
    checkReceiptBeginConstraints();
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( 
                                                       prepareBeginReceiptCmds( printHeader, fiscalReceiptStation, fiscalReceiptType, separateLines( additionalHeader ), contractorId ) );
    // This is recorded before the open is verified, so it changes even when the receipt could not
    // be opened.
    lastFiscalReceiptType = fiscalReceiptType;
    // Success is judged from the MFC fiscal status, not from the answers; the answers only supply
    // a more specific exception when there is one.
    if( !mfc.fiscalStatus().receiptOpended() )
    {
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( JPOS_E_FAILURE, "receipt could not be opened" );
    }
    // Lines set before this receipt do not carry into it.
    preLine = null;
    postLine = null;
    // Errors are traced only when more than one answer came back.
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    checkSpecialErrorSituations();
    makePrinterStateTransition( 2 );
    // This is reset only after the receipt is open and the state has changed.
    printRecVoidHasBeenCalledBefore = false;
  }

  protected void checkReceiptBeginConstraints() throws JposException
  {
    // empty
  }

  protected void checkDayBeginConstraints() throws JposException
  {
    // empty
  }

  private void openFiscalDay( boolean printHeader ) throws JposException
  {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( prepareBeginDayCmds( printHeader, fiscalHeader, fiscalTrailer ) );
    if( !mfc.fiscalStatus().dayOpened() ) 
    { 
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( JPOS_E_FAILURE, "fiscal day could not be opened" ); 
    }
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    // The electronic journal starts its day only after the subclass also reports the day as open.
    if( fiscalDayOpened() && hasEJ() )
    {
      electronicJournal().beginFiscalDay();
    }
  }
  
  protected abstract boolean fiscalDayOpened();

  public final void beginFixedOutput( int station, int documentType )
                        throws JposException
  {
    checkGlobalConstraints();
    checkState( 1 );
    if( !getCapFixedOutput() ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "not supported as CapFixedOutput is false" );
    } 
    // Stations 2 and 3 print on the receipt.
    if( !getCapRecPresent() && (station == 3 || station == 2) ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "print on receipt station refused due to CapRecPresent is false" );
    }
    // Stations 1 and 3 print on the journal.
    if( !getCapJrnPresent() && (station == 3 || station == 1) ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "print on journal station refused due to CapJrnPresent is false" );
    }
    if( !getCapSlpPresent() && station == 4 ) 
    { 
      throw new JposException( JPOS_E_ILLEGAL, "print on slip station refused due to CapSlpPresent is false" );
    }
    if( !supportedFixedOutputStation( station ) )
    {
      throw new JposException( JPOS_E_ILLEGAL, "station not supported for fixed outout: " + station );
    }
    if( !supportedFixedDocumentType( documentType) )
    {
      throw new JposException( JPOS_E_ILLEGAL, "document type not supported: " + documentType );
    }
    // The paper check asks the device, so it runs only after all capability and argument checks
    // have passed.
    if( station == 4 && !mfc.printerStatus().docPossibleToPrint() ) 
    { 
      throw new JposException( JPOS_E_EXTENDED, JPOS_EFPTR_SLP_EMPTY, "slip paper is not inserted" );
    }
    checkBeginFixedOutputConstraint( station, documentType );
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( 
        prepareBeginFixedOutputCmds( station, documentType ) );
    // Fixed output runs as an open receipt, so the receipt status confirms it began.
    if( !mfc.fiscalStatus().receiptOpended() )
    {
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( JPOS_E_FAILURE, "receipt could not be opened" );
    }
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    checkSpecialErrorSituations();
    makePrinterStateTransition( 6 );
  }

  protected void checkBeginFixedOutputConstraint( int station, int documentType )
                  throws JposException
  {
    // empty
  }

  protected boolean supportedFixedOutputStation( int station )
  {
    // Fixed output is refused for every station unless a subclass overrides this.
    return false;
  }
  
  protected boolean supportedFixedDocumentType( int documentType )
  {
    // Fixed output is refused for every document type unless a subclass overrides this.
    return false;
  }
  
  protected List<EscSequence> prepareBeginFixedOutputCmds( int station, int documentType )
  {
    return EMPTY_CMD_LIST;
  }
  
  public final void beginInsertion( int timeout ) throws JposException
  {
    if( !hasDocStationSupport() ) 
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginInsertion(): document station functionality is not supported" );
    }
    if( !getCapSlpPresent() ) 
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginInsertion(): CapSlpPresent is false" );
    }
    // Negative values other than -1, the JavaPOS wait-forever value, are rejected; zero is
    // accepted.
    if( timeout < 0 && timeout != -1 )
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginInsertion(): illegal timeout value: " + timeout );
    }
    checkGlobalConstraints();
    docStation().beginInsertion( timeout );
  }
  
  public final void beginItemList(int vatid)
                       throws JposException
  {
    // Item lists are never supported; this always throws.
    throw new JposException( JPOS_E_ILLEGAL, "beginItemList() method is not supported due to CapItemList is false" );
  }
  
  public final void beginNonFiscal() throws JposException
  {
    if( !getCapNonFiscalMode() )
    {
      throw new JposException( JPOS_E_ILLEGAL, "CapNonFiscalMode is false" );
    }
    checkGlobalConstraints();
    checkState( 1 );
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( prepareBeginNonFiscalCmds() );
    // The subclass status, not the answers, decides whether the ticket opened.
    if( !nonFiscalTicketOpened() ) 
    { 
      JposException e = createJposExceptionFrom( answerList );
      if( e != null ) { throw e; }
      throw new JposException( JPOS_E_FAILURE, "starting non fiscal ticket failed" );
    }
    if( answerList.size() > 1 ) { traceMFErrorsFrom( answerList ); }
    checkSpecialErrorSituations();
    makePrinterStateTransition( 9 );
  }

  protected abstract List<EscSequence> prepareBeginNonFiscalCmds();

  protected abstract boolean nonFiscalTicketOpened();
  
  public final void beginRemoval( int timeout ) throws JposException
  {
    if( !hasDocStationSupport() ) 
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginRemoval(): document station functionality is not supported" );
    }
    if( !getCapSlpPresent() ) 
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginRemoval(): CapSlpPresent is false" );
    }
    // Negative values other than -1, the JavaPOS wait-forever value, are rejected; zero is
    // accepted.
    if( timeout < 0 && timeout != -1 )
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginRemoval(): illegal timeout value: " + timeout );
    }
    checkGlobalConstraints();
    docStation().beginRemoval( timeout );
  }

  public final void beginTraining() throws JposException
  {
    if( !getCapTrainingMode() )
    {
      throw new JposException( JPOS_E_ILLEGAL, "beginTraining() method is not supported due to CapTrainingMode is false" );
    }
    checkGlobalConstraints();
    checkState( 1 );
    cmdProcessor().processSynchron( prepareBeginTrainingCmds() );
    // The flag comes from the device status, so it stays false when activation did not take
    // effect.
    trainingModeActive = mfc.fiscalStatus().trainingMode();
    if( !trainingModeActive )
    {  
      throw new JposException( JPOS_E_FAILURE,  "beginTraining(): training mode could not be activated" );
    }
  }

  protected List<EscSequence> prepareBeginTrainingCmds()
  {
    return EMPTY_CMD_LIST;
  }

  public final void clearError() throws JposException
  {
    checkGlobalConstraints();
    // Stored adjustments and the void flag are discarded before the device is reset.
    prevAdjustments.clear();
    printRecVoidHasBeenCalledBefore = false;
    mfc.reset();
    clearMFCErrorStates();
    updatePrinterState();
    // This runs after the reset, the error clearing and the state update, so adjustments and the
    // void flag are already cleared when the exception is thrown.
    if( mfc.fiscalStatus().cmdInterrupted()
      || mfc.fiscalStatus().printoutInterrupted()
      || mfc.fiscalStatus().blocked()
      || resetInProcess()
      )
    {
      throw new JposException( JPOS_E_FAILURE, "clearError(): transition to monitor state not possible due to MFC fiscal states:" + mfc.fiscalStatus() );
    }
  }  
  
  private void clearMFCErrorStates() throws JposException
  {
    // The MF error is cleared before the reset commands, so errors from them are not mixed with
    // older ones.
    mfError = 0;
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( prepareResetPrinterCmds() );
    // refresh the EJ content after the reset while the fiscal day is open
    if( hasEJ() && mfc.fiscalStatus().dayOpened() ) 
    {
      electronicJournal().updateEJContent(); 
    }
    if( hasDocStationSupport() ) { docStation().reset(); }
    if( !mfc.fiscalStatus().cmdInterrupted()
      && !mfc.fiscalStatus().printoutInterrupted()
      && !mfc.fiscalStatus().blocked() 
      && !mfc.fiscalStatus().documentOpened() 
      && !ejmemDataPending()
      && !mfc.fiscalStatus().receiptOpended()
      && !mfc.fiscalStatus().reportOpened() 
      && !resetInProcess()
      ) 
    {
      // Monitor state is entered only when nothing is interrupted, blocked, open or pending;
      // otherwise the printer state is left unchanged.
      makePrinterStateTransition( 1 );
    }
    trainingModeActive = mfc.fiscalStatus().trainingMode();
    // The state transition and training flag above are already applied even if an MF error is
    // thrown below.
    if( answerList.size() > 0 ) 
    {
      // MF error 82 is only logged, every other MF error is thrown
      MFC.ESCmAnswer errorAnswer = extractMFErrorFrom( answerList );
      if( errorAnswer != null )
      {
        if( errorAnswer.mfError() != 82 ) 
        { 
          throw createJposException( errorAnswer ); 
        } 
        else
        {
          logger.warn( "MF error detected an ignored: %s", WNFiscalPrinter.mfErrorString( errorAnswer.mfError() ) );
        }
      }
    }
    checkSpecialErrorSituations();
    performResetPostOperations();
  }
  
  protected void performResetPostOperations()
  {
    // empty
  }
  
  protected boolean ejmemDataPending()
  {
    return mfc.fiscalStatus().ejmemDataPending();
  }
  
  public final void clearOutput() throws JposException 
  {
    // The closed check comes before the claimed check, so a closed device reports 101, not 103.
    if( cmdProcessor().getState().is( 1 ) )
    {
      throw new JposException( JPOS_E_CLOSED, "device closed" );
    }
    if( !claimed )
    {
      throw new JposException( JPOS_E_NOTCLAIMED, "device not claimed" );
    }
    cmdProcessor.clearCmdQueue();
    // Only ErrorEvents are dropped; other queued events are still delivered.
    cmdProcessor.clearEventQueue( new QueueBackgroundProcessor.Selector() {
      public boolean isSelected( Object obj )
      {
        return (obj instanceof ErrorEvent);
      }
    } );
  }

  @Override
  public final void endFiscalDocument()
    throws JposException
  {
    // Capability checks run before checkGlobalConstraints, so their JPOS_E_ILLEGAL takes
    // precedence.
    if ( !getCapSlpFiscalDocument() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endFiscalDocument(): CapSlpFiscalDocument is false" );
    }
    if ( !hasDocStationSupport() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endFiscalDocument(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endFiscalDocument(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    checkState( 5 );
    // Cleared before the document station call, so the entries are gone even if that call throws.
    prevAdjustments.clear();
    docStation().endFiscalDocument();

    // The state is restored only when the device reports the document closed. On failure the
    // printer stays in FPTR_PS_FISCAL_DOCUMENT.
    if ( !mfc.fiscalStatus().documentOpened() )
    {
      // going back to the state before the fiscal document
      makePrinterStateTransition( fiscalStateBeforeFiscalDocument );
    }
    else
    {
      throw new JposException( JPOS_E_FAILURE,
        "endFiscalDocument(): fiscal document state has not been disabled - fiscal document could not be closed" );
    }
  }

  /**
   * Ends a fiscal receipt that has been started with <code>beginFiscalReceipt()</code>.
   * 
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_ILLEGAL: The current printer state does not allow ending the receipt.</li>
   * <li>JPOS_E_FAILURE: The receipt could not be closed by the fiscal printer.</li>
   * </ul>
   * @see #beginFiscalReceipt
   */
  public final void endFiscalReceipt( final boolean printHeader )
    throws JposException
  {
    checkGlobalConstraints();
    // also allows FPTR_RT_GENERIC, FPTR_RT_CASH_IN or FPTR_RT_CASH_OUT
    checkEndFiscalReceiptState();
    prevAdjustments.clear();

    // After printRecVoid no end commands are sent. The state returns to FPTR_PS_MONITOR and the
    // flag is reset so the next receipt starts unvoided.
    if ( printRecVoidHasBeenCalledBefore )
    {
      // receipt voided - nothing else to do
      makePrinterStateTransition( 1 );
      printRecVoidHasBeenCalledBefore = false;
      return;
    }

    // Errors are not thrown while processing. Success is judged afterwards from the device's
    // fiscal status, and the answers are used only to build the exception.
    List<MFC.Answer> answerList =
      cmdProcessor.processSynchronWithoutErrorCheck(
        prepareEndFiscalReceiptCmds( printHeader, separateLines( additionalTrailer ) ) );

    // A receipt that is still open means the close failed. The device's own error from the answers
    // is preferred; otherwise a generic JPOS_E_FAILURE is thrown.
    if ( mfc.fiscalStatus().receiptOpended() )
    {
      JposException e = createJposExceptionFrom( answerList );
      if ( e != null )
      {
        throw e;
      }
      else
      {
        throw new JposException( JPOS_E_FAILURE, "receipt not closed" );
      }
    }

    // With more than one answer, device errors are traced even though the receipt closed.
    if ( answerList.size() > 1 )
    {
      // inform about possible errors
      traceMFErrorsFrom( answerList );
    }
    checkSpecialErrorSituations();

    if ( hasEJ() )
    {
      electronicJournal().updateEJContent();
    }
    // The transition comes last, so any exception above leaves the receipt state unchanged.
    makePrinterStateTransition( 1 );
  }

  protected void checkEndFiscalReceiptState()
    throws JposException
  {
    // Generic, cash-in and cash-out receipts may be ended straight from FPTR_PS_FISCAL_RECEIPT.
    // Any other type, or any voided receipt, must first reach FPTR_PS_FISCAL_RECEIPT_ENDING.
    if ( ( fiscalReceiptType == 3 || fiscalReceiptType == 1
      || fiscalReceiptType == 2 )
      && !printRecVoidHasBeenCalledBefore )
    {
      // ok, may be executed
      checkState( 2 );
    }
    else
    {
      checkState( 4 );
    }
  }

  /**
   * Creates and returns the command list that must be
   * sent to the <code>FiscalPrinter</code> for endFiscalReceipt.
   * 
   * @param printHeader
   *            a <code>boolean</code>
   * @param trailerLines
   *            the trailer lines
   * @see #endFiscalReceipt(boolean)
   */
  protected abstract List<EscSequence> prepareEndFiscalReceiptCmds( boolean printHeader,
    String[] trailerLines );

  /**
   * Here the state is checked before the capability, so an illegal state is reported ahead of a
   * missing CapFixedOutput.
   */
  public final void endFixedOutput()
    throws JposException
  {
    checkGlobalConstraints();
    checkState( 6 );

    if ( !getCapFixedOutput() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "not supported as CapFixedOutput is false" );
    }

    List<MFC.Answer> answerList =
      cmdProcessor.processSynchronWithoutErrorCheck( prepareEndFixedOutputCmds() );

    if ( mfc.fiscalStatus().receiptOpended() )
    {
      // look for an error
      JposException e = createJposExceptionFrom( answerList );
      if ( e != null )
      {
        throw e; // found an error
      }
      else
      {
        throw new JposException( JPOS_E_FAILURE,
          "receipt could not be closed, but no error received from fiscal device" );
      }
    }
    if ( answerList.size() > 1 )
    {
      // inform about possible errors
      traceMFErrorsFrom( answerList );
    }
    checkSpecialErrorSituations();

    makePrinterStateTransition( 1 );
  }

  /**
   * Sends nothing by default. Subclasses with CapFixedOutput override it.
   */
  protected List<EscSequence> prepareEndFixedOutputCmds()
  {
    return EMPTY_CMD_LIST;
  }

  public final void endInsertion()
    throws JposException
  {
    if ( !hasDocStationSupport() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endInsertion(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endInsertion(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    docStation().endInsertion();
  }

  /**
   * Always rejected; item lists are not supported.
   */
  public final void endItemList()
    throws JposException
  {
    throw new JposException( JPOS_E_ILLEGAL,
      "endItemList() method is not supportet due to CapItemList is false" );
  }

  /**
   * Ends non-fiscal printing by closing the non-fiscal receipt or report.
   * 
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_ILLEGAL: Function not supported by the physical device. CapNonFiscalMode is false.
   * <li>JPOS_E_ILLEGAL: The current printer state is not FPTR_PS_NONFISCAL.
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).
   * </ul>
   * @see #beginNonFiscal
   * @see #printNormal
   */
  public final void endNonFiscal()
    throws JposException
  {
    if ( !getCapNonFiscalMode() )
    {
      throw new JposException( JPOS_E_ILLEGAL, "CapNonFiscalMode is false" );
    }

    checkGlobalConstraints();
    checkState( 9 );

    List<MFC.Answer> answerList =
      cmdProcessor.processSynchronWithoutErrorCheck( prepareEndNonFiscalCmds() );

    // Success is judged by the subclass's nonFiscalTicketOpened, not by the receipt status used in
    // the other end methods.
    if ( nonFiscalTicketOpened() )
    {
      // look for an error
      JposException e = createJposExceptionFrom( answerList );
      if ( e != null )
      {
        throw e; // found an error
      }
      else
      {
        throw new JposException( JPOS_E_FAILURE, "closing non fisal ticket failed" );
      }
    }
    if ( answerList.size() > 1 )
    {
      // inform about possible errors
      traceMFErrorsFrom( answerList );
    }
    checkSpecialErrorSituations();

    makePrinterStateTransition( 1 );
  }

  /**
   * This method returns a list of <code>EscSequences</code> that are to be used to end non-fiscal
   * printing.
   * 
   * @return list of <code>EscSequences</code>.
   */
  protected abstract List<EscSequence> prepareEndNonFiscalCmds();

  public final void endRemoval()
    throws JposException
  {
    if ( !hasDocStationSupport() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endRemoval(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endRemoval(): CapSlpPresent is false" );
    }
    checkGlobalConstraints();
    docStation().endRemoval();
  }

  /**
   * Ends a training mode transaction. <code>beginTraining</code> must have been previously called.
   * 
   * @see #beginTraining
   * 
   * @throws JposException
   */
  public final void endTraining()
    throws JposException
  {
    if ( !getCapTrainingMode() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "endTraining() method is not supported due to CapTrainingMode is false" );
    }
    checkGlobalConstraints();

    cmdProcessor().processSynchron(
      prepareEndTrainingCmds() );

    // The flag always mirrors the device's status, even when the exception below is thrown.
    trainingModeActive = mfc.fiscalStatus().trainingMode();

    if ( trainingModeActive )
    {
      throw new JposException( JPOS_E_FAILURE,
        "endTraining(): training mode could not be deactivated" );
    }
  }

  protected List<EscSequence> prepareEndTrainingCmds()
  {
    return EMPTY_CMD_LIST;
  }

  // ========================== Getter / Setter =========================

  /**
   * retrieves/requests a field of information from the device
   * 
   * @param dataItems
   *            one of the legal values of data item.
   * @param optArgs
   *            the optional arguments defined for data item. If no optional arguments are defined,
   *            then this array is empty (length = 0).
   * @param data
   *            the data
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).</li>
   * </ul>
   */
  public void getData( final int dataItems, final int[] optArgs, String[] data )
    throws JposException
  {
    checkGlobalConstraints();
    // Only index 0 of data is written, so one element is enough.
    if ( data == null || data.length < 1 )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "getData(): an array of size 1 expected for parameter data" );
    }

    // declared throws JposException
    data[0] = readData( dataItems, optArgs, contractorId );

    switch ( dataItems )
    {
    case 1:
    case 2:
    case 4:
    case 5:
    case 8:
    case 12:
      {
        // Only the price-based data items are converted from MFC to UPOS price format. A value
        // that is not a number, including null, is returned as read and only logged.
        if ( configuredNormalizeTotalizers )
        {
          try
          {
            long totalizer = mapMFCPriceToUPOSPrice( Long.parseLong( data[0] ) );
            data[0] = Long.toString( totalizer );
          }
          catch ( NumberFormatException e )
          {
            logger.warn( "WARNING: returned totalizer is not an number literal - %s",
              e.getMessage() );
          }
        }
        break;
      }
    default:
      // nothing to normalize
    }
  }

  protected abstract String readData( final int dataItems, final int[] optArgs, int contractorId )
    throws JposException;

  /**
   * Retrieves the date from the device.
   * 
   * @param date
   *            receives the date; the format is per the Date Type
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).</li>
   * </ul>
   */
  public void getDate( String[] date )
    throws JposException
  {
    checkGlobalConstraints();
    // Expects date to hold at least one element; only index 0 is written. Type 4 reads the current
    // clock, type 6 the fiscal day start, and other supported types read MFMEM blocks.
    if ( !isSupportedDateType( dateType ) )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "getDate(): requested DateType not supported: " + dateType );
    }

    // ok, handle requested dateType
    if ( dateType == 4 )
    {
      date[0] = queryCurrentDateTime();
    }
    else if ( dateType == 6 )
    {
      date[0] = queryFiscalDayStartDateTime();
    }
    else
    {
      date[0] = queryDateTimeFromMFMEMBlocks( dateType );
    }
  }

  private String queryCurrentDateTime()
    throws JposException
  {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
      cmdCreator().createGET_DATE_TIME() );

    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList,
      "queryCurrentDateTime() failed due to an communication problem" );

    // Only the first parameter carries the date and time. An answer without parameters is treated
    // as an error.
    if ( answer.hasParameters() )
    {
      return mapMfcDateTimeToUPOSDateTime( answer.parameter( 0 ) );
    }

    // need to extract and throw exception
    JposException e = createJposExceptionFrom( answerList );
    if ( e != null )
    {
      throw e;
    }
    // throw generic exception - no specific error found
    throw new JposException( JPOS_E_FAILURE,
      "queryCurrentDateTime() failed due to wrong ESCs answer" );
  }

  protected String queryDateTimeFromMFMEMBlocks( final int dateType )
    throws JposException
  {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(
      cmdCreator().createGET_MFMEM_LAST_BL_NUM() );

    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer( answerList,
      "queryDateTimeFromMFMEMBlocks() failed due to an communication problem on GET_MFMEM_LAST_BL_NUM" );

    // try extracting the block number
    int blockNumber = -1;
    if ( answer.hasParameters() )
    {
      blockNumber = extractBlockNumber( dateType, answer );
    }
    // -1 is the sentinel both for missing parameters and for a block number that could not be
    // parsed.
    if ( blockNumber < 0 )
    {
      throw new JposException( JPOS_E_FAILURE,
        "extracting block number from GET_MFMEM_LAST_BL_NUM answer failed" );
    }
    // 0xFFFF (65535) means the memory holds no record. Twelve zeros keep the DDMMYYYYhhmm length.
    if ( blockNumber == 0xFFFF )
    {
      // no record in memory
      return "000000000000";
    }

    answerList = cmdProcessor
      .processSynchronWithoutErrorCheck( cmdCreator().createTEST_READ_MFMEM_BL( blockNumber ) );

    answer = CmdProcessor.lastESCsAnswer( answerList,
      "queryDateTimeFromMFMEMBlocks() failed due to an communication problem on TEST_READ_MFMEM_BL" );

    // Only the answer length is checked here, not its content, before the date bytes are read.
    if ( answer.answerLength() < 48 )
    {
      // at least bytes 06, 07 and 08 should be present
      throw new JposException( JPOS_E_FAILURE,
        "wrong answer received for GET_MFMEM_LAST_BL_NUM, too short" );
    }

    return extractMFMEMBlockUPOSDateTime( answer );
  }

  protected abstract String queryFiscalDayStartDateTime()
    throws JposException;

  /**
   * @param dateType a <code>int</code>
   * @return true if supported
   */
  protected abstract boolean isSupportedDateType( int dateType );

  protected String extractMFMEMBlockUPOSDateTime( MFC.ESCsAnswer answer )
  {
    // Bytes 6, 7 and 8 hold year, month and day as BCD.
    byte[] bcdCodedDate = new byte[3];
    for ( int i = 0; i < bcdCodedDate.length; i++ )
    {
      // date coded in byte 06 ( YY ), byte 07 ( MM ) and
      // 08 ( DD )
      bcdCodedDate[i] = answer.answerByte( i + 6 );
    }

    return convertBCDDateToUPOSDateTime( bcdCodedDate );
  }

  /**
   * Takes an array of byte elements, and converts them to string in UPOS Date Time format,
   * i.e. DDMMYYYYhhmm (day; month; year; hour; minute)
   * 
   * @param bcdCodedDateTime byte array of length 3 with the BCD values year; month; day
   * @return formated date string (UPOS format) or <code>null</code> if
   *         bcdCodedDateTime.length != 3
   */
  private String convertBCDDateToUPOSDateTime( final byte[] bcdCodedDateTime )
  {
    if ( bcdCodedDateTime.length != 3 )
    {
      return null;
    }

    // Output order is day, month, the literal "20", year, then "0000" for hhmm. That gives 12
    // characters when each byte is valid BCD.
    StringBuilder uposDateTimeStrBuf = new StringBuilder( 12 );
    uposDateTimeStrBuf
      .append( convertBCDCode( bcdCodedDateTime[2] ) ) // append the day
      .append( convertBCDCode( bcdCodedDateTime[1] ) )
      .append( "20" ) // assume always 20xx
      .append( convertBCDCode( bcdCodedDateTime[0] ) )
      .append( "0000" ); // 0 as hhmm is not available

    return uposDateTimeStrBuf.toString();
  }

  protected static final String convertBCDCode( final byte bcdCode )
  {
    // Masking keeps bytes above 0x7F positive. For example 0x99 is -103 as a byte, becomes 153,
    // and gives "9" and "9".
    final int code = ((int)bcdCode) & 0xff; // as unsigned byte value
    // Each nibble is written in decimal, so 0x59 gives "59". A nibble above 9 gives two digits, so
    // 0x3C gives "312" and lengthens the date string.
    return Integer.toString( code / 16 ) + Integer.toString( code % 16 );
  }

  /**
   * Extracts the block number blockNumber like defined in the dateType parameter
   * requested.
   * 
   * @param dateType one of the values defined in {@link #getDateType()};
   * the method assumes, that the dateType parameter was verified before!
   * @param answer the ESCs answer found for GET_MFMEM_LAST_BL_NUM
   * @return the found block number (2 bytes unsigned value; range(0, 65535));
   * a negative value is returned, if the blockNumber could not be evaluated successful
   * to indicate the error
   */
  protected int extractBlockNumber( final int dateType, MFC.ESCsAnswer answer )
  {
    /* Bytes 00-01 Start of the last filled record (0xffff = no record in memory)
       Bytes 02-03 End of the last filled record (0xffff = no record in memory)
       Bytes 04-05 Start of the last contingency record (for cycle 2)
       (0xffff = no record in memory)
       Bytes 06-07 End of the last contingency record (for cycle 2)
       (0xffff = no record in memory) */

    if ( answer.parameterCount() < 3 )
    {
      return -1;
    }

    try
    {
      // Maps dateType to an answer parameter: 1 to parameter 2, 2 to 0, 3 to 3, 5 to 1. Any other
      // type yields -1.
      switch ( dateType )
      {
      case 1:
        return Integer.parseInt( answer.parameter( 2 ) );
      case 2:
        return Integer.parseInt( answer.parameter( 0 ) );
      case 3:
        return Integer.parseInt( answer.parameter( 3 ) );
      case 5:
        return Integer.parseInt( answer.parameter( 1 ) );
      default:
        return -1;
      }
    }
    catch ( NumberFormatException e )
    {
      return -1; // error
    }
  }

  /**
   * Returns a UPOS DateTime representation of a MFC DateTime parameter.
   * 
   * @param mfcDateTime the MFC DateTime parameter
   * @return a UPOS DateTime representation of the given MFC DateTime parameter
   */
  protected abstract String mapMfcDateTimeToUPOSDateTime( String mfcDateTime );

  public void getTotalizer( final int vatID, final int optArg, String[] data )
    throws JposException
  {
    checkGlobalConstraints();

    if ( data == null || data.length < 1 )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "an array of size 1 expected for parameter 'data'" );
    }

    // declared throws JposException
    data[0] = readTotalizer( vatID, optArg, totalizerType, contractorId );
    // if not an number - simply return what the printer had returned
    if ( configuredNormalizeTotalizers )
    {
      try
      {
        long totalizer = mapMFCPriceToUPOSPrice( Long.parseLong( data[0] ) );
        data[0] = Long.toString( totalizer );
      }
      catch ( NumberFormatException e )
      {
        logger.warn( "WARNING: returned totalizer is not an number literal - %s",
          e.getMessage() );
      }
    }

  }

  protected abstract String readTotalizer( int vatId, int optArg, int totalizerType, int contractorId )
    throws JposException;

  /**
   * Retrieves the VAT rate affiliated with the VAT number held in <code>vatID</code>.
   * 
   * @param vatID
   *            the VAT item for which the rate is to be retrieved.
   * @param optArgs
   *            the optional argument defined for the VAT item.
   * @param vatRate
   *            the <code>vatRate</code> is the VAT rate in 100's of a percent.
   * @throws JposException with any of the following jpos error codes:
   * <ul>
   * <li>JPOS_E_ILLEGAL: Function not supported by the physical device. No VAT table loaded, as
   * CapHasVatTable is false.</li>
   * <li>JPOS_E_EXTENDED: ErrorCodeExtended = JPOS_EFPTR_BAD_VAT: Invalid VAT item.</li>
   * <li>JPOS_E_FAILURE: The printer is unable to perform this function due to a mechanical
   * problem (for example, a paper feed failure).</li>
   * </ul>
   */
  public final void getVatEntry( final int vatID, final int optArgs, int[] vatRate )
    throws JposException
  {
    checkGlobalConstraints();
    if ( !getCapHasVatTable() )
    {
      // TODO: check when this is returned JPOS_E_NOSERVICE vs.
      // JPOS_E_ILLEGAL
      throw new JposException( JPOS_E_ILLEGAL,
        "getVatEntry() not supported due to CapHasVatTable" );
    }
    if ( !isSupportedVATCategory( vatID ) )
    {
      // JPOS_E_EXTENDED with extended code 217 for a VAT ID the subclass rejects.
      throw new JposException( JPOS_E_EXTENDED,
        JPOS_EFPTR_BAD_VAT, "getVatEntry(): not supported VAT ID: " + vatID );
    }

    vatRate[0] = readVatRate( vatID );
  }

  /**
   * reads the rate of the VAT(Value Added Taxes) defined by the given <code>vatID</code>. For
   * access conditions see documentation for <code>{@link #getVatEntry(int, int, int[])}</code>.
   * 
   * @param vatID
   *            the VAT category to be read
   * @return the rate of the VAT
   * @throws JposException
   *             a {@link JposException} with the JPOS/RCS codes
   *             <ul>
   *             <li>JPOS_E_FAILURE: If reading the VAT category was rejected by the fiscal printer
   *             </ul>
   */
  protected abstract int readVatRate( int vatID )
    throws JposException;

  /**
   * Prints a copy of the receipt for the last completed transaction.
   * 
   * @throws JposException
   *             if the CheckState() method indicates failure.
   */
  public final void printDuplicateReceipt()
    throws JposException
  {
    if ( !getCapDuplicateReceipt() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "printDuplicateReceipt(): CapDuplicateReceipt is false" );
    }
    checkGlobalConstraints();
    checkState( 1 );

    if ( !duplicateReceipt )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "printDuplicateReceipt(): DuplicateReceipt is false - there is no buffered transaction to print; set it before performing orgin fiscal receipt." );
    }

    // The reprint happens only when an electronic journal supports it. Otherwise nothing is
    // printed, but the flag is still cleared below.
    if ( hasEJ() && electronicJournal().supportsLastReceiptReprinting() )
    {
      electronicJournal().reprintLastReceipt( lastFiscalReceiptType );
    }

    // reset flag
    duplicateReceipt = false;
  }

  /**
   * Creates and returns a command list containing the <code>EscSequences</code> that must be sent
   * to the <code>FiscalPrinter</code> for printDuplicateReceipt().
   * 
   * @see #printDuplicateReceipt()
   */
  protected List<EscSequence> preparePrintDuplicateReceipt()
  {
    return EMPTY_CMD_LIST;
  }

  /**
   * Prints one line of text in the document station printer.
   * 
   * @param documentLine
   *            A single text line that prints on the slip station.
   * @throws JposException
   *             a <code>JposException</code> with the following jpos error codes
   *             <ul>
   *             <li>JPOS_E_ILLEGAL - if the parameter <code>documentLine</code> is
   *             <code>null</code>, or the method is called at illegal times such as
   *             when the printer is not in FPTR_PS_FISCAL_DOCUMENT state, or if no
   *             document station is supported
   *             <li>JPOS_E_FAILURE - if the printer is unable to perform the function
   *             for some reason
   *             </ul>
   */
  public final void printFiscalDocumentLine( String documentLine )
    throws JposException
  {
    if ( !getCapSlpFiscalDocument() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "printFiscalDocumentLine(): CapSlpFiscalDocument is false" );
    }
    if ( !hasDocStationSupport() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "printFiscalDocumentLine(): document station functionality is not supported" );
    }
    if ( !getCapSlpPresent() )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "printFiscalDocumentLine(): CapSlpPresent is false" );
    }
    // The null check comes after the capability checks, so a missing capability is reported first.
    if ( documentLine == null )
    {
      throw new JposException( JPOS_E_ILLEGAL, "parameter is a null string" );
    }

    checkGlobalConstraints();
    checkState( 5 );
    docStation().printFiscalDocumentLine( documentLine );
  }

  /**
   * Prints one line of text in the printer. The printer must be in
   * FPTR_PS_FIXED_OUTPUT state or in one of the fiscal receipt states to print the text.
   * 
   * @param documentType
   *            the type of the document to print on.
   * @param lineNumber
   *            the line number (position) of the text when printed.
   * @param data
   *            the text to print.
   * @throws JposException if the checkstate() method indicates failure.
   */
  public final void printFixedOutput( final int documentType, final int lineNumber, String data )
    throws JposException
  {
    if ( data == null )
    {
      throw new JposException( JPOS_E_ILLEGAL, "parameter data is a null string" );
    }
    checkGlobalConstraints();
    // Allowed in fixed output and in any of the three fiscal receipt states.
    checkState( new int[] {
      6,
      2,
      3,
      4 } );

    List<EscSequence> cmdList = prepareFixedOutputCmds( documentType, lineNumber, data );

    // Sent without a following status check, unlike the end methods.
    cmdProcessor.process( cmdList );

  }

  /**
   * Creates the command list for printFixedOutput; empty by default.
   */
  protected List<EscSequence> prepareFixedOutputCmds( int documentType, int lineNumber, String data )
  {
    return EMPTY_CMD_LIST;
  }

  /**
   * Prints data on the specified stations(s). The printer must be in
   * FPTR_PS_NONFISCAL state, or in FPTR_PS_FISCAL_RECEIPT state with a generic,
   * cash-in or cash-out receipt.
   * 
   * @param station one of the following values: FPTR_S_JOURNAL - print on the journal
   *            FPTR_S_RECEIPT - print on the receipt station
   *            FPTR_S_JOURNAL_RECEIPT - print on both the journal and receipt
   *            stations
   *            FPTR_S_SLIP - print on the slip station
   * @param data text to print, as well as printer-specific control sequences
   * @throws JposException a <code>JposException</code> with the following codes:
   *           <ul>
   *           <li>JPOS_E_ILLEGAL - Function not supported by the physical device
   *           or the parameters are invalid.
   *           <li>JPOS_E_FAILURE - The printer is unable to perform this function
   *           due to a mechanical problem (for example, a paper feed failure).
   *           </ul>
   * @see #beginNonFiscal
   * @see #endNonFiscal
   */
  public final void printNormal( final int station, String data )
    throws JposException
  {
    // Station 3 prints on both journal and receipt, so it needs both CapRecPresent and
    // CapJrnPresent. Station 2 needs the receipt and 1 the journal.
    if ( !getCapRecPresent() && ( station == 3 ||
                                  station == 2 ) )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "print on receipt station refused due to CapRecPresent is false" );
    }
    if ( !getCapJrnPresent() && ( station == 3 ||
                                  station == 1 ) )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "print on journal station refused due to CapJrnPresent is false" );
    }
    // Station 4 is the slip.
    if ( !getCapSlpPresent() && ( station == 4 ) )
    {
      throw new JposException( JPOS_E_ILLEGAL,
        "print on slip station refused due to CapSlpPresent is false" );
    }

    if ( data == null )
    {
      throw new JposException( JPOS_E_ILLEGAL, "parameter is a null string" );
    }
    checkGlobalConstraints();
    // outside of non-fiscal mode printNormal is only allowed within
    // generic, cash-in and cash-out receipts
    if ( printerState != 9 )
    {
      checkState( 2 );

      if ( !( fiscalReceiptType == 3
        || fiscalReceiptType == 1
        || fiscalReceiptType == 2 ) )
      {
        throw new JposException( JPOS_E_ILLEGAL,
          "call printNormal() rejected due to fiscalReceiptType is not FPTR_RT_GENERIC or FPTR_RT_CASH_IN or FPTR_RT_CASH_OUT" );
      }
    }

    List<EscSequence> cmdList = preparePrintNormalCmds( printerState, fiscalReceiptType,
      station, separateLines( data ) );

    cmdProcessor.process( cmdList );
  }

  /**
   * @param printerState
   *            the current printer state
   * @param fiscalReceiptType
   *            the current fiscal receipt type
   * @param station
   *            one of: FPTR_S_JOURNAL: printer journal; FPTR_S_RECEIPT: printer receipt;
   *            FPTR_S_JOURNAL_RECEIPT: journal and receipt; FPTR_S_SLIP: printer slip;
   * @param data
   *            an array of lines parsed by {@link #separateLines(String)}
   */
  protected abstract List<EscSequence> preparePrintNormalCmds( final int printerState,
    final int fiscalReceiptType, final int station, String[] data );

  /**
   * The Periodic Totals Report prints the totals accumulated for each VAT rate, within a date
   * interval.
   * 
   * @param date1
   *            the starting date for the periodic report; must not be <code>null</code>.
   * @param date2
   *            the ending date for the periodic report; must not be <code>null</code>.
   * @throws JposException if a parameter is <code>null</code>, the printer state does not
   *         allow the report or the report could not be printed
   */
  public final void printPeriodicTotalsReport( String date1, String date2 )
    throws JposException
  {
    if ( date1 == null || date2 == null )
    {
      throw new JposException( JPOS_E_ILLEGAL, "parameter is a null string" );
    }

    checkGlobalConstraints();
    checkState( 1 );
    // The state is set to FPTR_PS_REPORT before the command is sent. It returns to monitor only
    // when the device no longer reports an open report.
    makePrinterStateTransition( 10 );

    EscSequence cmd;

    StringBuilder startDate = new StringBuilder( 8 ), endDate = new StringBuilder( 8 );

    // dates in DD/MM/YY format
    startDate.append( date1.substring( 0, 2 ) ).append( "/" ).append( date1.substring( 2, 4 ) ).append( "/" ).append(
      date1.substring( 6, 8 ) );

    endDate.append( date2.substring( 0, 2 ) ).append( "/" ).append( date2.substring( 2, 4 ) ).append( "/" ).append(
      date2.substring( 6, 8 ) );

    if ( performSoftCopy )
    {

      cmd = cmdCreator().createREPORT_TOTAL_DATE2DATE( startDate.toString(),
        endDate.toString(), "16" );
    }
    else
    {
      cmd = cmdCreator().createREPORT_TOTAL_DATE2DATE( startDate.toString(), endDate.toString() );

    }

    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck( cmd );

    if ( !mfc.fiscalStatus().reportOpened() )
    {
      makePrinterStateTransition( 1 );
    }
    // look for errors and inform about them
    JposException e = createJposExceptionFrom( answerList );
    if ( e != null )
    {
      throw e;
    }

    checkSpecialErrorSituations();

    // The soft copy file is written only when no error was found in the answers.
    if ( performSoftCopy )
    {
      // write soft copy file
      writeSoftCopyFile( softCopyFileName );
    }

  }

  /**
   * Always rejected; power loss reports are not supported.
   */
  public final void printPowerLossReport()
    throws JposException
  {
    throw new JposException( JPOS_E_ILLEGAL,
      "printPowerLossReport() method is not supported due to CapPowerLossReport is false" );
  }

  /**
   * Maps prices in UPOS format to prices in MFC format.
   * 
   * @param price a price formated as defined by UPOS
   * @return the supplied price formated as expected by MFC
   */
  protected abstract long mapUPOSPriceToMFCPrice( final long price );

  /**
   * Maps prices in MFC format to prices in UPOS format.
   * 
   * @param price a price formated as expected by MFC
   * @return the supplied price formated as defined by UPOS
   */
  protected abstract long mapMFCPriceToUPOSPrice( final long price );

  /**
   * Maps quantities in UPOS format to quantities in MFC format.
   * 
   * @param quantity a quantity formatted as defined by UPOS
   * @return the supplied quantity formated as expected by MFC
   */
  protected abstract int mapUPOSQuantityToMFCQuantity( final int quantity );

	public final void printRecItem(String description, long price, int quantity, int vatInfo, long unitPrice,
			String unitName) throws JposException {

		// Null strings are rejected before any state or capability check.
		if (description == null || unitName == null) {
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkPrintRecItemState(printerState);
		List<EscSequence> cmdList = new ArrayList<>();
		// VAT IDs are validated only when the device has a VAT table.
		if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT,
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
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
						"printRecItem(): wrong quantity");
			}

			if (!isSupportedItemAmount(mfcPrice)) {
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
						"printRecItem(): wrong item price");
			}

			if (!isSupportedItemAmount(mfcUnitPrice)) {
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_PRICE,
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
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
						"printRecItem(): wrong item or unit price");
			}

			if (!isSupportedItemAmount(mfcPrice) || !isSupportedItemAmount(mfcUnitPrice)) {
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(2);

		if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT,
					"printRecItemAdjustment(): unsupported VAT ID: " + vatInfo);
		}
		// Types 1, 2 and 5 are amount adjustments, 3, 4 and 6 are percent adjustments, and 2 and 4
		// are surcharges; each group needs its capability.
		if (!getCapAmountAdjustment() && (adjustmentType == 1
				|| adjustmentType == 2 || adjustmentType == 5)) {
			throw new JposException(JPOS_E_ILLEGAL,
					"printRecItemAdjustement(): adjustmentType not allowed due to CapAmountAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapPercentAdjustment() && (adjustmentType == 3
				|| adjustmentType == 4 || adjustmentType == 6)) {
			throw new JposException(JPOS_E_ILLEGAL,
					"printRecItemAdjustement(): adjustmentType not allowed due to CapPercentAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapPositiveAdjustment()
				&& (adjustmentType == 2 || adjustmentType == 4)) {
			throw new JposException(JPOS_E_ILLEGAL,
					"printRecItemAdjustement(): adjustmentType not allowed due to CapPositiveAdjustment is false"
							+ adjustmentType);
		}

		long mfcAdjustment = mapUPOSPriceToMFCPrice(adjustment);

		if (!isSupportedAdjustmentAmount(mfcAdjustment)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
			throw new JposException(JPOS_E_ILLEGAL, "unknown adjustment type: " + adjustmentType);
		}

		try {
			cmdProcessor.process(cmdList);
		} catch (JposException e) {
			// Translate error code
			if (e.getErrorCode() == JPOS_E_EXTENDED && e.getErrorCodeExtended() == JPOS_EFPTR_NEGATIVE_TOTAL) {
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT);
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
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		// Free lines are allowed while selling, during payment and while ending the receipt.
		checkState(new int[] { 2, 3, 4 });

		if (!getCapAdditionalLines()) {
			throw new JposException(JPOS_E_ILLEGAL, "CapAdditionalLines is false");
		}

		List<EscSequence> cmdList = prepareFreePrintOnFiscalReceipt(message, printerState);
		cmdProcessor.process(cmdList);
	}

	protected abstract List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, int printerState);

	protected abstract String prepareFiscalReceiptStation();

	public final void printRecNotPaid(String description, long amount) throws JposException {
		if (description == null) {
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(3);

		if (!getCapReceiptNotPaid()) {
			throw new JposException(JPOS_E_ILLEGAL, "CapReceiptNotPaid is false");
		}

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		if (!isSupportedPayment(mfcAmount)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_PRICE, "printRecNotPaid(): wrong amount");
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
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(2);
		if (getCapHasVatTable() && !isSupportedVATCategory(vatInfo)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT,
					"printRecRefund(): unsupported VAT ID: " + vatInfo);
		}

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		if (!isSupportedItemAmount(mfcAmount)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
			throw new JposException(JPOS_E_ILLEGAL, "CapSubtotal is false");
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
					if (e.getErrorCode() == JPOS_E_EXTENDED && e.getErrorCodeExtended() == JPOS_EFPTR_FISCAL_TOTALS_ERROR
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
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_FISCAL_TOTALS_ERROR,
						"given total " + mfcAmount + " does not match the MFC computed total " + currentReceiptTotal
								+ " - the ticket has been canceled");
			}
		}
	}

	protected abstract List<EscSequence> prepareSubtotalCommands(long amount, String postLine);

	public final void printRecSubtotalAdjustment(int adjustmentType, String description, long amount)
			throws JposException {

		if (description == null) {
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		checkState(2);

		if (!getCapSubAmountAdjustment() && (adjustmentType == 1
				|| adjustmentType == 2 || adjustmentType == 5)) {
			throw new JposException(JPOS_E_ILLEGAL,
					"printRecSubtotalAdjustment(): adjustmentType not allowed due to CapAmountAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapSubPercentAdjustment() && (adjustmentType == 3
				|| adjustmentType == 4 || adjustmentType == 6)) {
			throw new JposException(JPOS_E_ILLEGAL,
					"printRecSubtotalAdjustment(): adjustmentType not allowed due to CapPercentAdjustment is false"
							+ adjustmentType);
		}
		if (!getCapPositiveSubtotalAdjustment()
				&& (adjustmentType == 2 || adjustmentType == 4)) {
			throw new JposException(JPOS_E_ILLEGAL,
					"printRecSubtotalAdjustment(): adjustmentType not allowed due to CapPositiveSubtotalAdjustment is false"
							+ adjustmentType);
		}

		long mfcAmount = mapUPOSPriceToMFCPrice(amount);

		if (!isSupportedAdjustmentAmount(mfcAmount)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
			throw new JposException(JPOS_E_ILLEGAL, "unknown adjustment type: " + adjustmentType);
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
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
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
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_NEGATIVE_TOTAL,
						"printRecTotal(): negative total amount value not supported: " + total);
			} else {
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
						"printRecTotal(): total amount value not supported: " + total);
			}
		}

		if (!isSupportedPayment(mfcPayment)) {
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
				throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_FISCAL_TOTALS_ERROR,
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
			throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_FISCAL_TOTALS_ERROR,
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
			throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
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
		throw new JposException(JPOS_E_DEPRECATED, "deprecated since UPOS 1.11");
	}

	protected abstract List<EscSequence> preparePrintItemAdjustmentVoidCmds(String description, int adjustmentType,
			long amount, int vatInfo, String unitName);

   public final void setDate(String date) throws JposException {
      if (date == null) {
         throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
      }

      checkGlobalConstraints();
      if(fiscalDayOpened()) {
          throw new JposException(JPOS_E_ILLEGAL,"setDate() is not allowed if fiscal day is opened");
      }
      if(!supportedDateTimeLength(date)){
         throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_DATE, "setDate(): date parameter is not in ddmmyyyyhhmm format");
      }
      try{
         Long.parseLong(date);
      }
      catch(NumberFormatException e){
         throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_DATE, "setDate(): date parameter is not in ddmmyyyyhhmm format");
      }
      cmdProcessor.processSynchron(cmdCreator().createSET_DATE_TIME(mapUPOSDateTimeToMFCDateTime(date),
                                                                    mapToMfcTimeZone(currentTimeZone)));
   }

   protected boolean supportedDateTimeLength(String uposDateTime){
       return (uposDateTime.length() == 12); // "ddmmyyyyhhmm"
   }

   protected String mapToMfcTimeZone(int currentTimeZone){
      return Integer.toString(currentTimeZone);
   }

   protected String mapUPOSDateTimeToMFCDateTime(String date){
      /* UPOS format is ddmmyyyyhhmm while MFC format is ss,mm,hh;dd,mm,yy
       */
      StringBuilder dateBuffer = new StringBuilder(17);
      dateBuffer.append("00"); // seconds
      dateBuffer.append(",");
      dateBuffer.append(date.substring(10, 12)); // minutes
      dateBuffer.append(",");
      dateBuffer.append(date.substring(8, 10)); // hours
      dateBuffer.append(";");
      dateBuffer.append(date.substring(0, 2)); // day of month
      dateBuffer.append(",");
      dateBuffer.append(date.substring(2, 4)); // month
      dateBuffer.append(",");
      dateBuffer.append(date.substring(6, 8)); // year
      return dateBuffer.toString();
   }

   public final void printReport(final int reportType, final String startNum, String endNum) throws JposException{
      EscSequence cmd = null;
     if(startNum == null || endNum == null){
        throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
     }
     if(!isSupportedReportType(reportType)){
        throw new JposException(JPOS_E_ILLEGAL,"printReport(): report type not supported: " + reportType);
     }
     checkGlobalConstraints();
     checkState(FPTR_PS_MONITOR);

     switch(reportType){
         case 1:
            int startNumber = Integer.parseInt(startNum);
            int endNumber = Integer.parseInt(endNum);

            // special case: end number 0 is treated as 9999
            if(endNumber == 0){
                endNum = "9999";
                endNumber = 9999;
            }

            if(startNumber > endNumber){
                throw new JposException(JPOS_E_ILLEGAL, "printReport(): startNum > endNum");
            }
            if(performSoftCopy){
                cmd = cmdCreator().createREPORT_BLOCK2BLOCK(startNum, endNum, "16");
            }
            else{
                cmd = cmdCreator().createREPORT_BLOCK2BLOCK(startNum, endNum);
            }
            break;
         case 2:
            // we need the date in format dd/MM/yy
            StringBuilder startDate = new StringBuilder(8);
            StringBuilder endDate = new StringBuilder(8);

            // building startDate
            startDate.append(startNum.substring(0, 2));
            startDate.append("/");
            startDate.append(startNum.substring(2, 4));
            startDate.append("/");
            startDate.append(startNum.substring(6, 8));

            // building endDate
            endDate.append(endNum.substring(0, 2));
            endDate.append("/");
            endDate.append(endNum.substring(2, 4));
            endDate.append("/");
            endDate.append(endNum.substring(6, 8));

            if(performSoftCopy){
                cmd = cmdCreator().createREPORT_DATE2DATE(startDate.toString(), endDate.toString(), "16");
            }
            else{
                cmd = cmdCreator().createREPORT_DATE2DATE(startDate.toString(), endDate.toString());
            }
            break;
         case 3:
            int startReportTypeNumber = Integer.parseInt(startNum);
            int endReportTypeNumber = Integer.parseInt(endNum);

            // special case: end number 0 is treated as 9999
            if(endReportTypeNumber == 0){
                endNum = "9999";
                endReportTypeNumber = 9999;
            }

            if(startReportTypeNumber > endReportTypeNumber){
                throw new JposException(JPOS_E_ILLEGAL, "printReport(): startNum > endNum");
            }
            if(performSoftCopy){
                cmd = cmdCreator().createREPORT_EOD2EOD(startNum, endNum, "16");
            }
            else{
                cmd = cmdCreator().createREPORT_EOD2EOD(startNum, endNum);
            }
            break;
         default: throw new JposException(JPOS_E_ILLEGAL, "printReport(): unknown reportType: " + reportType);
     }
     makePrinterStateTransition(FPTR_PS_REPORT);
     final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(cmd);
     if (!mfc.fiscalStatus().reportOpened()) {
        makePrinterStateTransition(FPTR_PS_MONITOR);
     }
     JposException pe = createJposExceptionFrom(answerList);
     if (pe != null) {
         throw pe;
     }
     checkSpecialErrorSituations();

     if(performSoftCopy){
         writeSoftCopyFile(softCopyFileName);
     }
   }

    protected void writeSoftCopyFile(String softCopyFileName)throws JposException{
        OutputStream ejWriter = null;
        try{
            ejWriter = new BufferedOutputStream(new FileOutputStream(softCopyFileName));
            DataOutputStream headerWriter = null;
            try{
                if(softCopyFileName.endsWith(".xml")){
                    headerWriter = new DataOutputStream(ejWriter);
                    final String xmlHeader;
                    if(configuredXsltFilePath != null) {
                        xmlHeader = xmlSoftCopyHeader(configuredXsltFilePath);
                    }
                    else{
                        xmlHeader = xmlSoftCopyHeader("mfSoftCopy.xslt");
                    }
                    headerWriter.writeBytes(xmlHeader);
                }
                // read out until a block shorter than 510 bytes arrives
                while(true){
                    final byte[] readout = readSoftCopyContent();
                    if(readout == null){
                        logger.warn("writeSoftCopyFile(): soft copy content read out failed");
                        break;
                    }
                    ejWriter.write(readout);
                    if(logger.isTraceEnabled()){
                        logger.trace("writeSoftCopyFile(): %d bytes written to %s", readout.length, softCopyFileName);
                    }
                    if(readout.length < 510){
                        break;
                    }
                }
            }
            finally{
                if(headerWriter != null){
                    headerWriter.close();
                }
            }
        }
        catch(IOException e){
            throw new JposException(JPOS_E_FAILURE,
                                    "writeSoftCopyFile(): file IO exception during read out - " + e.getMessage());
        }
        finally{
            if(ejWriter != null){
                try{
                    ejWriter.close();
                }
                catch(IOException e){
                    logger.error("writeSoftCopyFile(): unexpected excpeption on closing file '%s' - %s",
                                 softCopyFileName, e.getMessage());
                }
            }
        }
        // write xslt resource to file
        try{
            if (softCopyFileName.endsWith(".xml") && (configuredXsltFilePath == null)) {
                final File softCopyFile = new File(softCopyFileName);
                final File xsltFile = new File(softCopyFile.getAbsoluteFile().getParentFile().getAbsolutePath() + File.separator + "mfSoftCopy.xslt");
                final OutputStream xsltWriter = new BufferedOutputStream(new FileOutputStream(xsltFile));
                final InputStream xsltReader = getClass().getClassLoader().getResourceAsStream("com/wn/retail/jpos113/fiscal/mfSoftCopy.xslt");
                try {
                    if (xsltReader == null) {
                        throw new IOException("can not open stream for resource " + xsltFile);
                    }
                    final byte[] buffer = new byte[1024];
                    while (true) {
                        final int readBytes = xsltReader.read(buffer);
                        if (readBytes < 0) {
                            break;
                        }
                        xsltWriter.write(buffer, 0, readBytes);
                    }
                }
                finally {
                    if (xsltReader != null) {
                        xsltReader.close();
                    }
                    xsltWriter.close();
                }
                logger.debug("writeSoftCopyFile(): xslt file written to %s", xsltFile);
            }
        }
        catch(IOException e){
            logger.warn("writeSoftCopyFile(): WARNING: xslt file could not be written - %s", e.getMessage());
        }
   }

    protected String xmlSoftCopyHeader(String xsltFilePath){
        return "";
    }

   private EscSequence mfcReadHostDataCmd = null;
   private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
   private byte[] readSoftCopyContent() throws JposException{
      if(mfcReadHostDataCmd == null){
        mfcReadHostDataCmd = cmdCreator().createMFC_READ_HOST_DATA();
      }
      List<MFC.Answer> answerList = cmdProcessor.processWithoutSynchonization(mfcReadHostDataCmd);
      MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                                                          "readSoftCopyContent(): no ESCs answer received for MFC_READ_HOST_DATA");

      if(answer.answerLength() == 5){
         return EMPTY_BYTE_ARRAY;
      }
      
      int length = (answer.answerByte(3) & 0xFF) + (answer.answerByte(2) & 0xFF) * 0x100 - 3;
      if((length + 7)  != answer.answerLength()){
          logger.warn("WARNING: ESC length tag %d is not equal to data length %d", (length + 7), answer.answerLength());
      }
      return answer.answerPart(7, answer.answerLength() - 1);
   }

    protected abstract boolean isSupportedReportType(int reportType);

   public final void printXReport() throws JposException{
     checkGlobalConstraints();
     checkState(FPTR_PS_MONITOR);
     if(!getCapXReport()){
         throw new JposException(JPOS_E_ILLEGAL, "printXReport(): CapXReport is false");
     }

     makePrinterStateTransition(FPTR_PS_REPORT);
     final List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(preparePrintXReportCmds());

     if (!mfc.fiscalStatus().reportOpened()) {
       makePrinterStateTransition(FPTR_PS_MONITOR);
     }
     JposException pe = createJposExceptionFrom(answerList);
     if (pe != null) {
       throw pe;
     }
     checkSpecialErrorSituations();

     if(performSoftCopy){
         writeSoftCopyFile(softCopyFileName);
     }
   }

   protected abstract List<EscSequence> preparePrintXReportCmds();

    public final void printZReport() throws JposException{
      checkGlobalConstraints();
      checkState(new int[]{FPTR_PS_MONITOR, FPTR_PS_REPORT});

      if(!fiscalDayOpened()){
          throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE,
                                  "fiscal day is not opened");
      }
      checkDayClosingConstraints();

      makePrinterStateTransition(FPTR_PS_REPORT);

      fiscalHeader.reset();
      fiscalTrailer.reset();

      List<MFC.Answer> answerList = new ArrayList<MFC.Answer>();
      try{
          answerList = cmdProcessor.processSynchronWithoutErrorCheck(prepareEndDayCmds());
      }
      catch(JposException jpe){
         if(jpe.getErrorCode() == JPOS_E_TIMEOUT && configRetrySynchronizationOnPrintZReportTimeout){
             logger.warn("timout encountered during printZReport, going to retry synchronization due to '%s' configuration",
                         "resyncOnPrintZReportTimeout");
             mfc.performSynchronization();
         }
         else{
             throw jpe;
         }
      }
      if(mfc.fiscalStatus().dayOpened()) {
          JposException pe = createJposExceptionFrom(answerList);
          if (pe != null) {
            throw pe;
          }
      }
      else if(answerList.size() > 1){
          traceMFErrorsFrom(answerList);
      }

      checkSpecialErrorSituations();

      if(hasEJ()){
          electronicJournal().endFiscalDay();
      }

      if(!fiscalDayOpened()){
        makePrinterStateTransition(FPTR_PS_MONITOR);
      }

      checkSpecialErrorSituations();
   }

   protected abstract List<EscSequence> prepareEndDayCmds();

    protected void checkDayClosingConstraints() throws JposException{
        // do nothing
    }

   public final void resetPrinter() throws JposException{
     checkGlobalConstraints();

     resetProperties();
     prevAdjustments.clear();
     printRecVoidHasBeenCalledBefore = false;

     cmdProcessor.resetProcessor();

     mfc.reset();
     resetMFC();

     clearMFCErrorStates();

     updatePrinterState();

     if (printerState != FPTR_PS_MONITOR) {
       throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_WRONG_STATE,
                               "resetPrinter(): transition to monitor state not possible due to MFC fiscal states:"
                               + mfc.fiscalStatus());
     }
   }

   protected abstract List<EscSequence> prepareResetPrinterCmds();

    private static class AsyncErrorStatus{
        private static final AsyncErrorStatus NO_ASYNC_ERROR = new AsyncErrorStatus();

        private final JposException exception;
        private final int errorLevel;
        private final int errorOutputID;
        private final int errorState;
        private final int errorStation;
        private final String errorString;

        private AsyncErrorStatus(){
            exception = null;
            errorLevel = 1; // no error occurred
            errorOutputID = -1;
            errorState = 1;
            errorStation = 3; // pick this as default if not set explicitly
            errorString = ""; // empty string
        }

        private AsyncErrorStatus(final JposException e,
                                 final int errorOutputID,
                                 final int errorState,
                                 final int errorStation,
                                 final String errorString){
            this.exception = e;
            this.errorLevel = determineErrorLevel(e.getErrorCode(), e.getErrorCodeExtended());
            this.errorOutputID = errorOutputID;
            this.errorState = errorState;
            this.errorStation = errorStation;
            this.errorString = errorString;
        }

        private JposException exception() { return exception; }

        private int errorLevel() { return errorLevel; }

        private int errorOutputID() { return errorOutputID; }

        private int errorState() { return errorState; }

        private int errorStation() { return errorStation; }

        private String errorString() { return errorString; }

        // maps an error code to the error level: 2 recoverable, 3 fatal, 4 blocked
        private static int determineErrorLevel(int errorCode, int errorCodeExtended){
            switch(errorCode){
                case JPOS_E_CLOSED:
                case JPOS_E_CLAIMED:
                case JPOS_E_NOTCLAIMED:
                case JPOS_E_NOSERVICE:
                case JPOS_E_DISABLED:
                case JPOS_E_ILLEGAL:
                case JPOS_E_NOHARDWARE:
                case JPOS_E_OFFLINE:
                case JPOS_E_NOEXIST:
                case JPOS_E_EXISTS:
                case JPOS_E_TIMEOUT:
                case JPOS_E_BUSY:
                    return 2;
                case JPOS_E_FAILURE:
                    return 3;
                case JPOS_E_EXTENDED:
                    if((errorCodeExtended != 208)
                       && (errorCodeExtended != 211)
                       && (errorCodeExtended != 210)){
                        return 2;
                    }
                    else{
                        return 4;
                    }
            }
            return 2;
        }
    }

    protected final class FiscalHeader{
        private final String[][] headerLines;
        private final boolean doubleWidthSupported;
        private final boolean[] hasBeenSet = {false, false};

        private FiscalHeader(boolean multiContractorDevice, int numHeaderLines, boolean doubleWidthSupported){
            if(multiContractorDevice){
                headerLines = new String[2][numHeaderLines];
            }
            else{
                headerLines = new String[1][numHeaderLines];
            }
            this.doubleWidthSupported = doubleWidthSupported;
        }

        private int contractorIndex(int contractorID){
            switch(contractorID){
                case 1:
                case 3:
                    return 0;
                case 2:
                    return 1;
                default:
                    logger.warn("unknown contractor ID: %d use CID_SINGLE instead", contractorID);
                    return 0;
            }
        }

        // lineNumber must have a valid value ([1, numberHeaderLines])
        private void setHeaderLine(int contractorID, int lineNumber, String headerLine, boolean doubleWidth){
            final int contractorIndex = contractorIndex(contractorID);
            hasBeenSet[contractorIndex] = true;
            headerLines[contractorIndex][lineNumber - 1] = buildHeaderLine(headerLine, doubleWidth);
        }

        private String buildHeaderLine(String headerLine, boolean doubleWidth){
            if(doubleWidth && doubleWidthSupported){
                return "\u001b! " + headerLine + "\u001b!\u0000";
            }
            else{
                return headerLine;
            }
        }

        public String getHeaderLine(int contractorID, int lineNumber){
            return headerLines[contractorIndex(contractorID)][lineNumber];
        }

        public String getHeaderLine(int lineNumber){
            return getHeaderLine(3, lineNumber);
        }

        public boolean hasBeenSet(){
            return hasBeenSet[contractorIndex(3)];
        }

        public boolean hasBeenSet(int contractorID){
            return hasBeenSet[contractorIndex(contractorID)];
        }

        public void reset(){
            hasBeenSet[0] = false;
            hasBeenSet[1] = false;
            for(int contractorID = 0; contractorID < headerLines.length; contractorID++){
                for(int i = 0; i < headerLines[contractorID].length; i++){
                    headerLines[contractorID][i] = null;
                }
            }
        }

    } // end FiscalHeader

    public final void setHeaderLine(int lineNumber, String text, boolean doubleWidth) throws JposException{
        if(text == null){
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }

        checkGlobalConstraints();
        if(fiscalDayOpened()){
            throw new JposException(JPOS_E_ILLEGAL,
                                    "setHeaderLine() not allowed if fiscal day is opened");
        }
        if(!getCapSetHeader()){
        throw new JposException(JPOS_E_ILLEGAL,"CapSetHeader is false");
        }

        if(lineNumber > getNumHeaderLines()){
            throw new JposException(JPOS_E_ILLEGAL,
                                    "header line number exceeds NumHeaderLines: " + lineNumber);
        }
        if(lineNumber < 1){
            throw new JposException(JPOS_E_ILLEGAL,
                                    "header line number is less than 1 and not supported: " + lineNumber);
        }

        if(!isSupportedHeaderLineLength(lineNumber, text.length())){
            throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_DESCRIPTION, "header line exceeds allowed length");
        }

        fiscalHeader.setHeaderLine(contractorId, lineNumber, text, doubleWidth);
    }

    protected abstract boolean isSupportedHeaderLineLength(int lineNumber, int textLength);

    protected FiscalTrailer createFiscalTrailer(int numTrailerLines, boolean doubleWidthSupported){
        return new FiscalTrailer(numTrailerLines, doubleWidthSupported){
            protected String buildTrailerLine(String trailerLine, boolean doubleWidth){
                return trailerLine;
            }

            protected String buildEmptyTrailerLine(int lineNumber){
                return "";
            }
        };
    }

    public final void setPOSID(String POSID, String cashierID) throws JposException {
        if((POSID == null) || (cashierID == null)){
            throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
        }

        checkGlobalConstraints();
        if(fiscalDayOpened() && !supportsPOSCashierIDSettingDuringFiscalDay()) {
            throw new JposException(JPOS_E_ILLEGAL,
                                    "setPOSID() not allowed if fiscal day is opened");
        }
        if (!getCapSetPOSID()) {
            throw new JposException(JPOS_E_ILLEGAL,"CapSetPOSID is false");
        }

        if (!supportedPOSID (POSID)) {
            throw new JposException(JPOS_E_ILLEGAL, "passed POSID '" + POSID + "' not allowed");
        }
        if (!supportedCashierID (cashierID)) {
            throw new JposException(JPOS_E_ILLEGAL, "passed cahshier ID '" + cashierID + "' not allowed");
        }

        this.posID = POSID;
        this.cashierID = cashierID;
        List<EscSequence> cmdList = prepareSetPOSCashierIDCmds (POSID, cashierID);
        if (!cmdList.isEmpty()) {
            cmdProcessor().processSynchron(cmdList);
        }
     }

    protected boolean supportsPOSCashierIDSettingDuringFiscalDay() {
        return false;
    }

    protected List<EscSequence> prepareSetPOSCashierIDCmds (String posID, String cashierID) {
        return EMPTY_CMD_LIST;
    }

    protected boolean supportedPOSID (String posid) {
        return true;
    }

    protected boolean supportedCashierID (String cashierID) {
        return true;
    }

    protected String POSID() {
        return posID;
    }

    protected String cashierID() {
        return cashierID;
    }
    public final void setStoreFiscalID(String ID) throws JposException {
        if (ID == null) {
            throw new JposException(JPOS_E_ILLEGAL,"parameter is a null string");
        }

        checkGlobalConstraints();
        if (fiscalDayOpened()) {
            throw new JposException(JPOS_E_ILLEGAL,
                                    "setStoreFiscalID() not allowed if fiscal day is opened");
        }
        if (!getCapSetStoreFiscalID()) {
            throw new JposException(JPOS_E_ILLEGAL,"CapSetStoreFiscalID is false");
        }

        if (!validFiscalID(ID)) {
            throw new JposException(JPOS_E_ILLEGAL, "setStoreFiscalID(): this fiscal ID is not allowed: " + ID);
        }

        this.storeFiscalID = ID;
    }

    protected boolean validFiscalID(String id) {
        return true;
    }

    protected String storeFiscalID() {
        return storeFiscalID;
    }

	/**
	 * Holds up to numTrailerLines trailer lines. Callers use 1-based line numbers, stored at index
	 * lineNumber - 1.
	 */
	protected abstract class FiscalTrailer {
		/** holds the trailer lines values and initialization with <code>null</code> is needed */
        private final String[] trailerLines;
        private final boolean doubleWidthSupported;

        /**
         * Set by any setTrailerLine call, even one with empty text. It is cleared only by reset().
         */
        private boolean hasBeenSet = false;
		private int lastSetLineNumber = 0;

		protected FiscalTrailer(final int numTrailerLines, final boolean doubleWidthSupported) {
			this.trailerLines = new String[numTrailerLines];
            this.doubleWidthSupported = doubleWidthSupported;
        }

		/**
		 * Trailer line number is in the Range of the supported trailer lines and is the real trailer line number and not the array index.
		 * 
		 * @param lineNumber 	where the line should be set, note the trailer line number is the index + 1.
		 * @param trailerLine 	text for the trailer line
		 * @param doubleWidth 	output in double width characters
		 */
		private final void setTrailerLine(final int lineNumber, final String trailerLine, final boolean doubleWidth) {
			// Marked before the text check, so a call with null or empty text still counts as
			// "set" but stores nothing.
			hasBeenSet = true;

			if (trailerLine != null && trailerLine.length() > 0) {
				// The caller has already checked that lineNumber is in 1..numTrailerLines. Index 0
				// holds line 1.
				this.trailerLines[lineNumber - 1] = buildTrailerLine(trailerLine, doubleWidth);
				// remember the highest line number set so far
				if (lineNumber > lastSetLineNumber) {
					lastSetLineNumber = lineNumber;
				}
			}
		}

        protected abstract String buildTrailerLine(String trailerLine, boolean doubleWidth);

        protected abstract String buildEmptyTrailerLine(int lineNumber);

        /**
         * Takes the array index, not the line number. Index 0 returns line 1.
         */
        public final String getTrailerLine(final int lineNumber) {
			return trailerLines[lineNumber];
		}

		/**
		 * Output runs up to the highest line set, and gaps are filled with empty lines. For
		 * example, with lines 1 and 3 set, line 2 comes from buildEmptyTrailerLine(2). Lines above
		 * the highest set line are not emitted.
		 */
		public String buildTrailerLines() {
			StringBuilder lines = new StringBuilder();

			for (int i = 0; i < lastSetLineNumber; i++) {
				if (trailerLines[i] != null) {
					lines.append(trailerLines[i]);
				} else {
					lines.append(buildEmptyTrailerLine(i + 1));
				}
			}
			return lines.toString();
		}

		public final boolean hasBeenSet() {
			return hasBeenSet;
		}

        public final boolean isDoubleWidthSupported() {
            return doubleWidthSupported;
        }

        public final int getLastSetLineNumber() {
			return lastSetLineNumber;
		}

		/**
		 * Clears hasBeenSet as well as the lines.
		 */
		public final void reset() {
			hasBeenSet = false;

			// delete all trailer lines
			for (int i = 0; i < trailerLines.length; i++) {
                trailerLines[i] = null;
            }

			lastSetLineNumber = 0;
		}

		/**
		 * Trailer is set back effectively when trailer has been set and {@link #reset()} was
		 * called before. In this case latest trailer line number is 0.
		 * @return true, if trailer has been reset back to initial state, otherwise false.
		 */
		public final boolean allTrailerLinesReset() {
			// After reset() hasBeenSet is false, so this is true only when setTrailerLine was
			// called since the last reset and every call had empty text.
			return (hasBeenSet && (lastSetLineNumber == 0));
		}
	}

	/**
	 * Generic implementation.
	 * 
	 * @param lineNumber	where the line should be set, note the trailer line number is the index + 1.
	 * @param text			text for the trailer line
	 * @param doubleWidth	output in double width characters
	 */
	@Override
	public final void setTrailerLine(final int lineNumber, final String text, final boolean doubleWidth) throws JposException {
		// The null check comes before the state checks, so a null text is rejected even when the
		// device is not enabled.
		if (text == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		if (!getCapSetTrailer()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "setTrailerLine() not supported due CapSetTrailer is false");
		}

		if (getDayOpened()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "setTrailerLine() not allowed if fiscal day is opend");
		}

		// Valid line numbers are 1..NumTrailerLines.
		if (lineNumber > getNumTrailerLines()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "trailer line number exceeds NumHeaderLines: " + lineNumber);
		}

		if (lineNumber < 1) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "trailer line number is less than 1 and not supported: " + lineNumber);
		}

		// With the default isSupportedTrailerLineLength every call stops here, so subclasses that
		// offer CapSetTrailer must override it.
		if (!isSupportedTrailerLineLength(text.length(), doubleWidth)) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_DESCRIPTION, "header line number exceeds NumHeaderLines: " + lineNumber);
		}

		fiscalTrailer.setTrailerLine(lineNumber, text, doubleWidth);
	}
	
	/**
	 * Override for special send length check.
	 * Currently in JavaPOS implementation we can not handle different max send length based on the double width or not.
	 * @param trailerLineLength
	 * @param doubleWidth
	 * @return true if the length is supported, default implementation returns false
	 */
	protected boolean isSupportedTrailerLineLength(int trailerLineLength, boolean doubleWidth)
	{
		// Returning false rejects every trailer line until a subclass accepts the length.
		return false;
	}

	/**
	 * Default implementation sending the vatTableValues to the printer.
	 * <p>
	 * The VAT table is set directly by setVatValue. Whereby the vatTableValues are first set in an array and are then sent to the fiscal printer.<br>
	 * vatID is used as the index and starts at 0.
	 * <p>
	 * This VAT table must be set before opening the fiscal day. Otherwise a error exception is thrown.
	 * 
	 */
	@Override
	public final void setVatTable() throws JposException {
		checkGlobalConstraints();

		// The VAT table may only change while the fiscal day is closed.
		if (fiscalDayOpened()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "setVatTable() not allowed if fiscal day is opened");
		}

		if (!getCapHasVatTable()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapHasVatTable is false");
		}

		if (!getCapSetVatTable()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapSetVatTable is false");
		}
		// Sends the whole table as collected by setVatValue calls. Entries never set are passed on
		// as they are.
		EscSequence cmd = prepareVATTableSetCmd(vatTable);
		cmdProcessor.processSynchron(cmd);
	}

	protected abstract EscSequence prepareVATTableSetCmd(String[] vatTableValues);

	/**
	 * Default implementation storing the <code>vatValue</code> in the VAT table.
	 * <p>
	 * This VAT value must be set before opening the fiscal day. Otherwise a error exception is thrown.
	 */
	@Override
	public final void setVatValue(int vatID, String vatValue) throws JposException {
		if (vatValue == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter is a null string");
		}

		checkGlobalConstraints();
		if (fiscalDayOpened()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "setVatValue() not allowed if fiscal day is opened");
		}

		if (!getCapHasVatTable()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapHasVatTable is false");
		}

		if (!getCapSetVatTable()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapSetVatTable is false");
		}

		// vatID must be between 0 and NumVatRates. This only stores the value. Nothing reaches the
		// printer until setVatTable().
		if (vatID > getNumVatRates()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "vatID " + vatID + " greater than NumVatRates " + getNumVatRates());
		}

		if (vatID < 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "vatID " + vatID + " is negative and not supported");
		}

		vatTable[vatID] = vatValue;
	}

	/**
	 * This default implementation only checks the parameter and the printer state, because item verification is an optional part of the service.
	 */
	@Override
	public final void verifyItem(final String itemName, final int vatID) throws JposException {
		if (itemName == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter is a null string");
		}

		// Only checks the parameter and that the printer is in item-list state. Nothing is sent to
		// the printer.
		checkState(FiscalPrinterConst.FPTR_PS_ITEM_LIST);
	}

	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// Device Control Properties
	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	/**
	 * Returns the result of the last health check.
	 */
	@Override
	public final String getCheckHealthText() throws JposException {
		// Null until checkHealth has run.
		return checkHealthResult;
	}

	@Override
	public final boolean getClaimed() throws JposException {
		return claimed;
	}

	@Override
	public final boolean getDeviceEnabled() throws JposException {
		return deviceEnabled;
	}

	/**
	 * Template method for initializing properties on device enable.<br>
	 * Default implementation calls <code>resetProperties()</code>
	 */
	protected void initializePropertiesOnDeviceEnable() {
		// Subclasses that override this should call resetProperties() or reset these fields
		// themselves.
		resetProperties();
	}

	protected void resetProperties() {
		dateType = FiscalPrinterConst.FPTR_DT_RTC;
		softCopyFileName = null;
		performSoftCopy = false;
	}

	private final void updatePrinterState() {
		// Order sets priority. A blocked printer or a reset in progress wins over any open receipt
		// or document. A totaled receipt wins over an open one. An open report or pending EJ
		// memory data gives REPORT before document, non-fiscal and monitor are checked.
		if (mfc.fiscalStatus().blocked() || resetInProcess()) {
			printerState = FiscalPrinterConst.FPTR_PS_LOCKED;
		} else {
			if (mfc.fiscalStatus().receiptTotaled()) {
				printerState = FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT_TOTAL;
			} else if (mfc.fiscalStatus().receiptOpended()) {
				printerState = FiscalPrinterConst.FPTR_PS_FISCAL_RECEIPT;
			} else if (!mfc.fiscalStatus().reportOpened() && !ejmemDataPending()) {
				if (mfc.fiscalStatus().documentOpened()) {
					printerState = FiscalPrinterConst.FPTR_PS_FISCAL_DOCUMENT;
				} else if (!mfc.fiscalStatus().fiscalMode()) {
					printerState = FiscalPrinterConst.FPTR_PS_NONFISCAL;
				} else {
					printerState = FiscalPrinterConst.FPTR_PS_MONITOR;
				}
			} else {
				printerState = FiscalPrinterConst.FPTR_PS_REPORT;
			}
		}
	}

	/**
	 * Checks whether reset is in process.<br>
	 * This method may be overridden by subclasses when necessary.<br>
	 * Default implementation returns the state of corresponding bit of the fiscal memory.
	 * @return true if reset is in process, false otherwise
	 */
	protected boolean resetInProcess()
	{
		return this.mfc.fiscalStatus().resetInProcess();
	}

	@Override
	public final void setDeviceEnabled(final boolean enableDevice) throws JposException {
		// Enabling or disabling twice in a row does nothing and does not need a claim.
		if (deviceEnabled == enableDevice) {
			return;
		}

		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "device has to be claimed before");
		}

		if (enableDevice) {
			// The offline state in GSENQ is evaluated only during the enable sequence. The finally
			// block switches it back off on success and on failure.
			mfc.enable();
			mfc.evaluateOfflineStateInGSENQ();
			try {
				cmdProcessor.resetProcessor();
				// Must run before readMFCInfos, which sends commands to the printer.
				initMFC();
				readMFCInfos();
				// The state is taken from the fiscal status that initMFC and readMFCInfos have
				// just refreshed.
				updatePrinterState();
				initializePropertiesOnDeviceEnable();
				if (hasEJ()) {
					electronicJournal().initializePropertiesOnDeviceEnable();
				}

				// Contractor and currency are re-read only when the capability is set. Otherwise
				// the previous values stay.
				if (getCapMultiContractor()) {
					contractorId = readActualContratorId();
				}

				if (getCapSetCurrency()) {
					actualCurrency = readActualCurrency();
				}
				 
				// Needs firmwareVersion, which readMFCInfos sets, so it must stay after that call.
				checkForSupportedFirmwareVersion();

				deviceEnabled = true;
			} catch (final JposException e) {
				// On any failure the MFC is disabled again and deviceEnabled stays false.
				mfc.disable();
				throw e;
			} finally {
				mfc.ignoreOfflineStateInGSENQ();
			}
		} else {
			// The command processor is reset before the MFC is disabled. The disable hook runs
			// while deviceEnabled is still true.
			cmdProcessor.resetProcessor();
			mfc.disable();
            initializePropertiesOnDeviceDisable();
			deviceEnabled = false;
		}
	}

    /**
     * Template method to initialize properties in case of disabling device.<br>
     * This method will be called after mfc is disable but before changing deviceEnabled flat to false.<br>
     * Default implementation does nothing.<br>
     * Any customized implementation can overwrite this method.
     */
    protected void initializePropertiesOnDeviceDisable() {
        // does nothing in default implementation
    }

	/**
	 * Checks for supported firmware version.
	 * @throws JposException in case that the firmware version is not supported.<br>
	 * This  will only happen in the case that configuredFirmwareCheck is set to true, otherwise it will be ignored. 
	 */
	private void checkForSupportedFirmwareVersion() throws JposException
	{
		// Always logs a version outside the supported range. It throws only when
		// configuredFirmwareCheck is true.
		if (firmwareVersion.isOlderThan(supportedOldestFirmwareVersion()) == true)
		{
			final String msg = String.format("the installed fiscal firmware version %s is older than the required firmware version %s", firmwareVersion, supportedOldestFirmwareVersion());
			logger.warn (msg);
			if (this.configuredFirmwareCheck == true)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, msg);
			}
		}
		if (firmwareVersion.isYoungerThan(supportedYoungestFirmwareVersion()))
		{
			final String msg = String.format("the installed fiscal firmware version %s is younger than the last supported firmware version %s", firmwareVersion.toString(), supportedYoungestFirmwareVersion().toString());
			logger.warn(msg);
			if (this.configuredFirmwareCheck == true)
			{
				throw new JposException(JposConst.JPOS_E_FAILURE, msg);
			}
		}
	}
	
	/**
	 * Access the oldest supported firmware version.
	 * The firmware version may be subclassed specific to check a firmware version which is not implemented in this subclass due instantiate a FirmwareVersion.
	 * @return the oldest supported firmware version
	 */
	protected final FirmwareVersion supportedOldestFirmwareVersion()
	{
		return this.oldestSupportedFirmwareVersion;
	}
	
	/**
	 * Access the youngest supported firmware version.
	 * The firmware version may be subclassed specific to check a firmware version which is not implemented in this subclass due instantiate a FirmwareVersion.
	 * @return the youngest supported firmware version
	 */
	protected final FirmwareVersion supportedYoungestFirmwareVersion()
	{
		return this.youngestSupportedFirmwareVersion;
	}

	/**
	 * Returns the actual configured Currency.
	 * Default implementation returns the latest known value
	 */
	protected int readActualCurrency() throws JposException {
		return actualCurrency;
	}

	/**
     * Default implementation asserts that multiple contractors are not supported and returns the single contractor id.
     */
    protected int readActualContratorId() throws JposException
    {
        // Only active with assertions enabled. Without them a multi-contractor subclass that does
        // not override this silently reports the single contractor.
        assert !getCapMultiContractor() : "PROGRAMMING ERROR: readActualContratorId() should be implemented by a subclass if getCapMultiContratorId returns true!";
        return FiscalPrinterConst.FPTR_CID_SINGLE;
    }

    /**
	 * Reads out the firmware version and the printer type.
	 */
	private void readMFCInfos() {
		// set firmware version coming from instantiated command set
		firmwareVersion = cmdCreator().cmdSet().firmwareVersion;
		// The command-set values are forwarded to the EJ and the doc station first, so they hold a
		// version even if the device read below fails.
		printerType = cmdCreator().cmdSet().printerType;
		
		// forward version to EJ
		if (hasEJ())
		{
			electronicJournal().setFirmwareVersion(firmwareVersion);
		}
		
		// and to Docstation
		if (hasDocStationSupport())
		{
			docStation().setFirmwareVersion(firmwareVersion);
		}

		// additionally read out firmware version from MFC
		try {
			// read firmware version from printer
			final FirmwareVersion readFirmwareVersion = readFirmwareVersion();
			
			// compare countries
			if (firmwareVersion.country() == readFirmwareVersion.country()) // no equals on enums!
			{
				// A DefaultFirmwareVersion means the command set has no real version, so the one
				// read from the device replaces it. Any other mismatch only logs a warning.
				if (firmwareVersion instanceof FirmwareVersion.DefaultFirmwareVersion)
				{
					// there is no version coming from the current command set => use the read out one
					firmwareVersion = readFirmwareVersion;
				}
				else if (!firmwareVersion.equals(readFirmwareVersion))
				{
					logger.warn("WARNING: read out firmware version %s does not correspond to instantiated firmware version %s",
						new Object[]{readFirmwareVersion.toString(), firmwareVersion.toString()});
				}
			}
			else
			{
					logger.warn("WARNING: read out country %s/%s does not correspond to instantiated country %s/%s",
						new Object[]{readFirmwareVersion.country().toString(), Integer.toHexString(readFirmwareVersion.country().code),
						firmwareVersion.country(), Integer.toHexString(firmwareVersion.country().code)});
			}
			
			// update fw versions to EJ
			if (hasEJ() && electronicJournal() != null )
			{
				electronicJournal().setFirmwareVersion(firmwareVersion);
			}

			// and to Docstation
			if (hasDocStationSupport() && docStation() != null)
			{
				docStation().setFirmwareVersion(firmwareVersion);
			}
		} catch (final JposException e) {
			// A failed read is not fatal. firmwareVersion keeps the command-set value.
			logger.warn("readMFCInfos(), read FW version failed, ignore and continue - %s", e.getMessage());
		}

		// read out printer type from fiscal memory
		List<MFC.Answer> answerList;
		try {
			// Reads fiscal memory page 0x00. Byte 23 of the answer holds the printer type code.
			answerList = cmdProcessor.processSynchronWithoutErrorCheck(cmdCreator().createTEST_READ_MFMEM(0x00));

			MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "printer type could not be read out");
			byte printerCodeMFRAM = answer.answerByte(23);
			PrinterType readPrinterType = PrinterType.getPrinterTypeFromMFMEMByte(printerCodeMFRAM);

			// printerType always keeps the command-set value. The type read from the device is
			// used only for this warning.
			if (printerType != readPrinterType) {
				// do not throw an exception in this case
				logger.warn("read out printer %s/%d does not correspond to instantiated printer type %s/%d",
					new Object[]{readPrinterType.toString(), Integer.valueOf(readPrinterType.code), printerType.toString(), Integer.valueOf(printerType.code)});
			}
		} catch (final JposException e) {
			// do not throw an exception in this case
			logger.warn("readMFCInfos() read printer type failed, ignore and continue - %s", e.getMessage());
		} 

		logger.debug("Using Country : %s (%s)",	new Object[]{firmwareVersion.country().toString(), Integer.toHexString(firmwareVersion.country().code)});
		logger.debug("Using Printer type: %s (%d)",	new Object[]{printerType.toString(), Integer.valueOf(cmdCreator().cmdSet().printerType.code)});
		logger.debug("Firmware Version is %s", firmwareVersion.toString());
	}

	/**
     * Subclasses may overwrite if implementation of this job differs w.r.t. parsing or bytes of get version answer.
     * @throws JposException 
     */
    protected FirmwareVersion readFirmwareVersion() throws JposException
    {
    	final List<MFC.Answer> answerList = cmdProcessor
            .processSynchronWithoutErrorCheck(cmdCreator().createTEST_GET_VERS());
        final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
            "read out fiscal firmware version failed - wrong answer");
        // Answers shorter than 9 are rejected. Bytes 7, 9 and 8 are passed to FirmwareVersion in
        // that order.
        if (answer.answerLength() < 9)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE, "read out fiscal firmware version failed - wrong answer length");
        }
        return new FirmwareVersion(answer.answerByte(7), answer.answerByte(9), answer.answerByte(8));
    }

    /**
	 * ESC commands to reset the MFC.
	 */
	private List<EscSequence> resetCmdList = null;

	/**
	 * ESC commands to initialize the MFC.
	 */
	private List<EscSequence> initCmdList = null;
	 
	private String serviceDescription = null;

	private int serviceVersion = 0;

    //// UPOS fields reflect the Physical Device Description/Name properties:

    private String physicalDeviceName = null;
	
	private String physicalDeviceDescription = null;

	/**
	 * Initializes the MFC.
	 * 
	 * @throws JposException
	 */
	private List<MFC.Answer> initMFC() throws JposException 
	{
		// The init commands are built once on the first enable and reused afterwards, so
		// createMFCInitCmds sees the COM port configured at that time.
		if (initCmdList == null)
		{
			initCmdList = createMFCInitCmds();
		}

		List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(initCmdList);
        // Answers from synchronization are appended, so every answer after the first is treated as
        // an MFC error.
        answerList.addAll(mfc.performSynchronization());

        if (answerList.size() > 1) // MFC error handling, first answer has to be PRT_INIT Answer
        {
            traceMFErrorsFrom(answerList);
        }
		// Runs whether or not errors were traced.
		mfc.reset();
		return answerList;
	}
	
	/**
	 * Template method to build up the list of init commands for the MFC.<br>
	 * By default PRT_INIT and MFC_OPEN_D will be send.
	 * @return List with the predefined init commands for the MFC which should not be changed afterwards.
	 */
	protected List<EscSequence> createMFCInitCmds()
	{
		List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
		cmdList.add(cmdCreator().createPRT_INIT());
		cmdList.add(cmdCreator().createMFC_OPEN_D(configuredCOMPort));
		return cmdList;
	}

	/**
	 * Resets the MFC to handle unconfirmed processings.
	 * 
	 * @throws JposException
	 */
	private List<MFC.Answer> resetMFC() throws JposException {
		// Built once and cached like initCmdList. PRT_RESET replaces PRT_INIT.
		if (resetCmdList == null) {
			resetCmdList = new ArrayList<EscSequence>();
			resetCmdList.add(cmdCreator().createPRT_RESET());
			resetCmdList.add(cmdCreator().createMFC_OPEN_D(configuredCOMPort));
		}

		List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(resetCmdList);
        answerList.addAll(mfc.performSynchronization());

        if (answerList.size() > 1)// MFC error handling, first answer has to be PRT_RESET Answer
        {
            traceMFErrorsFrom(answerList);
        }
        mfc.reset();
        return answerList;
	} 

	@Override
	public final String getDeviceServiceDescription() throws JposException {
		// Built once and cached. Printer type and country come from the command set, not from the
		// device.
		if (serviceDescription == null) {
			String packageTitle = WNManifestReader.getAttributesValue(this.getClass(), Attributes.Name.IMPLEMENTATION_TITLE.toString());
			String packageVendor = WNManifestReader.getAttributesValue(this.getClass(), Attributes.Name.IMPLEMENTATION_VENDOR.toString());
			String specTitle = WNManifestReader.getAttributesValue(this.getClass(), Attributes.Name.SPECIFICATION_TITLE.toString());
			String specVersion = WNManifestReader.getAttributesValue(this.getClass(), Attributes.Name.SPECIFICATION_VERSION.toString());

			// set fallback strings if the manifest attributes are not available
			if (packageTitle == null || packageTitle.length() == 0) {
				packageTitle = "(unknown package)";
			}

			if (packageVendor == null || packageVendor.length() == 0) {
				packageVendor = "(unknown vendor)";
			}

			if (specTitle == null || specTitle.length() == 0) {
				specTitle = "JavaPOS";
			}

			if (specVersion == null || specVersion.length() == 0) {
				specVersion = "(unknown version)";
			}

			StringBuilder description = new StringBuilder();
			description.append(packageVendor).append(" ").append(packageTitle).append(" for ").append(cmdCreator().cmdSet().printerType).append(" ").append(cmdCreator().cmdSet().firmwareVersion.country())
					.append(" implements ").append(specTitle).append(" ").append(specVersion);
			serviceDescription = description.toString();
		}

		return serviceDescription;
	}

	@Override
	public final int getDeviceServiceVersion() throws JposException {
		// Re-read while the value is not positive. A result of 0 becomes the marker below, so the
		// manifest is read only once in that case.
		if (serviceVersion <= 0) {
			serviceVersion = WNManifestReader.getDeviceServiceVersion(this.getClass());

			if (serviceVersion == 0) {
				// set special jpos 1 13 code marker for unknown service version
				serviceVersion = 1013999;
			}
		}

		return serviceVersion;
	}

	@Override
	public final boolean getFreezeEvents() throws JposException {
		return cmdProcessor.getFreezeEvents();
	}

	@Override
	public final void setFreezeEvents(boolean freezeEvents) throws JposException {
		cmdProcessor.setFreezeEvents(freezeEvents);
	}

	@Override
	public final String getPhysicalDeviceDescription() throws JposException
	{
		// The text is not cached while the device is disabled. After the first enabled call it
		// stays fixed for the life of this instance.
		if (physicalDeviceDescription == null)
		{
			// we need to get the data from the device first which is only possible after device enable
			if (deviceEnabled == false)
			{
				return "unknown when is disabled";
			}
			
			physicalDeviceDescription = buildPhysicalDeviceDescription(printerType, firmwareVersion);
		}
		return physicalDeviceDescription;
	}
	
	@Override
	public final String getPhysicalDeviceName() throws JposException
	{
		// The text is not cached while the device is disabled. After the first enabled call it
		// stays fixed for the life of this instance.
		if (physicalDeviceName == null)
		{
			// we need to get the data from the device first which is only possible after device enable
			if (deviceEnabled == false)
			{
				return "unknown when device is disabled";
			}
			
			physicalDeviceName = buildPhysicalDeviceName(printerType, firmwareVersion);
		}
		return physicalDeviceName;
	}

	@Override
	public final int getState() throws JposException {
		return cmdProcessor().getState().get();
	}

	/**
	 * Template method for initializing properties on claim. Is not called in case that the device is already claimed.<br>
	 * Default implementation does nothing.
	 */
	protected void initializePropertiesOnClaim() {
		// default implementation does nothing
	}

	@Override
	public final void claim(final int timeout) throws JposException {
		// Claiming twice does nothing. The claim hook runs before the MFC claim, and claimed stays
		// false if mfc.claim throws.
		if (claimed) {
			return;
		}

		initializePropertiesOnClaim();
		mfc.claim(timeout);
		claimed = true;
	}

	@Override
	public final void close() throws JposException {
		// Order: disable, release, clear header and trailer, stop the processor and mark it
		// CLOSED, then close the MFC. It works from any state.
		if (deviceEnabled) {
			setDeviceEnabled(false);
		}

		if (claimed) {
			release();
		}

		if (fiscalHeader != null) {
			fiscalHeader.reset();
		}

		if (fiscalTrailer != null) {
			fiscalTrailer.reset();
		}

		if (cmdProcessor != null) {
			cmdProcessor.stopProcessor();
			cmdProcessor().getState().set(JposConst.JPOS_S_CLOSED);
		}

		if (mfc != null) {
			mfc.close();
		}
	}

	@Override
	public final void checkHealth(int level) throws JposException {
		checkGlobalConstraints();
		if (level == JposConst.JPOS_CH_INTERNAL) {
			// The result is preset to a failure text. It stays that way when there is no answer or
			// the answer is neither a 9-byte ESCs nor an ESCm answer.
			checkHealthResult = "checkHealth() failed";

			List<MFC.Answer> answers = cmdProcessor.processSynchronWithoutErrorCheck(cmdCreator().createTEST_SELFTEST());
			if (answers.size() > 0) {
				MFC.Answer answer = answers.get(answers.size() - 1);
				if (answer.isESCsAnswer() && (answer.answerLength() == 9)) {
					// Uses answer bytes 5..9 of the 9-byte self-test answer as the health text.
					byte[] content = new byte[5];
					for (int i = 0; i < content.length; i++) {
						content[i] = answer.answerByte(i + 5);
					}
					checkHealthResult = byteArrayToString(content);
				} else if (answer.isESCmAnswer()) {
					checkHealthResult = "checkHealth() failed; MF error: " + Integer.toHexString(((MFC.ESCmAnswer) answer).mfError());
					traceMFErrorsFrom(answers);
				}
			}
			// Runs after the internal test even when that test failed.
			performExtendCheckHealthTest(level);
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "check health level " + level + " not supported");
		}
	}

	/**
	 * Template method for an extended/enhanced checkHealth test.<br>
	 * Will be called after the internal test.<br>
	 * @param level
	 * @throws JposException
	 */
	protected void performExtendCheckHealthTest(int level) throws JposException
	{
		// default implementation does nothing
	}

	/**
	 * Deletes the instance.
	 */
	public abstract void deleteInstance() throws JposException;

    @Override
    public void directIO(int command, int[] data, Object obj) throws JposException {
        switch (command) {
            case 1: // GET_MFC_ERROR
                if (data == null || data.length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/GET_MFC_ERROR): for parameter 'data' an"
                            + " array with at least one element is expected");
                } else {
                    // Only the low 8 bits are returned in data[0]. The text in obj[0] is built
                    // from the full value.
                    data[0] = mfError & 0xFF;
                    // The description is optional and is written only when obj is a non-empty
                    // String[].
                    if (obj != null && obj instanceof String[] && ((String[]) obj).length > 0) {
                        ((String[]) obj)[0] = mfErrorString(mfError);
                    }
                }
                break;
            case 2: // GET_CONFIGURATION
                // A String[] also passes this instanceof Object[] check because Java arrays are
                // covariant. Storing the configuration object into it then raises
                // ArrayStoreException, which the catch below turns into JPOS_E_ILLEGAL.
                if (obj == null || !(obj instanceof Object[]) || ((Object[]) obj).length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/GET_CONFIGURATION): for parameter 'obj' an"
                            + " Object array with at least one element is expected");
                } else {
                    try {
                        Object[] result = (Object[]) obj;
                        result[0] = mfc.getOSServiceConfiguration();
                        // another param: result[1] is the configured line pattern string
                        if (result.length > 1) {
                            result[1] = configuredScaleLinePattern;
                        }
                    } catch (ArrayStoreException ase) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "directIO(" + command
                                + "/GET_CONFIGURATION): for parameter 'obj' a native"
                                + " Object array is expected; but the array element"
                                + " type seems to be a more specific type, a String"
                                + " or somthing else");
                    }
                }
                break;
            case 810: // TEST_PRINT_SELFTEST
                cmdProcessor.processSynchron(cmdCreator().createTEST_PRINT_SELFTEST());
                break;
            case 811: // SET_PARTIAL_CUT
                if (data == null || data.length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/SET_PARTIAL_CUT): for parameter 'data' an"
                            + " array with at least one element is expected");
                } else {
                    // The value is stored as given. The 0..100 clamp is applied only when the
                    // value comes from loadConfiguration.
                    partialCutValue = data[0];
                }
                break;
            case 1001: { // TEST_GET_TKD_INFO
                if (data == null || data.length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/TEST_GET_TKD_INFO): for parameter 'data' an"
                            + " array with at least one element is expected");
                } else {
                    // The instanceof test also rejects a null 'obj'.
                    if (!(obj instanceof Calendar[])) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                                + command + "): type Calendar[] is expected for paramater 'obj'");
                    } else {
                        Calendar[] dateTime = (Calendar[]) obj;
                        if (dateTime.length < 1) {
                            throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                                    + command + "): for parameter 'obj' an Calendar[] array"
                                    + " size of 1 is expected");
                        }
                        List<MFC.Answer> answerList
                                = cmdProcessor.processSynchronWithoutErrorCheck(cmdCreator().createTEST_GET_TKD_INFO());
                        // extract relevant information about TKD:
                        String errMsg = "no ESCs answer received for TEST_GET_TKD_INFO";
                        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, errMsg);
                        // Shorter answers are rejected. Byte 5 goes to data[0], and every byte
                        // from index 6 on is appended to the date-time text.
                        if (answer.answerLength() < 22) {
                            throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
                        }
                        data[0] = answer.answerByte(5);
                        StringBuilder mfcDateTimeBuf = new StringBuilder();
                        for (int i = 6; i < answer.answerLength(); i++) {
                            mfcDateTimeBuf.append((char) answer.answerByte(i));
                        }
                        String mfcDateTime = mfcDateTimeBuf.toString();
                        //// parse the Tkd date into a Java Calendar object
                        try {
                            Calendar result = Calendar.getInstance();
                            int second = Integer.parseInt(mfcDateTime.substring(0, 2));
                            int minute = Integer.parseInt(mfcDateTime.substring(3, 5));
                            int hour = Integer.parseInt(mfcDateTime.substring(6, 8));
                            int date = Integer.parseInt(mfcDateTime.substring(9, 11));
                            int month = Integer.parseInt(mfcDateTime.substring(12, 14));
                            int year = Integer.parseInt(mfcDateTime.substring(15)) + 2000; // e.g. '09' means '2009'
                            result.set(year, month - 1, date, hour, minute, second); // -1 because Calendar has January==0
                            dateTime[0] = result;
                        } catch (NumberFormatException nfe) {
                            dateTime[0] = null;
                        }
                    }
                }
                break;
            }
            // 2147483647 is Integer.MAX_VALUE.
            case 2147483647: // RetailDeviceSimulator
                // As with GET_CONFIGURATION, a narrower array such as String[] passes this check
                // and only fails on the store, which is caught below.
                if (obj == null || !(obj instanceof Object[]) || ((Object[]) obj).length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/RetailDeviceSimulator): for parameter 'obj' an"
                            + " Object array with 1 element is expected");
                } else {
                    try {
                        IRetailDevice retailDevice = cmdProcessor().mfc().retailDevice();
                        if (retailDevice instanceof TraceRetailDevice) {
                            // if it is a tracing decorator, retrieve the real simulator:
                            ((Object[]) obj)[0] = ((TraceRetailDevice) retailDevice).getWrappedDcal();
                        } else {
                            ((Object[]) obj)[0] = retailDevice;
                        }
                    } catch (ArrayStoreException ase) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "directIO(" + command
                                + "/RetailDeviceSimulator): for parameter 'obj' a native"
                                + " Object array is expected; but the array element"
                                + " type seems to be a more specific type, a String"
                                + " or somthing else");
                    }
                }
                break;
            case 1113: // EJ_GET_EJ_FILE_PATH
                // The throw ends the method, so the EJ check below only runs with a usable array.
                if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/EJ_GET_EJ_FILE_PATH): for parameter 'obj' an"
                            + " String array with at least one element is expected");
                }
                // Only a device with an electronic journal answers this command; others get
                // JPOS_E_ILLEGAL.
                if (hasEJ()) {
                    String[] retVal = (String[]) obj;
                    retVal[0] = electronicJournal().actualEJFile().getAbsolutePath();
                } else {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                            + command + "/EJ_GET_EJ_FILE_PATH): fiscal printer does not have an EJ");
                }
                break;
            case 11001: // TKD date/time as UPOS date-time string
                if (obj == null || !(obj instanceof String[])
                        || ((String[]) obj).length < 1) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                            + "): type String[] is expected for paramater 'obj'");
                } else {
                    Calendar[] cal = new Calendar[1];
                    // This delegates to TEST_GET_TKD_INFO, so 'data' must also be a non-null array
                    // with at least one element. data[0] receives the same byte that command 1001
                    // writes.
                    directIO(1001, data, cal);
                    Calendar errorDateTime = cal[0];
                    ((String[]) obj)[0] = mapCalendar2UPOSDateTime(errorDateTime);
                }
                break;
            // Unknown command codes are rejected with JPOS_E_ILLEGAL rather than ignored.
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO("
                        + command + "): unknown directIO command");
        }
    }

    /**
     * Transform a Java {@link Calendar} instance into a UPOS date-time
     * string.
     *
     * @param calendarDateTime valid Calendar instance
     * @return string - has at least the format "ddMMyyyyHHmmss".
     */
    protected static String mapCalendar2UPOSDateTime(Calendar calendarDateTime) {
        // Every field except the year is left-padded to two digits, and the year is written as is.
        // For example, 5 March 2009 at 14:07:09 gives "05032009140709", which is 14 characters.
        // The capacity of 12 is only an initial size and the builder grows as needed.
        StringBuilder dateTimeResult = new StringBuilder(12);
        String day = Integer.toString(calendarDateTime.get(Calendar.DATE));
        if (day.length() < 2) {
            dateTimeResult.append("0");
        }
        dateTimeResult.append(day);
        // Calendar months start at 0, so March (2) is written as "03".
        String month = Integer.toString(calendarDateTime.get(Calendar.MONTH) + 1);
        if (month.length() < 2) {
            dateTimeResult.append("0");
        }
        dateTimeResult.append(month);
        dateTimeResult.append(Integer.toString(calendarDateTime.get(Calendar.YEAR)));
        String hour = Integer.toString(calendarDateTime.get(Calendar.HOUR_OF_DAY));
        if (hour.length() < 2) {
            dateTimeResult.append("0");
        }
        dateTimeResult.append(hour);
        String minute = Integer.toString(calendarDateTime.get(Calendar.MINUTE));
        if (minute.length() < 2) {
            dateTimeResult.append("0");
        }
        dateTimeResult.append(minute);
        String second = Integer.toString(calendarDateTime.get(Calendar.SECOND));
        if (second.length() < 2) {
            dateTimeResult.append("0");
        }
        dateTimeResult.append(second);
        return dateTimeResult.toString();
    }

    /**
     * Creates the VAT table for the given number of VAT rates.
     *
     * @param numVatRates number of VAT rates
     * @return VAT entries.
     */
    protected abstract String[] initVATTable(int numVatRates);

    public final void open(String logicalName, EventCallbacks callbacks) throws JposException {
        if (logicalName == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "parameter is a null string");
        }
        // A processor in state 1 counts as not opened. initializePropertiesOnOpen sets 1 and the
        // last step of open sets 2, so an exception raised between them still allows another open.
        if (cmdProcessor != null && !cmdProcessor.getState().is(1)) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "open(): already opened");
        }
        mfc = new MFC(logicalName, cmdCreator(), this, logger);
        // This is seeded from the status the MFC holds right after construction. The field is
        // final and is updated in place, never replaced.
        lastPrinterStatus.updatePrinterStatus(mfc.printerStatus().statusBytes());
        // The anonymous subclass hooks error detection, async error recording and printer state
        // correction of the processor into this service.
        cmdProcessor = new CmdProcessor(mfc, callbacks, logger) {   // anonymous sub class

            @Override
            public void checkForError(List<MFC.Answer> answerList) throws JposException {
                // With an empty answer list no MF error is extracted, but the special error
                // situations below are still checked.
                if (answerList.size() > 0) {
                    MFC.ESCmAnswer errorAnswer = WNFiscalPrinter.extractMFErrorFrom(answerList);
                    if (errorAnswer != null) {
                        throw WNFiscalPrinter.createJposException(errorAnswer);
                    }
                }
                WNFiscalPrinter.this.checkSpecialErrorSituations();
            }

            @Override
            public void setErrorProperties(int outputID, JposException e) {
                int errorStation;
                // The error station recorded depends on whether the MFC reports an open document
                // at the moment the error is stored. printerState is captured at that same moment.
                if (mfc().fiscalStatus().documentOpened()) {
                    errorStation = 4;
                } else {
                    errorStation = 3;
                }
                WNFiscalPrinter.this.asyncError
                        = new AsyncErrorStatus(e, outputID, WNFiscalPrinter.this.printerState, errorStation, e.getMessage());
            }

            @Override
            public void processAsyncOutputPostStageLogic(boolean errorHappend) {
                WNFiscalPrinter.this.makePrinterStateCorrection(errorHappend);
            }
        };
        // The processor is started before the properties are initialised and the configuration is
        // loaded, because initializePropertiesOnOpen and loadConfiguration both call into it.
        cmdProcessor.startProcessor();
        configuredMetricUnitNames = "";
        configuredCOMPort = 0;
        // These are per-session values: the command lists, the printRecVoid flag and the receipt
        // amounts start empty on every open.
        initCmdList = null;
        resetCmdList = null;
        printRecVoidHasBeenCalledBefore = false;
        accumulatedPayment = 0L;
        total = 0L;
        // device type dependent properties:
        fiscalHeader = new FiscalHeader(getCapMultiContractor(), getNumHeaderLines(), getCapDoubleWidth());
        fiscalTrailer = createFiscalTrailer(getNumTrailerLines(), getCapDoubleWidth());
        vatTable = initVATTable(getNumVatRates());
        // With the default firmware version the physical device name and description are not
        // rebuilt. They stay null, or keep the values from an earlier open, because open does not
        // reset them.
        if (!(cmdCreator().cmdSet().firmwareVersion instanceof FirmwareVersion.DefaultFirmwareVersion)) {
            // only if the firmware version is known at all:
            physicalDeviceName
                    = buildPhysicalDeviceName(cmdCreator().cmdSet().printerType, cmdCreator().cmdSet().firmwareVersion);
            physicalDeviceDescription
                    = buildPhysicalDeviceDescription(cmdCreator().cmdSet().printerType, cmdCreator().cmdSet().firmwareVersion);
        }
        initializePropertiesOnOpen();
        loadConfiguration(mfc.getOSServiceConfiguration());
        // This is set last, so the state only reads 2 once configuration loading has returned.
        cmdProcessor().getState().set(2);
    }

    /**
     * Check the Answers/Requests and the MFC status flags to correct the printer state.
     */
    private void makePrinterStateCorrection(boolean errorHappend) {
        // A blocked fiscal status wins over every other rule and is applied even when no error
        // happened.
        if (mfc.fiscalStatus().blocked()) {
            makePrinterStateTransition(8);
        } else if (errorHappend && asyncError.exception().getErrorCode() == JPOS_E_EXTENDED && asyncError.exception().getErrorCodeExtended() == JPOS_EFPTR_FISCAL_TOTALS_ERROR) {
            makePrinterStateTransition(4);
        } else if (errorHappend) {
            // check the Answers/Requests and the MFC status flags to correct the printer state:
            switch (printerState) {
                case 1:
                    // Both checks run in turn, so a receipt that is opened and already totaled
                    // ends in state 3, passing through 2.
                    if (mfc.fiscalStatus().receiptOpended()) {
                        makePrinterStateTransition(2);
                    }
                    if (mfc.fiscalStatus().receiptTotaled()) {
                        makePrinterStateTransition(3);
                    }
                    break;
                case 2:
                    // Totaled is checked first, so it takes precedence over a closed receipt in
                    // this state.
                    if (mfc.fiscalStatus().receiptTotaled()) {
                        makePrinterStateTransition(3);
                    } else if (!mfc.fiscalStatus().receiptOpended()) {
                        makePrinterStateTransition(1);
                    }
                    break;
                case 3:
                    // The second check can override the first. A receipt that is no longer opened
                    // ends in state 1 whether or not it is still totaled.
                    if (!mfc.fiscalStatus().receiptTotaled()) {
                        makePrinterStateTransition(2);
                    }
                    if (!mfc.fiscalStatus().receiptOpended()) {
                        makePrinterStateTransition(1);
                    }
                    break;
                case 4:
                    if (!mfc.fiscalStatus().receiptOpended()) {
                        makePrinterStateTransition(1);
                    }
                    break;
                case 9:
                    // State 9 is kept while the MFC stays in fiscal mode and falls back to 1
                    // otherwise.
                    if (!mfc.fiscalStatus().fiscalMode()) {
                        makePrinterStateTransition(1);
                    }
                    break;
                // Any other state, including 8, is left unchanged and only logged.
                default:
                    logger.debug("open()" + ".new CmdProcessor(){}.processAsyncOutputPostStageLogic()"
                            + ": unexpected printer state: %s", printerStateString(printerState));
                    break;
            }
        }
    }

    /**
     * Provides a human readable description for the physical device. This string
     * has the format "Example-Vendor {printerType} {country} - {printerTypeDescription}".
     */
    private static String buildPhysicalDeviceDescription(PrinterType printerType, FirmwareVersion firmwareVersion) {
        return "Example-Vendor " + printerType.toString() + " " + firmwareVersion.country().toString() + " - " + printerType.toDescriptionString();
    }

    /**
     * The physical device name has the following format:
     * {printerType} {country-abbreviation}.
     */
    private static String buildPhysicalDeviceName(PrinterType printerType, FirmwareVersion firmwareVersion) {
        return printerType.toString() + " " + firmwareVersion.country().toAbbreviationString();
    }

    /**
     * Initialise the internal members on open().
     */
    protected void initializePropertiesOnOpen() {
        // This sets processor state 1, which open() treats as not yet opened until its final step
        // sets 2.
        cmdProcessor().getState().set(1);
        //// UPOS 1.13 Device Properties ////////////////////////////////////////////////
        claimed = false;
        deviceEnabled = false;
        powerNotify = 0;
        powerState = 2000;
        dateType = 4;
        printerState = 1;
        actualCurrency = 0;
        additionalHeader = null;
        additionalTrailer = null;
        changeDue = null;
        contractorId = 3;
        checkTotal = true;
        totalizerType = 2;
        fiscalReceiptStation = 1;
        fiscalReceiptType = 4;
        duplicateReceipt = false;
        postLine = null;
        preLine = null;
        messageType = 24;
        slipSelection = 1;
        // After open this starts as an empty string, unlike the null the field holds before the
        // first open.
        checkHealthResult = "";
        trainingModeActive = false;
        asyncError = AsyncErrorStatus.NO_ASYNC_ERROR;
    }

    /**
     * Loads/reloads the common configuration parameters from the supplied
     * {@link OSServiceConfiguration}. Overwrite this method in sub-classes to
     * load additional (device specific) configuration parameters. It should be
     * called during open.
     * <p>
     * As last configuration processing step this method also traces a set of
     * {@link OSServiceConfiguration} properties - of course only if info
     * logging is enabled.</p>
     */
    protected void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
        logger.debug("loadConfiguration()");
        String configValue = serviceConfiguration.getValue("port");
        // This is reset on every call, so a reload without a valid "COMn" value falls back to 1.
        // For example, "COM3" gives 3, "COMx" logs a warning and keeps 1, and a value not starting
        // with "COM" keeps 1 without a warning.
        configuredCOMPort = 1; // default value for comm port
        if (configValue != null && configValue.startsWith("COM")) {
            try {
                configuredCOMPort = Integer.parseInt(configValue.substring(3));
            } catch (NumberFormatException nfe) {
                logger.warn("Warning: %s has wrong format - %s", new Object[]{"port", nfe.getMessage()});
            }
        }
        logger.info("%s configured to %d", new Object[]{"port", configuredCOMPort});

        configValue = serviceConfiguration.getValue("codePageMapping");
        boolean codePageMappingOn = true;
        // Only "OFF", in any letter case, disables mapping. A missing value or any other text
        // leaves it on.
        if (configValue != null && configValue.compareToIgnoreCase("OFF") == 0) { //default is 'ON'
            codePageMappingOn = false;
        }
        cmdSet().toggleOEMCodePageMapping(codePageMappingOn);
        logger.info("%s is configured to %b", new Object[]{"codePageMapping", codePageMappingOn});

        configuredMetricUnitNames = serviceConfiguration.getValue("MetricUnitNames");
        // A missing value is normalised to "", so this field is not null after loading.
        if (configuredMetricUnitNames == null) {
            configuredMetricUnitNames = "";
        }
        logger.info("%s configured to '%s'", new Object[]{"MetricUnitNames", configuredMetricUnitNames});

        configuredScaleLinePattern = serviceConfiguration.getValue("ScaleLinePattern");
        if (configuredScaleLinePattern == null) {
            configuredScaleLinePattern = "{quantity; 3,3} {unitName; 0} X {unitPrice; 0,2}/{unitName; 0}";
        }
        logger.info("%s configured to '%s'", new Object[]{"ScaleLinePattern", configuredScaleLinePattern});
        // Firmware version check
        configValue = serviceConfiguration.getValue("FirmwareCheck");
        configuredFirmwareCheck = true;
        // Same rule: only "OFF", in any case, turns the check off.
        if (configValue != null && configValue.compareToIgnoreCase("OFF") == 0) { //default is 'ON'
            configuredFirmwareCheck = false;
        }
        logger.info("%s is configured to %b", new Object[]{"FirmwareCheck", configuredFirmwareCheck});

        configuredXsltFilePath = serviceConfiguration.getValue("SoftCopyXSLTPath");
        if (configuredXsltFilePath != null) {
            logger.info("%s is configured to %s", new Object[]{"SoftCopyXSLTPath", configuredXsltFilePath});
        } else {
            logger.warn("%s is NOT configured; internal XSLT file is used", "SoftCopyXSLTPath");
        }
        configValue = serviceConfiguration.getValue("TotalizerNormalization");
        configuredNormalizeTotalizers = true;
        // Same rule: only "OFF", in any case, turns normalization off.
        if (configValue != null && configValue.compareToIgnoreCase("OFF") == 0) { //default is 'ON'
            configuredNormalizeTotalizers = false;
        }
        logger.info("%s is configured to %b", new Object[]{"TotalizerNormalization", configuredNormalizeTotalizers});

        configValue = serviceConfiguration.getValue("quantityLinePrinting");
        configuredQuantityLinePrinting = false;
        // Only "ON", in any case, enables this. A missing value or any other text leaves it off.
        if (configValue != null && configValue.compareToIgnoreCase("ON") == 0) { //default is 'OFF'
            configuredQuantityLinePrinting = true;
        }
        logger.info("%s is configured to %b", new Object[]{"quantityLinePrinting", configuredQuantityLinePrinting});

        configValue = serviceConfiguration.getValue("reservedWordAsPattern");
        configuredReservedWordAsPattern = false;
        // Only "YES", in any case, enables this. Every other value, including "ON", leaves it off.
        if (configValue != null && configValue.compareToIgnoreCase("YES") == 0) {
            configuredReservedWordAsPattern = true;
        }
        logger.info("%s is configured to %b", new Object[]{"reservedWordAsPattern", configuredReservedWordAsPattern});

        // The value is clamped to 0..100. For example, 150 becomes 100 and -5 becomes 0.
        partialCutValue = serviceConfiguration.getOptionalValue("partialCutPercentage", 100);
        if (partialCutValue > 100) {
            partialCutValue = 100;
            logger.info("config property %s exceeds 100%% - going to use %d instead",
                    new Object[]{"partialCutPercentage", partialCutValue});
        }
        if (partialCutValue < 0) {
            partialCutValue = 0;
            logger.info("config property %s us negative - going to use %d instead",
                    new Object[]{"partialCutPercentage", partialCutValue});
        }
        logger.info("%s is configured to %d", new Object[]{"partialCutPercentage", partialCutValue});

        configRetrySynchronizationOnPrintZReportTimeout = serviceConfiguration.getOptionalValue("resyncOnPrintZReportTimeout", false);
        logger.info("%s is configured to %b", new Object[]{"resyncOnPrintZReportTimeout",
                configRetrySynchronizationOnPrintZReportTimeout});

        loadProtocolTimeouts(serviceConfiguration);
        // This needs the processor created in open(), so loadConfiguration must not run before it
        // exists.
        cmdProcessor.loadConfiguration(serviceConfiguration);

        // The traceProperty calls are skipped entirely when info logging is off.
        if (logger.isInfoEnabled()) {
            traceProperty(serviceConfiguration, "port");
            traceProperty(serviceConfiguration, "baudrate");
            traceProperty(serviceConfiguration, "bits");
            traceProperty(serviceConfiguration, "stopbits");
            traceProperty(serviceConfiguration, "parity");
            traceProperty(serviceConfiguration, "protocol");
            traceProperty(serviceConfiguration, "outputLength");
            traceProperty(serviceConfiguration, "dsrControl");
            traceProperty(serviceConfiguration, "setDTR");
        }
        // Device-specific parts load their own settings after the common ones.
        if (hasEJ()) {
            electronicJournal().loadConfiguration(serviceConfiguration);
        }
        if (hasDocStationSupport()) {
            docStation().loadConfiguration(serviceConfiguration);
        }
        logger.debug("loadConfiguration() returns.");
    }

    /**
     * command set which may be device specific
     */
    protected abstract CmdSet cmdSet();

    /**
     * assign specified protocol timeouts to FP command types
     * @param serviceConfiguration configuration for this fiscal service instance
     */

    private void loadProtocolTimeouts(OSServiceConfiguration serviceConfiguration) {
        // Expected format is comma-separated "name:timeout" pairs; when the key is absent the
        // default "" means no timeout is changed.
        String confProtocolTimeout = loadStringConfigurationProperty("specificProtocolTimeouts", "",
                serviceConfiguration);
        if (confProtocolTimeout.length() > 0) {
            // String.split drops trailing empty entries, so a trailing comma is ignored; an empty
            // entry between commas has one part and is warned about.
            String[] protocolTimeoutList = confProtocolTimeout.split(",");
            for (int i = 0; i < protocolTimeoutList.length; i++) {
                // "name:" splits to one part and extra colons give three; either way the pair is
                // skipped with a warning and the remaining pairs are still processed.
                String[] cmdProtocolTimeout = protocolTimeoutList[i].split(":");
                if (cmdProtocolTimeout.length != 2) {
                    logger.warn("illegal protocol timeout configuration pair detected and ignore: %s", protocolTimeoutList[i]);
                } else {
                    // NumberFormatException is a subclass of IllegalArgumentException, so its
                    // catch has to stay first; the second catch only sees rejections from
                    // setProtocolTimeout.
                    try {
                        // parseInt does not trim, so " 500" counts as non-numeric; the command
                        // name is not trimmed either.
                        int protocolTimeout = Integer.parseInt(cmdProtocolTimeout[1]);
                        String cmdName = cmdProtocolTimeout[0];
                        cmdSet().setProtocolTimeout(cmdName, protocolTimeout);
                        logger.info("protocol timeout for command '%s' set to %d", new Object[]{cmdName, Integer.valueOf(protocolTimeout)});
                    } catch (NumberFormatException e) {
                        logger.warn("illegal non-numeric protocol timeout configuration detected and ignore: %s", cmdProtocolTimeout[1]);
                    } catch (IllegalArgumentException e) {
                        logger.error("protocol timeout setting failed: %s", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * getValue returning null tells an absent key apart from an empty value.
     */
    private void traceProperty(OSServiceConfiguration serviceConfiguration, String propertyName) {
        String property = serviceConfiguration.getValue(propertyName);
        if(property != null) logger.info("%s configured to '%s'", new Object[]{propertyName, property});
        else logger.info("%s not configured", propertyName);
    }

    /**
     * JavaPOS release function.
     *
     * @throws JposException See jpos release document for details.
     * @see jpos.services.BaseService113#release()
     */
    @Override
    public final void release() throws JposException {
        // 103 is JposConst.JPOS_E_NOTCLAIMED.
        if (!getClaimed())
            throw new JposException(JPOS_E_NOTCLAIMED, "device has to be claimed before");
        // The device is disabled before the MFC is released.
        if (deviceEnabled)
            setDeviceEnabled(false);
        mfc.release();
        // Cleared only after mfc.release() returns; if it throws, the service stays claimed.
        claimed = false;
    }
    protected abstract CmdCreator cmdCreator();

    private Matcher linePatternMatcher = null;

    /**
     * separate string into several lines by simpilfied regex matching engine
     * @param lines to be separated
     * @return array of lines, null if lines is null
     */
    protected final String[] separateLines(String lines) {
        // null in, null out.
        if( lines == null )
            return null;

        // add a terminating new line if not present
        if( lines.length() == 0 || (lines.charAt(lines.length()-1) != '\n' && lines.charAt(lines.length()-1) != '\r') )
            lines += "\n";

        // The matcher is kept in a field and reused, so calls on the same instance must not
        // overlap.
        if (linePatternMatcher == null)
            linePatternMatcher = Pattern.compile("(.*)(\r?\n)|\r").matcher(lines);
        else linePatternMatcher.reset(lines.subSequence(0, lines.length()));

        List<String> list = new ArrayList<String>();
        // CR LF counts as one terminator. A CR without a following LF matches the second
        // alternative, where group(1) is null. '.' does not match CR or LF, so returned lines
        // never contain them.
        while (linePatternMatcher.find()) {
            // group(1) excludes line terminator characters, group(2) is a LF with an optional preceding CR
            String line = linePatternMatcher.group(1);
            list.add(line);
        }

        // convert to compatible array return value
        String[] resultLines = new String[list.size()];

        int i=0;
        for (String line: list) {
            // The null from a lone-CR match becomes an empty line.
            if( line == null )
                resultLines[i++] = "";
            else resultLines[i++] = line;
        }

        return resultLines;
    }
    
    /**
     * build a line assigning the parameters from weight scale to a custom string
     * format of selectors is '\w+' e.g. 'quantity', 'unitPrice' and 'unitName'
     * format is '{selector;places}' e.g. '{quantity;5,3}'
     * @param quantity to be embedded into the line
     * @param unitPrice to be printed, with 4 implicit decimal places
     * @param unitName to be printed
     * 
     * @return the built line; the configured pattern with its place holders substituted
     */
    private Matcher scaleLinePatternMatcher = null;

    private String buildScaleLine(int quantity, long unitPrice, String unitName) {
        // The matcher is bound to configuredScaleLinePattern on the first call, and later calls
        // only reset() it onto that same input, so assigning the field after the first call has no
        // effect.
        if (scaleLinePatternMatcher == null) {
            // fieldname : group 2
            // alignment if group 3 is not set, alignment is to left
            // whole length of place holder : group 4
            // separator when fraction is set
            // decimal place count to be printed: group 6 or if not set the quantityDecimalPlaces
            scaleLinePatternMatcher = Pattern.compile("(\\{\\s*(\\w+)\\s*;\\s*(L|R)?(\\d+)(.|,)?(\\d)?\\s*\\})").matcher(configuredScaleLinePattern);
        } else scaleLinePatternMatcher.reset();
    
        StringBuffer sb = new StringBuffer();
        // Placeholders named other than quantity, unitPrice or unitName are matched but not
        // replaced; the next appendReplacement or appendTail copies them to the output verbatim.
        while (scaleLinePatternMatcher.find()) {
            String pattern = scaleLinePatternMatcher.group(1);
            String placeHolderName = scaleLinePatternMatcher.group(2);
            String placeHolderAlignment = scaleLinePatternMatcher.group(3);
            String placeHolderWholePlacesGroup = scaleLinePatternMatcher.group(4);
            // The '.' in group 5 is unescaped, so any single character is accepted as the decimal
            // sign, not only '.' or ','.
            String placeHolderDecimalSign = scaleLinePatternMatcher.group(5);
            String placeHolderDecimalPlacesGroup = scaleLinePatternMatcher.group(6);
            
            if (placeHolderAlignment == null) placeHolderAlignment = "L";
            int placeHolderWholePlaces;
            int placeHolderDecimalPlaces;
            
            try {
                // Group 4 is '\d+', so parsing fails only when the digits exceed the int range.
                placeHolderWholePlaces = Integer.parseInt(placeHolderWholePlacesGroup);
            } catch (NumberFormatException e) {
                placeHolderWholePlaces = 0;                                                                                        
                logger.warn("buildScaleLine(): zero length for places holder is assumed due to wrong weight line pattern syntax in pattern '%s'", pattern);
            }
            
            // Numeric fields need a non-null sign because the substitution concatenates it, which
            // would otherwise print "null"; unitName never prints a sign.
            if (placeHolderDecimalSign == null && !placeHolderName.equals("unitName")) placeHolderDecimalSign = "";
            if (placeHolderDecimalPlacesGroup != null && !placeHolderName.equals("unitName")) {
                try {
                    // Group 6 is a single digit, so the value is always 0 to 9.
                    placeHolderDecimalPlaces = Integer.parseInt(placeHolderDecimalPlacesGroup);
                } catch (NumberFormatException e) {
                    placeHolderDecimalPlaces = 0;                                                                                        
                    logger.warn("buildScaleLine(): zero decimal places are assumed for unit price due to wrong weight line pattern syntax in pattern '%s'", pattern);
                }
            } else placeHolderDecimalPlaces = 0;
            
            int quantityDecimalPlaces;
            try {
                // Read again for every placeholder; if it fails, 3 places are assumed.
                quantityDecimalPlaces = getQuantityDecimalPlaces();
            } catch (JposException e) {
                quantityDecimalPlaces = 3;
                logger.warn("buildScaleLine(): 3 quantity decimal places are assumed because getDecimalPlaces() failed: %s", e.getMessage());
            }
            
            if (placeHolderName.equals("quantity")) {
                boolean isMetricUnitName = isMetricUnit(unitName);
                int decimalPlaces;
                
                // Metric units print at least all implicit decimals and are never trimmed; others
                // get a minimum of 0 places, so all trailing zeros are trimmed.
                if (isMetricUnitName) decimalPlaces = Math.max(placeHolderDecimalPlaces, quantityDecimalPlaces);
                else decimalPlaces = 0;    // trailing zeros of the fraction are trimmed in buildScaleLinePlaceHolderSubstitution()
                
                // Example: quantity 1500, 3 quantity decimals, metric unit, '{quantity;5,2}' gives
                // max(2,3)=3 places and "    1,500"; non-metric 2500 gives "    2,5" and 2000
                // gives "    2".
                scaleLinePatternMatcher.appendReplacement(sb, buildScaleLinePlaceHolderSubstitution(quantity,
                                                                                                    quantityDecimalPlaces,
                                                                                                    placeHolderWholePlaces,
                                                                                                    placeHolderDecimalSign,
                                                                                                    decimalPlaces,
                                                                                                    isMetricUnitName));
            }
            else if (placeHolderName.equals("unitPrice")) {
                // Example: '{unitPrice;6,2}' with 12300 gives "     1,23", with 10000 gives "
                // 1,00", and with 12345 keeps every digit: "     1,2345".
                scaleLinePatternMatcher.appendReplacement(sb, buildScaleLinePlaceHolderSubstitution(unitPrice, 4 /* implicit decimal places of the unit price */,
                                                                                                    placeHolderWholePlaces,
                                                                                                    placeHolderDecimalSign,
                                                                                                    placeHolderDecimalPlaces));
            }
            else if (placeHolderName.equals("unitName")) {
                // Only unitName honours the L/R flag; numbers are always right-aligned.
                // appendReplacement treats '$' and '\' in the substitution as group references and
                // escapes, so a unit name containing them is not copied literally.
                if (placeHolderAlignment.equals("R"))
                    scaleLinePatternMatcher.appendReplacement(sb, rightAlign(unitName, placeHolderWholePlaces, ' '));
                else scaleLinePatternMatcher.appendReplacement(sb, leftAlign(unitName, placeHolderWholePlaces, ' '));
            }
        }

        scaleLinePatternMatcher.appendTail(sb);

        return sb.toString();
    }
    
    /**
     * right align string by padding it on the left
     * @param str string to be aligned
     * @param alignmentLength measured in chars
     * @param aligmentChar to be attached
     * @return the right aligned string
     */
    protected static String rightAlign(String str, int alignmentLength, char aligmentChar) {
        
        // A longer string is returned unchanged, never truncated; a negative length also returns
        // it unchanged. Example: "7" with length 3 and '0' gives "007".
        if (str.length() > alignmentLength)
            return str;

        StringBuilder sb = new StringBuilder(alignmentLength > str.length()? alignmentLength : str.length());

        for (int i=alignmentLength-str.length(); i>0; i--)
            sb.append(aligmentChar);

        sb.append(str);
        return sb.toString();
    }
    
    /**
     * left align string by padding it on the right
     * @param str string to be aligned
     * @param alignmentLength measured in chars
     * @param aligmentChar to be attached
     * @return the left aligned string
     */
    protected static String leftAlign(String str, int alignmentLength, char aligmentChar) {
        
        // A longer string is returned unchanged, never truncated. Example: "05" with length 4 and
        // '0' gives "0500".
        if (str.length() > alignmentLength)
            return str;

        StringBuilder sb = new StringBuilder(str);
        for (int i=alignmentLength-str.length(); i>0; i--)
            sb.append(aligmentChar);

        return sb.toString();
    }

    /**
     * alignment option
     * @param value number to print
     * @param valueImplicitDecimalPlaces implicit decimal places of the value
     * @param placeHolderWholeNumberPlaces required
     * @param placeHolderDecimalSign string to print after the whole number part of the value
     * @param placeHolderDecimalPlaces to print (if provided value contains lesser decimal places, zeros are added)
     * @return the formatted number string
     */
    private String buildScaleLinePlaceHolderSubstitution(long value,
                                                         int valueImplicitDecimalPlaces,
                                                         int placeHolderWholeNumberPlaces,
                                                         String placeHolderDecimalSign,
                                                         int placeHolderDecimalPlaces) {
        return buildScaleLinePlaceHolderSubstitution(value,
                                                     valueImplicitDecimalPlaces,
                                                     placeHolderWholeNumberPlaces,
                                                     placeHolderDecimalSign,
                                                     placeHolderDecimalPlaces,
                                                     false);
    }
    
    /**
     * alignment option
     * @param value number to print
     * @param valueImplicitDecimalPlaces implicit decimal places of the value
     * @param placeHolderWholeNumberPlaces output is at right margin, left is padded
     * @param placeHolderDecimalSign string to print after the whole number part of the value
     * @param placeHolderDecimalPlaces to print
     * @param isMetricUnitName true: print all existing decimal places from valueImplicitDecimalPlaces, false: trim trailing zeroes up to placeHolderDecimalPlaces
     * @return the formatted number string
     */
    private String buildScaleLinePlaceHolderSubstitution(long value,
                                                         int valueImplicitDecimalPlaces,
                                                         int placeHolderWholeNumberPlaces,
                                                         String placeHolderDecimalSign,
                                                         int placeHolderDecimalPlaces,
                                                         boolean isMetricUnitName) {
        // Math.pow returns a double; rounding yields the exact power, e.g. 4 gives 10000.
        long decimalPower = Math.round(Math.pow(10, valueImplicitDecimalPlaces));
        String WholeValuePart = Long.toString(value/decimalPower);
        // Left-padding keeps the fraction's leading zeros: 1050 with 3 places leaves remainder 50,
        // padded to "050", so it prints as 1,050 rather than 1,50.
        String FractionalPart = rightAlign(Long.toString(value % decimalPower), valueImplicitDecimalPlaces, '0');

        if (WholeValuePart.length() < placeHolderWholeNumberPlaces) WholeValuePart = rightAlign(WholeValuePart, placeHolderWholeNumberPlaces, ' ');
        // A shorter fraction is right-padded with zeros, e.g. "050" for 5 places becomes "05000";
        // a longer one is trimmed only for non-metric values, dropping trailing zeros but never
        // nonzero digits.
        if (FractionalPart.length() < placeHolderDecimalPlaces) {
            FractionalPart = leftAlign(FractionalPart, placeHolderDecimalPlaces, '0');
        } else if (FractionalPart.length() > placeHolderDecimalPlaces && !isMetricUnitName) {
            FractionalPart = trimFractionalPart(FractionalPart, placeHolderDecimalPlaces);
        }
        
        // Capacity is only an initial size; the result may be longer because aligned parts are
        // never truncated.
        StringBuilder sb = new StringBuilder(placeHolderWholeNumberPlaces + placeHolderDecimalPlaces + 1);
        // The sign is left out only when trimming removed every fraction digit, e.g. 2000 with 3
        // implicit and 0 required places gives "2".
        sb.
            append(WholeValuePart).
            // avoid printing separator when no fraction follows anyway
            append(FractionalPart.length() > 0? placeHolderDecimalSign + FractionalPart : "");
                
        return sb.toString();
    }

    /**
     * trim trailing zeros of the fractional part, keeping at least the decimal places required
     * @param fractionalPart to be modified
     * @param placeHolderDecimalPlaces minimum number of places to keep
     */
    private String trimFractionalPart(String fractionalPart, int placeHolderDecimalPlaces) {

        // Walks back over trailing '0' characters; "2500" leaves 2 places.
        int nonZeroCharPlaces = fractionalPart.length();
        for (;nonZeroCharPlaces>0 && fractionalPart.charAt(nonZeroCharPlaces-1)=='0'; nonZeroCharPlaces--)
            ;
        
        // The result is never shorter than the required places: "2300" keeping 2 gives "23",
        // "0000" keeping 2 gives "00". The caller only calls this when fractionalPart is longer
        // than placeHolderDecimalPlaces; otherwise substring would throw.
        int trimmedPlaces = nonZeroCharPlaces > placeHolderDecimalPlaces? nonZeroCharPlaces : placeHolderDecimalPlaces;
        return fractionalPart.substring(0, trimmedPlaces);
    }
    
    /*
     * map MF error codes to readable strings
     */
    protected static String mfErrorString(int errorCode) {
        // Only the low byte counts: 0x181 maps to the text for 0x81.
        return mfErrorString((byte)(errorCode & 0xFF));
    }

    protected static String mfErrorString(byte errorCode) {

        // Case labels are cast to byte because a byte switch compares signed values; 0x81 is -127
        // as a byte and would not compile uncast.
        switch (errorCode) {

        case (byte)0x81:
            return "(0x81) EM_RECEIPT_TOTAL_WRONG - program error";
        case (byte)0x82:
            return "(0x82) EM_BUTTON1_PRESSED - button pressed during selftest";
        case (byte)0x83:
            return "(0x83) EM_BUTTON2_PRESSED - button pressed during selftest";
        case (byte)0x84:
            return "(0x84) EM_TKD_JUMPER_IN_RESET position";
        case (byte)0x85:
            return "(0x85) EM_PASSWORD_REQUIRED - a password is required to perform the requested operation";
        case (byte)0x86:
            return "(0x86) EM_DAY_END_REQUIRED - close fiscal day; 24 h exceeded";
        case (byte)0x87:
            return "(0x87) EM_PASSWORD_WRONG";
        case (byte)0x88:
            return "(0x88) EM_TKD_RESET_REQUIRED";
        case (byte)0x89:
            return "(0x89) EM_INVOICE_RANGE - no invoice range defined";
            
        case (byte)0x8A:
            return "(0x8A) EM_UPDATE_JUMPER_SET - firmware update jumper is closed, fiscal printer is not operable";
        
        case (byte)0x8F:
            return "(0x8F) EM_PROGRAM_ERROR in fiscal firmware";

        case (byte)0x91:
            return "(0x91) EM_TEXT_NOT_ALLOWED - forbidden word has been used";
        
        case (byte)0x10:
            return "(0x10) EM_POWER_FAIL - power on ASB detected";
        case (byte)0x11:
            return "(0x11) EM_CPU_DEFECT - MFC blocked";
        case (byte)0x12:
            return "(0x12) EM_RAM_DEFECT - MFC blocked";
        case (byte)0x13:
            return "(0x13) EM_EPROM_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x14:
            return "(0x14) EM_RTC_BATTERY_EMPTY - MFC blocked";
        case (byte)0x15:
            return "(0x15) EM_RAM_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x16:
            return "(0x16) EM_RTC_RAM_ERROR - MFC blocked";
        case (byte)0x17:
            return "(0x17) EM_FW_CHANGE_WHILE_DAY_OPEN - MFC blocked";

        case (byte)0x21:
            return "(0x21) EM_MFMEM_NOT_CONNECTED - MFC blocked";
        case (byte)0x22:
            return "(0x22) EM_MFMEM_BYTE_NOT_BURNED - MFC blocked";
        case (byte)0x23:
            return "(0x23) EM_TKD_RESET_LIMIT_OVERRUN - MFC blocked";
        case (byte)0x24:
            return "(0x24) EM_MFMEM_DEFECT - MFC blocked";
        case (byte)0x25:
            return "(0x25) EM_MFMEM_BL_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x26:
            return "(0x26) EM_MFMEM_FULL - MFC blocked";
        case (byte)0x27:
            return "(0x27) EM_MFMEM_PTR_ERROR - MFC blocked";
        case (byte)0x28:
            return "(0x28) EM_SNO_COMPARE_ERROR - MFC blocked";
        case (byte)0x29:
            return "(0x29) EM_HWDATA_CHECKSUM_ERROR - MFC blocked";
        case (byte)0x2A:
            return "(0x2A) EM_MFMEM_BL_NOT_BURNED - MFC blocked";
        case (byte)0x2B:
            return "(0x2B) EM_MFMEM_BL_LIMIT_OVERRUN - maximum number of header or VAT rate settings exceeded";
        case (byte)0x2C:
            return "(0x2C) EM_MFMEM_BL_READ_ERROR - MFC blocked";

        case (byte)0x2D:
            return "(0x2D) EM_EJ_DEFECT - MFC blocked";
        case (byte)0x2E:
            return "(0x2E) EM_SC_DEFECT - MFC blocked";
        case (byte)0x2F:
            return "(0x2F) EM_EJMEM_DATA_CORRUPTED - MFC blocked";

        case (byte)0x30:
            return "(0x30) EM_MFMEM_BL_NOT_EXIST";
            
        case (byte)0x31:
            return "(0x31) EM_PRT_TIMEOUT - POS printer does not answer";
        case (byte)0x33:
            return "(0x33) EM_PRT_ERROR - unrecoverable error on POS printer";
        case (byte)0x36:
            return "(0x36) EM_PRT_PAPER - paper end on one of the fiscal stations";
            
        case (byte)0x38:
            return "(0x38) EM_EJ_NOT_PRESENT";
        case (byte)0x39:
            return "(0x39) EM_EJ_NOT_THE_SAME";
        case (byte)0x3A:
            return "(0x3A) EM_EJ_NOT_EMPTY";

        case (byte)0x3C:
            return "(0x3C) EM_EJ_SESSION_STILL_OPEN - a session is still opened at the EJ";
        case (byte)0x3D:
            return "(0x3D) EM_EJ_SESSION_NOT_OPEN - there is no session opened at the EJ";
        case (byte)0x3E:
            return "(0x3E) EM_EJ_TRACK_STILL_OPEN - there is still a track opened at the EJ";
        case (byte)0x3F:
            return "(0x3F) EM_EJ_TRACK_NOT_OPEN - there is no track opened at the EJ";

        case (byte)0x40:
            return "(0x40) EM_DISP_CONFIG_UNDEFINED - wrong display configuration";
        case (byte)0x41:
            return "(0x41) EM_INT_OPERATOR_DISP_NOT_PRESENT - operator display missing";
        case (byte)0x42:
            return "(0x42) EM_INT_CUSTOMER_DISP_NOT_PRESENT - customer display missing";
        case (byte)0x43:
            return "(0x43) EM_EXT_CUSTOMER_DISP_NOT_PRESENT - customer display missing";
        case (byte)0x44:
            return "(0x44) EM_EXT_OPERATOR_DISP_NOT_PRESENT - operator display missing";
        case (byte)0x45:
            return "(0x45) EM_MFC_CUSTOMER_DISP_NOT_PRESENT - customer display on MFC display port missing";
        case (byte)0x46:
            return "(0x46) EM_PRT_CUSTOMER_DISP_NOT_PRESENT - customer display on printer display port missing";
        case (byte)0x47:
            return "(0x47) EM_KEYBOARD_NOT_PRESENT - keyboard directly connected to fisal printer not present; attach keyboard";
        case (byte)0x48:
            return "(0x48) EM_TAX_TERMINAL_NOT_PRESENT - TAX terminal not present; attach TAX terminal";
        case (byte)0x49:
            return "(0x49) EM_TAX_TERMINAL_WRONG - wrong TAX terminal conneted; attach right one";

        case (byte)0x4A:
            return "(0x4A) EM_RECEIPT_ALREADY_PRINTED - duplicate fiscal receitp already printed, can be done only one time";
        case (byte)0x4B:
            return "(0x4B) EM_LAST_RECEIPT_NOT_FISCAL - no duplicate ticket can be printed as last ticket was non fiscal";

        case (byte)0x4C:
            return "(0x4C) EM_USB_DISPLAY_OVER_CURRENT - current for USB line display is overloaded; replace line display";

        case (byte)0x50:
            return "(0x50) EM_SNO_NOT_PRESENT - serial number missing";
        
        case (byte)0x51:
            return "(0x51) EM_CMD_WRONG_FORMAT - interrupted MF command";
        case (byte)0x52:
            return "(0x52) EM_CMD_WRONG_ORDER - command not allowed in the current fiscal status";
        case (byte)0x53:
            return "(0x53) EM_CMD_TOO_LONG - MF command too long";

        case (byte)0x54:
            return "(0x54) EM_PARA_MFB1_MISSING - internal error";
        case (byte)0x55:
            return "(0x55) EM_PARA_MFB2_MISSING - internal error";
        case (byte)0x56:
            return "(0x56) EM_TH_NOT_PRESENT - fiscal header not set";
        case (byte)0x57:
            return "(0x57) EM_PARA_DATE_WRONG_FORMAT - wrong date format";
        case (byte)0x58:
            return "(0x58) EM_HWDATA_NOT_PRESENT - MFC not initialized";
        case (byte)0x59:
            return "(0x59) EM_MFMEM_NOT_FORMATTED - MFC not initialized";
        case (byte)0x5A:
            return "(0x5A) EM_CMD_UNKNOWN - internal error";

        case (byte)0x5B:
            return "(0x5B) EM_PARA_RANGE_ERROR - argument value exceeds valid range";
        case (byte)0x5C:
            return "(0x5C) EM_PARA_WRONG - argument passed is invalid";
        case (byte)0x5D:
            return "(0x5D) EM_PARA_WRONG_FORMAT - argument content too long or in wrong format";
        case (byte)0x5E:
            return "(0x5E) EM_PARA_MISSING - internal error";
        case (byte)0x5F:
            return "(0x5F) EM_PARA_UNKNOWN - internal error";

        case (byte)0x61:
            return "(0x61) EM_DATE_NOT_PRESENT - date has to be set on MFC";
        case (byte)0x62:
            return "(0x62) EM_DATE_NOT_ALLOWED - given date is older than allowed";
        case (byte)0x63:
            return "(0x63) EM_CRY_CHANGE_DATE_NOT_PRESENT - currency change date has to be set on MFC";

        case (byte)0x64:
            return "(0x64) EM_EJ_FULL - EJ medium must be exchanged";
        case (byte)0x65:
            return "(0x65) EM_EJ_FILE_NOT_FOUND - program error";
        case (byte)0x66:
            return "(0x66) EM_EJ_FILE_OFFSET_WRONG - program error";
        case (byte)0x67:
            return "(0x67) EM_EJ_NOT_INITIALIZED - initialize EJ memory";
        case (byte)0x68:
            return "(0x68) EM_SC_NOT_INITIALIZED - MFC not correctly fiscalized";
        case (byte)0x69:
            return "(0x69) EM_SC_READER_ERROR - hardware error";
        case (byte)0x6A:
            return "(0x6A) EM_EJ_INTERFACE_ERROR - hardware error";
        case (byte)0x6B:
            return "(0x6B) EM_EJ_FILE_CHECKSUM_WRONG - program error";

        case (byte)0x6F:
            return "(0x6F) EM_EJ_WRITE_ERROR - general error during write to the EJ medium";

        case (byte)0x71:
            return "(0x71) EM_RECEIPT_TOT_OVERFLOW - program error";
        case (byte)0x73:
            return "(0x73) EM_RECEIPT_TOT_UNDERFLOW - program error";
        case (byte)0x74:
            return "(0x74) EM_DAY_TOT_OVERFLOW - program error";
        case (byte)0x75:
            return "(0x75) EM_GRAND_TOT_OVERFLOW - program error";
        
        case (byte)0x76:
            return "(0x76) EM_CURRENCY_CHANGE_IN_RANGE - issueing report over time range with currency change inside is not allowed";

        case (byte)0x77:
            return "(0x77) EM_ITEM_BLOCKED_BY_DATABASE - item properties can not be changed because blocked by fiscal printer internal database";
        case (byte)0x78:
            return "(0x78) EM_EJ_PRINTER_SPOOL_FULL";
        case (byte)0x79:
            return "(0x79) EM_PAYMENT_TYPE_NOT_PRESENT - requested payment type is not available";
        }

        // Masking avoids sign extension: (byte)0x9A prints "9a", not "ffffff9a". There is no zero
        // padding, so 0x05 prints "5".
        return "unknown error: 0x" + Integer.toHexString(errorCode & 0xFF);

    }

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

    /**
     * Checks run in this order: existence, regular file, readability. A directory fails the second
     * check and an unreadable file the third. Every failure throws with 109. Only the first
     * message shows the path as given; the others show the absolute path.
     */
    protected static final File checkFileExists(final String imageName) throws JposException {
        final File imageFile = new File(imageName);
        if (!imageFile.exists()) {
            throw new JposException(JPOS_E_NOEXIST, "image file does not exist: " + imageFile);
        }
        if (!imageFile.isFile()) {
            throw new JposException(JPOS_E_NOEXIST, "image file is not a normal file: " + imageFile.getAbsolutePath());
        }
        if (!imageFile.canRead()) {
            throw new JposException(JPOS_E_NOEXIST, "image file can not be read: " + imageFile.getAbsolutePath());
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
            throw new JposException(JPOS_E_ILLEGAL, String.format(
                    "directIO(%d): type String or String array with at least one element expected for parameter <object>",
                    command));
        }
        // Only the first array element is used; any further elements are ignored.
        if (object instanceof String[]) {
            return ((String[]) object)[0];
        }
        return (String) object;
    }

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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }

        // Null strings are rejected before the global and state checks. The VAT ID is validated
        // only when the printer has a VAT table.
        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT, "printRecItemRefund(): unsupported VAT ID: " + vatInfo);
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
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
                        "printRecItemRefund(): wrong quantity");
            }
            if (!isSupportedItemAmount(theItemAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
                        "printRecItemRefund(): wrong item amount");
            }
            if (!isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_PRICE,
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
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
                        "printRecItemRefund(): wrong item or unit amount");
            }
            // In this branch, item and unit amount share extended code 214. In the common branch a
            // bad unit amount fails with 218.
            if (!isSupportedItemAmount(theItemAmount) || !isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
        // Decrease the running receipt total
        currentReceiptTotal -= theItemAmount;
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }

        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT, "printRecItemRefundVoid(): unsupported VAT ID: "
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
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
                        "printRecItemRefundVoid(): wrong quantity");
            }
            if (!isSupportedItemAmount(theItemAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
                        "printRecItemRefundVoid(): wrong item amount");
            }
            if (!isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_PRICE,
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
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
                        "printRecItemRefundVoid(): wrong item or unit amount");
            }
            if (!isSupportedItemAmount(theItemAmount) || !isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
        // Increase the running receipt total
        currentReceiptTotal += theItemAmount;
        // The total is raised before process runs, so it already includes this voided refund if
        // process throws.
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }

        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT, "printRecItemAdjustmentVoid(): unsupported VAT ID: "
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
                throw new JposException(JPOS_E_ILLEGAL,
                        "printRecItemVoid(): adjustmentType not allowed due to CapAmountAdjustment is false"
                                + adjustmentType);
            }
            // percentage based adjustment types: 3, 4 and 6
            if (!getCapPercentAdjustment() && ((adjustmentType == 3)
                    || (adjustmentType == 4)
                    || (adjustmentType == 6))) {
                throw new JposException(JPOS_E_ILLEGAL,
                        "printRecItemVoid(): adjustmentType not allowed due to CapPercentAdjustment is false"
                                + adjustmentType);
            }

            /*
             * ==================================================================
             * Common amount checks.
             */
            if (!isSupportedAdjustmentAmount(theAdjustmentAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecVoidItem(): wrong adjustment price");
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
                throw new JposException(JPOS_E_ILLEGAL, "unknown adjustment type: " + adjustmentType);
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
            throw new JposException(JPOS_E_ILLEGAL, "parameter is a null string");
        }

        checkGlobalConstraints();
        checkState(2);

        if (getCapHasVatTable()) {
            if (!isSupportedVATCategory(vatInfo)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_VAT, "printRecVoidItem(): unsupported VAT ID: "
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
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY, "printRecItemVoid(): wrong quantity");
            }
            if (!isSupportedItemAmount(theItemAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT, "printRecItemVoid(): wrong item price");
            }
            if (!isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_PRICE, "printRecItemVoid(): wrong unit price");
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
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_QUANTITY,
                        "printRecItemVoid(): wrong item or unit price");
            }
            if (!isSupportedItemAmount(theItemAmount) || !isSupportedItemAmount(theUnitAmount)) {
                throw new JposException(JPOS_E_EXTENDED, JPOS_EFPTR_BAD_ITEM_AMOUNT,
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
            throw new JposException(JPOS_E_ILLEGAL,
                    "compareFirmwareVersion() is not supported, CapCompareFirmwareVersion is false");
        }
        throw new JposException(JPOS_E_FAILURE, "compareFirmwareVersion() is not implemented");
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
            throw new JposException(JPOS_E_ILLEGAL,
                    "updateFirmwareVersion() is not supported, CapUpdateFirmwareVersion is false");
        }
        throw new JposException(JPOS_E_FAILURE, "updateFirmwareVersion() is not implemented");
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
            throw new JposException(JPOS_E_ILLEGAL,
                    "resetStatistics() is not supported, CapStatisticsReporting or CapUpdateStatistics is false");
        }
        throw new JposException(JPOS_E_FAILURE, "resetStatistics() is not implemented");
    }

    @Override
    public final void retrieveStatistics(final String statisticsBuffer[]) throws JposException {
        if (getCapStatisticsReporting() == false) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "retrieveStatistics() is not supported, CapStatisticsReporting is false");
        }
        throw new JposException(JPOS_E_FAILURE, "retrieveStatistics() is not implemented");
    }

    @Override
    public final void updateStatistics(final String statisticsBuffer) throws JposException {
        if ((getCapStatisticsReporting() && getCapUpdateStatistics()) == false) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "updateStatistics() is not supported, CapStatisticsReporting or CapUpdateStatistics is false");
        }
        throw new JposException(JPOS_E_FAILURE, "updateStatistics() is not implemented");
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
