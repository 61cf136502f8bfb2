package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;
import java.util.Calendar;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.FiscalPrinterService113;

public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

    private MFC mfc = null;

    private CmdProcessor cmdProcessor = null;

    private final WNLogger logger;

    private final MFC.PrinterStatus lastPrinterStatus = new MFC.PrinterStatus(
            new byte[]{0, 0, 0, 0});


    /**
     * One-shot flag, reset on open().
     */
    private boolean printRecVoidHasBeenCalledBefore = false;

    //// UPOS 1.13 Device Properties ////////////////////////////////////////////////

    private boolean claimed = false;

    private boolean deviceEnabled = false;

    private int powerNotify = 0;

    private int powerState = 2000;

    private int dateType = 4;

    private int printerState = 1;

    private int actualCurrency = 0;

    private String additionalHeader = null;

    private String additionalTrailer = null;

    private String changeDue = null;

    private int contractorId = 3;

    private boolean checkTotal = true;

    private int totalizerType = 2;

    private int fiscalReceiptStation = 1;

    private int fiscalReceiptType = 4;

    private boolean duplicateReceipt = false;

    private String postLine = null;

    private String preLine = null;

    private int messageType = 24;

    private int slipSelection = 1;

    private int partialCutValue = 100;

    protected String checkHealthResult = null;

    private boolean trainingModeActive = false;


    private AsyncErrorStatus asyncError = AsyncErrorStatus.NO_ASYNC_ERROR;

    ////  Configuration Parameters

    private String configuredMetricUnitNames = "";

    private int configuredCOMPort = 0;

    private String configuredScaleLinePattern = "";

    private boolean configuredFirmwareCheck = true;

    private String configuredXsltFilePath = null;

    private boolean configuredNormalizeTotalizers = true;

    private boolean configuredQuantityLinePrinting = false;

    /**
     * Configured by property "reservedWordAsPattern" (value "YES").
     */
    protected boolean configuredReservedWordAsPattern = false;

    private boolean configRetrySynchronizationOnPrintZReportTimeout = false;

    ////  caution: fields in the following blocks can contain 'null' values!

    private FirmwareVersion firmwareVersion = null;

    private PrinterType printerType = null;

    private FiscalHeader fiscalHeader = null;

    private FiscalTrailer fiscalTrailer = null;

    private String[] vatTable;

    private long total = 0L;

    private long accumulatedPayment = 0L;

    private List<EscSequence> resetCmdList = null;
    private List<EscSequence> initCmdList = null;

    //// UPOS fields reflect the Physical Device Description/Name properties:

    private String physicalDeviceName = null;

    private String physicalDeviceDescription = null;

    //// State members:

    /**
     * For some pure informational reasons the last known error or warning from
     * the MFC is stored in this variable; it can be read out with directIO
     * command 1.
     *
     * @see #directIO(int, int[], Object)
     */
    private volatile int mfError = 0;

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
                            mfcDateTimeBuf.append(answer.answerByte(i));
                        }
                        String mfcDateTime = mfcDateTimeBuf.toString();
                        //// parse the Tkd date into a Java Calendar object
                        try {
                            Calendar result = Calendar.getInstance();
                            int second = Integer.parseInt(mfcDateTime.substring(0, 2));
                            int minute = Integer.parseInt(mfcDateTime.substring(3, 5));
                            int hour = Integer.parseInt(mfcDateTime.substring(6, 8));
                            int date = Integer.parseInt(mfcDateTime.substring(9, 11));
                            int month = Integer.parseInt(mfcDateTime.substring(12, 13));
                            int year = Integer.parseInt(mfcDateTime.substring(16)) + 2000; // e.g. '09' means '2009'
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
        } else if (errorHappend && asyncError.exception().getErrorCode() == 114 && asyncError.exception().getErrorCodeExtended() == 212) {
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
}
