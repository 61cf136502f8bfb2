/*
 * Specialises the Hungarian fiscal printer service for AEE devices: each UPOS call becomes a list
 * of escape-sequence commands built by CmdCreatorHungaryAEE and run through the command processor.
 * Payments from printRecTotal calls are parsed from "type:..." descriptions, added up in per-type
 * fields and closed by a PAYMENT_SEQUENCE_END command; those fields are cleared at receipt begin
 * and at printer reset. Day begin, receipt begin, day closing and fixed output of document type 5
 * first run checkPairing. checkPairing compares the public key read from the device with one
 * stored encrypted in the configured key directory; directIO 805 writes that file. directIO also
 * serves electronic-journal reads, checks and limits through a lazily built
 * ElectronicJournalAEEHungary, and CF card bits from fiscal status updates are kept in
 * lastCFCardStatus and raised as directIO events.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.ElectronicJournal;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FFCDateTimeFormatter;
import com.wn.retail.jpos113.fiscal.FfcCommons;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.MFC;
import com.wn.retail.jpos113.fiscal.PrinterType;
import com.wn.retail.jpos113.fiscal.WNFiscalPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import jpos.JposConst;
import jpos.JposException;

/**
 * Extension of class {@link WNFiscalPrinterHungary} for the Hungarian AEE fiscal printers.
 */
public abstract class WNFiscalPrinterHungaryAEE extends WNFiscalPrinterHungary {
    /**
     * Number of VAT rates: mapVATInfo turns indices below this into hundreds codes ("100" to
     * "500"), and isSupportedVATCategory accepts indices 0 to 4 or hundreds codes whose quotient
     * by 100 is at most 5.
     */
    private static final int NUM_VAT_RATES_AEE = 5;

    /**
     * Info kinds passed as the first argument of SPECIAL_PRINT_INFO by createSpecialInfoCmd; kind
     * 3 also sets itemSalesHeaderPrinted, which switches item lines to the weight-item form.
     */
    private static final int SPECIAL_PRINT_INFO_ITEM_SALES_HEADER = 3;
    private static final int SPECIAL_PRINT_INFO_OTHER_DOCUMENT_TITLE = 15;
    private static final int SPECIAL_PRINT_INFO_PAYMENT_CARRY = 17;
    private static final int SPECIAL_PRINT_INFO_PAYMENT_BROUGHT_FORWARD = 26;

    /**
     * Values of specialReceiptType, set through directIO 401 or forced to DAY_OPEN_RECEIPT at
     * receipt begin; mapReceiptType turns them, with the UPOS fiscal receipt type, into the device
     * receipt type string.
     */
    private static final int RETAIL_SALES_REFUND_RECEIPT = 4;
    private static final int RETAIL_SALES_VOID_RECEIPT = 3;
    private static final int HEALTH_CARD_SALES_RECEIPT = 10;
    private static final int HEALTH_CARD_SALES_VOID_RECEIPT = 13;
    private static final int HEALTH_CARD_SALES_REFUND_RECEIPT = 15;
    private static final int DAY_OPEN_RECEIPT = 11;
    private static final int FUEL_CARD_SALES_RECEIPT = 9;
    private static final int FUEL_CARD_SALES_VOID_RECEIPT = 12;
    private static final int FUEL_CARD_SALES_REFUND_RECEIPT = 14;
    private static final int PAYMENT_CHANGE_RECEIPT = 8;

    /**
     * Keys read by loadConfiguration from the service configuration.
     */
    private static final String CONF_KEY_FILES_PATH = "AEEKeyFilesDir";
    private static final String CONF_EXTENDED_PAYMENT_SUMMRAY = "printExtendedPaymentSummary";
    private static final String CONF_SYNCHRONIZE_PC_RTC = "synchronizeToPCDateTime";
    private static final String CONF_DAYEND_TIMEOUT = "dayEndUnresponsivenessTime";
    private static final String CONF_WRITING_AEE_LOG_FILES = "writingAEELogUnresponsivenessTime";
    private static final String CONF_PRINTING_AEE_LOG_FILES = "printingAEELogUnresponsivenessTime";
    private static final String CONF_CONSISTENT_TILL_CHECK_RECEIPT_API = "forceConsistentPaymentSpecOnTillCheck";

    /**
     * Payment type tags: the integer before the first ':' of a payment description, read by
     * storePayment, createPaymentCmd and createTillCheckPaymentArgument; 7 is also checked as the
     * "7:" prefix by isBroughtForwardPayment.
     */
    private static final int CASH_PAYMENT = 0;
    private static final int CARD_PAYMENT = 1;
    private static final int OTHER_PAYMENT = 2;
    private static final int ROUDNING_PAYMENT = 3;
    private static final int CURRENCY_PAYMENT = 4;
    private static final int HEALTHCARD_PAYMENT = 5;
    private static final int CARRIEDFORWARD_PAYMENT = 6;
    private static final int BROUGHTFORWARD_PAYMENT = 7;

    /**
     * Returned for a null trailer line and for unset trailer slots, so such slots add nothing to
     * the trailer text sent by SET_TRAILER.
     */
    private static final String EMPTY_TRAILER_LINE = "";
    /**
     * Reported by getNumTrailerLines and also passed to the trailer built by createFiscalTrailer.
     */
    private static final int NUM_TRAILER_LINES = 20;

    /**
     * Passed as the last argument of SET_DATE_TIME when synchronizeMFCDateTime sets the device
     * clock from the PC clock.
     */
    private static final String PC_RTC_SYNCHRONIZATION = "4";

    private static final String CONF_CURRENCY_MAP = "currencyMap";

    /**
     * One command set shared by cmdCreator and ejCmdCreator; loadConfiguration writes the
     * configured unresponsiveness times into it.
     */
    private final CmdSetHungaryAEE cmdSet;
    /**
     * Also returned by cmdCreatorHungary(), so calls through either accessor build commands with
     * the same object.
     */
    protected final CmdCreatorHungaryAEE cmdCreator;
    private final EJCmdCreatorAEEHungary ejCmdCreator;

    /**
     * Built on first use by electronicJournalAEEHungary() once a command processor exists.
     */
    private ElectronicJournalAEEHungary electronicJournal;

    /**
     * Last CF card status seen in processDirectIOEvent; volatile so that a reassignment in
     * initializePropertiesOnDeviceDisable is seen by threads reading it in directIO 1112,
     * ejmemDataPending and fiscalDayOpened.
     */
    private volatile ElectronicJournalAEEHungary.CFCardStatus lastCFCardStatus =
            ElectronicJournalAEEHungary.CFCardStatus.createInitCFCardStatus();

    /**
     * Special receipt type for the current or next receipt; 0 means none. It is cleared by
     * resetOnFiscalReceiptEnd at receipt end and on non-blocked reset.
     */
    protected int specialReceiptType = 0;
    /**
     * Built on first use by ffcCommons().
     */
    private FfcCommons ffcCommons = null;

    private String configuredKeyFilesPath;
    private boolean configuredExtendedPaymentSummary;
    private boolean configuredSynchronizeToPCDateTime;
    /**
     * Currency name to device payment code map parsed from CONF_CURRENCY_MAP;
     * mapCurrencyPaymentType falls back to "11" for names missing here.
     */
    protected Map<String, String> confCurrencyCode = new HashMap<String, String>();
    private boolean confConsistentPaymentSpecOnTillCheck;

    /**
     * Cached pairing credentials, loaded from the key files on first checkPairing and cleared by
     * prepareResetPrinterCmds so the next check reads the files again.
     */
    private String hostPassword = null;
    private String storedPublicKey = null;

    /**
     * Per-type sums of the payments of the current receipt, in the amounts passed to storePayment;
     * createPaymentSummaryCmds and isOtherPaymentThanCarriedForwardRegistered read them and
     * resetPaymentAmounts clears them all.
     */
    private long cashPaymentAmount = 0L;
    private long cardPaymentAmount = 0L;
    private long otherMediaPaymentAmount = 0L;
    private long roundingPaymentAmount = 0L;
    private long healthCardPaymentAmount = 0L;
    private long carriedForwardPaymentAmount = 0L;
    /**
     * Set by the first carried-forward payment; createPaymentSummaryCmds then emits only the carry
     * info line instead of PAYMENT_SEQUENCE_END.
     */
    private boolean carriedForwardPaymentDone = false;
    private long broughtForwardPaymentAmount = 0L;
    private long currencyPayment = 0L;

    /**
     * Counts each payment storePayment recognised; determineDocumentTotal reports the total for
     * cash in/out receipts when it is above zero.
     */
    private int paymentCommandsCount = 0;

    /**
     * True from receipt begin until the first item call has decided whether to emit the item sales
     * header.
     */
    private boolean isfirstPrintRecItem = false;

    /**
     * Arguments of the last fuel sale, kept so that preparePrintRecItemFuelVoidCmds, which does
     * not receive them, can build the matching void.
     */
    private int lastSoldFuelMfcQuantity = 0;
    private long lastSoldUposUnitPrice = 0L;
    private String lastSoldUnitName = "";

    /**
     * Title printed as SPECIAL_PRINT_INFO kind 15 at the begin of receipt type 3; set by directIO
     * 807 and never cleared, so it applies to every later such receipt until replaced.
     */
    private String genericRecDescription = "";

    /**
     * Set by directIO 207 and cleared in getTotalizer's finally block, so it affects exactly the
     * next getTotalizer call.
     */
    private boolean cummulatedTotalizersToggled = false;

    /**
     * Records, when a reset restarts an interrupted command, whether the day was closed at that
     * moment; performResetPostOperations clears it once the day is seen as open.
     */
    private boolean dayClosedWhenCmdInterrupted = false;

    /**
     * True while item lines must use the weight-item article commands, either because the item
     * sales header was emitted or because printFixedOutput used info kind 3.
     */
    private boolean itemSalesHeaderPrinted = false;
    /**
     * Set by directIO 602 for the current receipt; makes createPaymentSummaryCmds pass a computed
     * document total instead of 0.
     */
    private boolean populateDocumentTotalValue = false;

    private final WNLogger logger;

    /**
     * Creates a AEE fiscal printer instance
     * 
     * @param autodetectedFirmwareVersion
     *            the auto detected firmware version
     * @param printerType
     *            the printer type - see constants in {@link PrinterType}.
     * @param loggerBaseName
     *            the base name of the applicable loggers
     */
    public WNFiscalPrinterHungaryAEE(final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType,
            final String loggerBaseName) {
        // Builds the command set for the given firmware version and printer type and chains to the
        // protected constructor.
        this(new CmdSetHungaryAEE(autodetectedFirmwareVersion, printerType), loggerBaseName);
    }

    /**
     * Creates a AEE fiscal printer instance using the default firmwate version
     * 
     * @param printerType
     *            the printer type - see constants in {@link PrinterType}.
     * @param loggerBaseName
     *            the base name of the applicable loggers
     */
    public WNFiscalPrinterHungaryAEE(final PrinterType printerType, final String loggerBaseName) {
        // Uses the default Hungarian firmware version when none was detected.
        this(FirmwareVersion.DefaultHungaryFirmwareVersion, printerType, loggerBaseName);
    }

    /**
     * Creates a AEE fiscal printer instance
     * 
     * @param cmdSetHungaryAEE
     * @param loggerBaseName
     */
    protected WNFiscalPrinterHungaryAEE(final CmdSetHungaryAEE cmdSetHungaryAEE, final String loggerBaseName) {
        // The superclass is set up first; the logger and both command creators are created only
        // after it.
        super(loggerBaseName);
        logger = WNLoggerFactory.getLogger(loggerBaseName, WNFiscalPrinterHungaryAEE.class.getSimpleName());
        cmdSet = cmdSetHungaryAEE;
        // Both creators receive the same cmdSet instance, so they share one command set.
        cmdCreator = new CmdCreatorHungaryAEE(cmdSet);
        ejCmdCreator = new EJCmdCreatorAEEHungary(cmdSet);
    }

    @Override
    protected final CmdSet cmdSet() {
        return cmdSet;
    }

    @Override
    protected final CmdCreatorHungary cmdCreatorHungary() {
        return cmdCreator;
    }

    @Override
    protected final ElectronicJournal electronicJournal() {
        return electronicJournalAEEHungary();
    }

    /**
     * Returns null while cmdProcessor() is null; the journal is created on the first call after a
     * processor exists and is then reused with the processor and logger it was built with.
     */
    protected final ElectronicJournalAEEHungary electronicJournalAEEHungary() {
        if (electronicJournal == null && cmdProcessor() != null) {
            electronicJournal = new ElectronicJournalAEEHungary(cmdProcessor(), ejCmdCreator, logger);
        }
        return electronicJournal;
    }

    @Override
    protected void loadConfiguration(final OSServiceConfiguration serviceConfiguration) {
        super.loadConfiguration(serviceConfiguration);

        // Default "." is the working directory; the path is trimmed and given a trailing separator
        // so publicKeyFileName and hostPasswordFileName can append file names directly, e.g.
        // "keys" becomes "keys/" on a system whose separator is '/'.
        configuredKeyFilesPath = loadStringConfigurationProperty(CONF_KEY_FILES_PATH, ".", serviceConfiguration);

        configuredKeyFilesPath = configuredKeyFilesPath.trim();
        if (!configuredKeyFilesPath.endsWith(File.separator)) {
            configuredKeyFilesPath = configuredKeyFilesPath + File.separator;
        }

        logger.info("%s is going to be used as %s", CONF_KEY_FILES_PATH, configuredKeyFilesPath);

        configuredExtendedPaymentSummary = loadBooleanConfigurationProperty(CONF_EXTENDED_PAYMENT_SUMMRAY, false,
                serviceConfiguration);

        configuredSynchronizeToPCDateTime = loadBooleanConfigurationProperty(CONF_SYNCHRONIZE_PC_RTC, false,
                serviceConfiguration);

        // Defaults are 45000 for day end and 20 * 60 * 1000 = 1,200,000 for writing and printing
        // the operational log files, each stored in cmdSet through its own setter.
        int timeout = loadIntConfigurationProperty(CONF_DAYEND_TIMEOUT, 45000, serviceConfiguration);
        cmdSet.setUnresponsivenessTimeDAY_END(timeout);

        timeout = loadIntConfigurationProperty(CONF_WRITING_AEE_LOG_FILES, 20 * 60 * 1000, serviceConfiguration);
        cmdSet.setUnresponsivenessTimeSPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES(timeout);

        timeout = loadIntConfigurationProperty(CONF_PRINTING_AEE_LOG_FILES, 20 * 60 * 1000, serviceConfiguration);
        cmdSet.setUnresponsivenessTimeSPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES(timeout);

        // Expected form "name:code;name:code"; an empty value yields an empty map plus one warning
        // for the empty entry.
        String currencyMap = loadStringConfigurationProperty(CONF_CURRENCY_MAP, "", serviceConfiguration);
        confCurrencyCode = loadCurrencyCodes(currencyMap);

        confConsistentPaymentSpecOnTillCheck = loadBooleanConfigurationProperty(
                CONF_CONSISTENT_TILL_CHECK_RECEIPT_API, true, serviceConfiguration);
    }

    /**
     * Splits the configuration on ';' and each entry on ':', keeping the first two fields as name
     * and code; e.g. "EUR:12;USD:13" yields EUR=12 and USD=13. Entries that are empty or hold no
     * ':' are logged and skipped, and a repeated name keeps the later code.
     */
    private Map<String, String> loadCurrencyCodes(String currencyMap) {
        Map<String, String> currencyCode = new HashMap<String, String>();
        String[] currencyMapEntries = currencyMap.split(";");
        for (int i = 0; i < currencyMapEntries.length; i++) {
            if (currencyMapEntries[i].length() > 0 && currencyMapEntries[i].contains(":")) {
                String[] currencyMapPair = currencyMapEntries[i].split(":");
                String key = currencyMapPair[0];
                String value = currencyMapPair[1];
                currencyCode.put(key, value);
            } else {
                logger.warn("configuration \'%s\' for key \'%s\' contains the wrong mappping value \'%s\'; it will be ignored",
                        currencyMap, CONF_CURRENCY_MAP, currencyMapEntries[i]);
            }
        }
        return currencyCode;
    }

    /**
     * This method maps the passed date-time parameter to the date-time format required by the fiscal device.
     * 
     * @param uposDateTime
     *            date time value in UPOS format
     * @return the date time value required by the fiscal device
     */
    @Override
    protected final String mapUPOSDateTimeToMFCDateTime(final String uposDateTime) {
        return FFCDateTimeFormatter.mapUPOSDateTimeToMFCDateTime(uposDateTime);
    }

    /**
     * This method maps the date-time value to UPOS date time format
     * 
     * @param mfcDateTime
     *            device date time format
     * @return date time in the format required by the UPOS standard
     */
    @Override
    protected final String mapMfcDateTimeToUPOSDateTime(final String mfcDateTime) {
        return FFCDateTimeFormatter.mapMfcDateTimeToUPOSDateTime(mfcDateTime);
    }

    @Override
    protected final FirmwareVersion readFirmwareVersion() throws JposException {
        // Sends the query without the processor's error check, takes the last ESC s answer and
        // builds the version from its first parameter; an answer without parameters ends in
        // JPOS_E_FAILURE.
        final List<MFC.Answer> answerList = cmdProcessor()
                .processSynchronWithoutErrorCheck(cmdCreator.createGET_FIRMWARE_VERSION());
        final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                "read out fiscal firmware version failed - wrong answer");
        if (answer.hasParameters() && answer.parameterCount() >= 1) {
            return new FirmwareVersion(answer.parameter(0));
        } else {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "read out fiscal firmware version failed - wrong answer length");
        }
    }

    @Override
    protected final boolean ejmemDataPending() {
        // Only trusts the EJ-pending bit once a real status has been stored; the initial status
        // object is not updated, so this is false until then.
        return lastCFCardStatus.isUpdated() && lastCFCardStatus.ejMemDataPending();
    }

    /**
     * Fixed capability answers for this device family: double width supported; no separate fiscal
     * receipt station, independent header or non-fiscal mode.
     */
    @Override
    public final boolean getCapDoubleWidth() throws JposException {
        return true;
    }

    @Override
    public final boolean getCapFiscalReceiptStation() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapIndependentHeader() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapNonFiscalMode() throws JposException {
        return false;
    }

    @Override
    protected final boolean nonFiscalTicketOpened() {
        return false;
    }

    @Override
    public final int getNumTrailerLines() throws JposException {
        return NUM_TRAILER_LINES;
    }

    @Override
    protected final boolean hasEJ() {
        return true;
    }

    @Override
    public final void getData(final int dataItems, final int[] optArgs, final String[] data) throws JposException {
        // Only delegates; the device-specific answers are produced in readData, which the
        // superclass calls.
        super.getData(dataItems, optArgs, data);
    }

    /**
     * Fiscal counter items are all read from one GET_DAY_FISCAL_CNT answer of at least 19
     * parameters: contractors 1 and 3 map to parameters 0 to 8, contractor 2 to parameters 9 to
     * 15, while item 24 is parameter 1 and item 3 with optArgs[0] 1, 2 or 3 is parameter 16, 17 or
     * 18 for every contractor. Item 9 comes from the fiscal serial number query, item 28 with
     * optArgs[0] 3 or 4 returns "20", and all else goes to the superclass.
     */
    @Override
    protected final String readData(final int dataItems, final int[] optArgs, final int contractorID)
            throws JposException {
        switch (dataItems) {
        case 3:
        case 5:
        case 6:
        case 18:
        case 19:
        case 20:
        case 21:
        case 24:
        case 25:
            final List<MFC.Answer> answerList = cmdProcessor()
                    .processSynchronWithoutErrorCheck(cmdCreatorHungary().createGET_DAY_FISCAL_CNT());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "getData(fiscal counters) failed");
            switch (contractorID) {
            case 1:
            case 3:
                if (answer.hasParameters() && answer.parameterCount() >= 19) {
                    switch (dataItems) {
                    case 3:
                        // With no optArgs, or a first element other than 1 to 3, item 3 falls back
                        // to parameter 0.
                        if (optArgs != null && optArgs.length > 0 && optArgs[0] == 1) {
                            return answer.parameter(16);
                        } else if (optArgs != null && optArgs.length > 0 && optArgs[0] == 2) {
                            return answer.parameter(17);
                        } else if (optArgs != null && optArgs.length > 0 && optArgs[0] == 3) {
                            return answer.parameter(18);
                        } else {
                            return answer.parameter(0);
                        }
                    case 5:
                        return answer.parameter(8);
                    case 6:
                        // For contractors 1 and 3, optArgs[0] == 1 makes item 6 return parameter
                        // 8, the same value as item 5.
                        if (optArgs != null && optArgs.length > 0 && optArgs[0] == 1) {
                            return answer.parameter(8);
                        } else {
                            return answer.parameter(7);
                        }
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
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: "
                                + dataItems);
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "getData(fiscal counters) failed - wrong ESC s answer");
                }
            case 2:
                if (answer.hasParameters() && answer.parameterCount() >= 19) {
                    switch (dataItems) {
                    case 3:
                        if (optArgs != null && optArgs.length > 0 && optArgs[0] == 1) {
                            return answer.parameter(16);
                        } else if (optArgs != null && optArgs.length > 0 && optArgs[0] == 2) {
                            return answer.parameter(17);
                        } else if (optArgs != null && optArgs.length > 0 && optArgs[0] == 3) {
                            return answer.parameter(18);
                        } else {
                            return answer.parameter(0);
                        }
                    case 5:
                        return answer.parameter(15);
                    case 6:
                        return answer.parameter(14);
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
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: "
                                + dataItems);
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "getData(fiscal counters) failed - wrong ESC s answer");
                }
            default:
                // Only contractors 1, 2 and 3 are mapped; any other id fails even when the answer
                // is valid.
                throw new JposException(JposConst.JPOS_E_FAILURE, "getData(): unknown contractorID: " + contractorID);
            }
        case 9:
            return ffcCommons().queryFiscalSerialNumber();
        case 28:
            // optArgs[0] is read without a null or length check here, so callers asking for item
            // 28 must pass at least one element.
            switch (optArgs[0]) {
            case 3:
            case 4:
                return "20";
            default:
                return super.readData(dataItems, optArgs, contractorID);
            }
        default:
            return super.readData(dataItems, optArgs, contractorID);
        }
    }

    /**
     * @return a FfcCommons instance that can be used to send common FFC commands with the help of the FFC command
     *         creator of this class
     */
    final FfcCommons ffcCommons() {
        if (ffcCommons == null) {
            assert cmdCreator instanceof FfcCommons.FFCmdCreator : getClass().getName() + " must implement " + FfcCommons.FFCmdCreator.class.getName();
            ffcCommons = new FfcCommons(cmdProcessor(), cmdCreator) {

                @Override
                protected String extractMFMEMBlockUPOSDateTime(MFC.ESCsAnswer answer, int dateType) {
                    // Date types 1, 2, 3 and 5 map to answer parameters 0, 1, 2 and 4 and are
                    // converted with this printer's date mapping; any other type yields twelve
                    // zeros, the length of a 12-character UPOS date.
                    switch (dateType) {
                    case 1:
                        return WNFiscalPrinterHungaryAEE.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(0));
                    case 2:
                        return WNFiscalPrinterHungaryAEE.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(1));
                    case 3:
                        return WNFiscalPrinterHungaryAEE.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(2));
                    case 5:
                        return WNFiscalPrinterHungaryAEE.this.mapMfcDateTimeToUPOSDateTime(answer.parameter(4));
                    default:
                        return "000000000000";
                    }
                }
            };
        }
        return ffcCommons;
    }

    @Override
    protected final void performExtendCheckHealthTest(final int level) throws JposException {
        // Runs test 0 and then test 1; a failure of the second overwrites the message of the
        // first, and when both pass checkHealthResult is left as it was.
        FfcCommons.CheckHealthResult result = ffcCommons().performExtendCheckHealthTest(0);
        if (result.checkFailed) {
            checkHealthResult = result.resultMsg;
        }
        result = ffcCommons().performExtendCheckHealthTest(1);
        if (result.checkFailed) {
            checkHealthResult = result.resultMsg;
        }
    }

    @Override
    protected final String extractMFMEMBlockUPOSDateTime(final MFC.ESCsAnswer answer) {
        // Keeps only the first 12 characters, so a 14-character stamp loses its last two.
        final String timeStamp = FFCDateTimeFormatter.extractMFMEMBlockUPOSDateTime(answer);
        return timeStamp.substring(0, 12);
    }

    /**
     * Queries the MFMEM data blocks for the date/time value of the given type.
     * 
     * @param dateType
     *            the requested date type
     * @return the date time value
     * @throws JposException
     */
    @Override
    protected final String queryDateTimeFromMFMEMBlocks(final int dateType) throws JposException {
        return ffcCommons().queryDateTimeFromMFMEMBlocks(dateType);
    }

    @Override
    public final void directIO(final int command, final int[] data, Object obj) throws JposException {
        // Commands handled here validate their arguments and throw JPOS_E_ILLEGAL before any
        // device command is sent; unknown command numbers go to the superclass.
        switch (command) {
        // Stores the zone number later mapped by mapToMfcTimeZone: 2 gives "+02:00", anything else
        // "+01:00".
        case 110:
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/SET_TIME_ZONE): for parameter 'data' a intteger array with one element is expected");
            }
            currentTimeZone = data[0];
            break;
        case 202:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/GET_CURRENCY_CHANGE_DATE): for parameter 'obj' a string array with 1 element is expected");
            }
            // Unlike readData, this query uses processSynchron with the processor's error check,
            // and the result goes through the superclass date mapping rather than this class's
            // override.
            final List<MFC.Answer> answerList = cmdProcessor().processSynchron(cmdCreatorHungary().createGET_CURRENCY_CHANGE_DATE());
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                    "directIO(GET_CURRENCY_CHANGE_DATE): no ESCs answer received fot GET_CURRENCY_CHANGE_DATE");
            if (answer.hasParameters() && answer.parameterCount() >= 1) {
                String[] returnVal = (String[]) obj;
                returnVal[0] = super.mapMfcDateTimeToUPOSDateTime(answer.parameter(0));
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(" + command
                        + "/DIRECTIO_GET_CURRENCY_CHANGE_DATE) " + "failed - wrong ESC s answer");
            }
            break;
        case 207:
            // specifies that getTotalizer() returns either the cummulated end-to-end totalizers or the day totalizers
            cummulatedTotalizersToggled = true;
            break;
        case 301:
            // Accepts an int[] (1 = required, 0 = not) or a Boolean[], filling each one given; the
            // answer is the inverse of the fiscal status flag saying the day-open receipt was
            // printed.
            if (data != null && data.length >= 1 || obj != null && obj instanceof Boolean[] && ((Boolean[]) obj).length >= 1) {
                final boolean dayOpenReceiptRequired = !cmdProcessor().mfc().fiscalStatus().dayOpenReceiptPrinted();
                if (data != null && data.length > 0) {
                    data[0] = dayOpenReceiptRequired ? 1 : 0;
                }
                if (obj != null && obj instanceof Boolean[] && ((Boolean[]) obj).length > 0) {
                    ((Boolean[]) obj)[0] = dayOpenReceiptRequired;
                }
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/DIRECTIO_DAY_OPEN_RECEIPT_PRINT_REQUIRED): "
                        + "either, an integer array with one element for parameter 'data' or, "
                        + "a Boolean array with at least one element is expected");
            }
            break;
        case 401:
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/RECEIPT_TYPE_REQUEST): for parameter 'data' an array of length 1 is expected");
            }
            // Any integer is stored; values without a case in mapReceiptType fall to its defaults.
            // The value applies to the next receipt and is cleared at receipt end or reset, and
            // prepareBeginReceiptCmds overrides it with DAY_OPEN_RECEIPT while the day-open
            // receipt is still due.
            specialReceiptType = data[0];
            logger.debug("directIO(%d/RECEIPT_TYPE_REQUEST): negative receipt type set to %d", command,
                    specialReceiptType);
            break;
        case 402:
            if (obj == null || !(obj instanceof int[]) || ((int[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/LAST_TICKET_STATUS): for parameter 'obj' a int array of length 1 is expected");
            }
            final int ticketStatus = electronicJournalAEEHungary().queryCurrentTicketStatus();
            logger.debug("directIO(%dDIRECTIO_LAST_TICKET_STATUS): ticket status returned by EJ_GET_TICKET_SELECTION: %d",
                    command, ticketStatus);
            final int returnStatus;
            // Ticket status 80 maps to 0, 60 and 70 to 1, any other unlisted value to 2, while 52,
            // 33 and 31 throw JPOS_E_FAILURE asking for clearError() after the printer error is
            // removed.
            switch (ticketStatus) {
            case 52:
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "ticket completion error due to printer error status - call clearError() after"
                        + "printer error status eliminiation");
            case 80:
                returnStatus = 0;
                break;
            case 33:
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "ticket cancel error due to printer error status - call clearError() after"
                        + "printer error status eliminiation");
            case 31:
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "ticket cancel request due to printer error status - call clearError() after"
                        + "printer error status eliminiation");
            case 70:
            case 60:
                returnStatus = 1;
                break;
            default:
                returnStatus = 2;
                break;
            }
            ((int[]) obj)[0] = returnStatus;
            logger.debug("directIO(%dLAST_TICKET_STATUS): ticket status returned: %d", command, returnStatus);
            break;
        case 602:
            // Stays set until resetOnFiscalReceiptEnd runs at the end of the receipt or on reset.
            populateDocumentTotalValue = true;
            break;
        case 802:
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/GET_FISCALIZATION_INFO): "
                        + "for parameter 'data' a intteger array with one element is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/GET_FISCALIZATION_INFO): "
                        + "for parameter 'obj' a string array with 1 element is expected");
            }
            final int infoType = data[0];
            final String[] returnVal = (String[]) obj;
            // obj[0] must carry the file info as a decimal number; a non-number or null makes
            // parseLong throw, and the code then uses -1, which retrieveAEEInfoData passes on as a
            // null file info argument.
            long fileInfo = 0;
            try {
                fileInfo = Long.parseLong(returnVal[0]);
            } catch (final NumberFormatException nfe) {
                fileInfo = -1;
                logger.warn("directIO(%d, GET_FISCALIZATION_INFO): fileInfo"
                        + " argument is not an integer - assume 0: ", command, nfe);
            }
            returnVal[0] = retrieveAEEInfoData(infoType, fileInfo);
            break;
        case 803:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1
                    || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/WRITE_AEE_LOG_FILES): for parameter 'obj' a string array with 1 element is expected");
            }
            // Needs five ';'-separated fields; fields 2 and 3 are UPOS date times converted to
            // device format, and fields past the fifth are ignored.
            final String[] rangeValues = ((String[]) obj)[0].split(";");
            if (rangeValues.length < 5) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/WRITE_AEE_LOG_FILES): for"
                        + " parameter 'obj' a string array with a strng element with"
                        + " 5 semicolon separated elements is expected");
            }
            cmdProcessor().processSynchron(
                    cmdCreator.createSPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES(rangeValues[0], rangeValues[1],
                    mapUPOSDateTimeToMFCDateTime(rangeValues[2]),
                    mapUPOSDateTimeToMFCDateTime(rangeValues[3]), rangeValues[4]));
            break;
        case 804:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/GET_AEE_STATUS): for parameter 'obj' a string array with 1 element is expected");
            }
            String[] returnVal0 = (String[]) obj;
            // Returns the first four status parameters joined by ';'.
            returnVal0[0] = retrieveAEEStatus();
            break;
        case 805:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1
                    || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/MAKE_PAIRING): for parameter 'obj' a string array with 1 element is expected");
            }
            // The password is cached and stored encrypted before the device is asked for its key
            // with it; storeEncrypted only logs its own failures, so a failed write does not stop
            // the pairing, while a failed device query throws after the password file was written.
            hostPassword = ((String[]) obj)[0];
            storeHostPassword(hostPassword);
            String publicKey = checkPairingAtFiscalPrinter(hostPassword);
            storePublicKey(publicKey);
            break;
        case 806:
            // Runs the same pairing check as day begin, receipt begin and day closing, throwing
            // when the keys differ.
            checkPairing();
            break;
        case 807:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1
                    || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/GENERIC_REC_DESCRIPTION): for parameter 'obj' a string array with 1 element is expected");
            }
            // The text is kept for all later receipts of type 3; an empty string stops the title
            // from being printed.
            genericRecDescription = ((String[]) obj)[0];
            break;
        case 809:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1
                    || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/PRINT_AEE_LOG_FILES): for parameter 'obj' a string array with 1 element is expected");
            }
            final String arg = ((String[]) obj)[0];
            cmdProcessor().processSynchron(cmdCreator.createSPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES(arg));
            break;
        // data[0] receives the journal medium size through convert2KByteIfExceedingInt, which is
        // also handed obj so the size unit can be returned; without a String array a throwaway one
        // is used and the caller cannot tell the unit.
        case 1101:
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_SIZE): for parameter 'data' an array of length 1 is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                logger.warn("WARNING: directIO(%d/EJ_GET_SIZE): no String object provided for"
                        + " parameter 'obj' - storage size unit can not be returned; may be" + " Bytes or KBytes",
                        command);
                obj = new String[1];
            }
            final String[] objAsStringArray = (String[]) obj;
            final long mediumSize = electronicJournalAEEHungary().getMediumSize();
            data[0] = convert2KByteIfExceedingInt(mediumSize, objAsStringArray);
            break;
        case 1102:
            if (data == null || data.length < 4) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_FREE_SPACE): for parameter 'data' an array of length 4 is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                logger.warn("WARNING: directIO(%d/EJ_GET_FREE_SPACE): no String object provided for"
                        + " parameter 'obj' - storage size unit can not be returned; may be" + " Bytes or KBytes",
                        command);
                obj = new String[1];
            }
            final String[] objAsStringArray4Free = (String[]) obj;
            final List<MFC.Answer> answerList4Free = cmdProcessor().processSynchronWithoutErrorCheck(
                    ejCmdCreator.createEJ_GET_FREE_SPACE());
            final MFC.ESCsAnswer answer4Free = CmdProcessor.lastESCsAnswer(answerList4Free,
                    "directIO(EJ_GET_FREE_SPACE) failed");
            // Needs at least 9 parameters: data[0] is parameter 0 (free bytes, possibly scaled),
            // data[1] and data[2] are parameters 7 and 8, and data[3] is reserved clusters times
            // cluster size, e.g. 10 clusters of 4096 give 40960.
            if (answer4Free.hasParameters() && answer4Free.parameterCount() >= 9) {
                try {
                    final long freeBytes = Long.parseLong(answer4Free.parameter(0));
                    data[0] = convert2KByteIfExceedingInt(freeBytes, objAsStringArray4Free);
                    data[1] = Integer.parseInt(answer4Free.parameter(7));
                    data[2] = Integer.parseInt(answer4Free.parameter(8));

                    final int reservedAreaClusters = Integer.parseInt(answer4Free.parameter(1));
                    final int clusterSize = Integer.parseInt(answer4Free.parameter(2));
                    data[3] = reservedAreaClusters * clusterSize;

                } catch (final NumberFormatException e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE,
                            "GET_FREE_SPACE: wrong ESCs answer received, number" + " format exception - "
                                    + e.getMessage());
                }
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getFreeSpace(): wrong ESCs answer received");
            }
            break;
        case 1108:
            // Refused while the fiscal day is open; otherwise a boxed Boolean selects "1" (on) or
            // "0" (off).
            if (cmdProcessor().mfc().fiscalStatus().dayOpened()) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_COMPRESSION_MODE): " + "compression mode change is not allowed during opened day");
            }
            if (obj == null || !(obj instanceof Boolean)) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_COMPRESSION_MODE): " + "for parameter 'obj' a Boolean (boxed) is expected");
            }
            final boolean compressionModeEnabled = ((Boolean) obj).booleanValue();
            final String compressionMode;
            if (compressionModeEnabled) {
                compressionMode = "1";
            } else {
                compressionMode = "0";
            }

            cmdProcessor().processSynchron(ejCmdCreator.createEJ_SET_COMPRESSING_MODE(compressionMode));
            break;
        case 1109:
            if (obj == null || !(obj instanceof boolean[]) || ((boolean[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_COMPRESSING_MODE): for parameter 'obj' a boolean"
                        + " array of length 1 is expected");
            }
            final boolean[] returnVal7 = (boolean[]) obj;
            // Reports the journal's compressed mode through a boolean[] of at least one element.
            returnVal7[0] = electronicJournalAEEHungary().queryCompressedMode();
            break;
        case 1111:
            // A data[0] of 0 or more asks for the journal of that end-of-day number, and then
            // obj[0] must name the target file.
            final boolean ejEJFileReadoutForSpecificEODNumberRequested = data != null && data.length >= 1
            && data[0] >= 0;
            File ejFile;
            // With a file name, a directory or an existing read-only file is refused and a missing
            // file is created before any device command, so an empty file may remain even when the
            // journal is empty.
            if (obj != null && obj instanceof String[] && ((String[]) obj).length >= 1 && ((String[]) obj)[0] != null
                    && ((String[]) obj)[0].length() > 0) {
                ejFile = new File(((String[]) obj)[0]);
                if (ejFile.isDirectory()) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                            + "/DIRECTIO_EJ_READ_FILE): file is a directory: "
                            + ejFile.getAbsolutePath());
                }
                if (ejFile.exists() && !ejFile.canWrite()) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                            + "/DIRECTIO_EJ_READ_FILE): file exists but cannot be written: "
                            + ejFile.getAbsolutePath());
                }
                final boolean ejFileCreated;
                try {
                    ejFileCreated = ejFile.createNewFile();
                } catch (final IOException e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                            + "/DIRECTIO_EJ_READ_FILE): IOException happened on creating file '"
                            + ejFile.getAbsolutePath() + "' - " + e.getMessage());
                }
                if (ejFileCreated) {
                    logger.debug("directIO(%d/EJ_READ_FILE): EJ file was created: %s", command,
                            ejFile.getAbsolutePath());
                } else {
                    logger.debug("directIO(%d/EJ_READ_FILE): EJ file was not created: %s", command,
                            ejFile.getAbsolutePath());
                }
            } else {
                // Without a file name the read is allowed only with the day closed and no specific
                // end-of-day number; the file is then built from the current end-of-day number.
                if (cmdProcessor().mfc().fiscalStatus().dayOpened()) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                            + "/EJ_EJ_READ_FILE): "
                            + "for reading out the EJ file during the fiscal day a file name must be provided");
                }
                if (ejEJFileReadoutForSpecificEODNumberRequested) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                            + "/EJ_READ_FILE): "
                            + "for reading out an EJ file of a specific EOD a file name must be provided");
                }
                ejFile = null;
            }

            // An empty journal memory ends the command without reading anything.
            if (electronicJournalAEEHungary().isEJMemEmpty()) {
                logger.debug("directIO(%d/EJ_READ_FILE): EJ memory is empty; EJ read out skipped", command);
                break;
            }

            // A specific end-of-day readout is written as is, without EJVERIFY and without the
            // compression handling below.
            if (ejEJFileReadoutForSpecificEODNumberRequested) {
                final String eodNumber = Integer.toString(data[0]);
                electronicJournalAEEHungary().readEJFile(eodNumber, ejFile);
                break;
            }

            final boolean compressedMode = electronicJournalAEEHungary().queryCompressedMode();
            final String currentEODNumber = electronicJournalAEEHungary().queryCurrentEODNumber();
            if (ejFile == null) {
                ejFile = electronicJournalAEEHungary().buildEJFile(currentEODNumber);
            }

            // With compression on and the day closed, the journal is read into a compressed file
            // next to the target and checked with EJVERIFY, whose non-zero exit value fails the
            // command; the old target file is then deleted.
            if (compressedMode && !cmdProcessor().mfc().fiscalStatus().dayOpened()) {
                final File compressedEJFile = ElectronicJournalAEEHungary.buildCompressedEJFile(ejFile,
                        ejFile.getParentFile());
                electronicJournalAEEHungary().readEJFile(currentEODNumber, compressedEJFile);
                final int exitValue = electronicJournalAEEHungary().callEJVERIFYTool(compressedEJFile,
                        compressedEJFile.getParentFile());
                if (exitValue != 0) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(" + command
                            + "/EJ_READ_FILE) failed, read EJ file could not be uncompressed;"
                            + "EJVERIFY return value is " + exitValue + "; "
                            + ElectronicJournalAEEHungary.mapEJVERIFYErrorMsg(exitValue));
                }
                logger.debug("directIO(" + command + "/EJ_READ_FILE): file " + compressedEJFile
                        + " was successfully restored from the EJ memory and " + "verified by EJVERIFY");

                if (ejFile.exists()) {
                    if (!ejFile.delete()) {
                        logger.warn("directIO(" + command + "/EJ_READ_FILE): WARNING: EJ file " + ejFile
                                + " could not be deleted");
                    } else {
                        logger.debug("directIO(" + command + "/EJ_READ_FILE): old EJ file " + ejFile
                                + " was successfully deleted");
                    }
                }

                final File uncompressedEJFile = new File(ejFile.getAbsolutePath() + "");
                if (!uncompressedEJFile.renameTo(ejFile)) {
                    logger.warn("directIO(" + command + "/EJ_READ_FILE): WARNING: uncompressed EJ file "
                            + uncompressedEJFile + " could not be renamed to " + ejFile);
                } else {
                    logger.debug("directIO(" + command + "/EJ_READ_FILE): uncompressed EJ file "
                            + uncompressedEJFile + " was successfully renamed to " + ejFile);
                }
                break;
            }

            // In uncompressed mode the current journal is read straight into the target; EJVERIFY
            // runs only when the day is closed, since during an open day the journal is still
            // growing.
            electronicJournalAEEHungary().readEJFile(currentEODNumber, ejFile);
            if (!cmdProcessor().mfc().fiscalStatus().dayOpened()) {
                final int exitValue = electronicJournalAEEHungary().callEJVERIFYTool(ejFile, ejFile.getParentFile());
                if (exitValue != 0) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(" + command
                            + "/EJ_READ_FILE) failed, last closed EJ file could not be read;"
                            + "EJVERIFY return value is " + exitValue + "; "
                            + ElectronicJournalAEEHungary.mapEJVERIFYErrorMsg(exitValue));
                }
                logger.debug("directIO(" + command + "/EJ_READ_FILE): file " + ejFile
                        + " was successfully restored from the EJ memory and " + "verified by EJVERIFY");
            }

            break;
        case 1112:
            if (data == null || data.length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_STATUS): for parameter 'data' an array of length 1 is expected");
            }
            // Reports the first matching condition in this order: not present 1, wrong card 2,
            // full 3, nearly full 4, otherwise 0; until the first status update the initial status
            // object is used.
            if (lastCFCardStatus.cardNotPresent()) {
                data[0] = 1;
            } else if (lastCFCardStatus.cardWrong()) {
                data[0] = 2;
            } else if (lastCFCardStatus.cardFull()) {
                data[0] = 3;
            } else if (lastCFCardStatus.cardNearlyFull()) {
                data[0] = 4;
            } else {
                data[0] = 0;
            }
            break;
        case 1114:
            // data[0] chooses the limit mode (0, 1, 2 or any other value) and data[1] receives the
            // bytes left once the new limit is reached, scaled like the other size results.
            if (data == null || data.length < 2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_LIMITS): for parameter 'data' an array of length 2 is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                logger.warn("WARNING: directIO(%d/EJ_SET_LIMITS): no String object provided for"
                        + " parameter 'obj' - storage size unit can not be returned; may be" + " Bytes or KBytes",
                        command);
                obj = new String[1];
            }
            final String[] objAsStringArray3 = (String[]) obj;
            final List<MFC.Answer> answerList3 = cmdProcessor().processSynchronWithoutErrorCheck(
                    ejCmdCreator.createEJ_GET_FREE_SPACE());
            final MFC.ESCsAnswer answer3 = CmdProcessor.lastESCsAnswer(answerList3, "directIO(EJ_SET_LIMITS) failed");
            if (answer3.hasParameters() && answer3.parameterCount() >= 9) {
                final long freeSpace;
                final long reservedAreaClusters;
                final long clusterSize;
                try {
                    freeSpace = Long.parseLong(answer3.parameter(0));
                    reservedAreaClusters = Long.parseLong(answer3.parameter(1));
                    clusterSize = Long.parseLong(answer3.parameter(2));
                } catch (final NumberFormatException e) {
                    throw new JposException(JposConst.JPOS_E_FAILURE,
                            "GET_FREE_SPACE: wrong ESCs answer received, number" + " format exception - "
                                    + e.getMessage());
                }

                final int cfWarningSpace = 3145728;// 3MB
                // Starts from free space plus the reserved area, e.g. 10,000,000 free plus 100
                // clusters of 4096 gives 10,409,600.
                long reservedAreadSize = freeSpace + reservedAreaClusters * clusterSize;

                // Mode 0 sends a zero reserved area; mode 1 keeps the 3 MB warning margin free
                // and, with the day open, one more cluster (10,409,600 - 3,145,728 - 4096 =
                // 7,259,776); mode 2 keeps 16 KB plus one cluster with the day open or 256 KB
                // otherwise; any other mode keeps 16 KB or 256 KB - 1.
                if (data[0] == 0) {
                    reservedAreadSize = 0;
                } else if (data[0] == 1) {
                    reservedAreadSize -= cfWarningSpace;

                    if (fiscalDayOpened()) {
                        reservedAreadSize -= clusterSize;
                    }
                } else {
                    if (data[0] == 2) {
                        if (fiscalDayOpened()) {
                            reservedAreadSize -= 16 * 1024 + clusterSize;
                        } else {
                            reservedAreadSize -= 256 * 1024;
                        }
                    } else {
                        // OFF situation
                        if (fiscalDayOpened()) {
                            reservedAreadSize -= 16 * 1024;
                        } else {
                            reservedAreadSize -= 256 * 1024 - 1;
                        }
                    }
                }

                // Sent without the processor's error check; only the presence of an ESC s answer
                // is checked and its content is not used.
                final List<MFC.Answer> answerList4 = cmdProcessor().processSynchronWithoutErrorCheck(
                        createTEST_CF_MAX_LIMITS(Long.toString(reservedAreadSize), Long.toString(cfWarningSpace)));

                CmdProcessor.lastESCsAnswer(answerList4, "no answer for TEST_CF_MAX_LIMITS received");

                // Free space is read again after the limit was set, and the reported remainder is
                // measured against the margin the mode keeps: 0 for mode 0, the 3 MB warning
                // margin for mode 1, otherwise 16 KB with the day open or 256 KB.
                final long newFreeSpace = electronicJournalAEEHungary().getFreeSpace();

                long leftBytesWhenFilled;
                if (data[0] == 0) {
                    leftBytesWhenFilled = 0;
                } else if (data[0] == 1) {
                    leftBytesWhenFilled = newFreeSpace - cfWarningSpace;
                } else {
                    if (fiscalDayOpened()) {
                        leftBytesWhenFilled = newFreeSpace - 16 * 1024;
                    } else {
                        leftBytesWhenFilled = newFreeSpace - 256 * 1024;
                    }
                }

                data[1] = convert2KByteIfExceedingInt(leftBytesWhenFilled, objAsStringArray3);
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, "getFreeSpace(): wrong ESCs answer received");
            }
            break;
        case 1110:
            // Verification runs only with the day closed and a non-empty journal, on the file
            // built from the current end-of-day number; a non-zero EJVERIFY exit value fails the
            // command with its mapped message.
            if (cmdProcessor().mfc().fiscalStatus().dayOpened()) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_VERIFY_FILE): EJ file verification is not allowed during opened day");
            }

            if (electronicJournalAEEHungary().isEJMemEmpty()) {
                logger.debug("directIO(%d/EJ_VERIFY_FILE): EJ memory is empty", command);
                break;
            }

            final File ejFile9 = electronicJournalAEEHungary().buildEJFile(
                    electronicJournalAEEHungary().queryCurrentEODNumber());

            final int exitValue = electronicJournalAEEHungary().callEJVERIFYTool(ejFile9, ejFile9.getParentFile());

            if (exitValue != 0) {
                throw new JposException(JposConst.JPOS_E_FAILURE, "directIO(" + command
                        + "/EJ_VERIFY_FILE) failed;" + " EJVERIFY return value is " + exitValue + "; "
                        + ElectronicJournalAEEHungary.mapEJVERIFYErrorMsg(exitValue));
            }
            logger.debug("directIO(%d/EJ_VERIFY_FILE) was successful for file " + ejFile9, command);
            break;
        case 1123:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_EOD_RANGE): "
                        + "for parameter 'obj' a String array of length 1 is expected");
            }
            final String[] objAsStringArray5 = (String[]) obj;
            final String[] eodRange = electronicJournalAEEHungary().queryEODRange();
            // Returned as "first,last", e.g. "12,57".
            objAsStringArray5[0] = eodRange[0] + "," + eodRange[1];
            break;
        case 10402: {
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/LAST_TICKET_STATUS_UDM): for parameter 'obj' a String array of length 1 is expected");
            }
            // The *_UDM variants wrap their integer-array commands for callers that pass only
            // String arrays; this one returns the 0, 1 or 2 of command 402 as text.
            final int[] ticketStatusArray = new int[1];
            directIO(402, null, ticketStatusArray);
            ((String[]) obj)[0] = Integer.toString(ticketStatusArray[0]);
            break;
        }
        case 11102:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_FREE_SPACE_UDM): for parameter 'obj' a String array of length 1 is expected");
            }
            final int[] freeSpacesArray = new int[4];
            final String[] unitOfMeasure = new String[1];
            directIO(1102, freeSpacesArray, unitOfMeasure);
            // Result form "free,param7,param8,reserved,unit", the same values command 1102 puts
            // into data[0] to data[3] and its unit string.
            final StringBuilder result = new StringBuilder();
            result.append(Integer.toString(freeSpacesArray[0])).append(",")
                    .append(Integer.toString(freeSpacesArray[1])).append(",")
                    .append(Integer.toString(freeSpacesArray[2])).append(",")
                    .append(Integer.toString(freeSpacesArray[3])).append(",").append(unitOfMeasure[0]);

            ((String[]) obj)[0] = result.toString();
            break;
        case 11108:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1
                    || ((String[]) obj)[0] == null) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_COMPRESSION_MODE_UDM): for parameter 'obj' a String[] is expected");
            }
            // Boolean.valueOf accepts "true" in any letter case; any other text turns compression
            // off.
            final Boolean compressionModeFlag = Boolean.valueOf(((String[]) obj)[0]);
            directIO(1108, data, compressionModeFlag);
            break;
        case 11109:
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_GET_COMPRESSION_MODE_UDM): for parameter 'obj' a String array of length 1 is expected");
            }
            final boolean[] compressionModeFlag2 = new boolean[1];
            directIO(1109, data, compressionModeFlag2);
            ((String[]) obj)[0] = Boolean.toString(compressionModeFlag2[0]);
            break;
        case 11114:
            if (data == null || data.length < 2) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_LIMITS_UDM): for parameter 'data' an array of length 2 is expected");
            }
            if (obj == null || !(obj instanceof String[]) || ((String[]) obj).length < 1) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_LIMITS_UDM): for parameter 'obj' a String array of length 1 is expected");
            }
            try {
                // obj[0] holds the mode as text (surrounding spaces allowed), copied into data[0]
                // before delegating to command 1114; the result has the form
                // "mode,leftBytes,unit".
                data[0] = Integer.parseInt(((String[]) obj)[0].trim());
            } catch (final NumberFormatException e) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "directIO(" + command
                        + "/EJ_SET_LIMITS_UDM): a number is expected in as frist element in the <obj> paramter but found: "
                        + e.getMessage());
            }
            final String[] unitOfMeasure2 = new String[1];
            directIO(1114, data, unitOfMeasure2);

            final StringBuilder returnValue = new StringBuilder();
            returnValue.append(data[0]).append(",").append(data[1]).append(",").append(unitOfMeasure2[0]);

            ((String[]) obj)[0] = returnValue.toString();
            break;
        default:
            super.directIO(command, data, obj);
        }
    }

    /**
     * Reused for every TEST_SET_CF_MAX_LIMITS command built by createTEST_CF_MAX_LIMITS.
     */
    private final CmdAssembler testCFMaxLimitsCmdAssembler = new CmdAssembler("");

    /**
     * Left-pads each value with zeros to 10 characters and joins them into one 20-character limits
     * parameter, e.g. "7259776" and "3145728" give "00072597760003145728"; a value already 10 or
     * more characters long is not padded.
     */
    private EscSequence createTEST_CF_MAX_LIMITS(final String CFReservedArea, final String CFWarningSpaceLimit) {
        final StringBuilder limits = new StringBuilder();
        int leadingZeros = 10 - CFReservedArea.length();
        for (int i = 0; i < leadingZeros; i += 1) {
            limits.append('0');
        }
        limits.append(CFReservedArea);

        leadingZeros = 10 - CFWarningSpaceLimit.length();
        for (int i = 0; i < leadingZeros; i += 1) {
            limits.append('0');
        }
        limits.append(CFWarningSpaceLimit);
        return EscSequence.createEscSequence("TEST_SET_CF_MAX_LIMITS",
                testCFMaxLimitsCmdAssembler.start().insertParameter("limits", limits.toString()).end(), false);
    }

    /**
     * Also reports an open day while the last CF status says journal data is pending, so directIO
     * 1114 then uses the open-day margins.
     */
    @Override
    protected final boolean fiscalDayOpened() {
        return cmdProcessor().mfc().fiscalStatus().dayOpened()
                || (lastCFCardStatus.isUpdated() && lastCFCardStatus.ejMemDataPending());
    }

    @Override
    protected final String mapToMfcTimeZone(final int currentTimeZone) {
        // Only zone 2 maps to "+02:00"; every other value, including unset ones, maps to "+01:00".
        switch (currentTimeZone) {
        case 2:
            return "+02:00";
        default:
            return "+01:00";
        }
    }

    private void storePublicKey(String publicKey) {
        storeEncrypted(publicKeyFileName(), publicKey);
    }

    /**
     * Both key files live in the configured key directory, whose trailing separator
     * loadConfiguration ensures.
     */
    private String publicKeyFileName() {
        return configuredKeyFilesPath + "aee-public-key";
    }

    private void storeHostPassword(String hostPassword) {
        storeEncrypted(hostPasswordFileName(), hostPassword);
    }

    private String hostPasswordFileName() {
        return configuredKeyFilesPath + "aee-host-password";
    }

    /**
     * Encrypts the ASCII bytes of the text into the named file, replacing any earlier content;
     * every failure is only logged, so callers carry on as if the file had been written. The
     * finally block closes the cipher stream, which also writes its last block, even when the
     * write throws.
     */
    private void storeEncrypted(String fileName, String storingPhrase) {
        try {
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);

            FileOutputStream fos = new FileOutputStream(fileName);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            byte[] storingPhraseBytes = storingPhrase.getBytes("ASCII");
            try {
                cos.write(storingPhraseBytes, 0, storingPhraseBytes.length);
            } finally {
                cos.close();
            }
        } catch (InvalidKeyException e) {
            logger.error("storing encrypted key failed: %s", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.error("storing encrypted key failed: %s", e.getMessage());
        } catch (InvalidKeySpecException e) {
            logger.error("storing encrypted key failed: %s", e.getMessage());
        } catch (NoSuchPaddingException e) {
            logger.error("storing encrypted key failed: %s", e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            logger.error("storing encrypted key failed: %s", e.getMessage());
        } catch (FileNotFoundException e) {
            logger.error("storing encrypted key to file \'%s\' failed, file not found: %s",
                    fileName, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            logger.error("storing encrypted key failed as encoding is not"
                    + " supported: %s", e.getMessage());
        } catch (IOException e) {
            logger.error("storing encrypted key to file \'%s\' failed: %s", fileName,
                    e.getMessage());
        }
    }

    /**
     * storeEncrypted and loadEncrypted both build their cipher here, so files can be read back
     * only with the same parameters; changing any of them makes existing key files unreadable and
     * forces a new pairing.
     */
    private Cipher createCipher(int cipherMode) throws NoSuchAlgorithmException, InvalidKeySpecException,
    NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Salt
        byte[] salt = {};

        // Iteration count
        int count = 17;

        // Create parameter specs
        PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, count);

        // Create PBE key
        PBEKeySpec pbeKeySpec = new PBEKeySpec(new char[]{});

        SecretKeyFactory keyFac = SecretKeyFactory.getInstance("");
        SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);

        Cipher cipher = Cipher.getInstance("");
        cipher.init(cipherMode, pbeKey, pbeParamSpec);
        return cipher;
    }

    private String checkPairingAtFiscalPrinter(String hostPassword) throws JposException {
        // The host password is sent with the key request; the first answer parameter is taken as
        // the device's public key, and an answer without parameters fails with JPOS_E_FAILURE.
        List<MFC.Answer> answerList = cmdProcessor()
                .processSynchron(cmdCreator.createGET_AEE_PUBLIC_KEY(hostPassword));
        MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                "no ESC s answer received for GET_AEE_PUBLIC_KEY command");
        if (answer.hasParameters() && answer.parameterCount() > 0) {
            return answer.parameter(0);
        } else {
            throw new JposException(JposConst.JPOS_E_FAILURE, "wrong ESC s answer received for GET_AEE_PUBLIC_KEY");
        }
    }

    private String retrieveAEEStatus() throws JposException {
        final StringBuilder aeeStatus = new StringBuilder();
        final List<MFC.Answer> answerList = cmdProcessor().processSynchron(cmdCreator.createGET_AEE_STATUS());
        final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                "no ESCs answer received fot GET_AEE_STATUS");
        // Needs at least four parameters; exactly the first four are joined with ';' and any extra
        // ones are ignored.
        if (answer.hasParameters() && answer.parameterCount() >= 4) {
            for (int i = 0; i < 4; i += 1) {
                if (i > 0) {
                    aeeStatus.append(";");
                }
                aeeStatus.append(answer.parameter(i));
            }
            return aeeStatus.toString();
        } else {
            throw new JposException(JposConst.JPOS_E_FAILURE, "wrong ESC s answer received fot GET_AEE_STATUS");
        }
    }

    private String retrieveAEEInfoData(final int infoType, final long fileInfo) throws JposException {
        final String infoTypeStr = Integer.toString(infoType);
        // A negative file info becomes a null argument to the command.
        final String fileInfoStr = fileInfo < 0 ? null : Long.toString(fileInfo);

        final StringBuilder infoData = new StringBuilder();
        int answerLength = 0;
        int sectorNumber = 0;
        // Reads sector after sector from 0, appending each chunk, until a chunk shorter than 512
        // characters arrives; e.g. chunks of 512, 512 and 100 give three commands and 1124
        // characters, while data that is an exact multiple of 512 costs one more request.
        do {
            final List<MFC.Answer> answerList = cmdProcessor().processSynchron(
                    cmdCreator.createGET_AEE_INFO_FILE_DATA(infoTypeStr, Integer.toString(sectorNumber),
                            fileInfoStr));
            final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                    "no ESCs answer received fot GET_AEE_INFO_FILE_DATA");
            if (answer.hasParameters() && answer.parameterCount() > 0) {
                infoData.append(answer.parameter(0));
                answerLength = answer.parameter(0).length();
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "wrong ESC s answer received fot GET_AEE_INFO_FILE_DATA");
            }
            sectorNumber += 1;
        } while (answerLength >= 512);

        return infoData.toString();
    }

    @Override
    protected final boolean scaleLineBuildingRequired() {
        // Weight items are sent with quantity, unit name and unit price, so no separate scale line
        // is built.
        return false;
    }

    @Override
    protected final List<EscSequence> preparePrintRecWeightItemCmds(final String description, final long price,
            final int quantity, final int vatInfo, final long unitPrice, final String unitName, final String scaleLine,
            final String preLine, final String postLine, final long uposUnitPrice) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(2);

        // The item sales header is emitted once, before the first item of a receipt type that
        // needs it.
        if (isfirstPrintRecItem && needsItemSalesHeaderPrintOut()) {
            isfirstPrintRecItem = false;
            cmdList.add(createItemSalesHeaderPrintOutCmd());
        }
        // The unit price is taken from the UPOS unit price, converted by
        // mapUposUnitPrice2MfcUnitPrice; the mfc unitPrice argument and scaleLine are not used
        // here.
        cmdList.add(cmdCreator.createARTICLE_SELL_WeightItem(description, Long.toString(price),
                mapVATInfo(vatInfo), preLine, postLine, mapToContractIdToEntrepreneurId(contractorId()),
                Integer.toString(quantity), unitName, Long.toString(mapUposUnitPrice2MfcUnitPrice(uposUnitPrice))));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecWeightItemVoidCmds(final String description, final long mfcAmount,
            final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName,
            final String scaleLine, final String preLine, final String postLine, final long uposUnitPrice) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(2);

        if (isfirstPrintRecItem && needsItemSalesHeaderPrintOut()) {
            isfirstPrintRecItem = false;
            cmdList.add(createItemSalesHeaderPrintOutCmd());
        }
        cmdList.add(cmdCreator.createARTICLE_VOID_WeightItem(description, Long.toString(mfcAmount),
                mapVATInfo(vatInfo), preLine, postLine, mapToContractIdToEntrepreneurId(contractorId()),
                Integer.toString(mfcQuantity), unitName, Long.toString(mapUposUnitPrice2MfcUnitPrice(uposUnitPrice))));
        return cmdList;
    }

    @Override
    public final boolean getCapSetHeader() throws JposException {
        return false;
    }

    @Override
    public final boolean getCapSetVatTable() throws JposException {
        return false;
    }

    @Override
    protected void checkDayBeginConstraints() throws JposException {
        // The pairing check runs first, so a failed check throws before the device clock is
        // touched.
        checkPairing();

        if (configuredSynchronizeToPCDateTime) {
            logger.info("INFO: going to synchronize the MFC date time to PC date time as"
                    + " %s is configured accordingly", CONF_SYNCHRONIZE_PC_RTC);
            synchronizeMFCDateTime();
        }
    }

    private void synchronizeMFCDateTime() throws JposException {
        // Only the offset comes from the Europe/Budapest zone (+02:00 during its daylight time,
        // else +01:00); the date and time come from a Calendar in the JVM's default zone.
        final TimeZone budapestTimeZone = TimeZone.getTimeZone("Europe/Budapest");
        String timeZoneAdjustment = "+01:00";
        if (budapestTimeZone.inDaylightTime(new Date(System.currentTimeMillis()))) {
            timeZoneAdjustment = "+02:00";
        }
        Calendar rightNow = Calendar.getInstance();
        final String date = mapCalendar2UPOSDateTime(rightNow);

        logger.info("INFO: going to synchronize the MFC date time to PC date time using date time"
                + " value '%s' with time zone adjustement %s", date, timeZoneAdjustment);
        cmdProcessor().processSynchron(
                cmdCreator.createSET_DATE_TIME(mapUPOSDateTimeToMFCDateTime(date), timeZoneAdjustment,
                        PC_RTC_SYNCHRONIZATION));
    }

    @Override
    protected final void checkReceiptBeginConstraints() throws JposException {
        checkPairing();
    }

    private void checkPairing() throws JposException {
        // The password and stored key are loaded from their files only when not cached; reset
        // clears both caches.
        if (hostPassword == null) {
            hostPassword = loadHostPassword();
        }

        String actualPublicKey = checkPairingAtFiscalPrinter(hostPassword);
        if (storedPublicKey == null) {
            storedPublicKey = loadPublicKey();
        }

        // A mismatch throws JPOSERREXT with extended code 208; a missing or unreadable key file
        // fails earlier in loadEncrypted with JPOS_E_FAILURE.
        if (!storedPublicKey.equals(actualPublicKey)) {
            throw new JposException(JposConst.JPOSERREXT, 208, "the public key"
                    + " read from the AEE device does not match the stored public"
                    + " key - a new pairing process has to be applied by an authorized" + " technician");
        }

        logger.info("pairing check was successful");
    }

    @Override
    protected final void checkDayClosingConstraints() throws JposException {
        checkPairing();
    }

    private String loadPublicKey() throws JposException {
        return loadEncrypted(publicKeyFileName());
    }

    private String loadHostPassword() throws JposException {
        return loadEncrypted(hostPasswordFileName());
    }

    /**
     * Decrypts the named file and returns its content as ASCII text; every error is logged and
     * rethrown as JPOS_E_FAILURE.
     */
    private String loadEncrypted(String fileName) throws JposException {
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE);

            FileInputStream fis = new FileInputStream(fileName);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            try {
                byte[] block = new byte[512];
                byte[] rest = new byte[512];

                // At most two reads into 512-byte buffers are made, so the result holds only what
                // those two reads return; an empty first read is reported as an empty file that
                // needs a new pairing.
                int blockLen = cis.read(block);
                if (blockLen <= 0) {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "encryption file " + fileName
                            + " is unexpectedly empty, redo pairing");
                }
                // A second read at end of stream returns -1, treated as no further bytes.
                int restLen = cis.read(rest);

                if (restLen < 0) {
                    restLen = 0;
                }

                byte[] result = new byte[blockLen + restLen];
                System.arraycopy(block, 0, result, 0, blockLen);
                if (restLen > 0) {
                    System.arraycopy(rest, 0, result, blockLen, restLen);
                }

                return new String(result, "ASCII");
            } finally {
                cis.close();
            }
        } catch (InvalidKeyException e) {
            String message = "loading encrypted key failed: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (NoSuchAlgorithmException e) {
            String message = "loading encrypted key failed: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (InvalidKeySpecException e) {
            String message = "loading encrypted key failed: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (NoSuchPaddingException e) {
            String message = "loading encrypted key failed: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (InvalidAlgorithmParameterException e) {
            String message = "loading encrypted key failed: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (FileNotFoundException e) {
            String message = "loading encrypted key to file '" + fileName + "' failed, file not found: "
                    + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (UnsupportedEncodingException e) {
            String message = "loading encrypted key failed as encoding is not" + " supported: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        } catch (IOException e) {
            String message = "loading encrypted key to file \'" + fileName + "\' failed: " + e.getMessage();
            logger.error(message);
            throw new JposException(JposConst.JPOS_E_FAILURE, message);
        }
    }

    @Override
    public final boolean getCapFixedOutput() {
        return true;
    }

    @Override
    protected final boolean supportedFixedDocumentType(final int documentType) {
        // Only document type 5 is supported, and only on station 2.
        switch (documentType) {
        case 5:
            return true;
        default:
            return false;
        }
    }

    @Override
    protected final boolean supportedFixedOutputStation(final int station) {
        return station == 2;
    }

    @Override
    protected final List<EscSequence> prepareBeginFixedOutputCmds(final int station, final int documentType) {
        // Other document types produce no commands.
        if (documentType != 5) {
            return EMPTY_CMD_LIST;
        }
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        // Contractor 3 opens the receipt without the entrepreneur id argument; every other
        // contractor sends the mapped id.
        if (contractorId() == 3) {
            cmdList.add(cmdCreator.createRECEIPT_BEGIN("5"));
        } else {
            cmdList.add(cmdCreator.createRECEIPT_BEGIN("5", mapToContractIdToEntrepreneurId(contractorId())));
        }
        return cmdList;
    }

    @Override
    protected void checkBeginFixedOutputConstraint(final int station, final int documentType) throws JposException {
        // The pairing check applies only to document type 5, the one type that opens a receipt.
        if (documentType != 5) {
            return;
        }
        checkPairing();
    }

    @Override
    protected final List<EscSequence> prepareEndFixedOutputCmds() {
        final List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        cmdList.add(cmdCreator.createRECEIPT_END());
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareFixedOutputCmds(final int documentType, final int lineNumber,
            final String data) {
        if (lineNumber == 99 && printerState() == 6) {
            List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
            cmdList.add(cmdCreator.createFREEPRINT_NORMAL(cmdCreator.uposEscapeSeqReplacer().replace(data)));
            return cmdList;
        }

        itemSalesHeaderPrinted = lineNumber == SPECIAL_PRINT_INFO_ITEM_SALES_HEADER;
        if (lineNumber == 28 && confConsistentPaymentSpecOnTillCheck) {
            return prepareSpecialPrintInfoCmds(lineNumber, createTillCheckPaymentArgument(data));
        } else {
            return prepareSpecialPrintInfoCmds(lineNumber, data);
        }
    }

    /**
     * Converts till-check data "type:value[:...]" into five newline-joined fields: device payment
     * type, payment name, device amount, currency value and currency type. When
     * containsPaymentDescriptionTag rejects the data, type 0 (cash) is used; a missing value part
     * becomes "0".
     */
    private String createTillCheckPaymentArgument(String printFixedOuputData) {
        int paymentType = 0;
        String[] paymentDescriptionParts = printFixedOuputData.split(":");
        if (containsPaymentDescriptionTag(printFixedOuputData)) {
            paymentType = Integer.parseInt(paymentDescriptionParts[0]);
        } else {
            logger.warn("till check: data argument printFixedOutput() call does not contain"
                    + " a payment tag - see documentation; cash payment is assumed");
        }

        String paymentValue = "0";
        if (paymentDescriptionParts.length >= 2) {
            paymentValue = mapPaymentValue(paymentDescriptionParts[1]);
        } else {
            logger.warn("till check: data argument printFixedOutput() call does not"
                    + " contain a proper payment description - see documentation;"
                    + " payment value 0 is used instead");
        }
        // Cash, card and health card carry only the type code and amount, e.g. "0:1500" gives
        // "10", an empty name, the mapped 1500 and two empty currency fields.
        switch (paymentType) {
        case CASH_PAYMENT:
            return createTillCheckPaymentArgument(mapPaymentType(paymentType), "", paymentValue, "", "");
        case CARD_PAYMENT:
            return createTillCheckPaymentArgument(mapPaymentType(paymentType), "", paymentValue, "", "");
        case HEALTHCARD_PAYMENT:
            return createTillCheckPaymentArgument(mapPaymentType(paymentType), "", paymentValue, "", "");
        case OTHER_PAYMENT:
            final String paymentTypeCode;
            final String paymentName;
            // For OTHER, part 2 must be a code from 30 to 59; four parts add a custom name after
            // the default name for the code, five parts give two name lines, and other part counts
            // use the default name only.
            if (paymentDescriptionParts.length > 2 && paymentDescriptionParts[2].matches("[345][0-9]")) {
                if (paymentDescriptionParts.length == 4) {
                    // only payment name
                    paymentTypeCode = paymentDescriptionParts[2];
                    paymentName = mapOtherPaymentCode(paymentTypeCode) + "\n" + paymentDescriptionParts[3];
                } else if (paymentDescriptionParts.length == 5) {
                    paymentTypeCode = paymentDescriptionParts[2];
                    paymentName = paymentDescriptionParts[3] + "\n" + paymentDescriptionParts[4];
                } else {
                    // default payment name according to payment code
                    paymentTypeCode = paymentDescriptionParts[2];
                    paymentName = mapOtherPaymentCode(paymentTypeCode);
                }
            } else {
                logger.warn("till check: '%s' is not a valid OTHER payment descrription - "
                        + "see documentation, going to use defaults instead", printFixedOuputData);
                paymentTypeCode = mapPaymentType(paymentType);
                paymentName = mapOtherPaymentCode(paymentTypeCode);
            }
            logger.debug("till check payment spec of OTHER payment '%s' of type '%s' and value %s is being processed",
                    paymentName, paymentTypeCode, paymentValue);
            return createTillCheckPaymentArgument(paymentTypeCode, paymentName, paymentValue, "", "");
        case CURRENCY_PAYMENT:
            // Currency data needs parts 2 and 3 (value and type); the type may be "NAME,code", in
            // which case only NAME goes into the last field.
            final String currencyValue = paymentDescriptionParts[2];
            final String currencyType = paymentDescriptionParts[3];
            logger.debug("till check payment spec of an currency amount of %s with currency"
                    + " type '%s', currency value '%s' is being processed", paymentValue, currencyType,
                    currencyValue);
            return createTillCheckPaymentArgument(mapCurrencyPaymentType(currencyType), "", paymentValue,
                    currencyValue, currencyType.split(",")[0]);
        default:
            logger.warn("till check: unknown or unsupported payment type '%s'; ignored"
                    + " (may let fail the fiscal receipt print out)", printFixedOuputData);
            // Rounding, carried and brought forward payments, and unknown types, produce an empty
            // argument.
            return "";
        }
    }

    private String mapPaymentValue(String printFixedOutputPaymentValue) {
        long uposPaymentValue;
        try {
            // A value that is not an integer becomes 0; the UPOS amount is then converted to the
            // device amount.
            uposPaymentValue = Long.parseLong(printFixedOutputPaymentValue);
        } catch (final NumberFormatException nfe) {
            logger.warn("till check payment value '%s' is not an integer - use 0 instead:",
                    printFixedOutputPaymentValue, nfe);
            uposPaymentValue = 0;
        }
        return Long.toString(mapUPOSPriceToMFCPrice(uposPaymentValue));
    }

    private String createTillCheckPaymentArgument(String paymentType, String paymentName, String paymentValue,
            String currencyValue, String currencyType) {
        final StringBuilder result = new StringBuilder();
        // Fields keep their order even when empty, so the device sees five newline-separated
        // fields.
        return result.append(paymentType).append("\n").append(paymentName).append("\n").append(paymentValue)
                .append("\n").append(currencyValue).append("\n").append(currencyType).toString();
    }

    private List<EscSequence> prepareSpecialPrintInfoCmds(final int lineNumber, final String data) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);

        cmdList.add(createSpecialInfoCmd(lineNumber, data));
        return cmdList;
    }

    private EscSequence createSpecialInfoCmd(int lineNumber, final String data) {
        return cmdCreator.createSPECIAL_PRINT_INFO(Integer.toString(lineNumber), data);
    }

    @Override
    protected final List<EscSequence> preparePrintRecCashCmds(final long amount) {
        // Only cash in/out receipts (types 1 and 2) print the cash amount, as info kinds 6 and 7;
        // other receipt types emit nothing.
        if (fiscalReceiptType() == 1) {
            return prepareSpecialPrintInfoCmds(6, Long.toString(amount));
        } else if (fiscalReceiptType() == 2) {
            return prepareSpecialPrintInfoCmds(7, Long.toString(amount));
        } else {
            return EMPTY_CMD_LIST;
        }
    }

    @Override
    protected final String mapReceiptType(final int fiscalReceiptType) {
        // Type 1 gives "11" for day-open, "8" for payment change, else "6"; type 4 gives the fuel
        // or health card code of specialReceiptType, or "0"; type 7 gives "4" for refund and "3"
        // otherwise; types 2, 3 and 6 always give "7", "2" and "1".
        switch (fiscalReceiptType) {
        case 1:
            if (specialReceiptType == DAY_OPEN_RECEIPT) {
                return "11";
            } else if (specialReceiptType == PAYMENT_CHANGE_RECEIPT) {
                return "8";
            } else {
                return "6";
            }
        case 2:
            return "7";
        case 3:
            return "2";
        case 4:
            switch (specialReceiptType) {
            case FUEL_CARD_SALES_RECEIPT:
                return "9";
            case HEALTH_CARD_SALES_RECEIPT:
                return "10";
            case FUEL_CARD_SALES_VOID_RECEIPT:
                return "12";
            case HEALTH_CARD_SALES_VOID_RECEIPT:
                return "13";
            case FUEL_CARD_SALES_REFUND_RECEIPT:
                return "14";
            case HEALTH_CARD_SALES_REFUND_RECEIPT:
                return "15";
            default:
                return "0";
            }
        case 6:
            return "1";
        case 7:
            switch (specialReceiptType) {
            case RETAIL_SALES_VOID_RECEIPT:
                return "3";
            case RETAIL_SALES_REFUND_RECEIPT:
                return "4";
            default:
                return "3";
            }
        default:
            return "0";
        }
    }

    @Override
    protected final boolean isSupportedFiscalReceiptType(final int fiscalReceiptType) {
        switch (fiscalReceiptType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
        case 7:
            return true;
        default:
            return false;
        }
    }

    /**
     * @return true if the processed fiscal receipt is a retail sales or simplified invoice receipt, else false
     */
    private boolean isRetailSalesOrSimplifiedInvoiceReceipt() {
        // Retail sales means type 4 without a special receipt type; type 6 always counts.
        return (fiscalReceiptType() == 4 && specialReceiptType == 0)
                || fiscalReceiptType() == 6;
    }

    private boolean isNegativeReceipt() {
        return specialReceiptType == RETAIL_SALES_REFUND_RECEIPT || specialReceiptType == RETAIL_SALES_VOID_RECEIPT;
    }

    @Override
    protected final boolean isSupportedHeaderLineLength(final int lineNumber, final int headerLineLength) {
        // Header lines of 0 to 40 characters are accepted for every line number.
        return (headerLineLength >= 0 && headerLineLength <= 40);
    }

    @Override
    protected final boolean isSupportedSlipKindDocument(final int slipKindDocument) {
        return false;
    }

    @Override
    protected boolean hasDocStationSupport() {
        return false;
    }

    @Override
    protected final List<EscSequence> preparePrintRecTotalCmds(final long total, final long actualPayment,
            final String description) {
        // The total line is sent for every receipt except cash in/out ones.
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (!isCashInOutReceipt()) {
            cmdList.add(cmdCreatorHungary().createTOTAL_LINE(Long.toString(total)));
        }

        // In payment-summary mode a non-zero payment is sent only when the total is positive; an
        // exact zero payment is sent with the summary so the device still gets a payment. Outside
        // this mode only a free line with the description and amount is printed.
        if (needsPaymentSummaryPrintOut()) {
            storePayment(description, actualPayment);
            if ((actualPayment != 0) && (total > 0)) {
                cmdList.addAll(createPaymentCmd(description, actualPayment));
            }

            // A brought-forward payment prints its reference info; with total and payment both
            // zero a zero cash payment and a zero-change summary follow so the payment sequence is
            // closed.
            if (isBroughtForwardPayment(description)) {
                cmdList.add(createBroughtForwardPaymentPrintOut(actualPayment, description));
                if (total == 0L && actualPayment == 0L) {
                    cmdList.addAll(createPaymentCmd("0:", 0L));
                    cmdList.addAll(createPaymentSummaryZeroChangeDueCmds(total));
                }
            } else if (total == actualPayment) {
                if (actualPayment == 0L) {
                    cmdList.addAll(createPaymentCmd(description, actualPayment));
                }
                cmdList.addAll(createPaymentSummaryZeroChangeDueCmds(total));
            }
        } else if (actualPayment != 0 && description != null && description.length() > 0) {
            cmdList.add(prepareAmountFreePrintLine(description, actualPayment));
        }
        return cmdList;
    }

    @Override
    protected void checkEndFiscalReceiptState() throws JposException {
        // Cash in/out and day-open receipts require printer state 4 before ending; all others use
        // the superclass check.
        if (fiscalReceiptType() == 1 || fiscalReceiptType() == 2
                || specialReceiptType == DAY_OPEN_RECEIPT) {
            checkState(4);
        } else {
            super.checkEndFiscalReceiptState();
        }
    }

    private boolean isBroughtForwardPayment(final String paymentDescription) {
        return paymentDescription.startsWith("7:");
    }

    private List<EscSequence> createPaymentSummaryZeroChangeDueCmds(final long total) {
        return createPaymentSummaryCmds(total, 0);
    }

    private List<EscSequence> createPaymentSummaryCmds(final long total, final long changeDueAmount) {
        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // With a carried-forward payment only the carry info with its amount is sent, and no
        // PAYMENT_SEQUENCE_END; other registered payments are only warned about.
        if (carriedForwardPaymentDone) {
            if (isOtherPaymentThanCarriedForwardRegistered()) {
                logger.warn("WARNING: beside carried forward payment another payment had be registered which is not allowed by law and will be ignored. This may let the fiscal receipt printing fail!");
            }
            cmdList.add(createSpecialInfoCmd(SPECIAL_PRINT_INFO_PAYMENT_CARRY, Long.toString(carriedForwardPaymentAmount)));
        } else {
            // The extended summary prints a dash separator and, when present, the receipt total
            // (for brought-forward payments) and the currency amount, both negated on refund and
            // void receipts.
            if (configuredExtendedPaymentSummary) {
                cmdList.addAll(prepareSeparatorLine());

                if (broughtForwardPaymentAmount > 0) {
                    if (isNegativeReceipt()) {
                        cmdList.add(prepareAmountFreePrintLine("", -total));
                    } else {
                        cmdList.add(prepareAmountFreePrintLine("", total));
                    }
                }
                if (currencyPayment > 0) {
                    if (isNegativeReceipt()) {
                        cmdList.add(prepareAmountFreePrintLine("VALUTA:", -currencyPayment));
                    } else {
                        cmdList.add(prepareAmountFreePrintLine("VALUTA:", currencyPayment));
                    }
                }
            }

            final long paymentTotal;
            // Payment change receipts report the total itself; others use the accumulated UPOS
            // payment converted to device units minus rounding, e.g. 1005 with rounding 5 gives
            // 1000.
            if (specialReceiptType == PAYMENT_CHANGE_RECEIPT) {
                paymentTotal = total;
            } else {
                paymentTotal = mapUPOSPriceToMFCPrice(accumulatedPayment()) - roundingPaymentAmount;
            }

            // When rounding alone covers a receipt with no change, a zero cash payment is added
            // first so the sequence holds at least one payment.
            if (paymentTotal == 0 && roundingPaymentAmount != 0 && changeDueAmount == 0) {
                cmdList.add(cmdCreator.createPAYMENT_IN(mapPaymentType(CASH_PAYMENT), "", "0"));
            }

            final long documentTotal;
            if (populateDocumentTotalValue) {
                documentTotal = determineDocumentTotal(total, roundingPaymentAmount, changeDueAmount);
            } else {
                documentTotal = 0;
            }

            // Rounding is passed negated, e.g. a rounding of 5 becomes "-5".
            cmdList.add(cmdCreator.createPAYMENT_SEQUENCE_END(Long.toString(paymentTotal),
                    Long.toString(documentTotal), Long.toString(changeDueAmount),
                    Long.toString(-roundingPaymentAmount)));
        }

        return cmdList;
    }

    private long determineDocumentTotal(final long total, final long roundingAmount, final long changeAmount) {
        // Only cash in/out receipts report a document total: day-open gives 0, other
        // non-payment-change receipts with positive rounding or change give the total, any counted
        // payment gives the total, else 0.
        if (fiscalReceiptType() == 1 || fiscalReceiptType() == 2) {
            if (specialReceiptType == DAY_OPEN_RECEIPT) {
                return 0L;
            } else if ((specialReceiptType != PAYMENT_CHANGE_RECEIPT)
                    && (roundingAmount > 0 || changeAmount > 0)) {
                return total;
            } else if (paymentCommandsCount > 0) {
                return total;
            } else {
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    private String mapPaymentType(final int paymentType) {
        // Unknown types, like OTHER, map to "30", which createPaymentCmd also uses as the default
        // OTHER code.
        switch (paymentType) {
        case CASH_PAYMENT:
            return "10";
        case CARD_PAYMENT:
            return "20";
        case HEALTHCARD_PAYMENT:
            return "21";
        case OTHER_PAYMENT:
        default:
            return "30";
        }
    }

    private String mapCurrencyPaymentType(final String currencyType) {
        final String defaultCurrencyCode = "11";
        String currencyType2Map = currencyType;
        // "NAME,code" with a numeric code returns that code directly, e.g. "EUR,12" gives "12"; a
        // non-numeric code falls back to looking up NAME.
        if (currencyType2Map.contains(",")) {
            final String[] parts = currencyType2Map.split(",");
            try {
                Integer.parseInt(parts[1]);
                return parts[1];
            } catch (final NumberFormatException nfe) {
                logger.warn("payment type '%s' passed in currency type argument '%s' is not a"
                        + " number; going determine the payment type from '%s'", parts[1], currencyType2Map,
                        parts[0]);
                currencyType2Map = parts[0];
            }
        }
        // Names missing from the configured map give "11", e.g. with only "EUR:12" configured,
        // "GBP" gives "11".
        if (!confCurrencyCode.containsKey(currencyType2Map)) {
            logger.warn("currency type '%s' is not configured in configuration value '%s';"
                    + " currency code %s is assumed", currencyType2Map, CONF_CURRENCY_MAP, defaultCurrencyCode);
            return defaultCurrencyCode;
        }
        return confCurrencyCode.get(currencyType2Map);
    }

    private List<EscSequence> prepareSeparatorLine() {
        // A 40-character line built by leftAlign with '-' as fill character.
        return prepareFreePrintOnFiscalReceipt(
                WNFiscalPrinter.leftAlign("", 40, '-'),
                3);
    }

    private boolean isOtherPaymentThanCarriedForwardRegistered() {
        // Sums every accumulator except the carried-forward and currency ones; a positive sum
        // means another payment was registered.
        return (cashPaymentAmount + cardPaymentAmount + otherMediaPaymentAmount + roundingPaymentAmount
                + healthCardPaymentAmount + broughtForwardPaymentAmount) > 0;
    }

    private void storePayment(final String paymentDescription, final long actualPayment) {
        int paymentType = 0;
        // The leading tag is parsed only when containsPaymentDescriptionTag accepts the
        // description; otherwise the payment is booked as cash.
        if (containsPaymentDescriptionTag(paymentDescription)) {
            final String[] paymentDescriptionParts = paymentDescription.split(":");
            paymentType = Integer.parseInt(paymentDescriptionParts[0]);
        } else {
            logger.warn("payment description parameter of printRecTotal() call does not"
                    + " contain a payment tag - see documentation");
        }

        // On payment change receipts negative payments and rounding also adjust the receipt total
        // and accumulated payment by the amount converted back to UPOS units.
        if ((specialReceiptType == PAYMENT_CHANGE_RECEIPT)
                && (actualPayment < 0 || paymentType == ROUDNING_PAYMENT)) {
            adjustTotalAndAccumulatedPayment(mapMFCPriceToUPOSPrice(actualPayment));
        }

        switch (paymentType) {
        case CASH_PAYMENT:
            cashPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            logger.info("cash payment recorded:" + actualPayment);
            break;
        case CARD_PAYMENT:
            cardPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            logger.info("card payment recorded:" + actualPayment);
            break;
        case OTHER_PAYMENT:
            otherMediaPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            logger.info("other payment recorded:" + actualPayment);
            break;
        case ROUDNING_PAYMENT:
            roundingPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            logger.info("rounding recorded:" + actualPayment);
            break;
        case CURRENCY_PAYMENT:
            currencyPayment += actualPayment;
            paymentCommandsCount += 1;
            logger.info("currency payment recorded:" + actualPayment);
            break;
        case HEALTHCARD_PAYMENT:
            healthCardPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            logger.info("health card payment recorded:" + actualPayment);
            break;
        case CARRIEDFORWARD_PAYMENT:
            carriedForwardPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            carriedForwardPaymentDone = true;
            logger.info("payment carried forward to second contractor:" + actualPayment);
            break;
        // Brought-forward payments always adjust the receipt total and accumulated payment as
        // well.
        case BROUGHTFORWARD_PAYMENT:
            broughtForwardPaymentAmount += actualPayment;
            paymentCommandsCount += 1;
            adjustTotalAndAccumulatedPayment(mapMFCPriceToUPOSPrice(actualPayment));
            logger.info("payment brought forward from first contractor and total"
                    + " amount adjusted by this value:" + actualPayment);
            break;
        // Unknown tags are neither added to any accumulator nor counted.
        default:
            logger.warn("unknown payment type ignored (may let fail the fiscal receipt printo out): %s",
                    paymentDescription);
        }
    }

    private List<EscSequence> createPaymentCmd(final String paymentDescription, final long actualPayment) {
        EscSequence cmd;
        int paymentType = 0;
        // Fields are separated by ':' and field 0 is the type tag, so OTHER codes and currency
        // data start at field 1 here, one field earlier than in till-check data.
        final String[] paymentDescriptionParts = paymentDescription.split(":");
        if (containsPaymentDescriptionTag(paymentDescription)) {
            paymentType = Integer.parseInt(paymentDescriptionParts[0]);
        } else {
            logger.warn("payment description parameter of printRecTotal() call does not"
                    + " contain a payment tag - see documentation; cash payment is assumed");
        }

        switch (paymentType) {
        case CASH_PAYMENT:
            logger.debug("cash payment of %d is being processed", actualPayment);
            cmd = createPredefinedPaymentCmd(mapPaymentType(CASH_PAYMENT), actualPayment);
            break;
        case CARD_PAYMENT:
            logger.debug("card payment of %d is being processed", actualPayment);
            cmd = createPredefinedPaymentCmd(mapPaymentType(CARD_PAYMENT), actualPayment);
            break;
        case OTHER_PAYMENT:
            final String paymentTypeCode;
            final String paymentName;
            // OTHER needs field 1 as a code from 30 to 59; three fields add a custom name after
            // the default name, four fields give two custom name lines, other counts use the
            // default name for the code.
            if (paymentDescriptionParts.length > 1 && paymentDescriptionParts[1].matches("[345][0-9]")) {
                if (paymentDescriptionParts.length == 3) {
                    // only payment name
                    paymentTypeCode = paymentDescriptionParts[1];
                    paymentName = mapOtherPaymentCode(paymentTypeCode) + "\n" + paymentDescriptionParts[2];
                } else if (paymentDescriptionParts.length == 4) {
                    paymentTypeCode = paymentDescriptionParts[1];
                    paymentName = paymentDescriptionParts[2] + "\n" + paymentDescriptionParts[3];
                } else {
                    // default payment name according to payment
                    // code
                    paymentTypeCode = paymentDescriptionParts[1];
                    paymentName = mapOtherPaymentCode(paymentTypeCode);
                }
            } else {
                logger.warn("payment description '%s' does not align to requirements for"
                        + " OTHER payment type, see documentation; -- going to use defaults instead",
                        paymentDescription);
                paymentTypeCode = mapPaymentType(OTHER_PAYMENT);
                paymentName = mapOtherPaymentCode(paymentTypeCode);
            }
            logger.debug("other payment '%s' of type '%s' and value %d is being processed", paymentName,
                    paymentTypeCode, actualPayment);
            cmd = createPaymentCmd(paymentTypeCode, paymentName, actualPayment);
            break;
        // These payments get no payment command; their amounts are handled by the summary or by
        // info lines.
        case ROUDNING_PAYMENT:
        case CARRIEDFORWARD_PAYMENT:
        case BROUGHTFORWARD_PAYMENT:
            return EMPTY_CMD_LIST;
        case CURRENCY_PAYMENT:
            // Field 1 holds "value\ntype\nrate\ndecimals"; an invalid form is only warned about
            // and missing parts become empty strings. E.g. "4:100\nEUR,12\n3850\n2" gives code
            // "12", name "EUR", value "100", rate "3850", decimals "2".
            if (!isValidCurrencyPaymentDescription(paymentDescriptionParts[1])) {
                logger.warn("'%s' is not a valid currency payment descrription - see documentation",
                        paymentDescription);
            }
            final String currencyType = extractCurrencyType(paymentDescriptionParts[1]);
            final String currencyValue = extractCurrencyValue(paymentDescriptionParts[1]);
            final String currencyExchangeRate = extractCurrencyExchangeRate(paymentDescriptionParts[1]);
            final String currencyExchangeRateDecimals = extractCurrencyExchangeRateDecimals(paymentDescriptionParts[1]);
            logger.debug("DEBUG: currency payment is being processed for actual payment of %d with "
                    + "currencyType '%s', currencyValue '%s', currencyExchangeRate '%s', "
                    + "currencyExchangeRateDecimals '%s':", actualPayment, currencyType, currencyValue,
                    currencyExchangeRate, currencyExchangeRateDecimals);
            cmd = createCurrencyPaymentCmd(mapCurrencyPaymentType(currencyType), actualPayment,
                    mapCurrencyName(currencyType), currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
            break;
        case HEALTHCARD_PAYMENT:
            logger.debug("health card payment of %d is being processed", actualPayment);
            cmd = createPredefinedPaymentCmd(mapPaymentType(HEALTHCARD_PAYMENT), actualPayment);
            break;
        default:
            logger.warn("WARNING: unknown payment type '%s'; ignored (may let fail the"
                    + " fiscal receipt print out)", paymentDescription);
            return EMPTY_CMD_LIST;
        }

        List<EscSequence> result = new ArrayList<EscSequence>(1);
        result.add(cmd);
        return result;
    }

    private String mapCurrencyName(String currencyType) {
        if (currencyType.contains(",")) {
            return currencyType.split(",")[0];
        }
        return currencyType;
    }

    private EscSequence createPredefinedPaymentCmd(String paymentType, long paymentValue) {
        return createPaymentCmd(paymentType, "", paymentValue);
    }

    private EscSequence createPaymentCmd(final String paymentType, final String paymentName, final long paymentValue) {
        // Type 1 always pays in and type 2 always pays out, except on payment change receipts,
        // where a negative value pays out its absolute amount; other types use the sign, e.g. -500
        // gives PAYMENT_OUT "500".
        switch (fiscalReceiptType()) {
        case 1:
            if (specialReceiptType == PAYMENT_CHANGE_RECEIPT) {
                if (paymentValue < 0) {
                    return cmdCreator.createPAYMENT_OUT(paymentType, paymentName, Long.toString(-paymentValue));
                } else {
                    return cmdCreator.createPAYMENT_IN(paymentType, paymentName, Long.toString(paymentValue));
                }
            }
            return cmdCreator.createPAYMENT_IN(paymentType, paymentName, Long.toString(paymentValue));
        case 2:
            if (specialReceiptType == PAYMENT_CHANGE_RECEIPT) {
                if (paymentValue < 0) {
                    return cmdCreator.createPAYMENT_OUT(paymentType, paymentName, Long.toString(-paymentValue));
                } else {
                    return cmdCreator.createPAYMENT_IN(paymentType, paymentName, Long.toString(paymentValue));
                }
            }
            return cmdCreator.createPAYMENT_OUT(paymentType, paymentName, Long.toString(paymentValue));
        default:
            if (paymentValue < 0) {
                return cmdCreator.createPAYMENT_OUT(paymentType, paymentName, Long.toString(-paymentValue));
            } else {
                return cmdCreator.createPAYMENT_IN(paymentType, paymentName, Long.toString(paymentValue));
            }
        }
    }

    private EscSequence createCurrencyPaymentCmd(final String paymentType, final long paymentValue,
            final String currencyType, final String currencyValue, final String currencyExchangeRate,
            final String currencyExchangeRateDecimals) {
        // Same in/out rules as the plain payment command, with the currency name, value, rate and
        // rate decimals added and an empty payment name.
        switch (fiscalReceiptType()) {
        case 1:
            if (specialReceiptType == PAYMENT_CHANGE_RECEIPT) {
                if (paymentValue < 0) {
                    return cmdCreator.createPAYMENT_OUT(paymentType, "", Long.toString(-paymentValue),
                            currencyType, currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
                } else {
                    return cmdCreator.createPAYMENT_IN(paymentType, "", Long.toString(paymentValue),
                            currencyType, currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
                }
            }
            return cmdCreator.createPAYMENT_IN(paymentType, "", Long.toString(paymentValue), currencyType,
                    currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
        case 2:
            if (specialReceiptType == PAYMENT_CHANGE_RECEIPT) {
                if (paymentValue < 0) {
                    return cmdCreator.createPAYMENT_OUT(paymentType, "", Long.toString(-paymentValue),
                            currencyType, currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
                } else {
                    return cmdCreator.createPAYMENT_IN(paymentType, "", Long.toString(paymentValue),
                            currencyType, currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
                }
            }
            return cmdCreator.createPAYMENT_OUT(paymentType, "", Long.toString(paymentValue), currencyType,
                    currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
        default:
            if (paymentValue < 0) {
                return cmdCreator.createPAYMENT_OUT(paymentType, "", Long.toString(-paymentValue), currencyType,
                        currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
            } else {
                return cmdCreator.createPAYMENT_IN(paymentType, "", Long.toString(paymentValue), currencyType,
                        currencyValue, currencyExchangeRate, currencyExchangeRateDecimals);
            }
        }
    }

    /**
     * For codes starting with 3, 4 or 5 builds the display name from the group and the second
     * digit; any other code is returned unchanged. Callers pass two-digit codes.
     */
    private static String mapOtherPaymentCode(final String paymentCode) {
        final StringBuilder result = new StringBuilder(8);
        final char group = paymentCode.charAt(0);
        switch (group) {
        case '3':
            result.append("").append(paymentCode.charAt(1));
            break;
        case '4':
            result.append("").append(paymentCode.charAt(1));
            break;
        case '5':
            result.append("").append(paymentCode.charAt(1));
            break;
        default:
            return paymentCode;
        }
        return result.toString();
    }

    /**
     * Valid only with exactly four newline-separated parts: value 1 to 10 characters, type 3 to 6
     * characters, rate 1 to 6 characters and decimals exactly one character; e.g.
     * "100\nEUR,12\n3850\n2" passes, while a type "EUR,123" fails.
     */
    static final boolean isValidCurrencyPaymentDescription(final String paymentDescription) {
        final String[] part = paymentDescription.split("\n");
        if (part.length != 4) {
            return false;
        }
        final String currencyValue = part[0];
        final String currencyType = part[1];
        final String currencyExchangeRate = part[2];
        final String currencyExchangeRateDecimal = part[3];
        return validCurrencyValue(currencyValue) && validCurrencyType(currencyType)
                && validCurrencyExchangeRate(currencyExchangeRate)
                && 1 == currencyExchangeRateDecimal.length();
    }

    private static boolean validCurrencyValue(final String currencyValue) {
        return currencyValue.length() > 0 && currencyValue.length() <= 10;
    }

    private static boolean validCurrencyType(final String currencyType) {
        return currencyType.length() >= 3 && currencyType.length() <= 6;
    }

    private static boolean validCurrencyExchangeRate(final String currencyExchangeRate) {
        return currencyExchangeRate.length() > 0 && currencyExchangeRate.length() <= 6;
    }

    /**
     * Each extractor returns its newline-separated part or "" when there are too few parts;
     * String.split drops trailing empty parts, so "100\nEUR\n\n" yields an empty rate.
     */
    static final String extractCurrencyType(final String paymentDescription) {
        final String[] part = paymentDescription.split("\n");
        if (part.length <= 1) {
            return "";
        }
        return part[1];
    }

    static final String extractCurrencyValue(final String paymentDescription) {
        final String[] part = paymentDescription.split("\n");
        if (part.length <= 0) {
            return "";
        }
        return part[0];
    }

    static final String extractCurrencyExchangeRate(final String paymentDescription) {
        final String[] part = paymentDescription.split("\n");
        if (part.length <= 2) {
            return "";
        }
        return part[2];
    }

    static final String extractCurrencyExchangeRateDecimals(final String paymentDescription) {
        final String[] part = paymentDescription.split("\n");
        if (part.length <= 3) {
            return "";
        }
        return part[3];
    }

    private boolean containsPaymentDescriptionTag(final String paymentDescritpion) {
        // Only descriptions of at least two characters are tested, against a pattern on their
        // first two characters; when this is false, callers treat the payment as cash.
        return paymentDescritpion.length() >= 2 && paymentDescritpion.substring(0, 2).matches("");
    }

    @Override
    protected final List<EscSequence> preparePrintRecTotalPaymentCmds(final long total, final long accumulatedPayment,
            final long actualPayment, final String paymentDescription) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // Unlike printRecTotal, every payment gets a payment command here, even a zero one, and no
        // total line is sent; the summary follows once the accumulated payment equals the total.
        if (needsPaymentSummaryPrintOut()) {
            storePayment(paymentDescription, actualPayment);
            cmdList.addAll(createPaymentCmd(paymentDescription, actualPayment));
            if (isBroughtForwardPayment(paymentDescription)) {
                cmdList.add(createBroughtForwardPaymentPrintOut(actualPayment, paymentDescription));
            } else if (accumulatedPayment == total) {
                cmdList.addAll(createPaymentSummaryZeroChangeDueCmds(total));
            }
        } else {
            cmdList.add(prepareAmountFreePrintLine(paymentDescription, actualPayment));
        }
        return cmdList;
    }

    private EscSequence createBroughtForwardPaymentPrintOut(final long actualPayment, final String paymentDescription) {
        // The info text is the amount, a newline and the text after "7:", e.g. 500 with "7:DOC1"
        // gives "500\nDOC1".
        final String referencedDocument = paymentDescription.split(":")[1];
        return createSpecialInfoCmd(SPECIAL_PRINT_INFO_PAYMENT_BROUGHT_FORWARD, Long.toString(actualPayment) + "\n"
                + referencedDocument);
    }

    @Override
    protected List<EscSequence> prepareResetPrinterCmds() {
        // Credentials and payment sums are cleared even when the device is blocked; in that case
        // no commands are returned and the special receipt type is kept.
        hostPassword = null;
        storedPublicKey = null;
        itemSalesHeaderPrinted = false;

        resetPaymentAmounts();
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (cmdProcessor().mfc().fiscalStatus().blocked()) {
            return cmdList;
        }

        // A restart is queued before the void so the interrupted command is handled first; whether
        // the day was closed is remembered for performResetPostOperations.
        if (cmdProcessor().mfc().fiscalStatus().cmdInterrupted()) {
            dayClosedWhenCmdInterrupted = !cmdProcessor().mfc().fiscalStatus().dayOpened();
            cmdList.add(cmdCreator.createSPECIAL_CMD_RESTART());
        }
        // An interrupted printout or an open receipt or report is cancelled as a whole.
        if (cmdProcessor().mfc().fiscalStatus().printoutInterrupted()
                || cmdProcessor().mfc().fiscalStatus().receiptOpended()
                || cmdProcessor().mfc().fiscalStatus().reportOpened()) {
            cmdList.add(cmdCreator.createSPECIAL_ALL_VOID());
        }

        resetOnFiscalReceiptEnd();

        return cmdList;
    }

    @Override
    protected void performResetPostOperations() {
        // The flag is cleared only when the day is open after the reset.
        if (dayHasBeenOpenedThroughReset()) {
            dayClosedWhenCmdInterrupted = false;
        }
    }

    private boolean dayHasBeenOpenedThroughReset() {
        return cmdProcessor().mfc().fiscalStatus().dayOpened() && dayClosedWhenCmdInterrupted;
    }

    private void resetPaymentAmounts() {
        cashPaymentAmount = 0L;
        cardPaymentAmount = 0L;
        otherMediaPaymentAmount = 0L;
        roundingPaymentAmount = 0L;
        healthCardPaymentAmount = 0L;
        carriedForwardPaymentAmount = 0L;
        carriedForwardPaymentDone = false;
        broughtForwardPaymentAmount = 0L;
        currencyPayment = 0L;
        paymentCommandsCount = 0;
    }

    @Override
    protected final List<EscSequence> prepareBeginDayCmds(final boolean printHeader,
            final WNFiscalPrinter.FiscalHeader fiscalHeader, final WNFiscalPrinter.FiscalTrailer fiscalTrailer) {
        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // The trailer is sent before the superclass day-begin commands and only if it was set;
        // when all lines were reset an empty trailer text is sent.
        if (fiscalTrailer.hasBeenSet()) {
            if (fiscalTrailer.allTrailerLinesReset()) {
                cmdList.add(cmdCreator.createSET_TRAILER(""));
            } else {
                cmdList.add(cmdCreator.createSET_TRAILER(fiscalTrailer.buildTrailerLines()));
            }
        }
        cmdList.addAll(super.prepareBeginDayCmds(printHeader, fiscalHeader, fiscalTrailer));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareBeginReceiptCmds(final boolean printHeader,
            final int fiscalReceiptStation, final int fiscalReceiptType, final String[] additionalHeaderLines,
            final int contractorID) {
        // Payment sums and header flags start fresh for each receipt; payment sums are not cleared
        // at receipt end.
        resetPaymentAmounts();
        isfirstPrintRecItem = true;
        itemSalesHeaderPrinted = false;

        // While the day-open receipt is still due, this receipt becomes one regardless of any type
        // set through directIO 401.
        if (!cmdProcessor().mfc().fiscalStatus().dayOpenReceiptPrinted()) {
            specialReceiptType = DAY_OPEN_RECEIPT;
        }

        // The journal's ticket selection is set before the superclass builds the begin commands.
        electronicJournalAEEHungary().setTicketSelectionCriteria();

        final List<EscSequence> cmdList = super.prepareBeginReceiptCmds(printHeader, fiscalReceiptStation,
                fiscalReceiptType, additionalHeaderLines, contractorID);

        // Receipt type 3 gets the generic title after the begin commands when one was set.
        if (fiscalReceiptType == 3 && genericRecDescription.length() > 0) {
            cmdList.add(createSpecialInfoCmd(SPECIAL_PRINT_INFO_OTHER_DOCUMENT_TITLE, genericRecDescription));
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareEndFiscalReceiptCmds(final boolean printHeader,
            final String[] additionalTrailerLines) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // Additional trailer lines are printed as restricted free lines before the stored trailer
        // and the receipt end.
        if (additionalTrailerLines != null) {
            for (int i = 0; i < additionalTrailerLines.length; i += 1) {
                cmdList.add(cmdCreator.createFREEPRINT_RESTRICTED(cmdCreator.uposEscapeSeqReplacer().replace(
                        additionalTrailerLines[i])));
            }
        }

        cmdList.add(cmdCreator.createSPECIAL_PRINT_TRAILER());
        cmdList.add(cmdCreator.createRECEIPT_END());

        // Clears the special receipt type and the document-total flag once the end commands are
        // built.
        resetOnFiscalReceiptEnd();
        return cmdList;
    }

    private void resetOnFiscalReceiptEnd() {
        specialReceiptType = 0;
        populateDocumentTotalValue = false;
    }

    @Override
    protected final List<EscSequence> prepareBeginNonFiscalCmds() {
        // Non-fiscal mode is not supported (getCapNonFiscalMode is false), so no command lists
        // exist for it.
        return null;
    }

    @Override
    protected final List<EscSequence> prepareEndNonFiscalCmds() {
        return null;
    }

    @Override
    protected final String prepareFiscalReceiptStation() {
        // The fiscal receipt station is always reported as "3".
        return "3";
    }

    @Override
    protected final List<EscSequence> preparePrintNormalCmds(final int fiscalState, final int fiscalReceiptType,
            final int station, final String[] printDataLines) {
        final List<EscSequence> cmdList;

        // The checks only log and never stop printing; every line is printed regardless of state,
        // receipt type or station.
        if (logger.isWarnEnabled()) {
            if (fiscalState != 2) {
                logger.warn("preparePrintNormalCmds(): unexpected state: %d - continue",
                        fiscalState);
            }

            if (fiscalReceiptType != 3) {
                logger.warn("preparePrintNormalCmds(): unexpected receipt type: %d - continue",
                        fiscalReceiptType);
            }
            if (station != 2 && station != 3) {
                logger.warn("preparePrintNormalCmds(): unexpected print station: %d - is ignored",
                        station);
            }
        }
        cmdList = new ArrayList<EscSequence>();
        // Each line has its UPOS escape sequences replaced before becoming a normal free-print
        // command.
        for (int i = 0; i < printDataLines.length; i += 1) {
            String line = cmdCreator.uposEscapeSeqReplacer().replace(printDataLines[i]);
            cmdList.add(cmdCreator.createFREEPRINT_NORMAL(line));
        }

        return cmdList;
    }

    @Override
    protected final List<EscSequence> prepareFreePrintOnFiscalReceipt(String message, final int fiscalState) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        cmdList.add(cmdCreatorHungary().createFREEPRINT_RESTRICTED(cmdCreator.uposEscapeSeqReplacer().replace(message)));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecTotalChangeDueCmds(final long totalValue,
            final long accumulatedPayment, final String description) {
        // Change is accumulated minus total, e.g. 1200 paid on 1000 gives 200.
        final long changeDue = accumulatedPayment - totalValue;

        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        if (needsPaymentSummaryPrintOut()) {
            // A pending currency rate line is printed once, before the summary, and the flag is
            // then cleared.
            if (postLineIsCurrencyChangeRateLine) {
                String postLine = consumePostLine();
                if (postLine != null && postLine.length() > 0) {
                    cmdList.addAll(prepareFreePrintOnFiscalReceipt(postLine, 4));
                }
                postLineIsCurrencyChangeRateLine = false;
            }
            cmdList.addAll(createPaymentSummaryCmds(totalValue, changeDue));
        } else if (description != null && description.length() > 0) {
            cmdList.add(prepareAmountFreePrintLine(description, changeDue));
        }
        return cmdList;
    }

    @Override
    protected final EscSequence prepareAmountFreePrintLine(final String description, final long changeDue) {
        // Amount lines are right-indented by 5 columns unless the three-argument form is used.
        return prepareAmountFreePrintLine(description, changeDue, 5);
    }

    protected final EscSequence prepareAmountFreePrintLine(final String description, final long amount,
            final int amountRightIndent) {
        final StringBuilder amountStrBuf = new StringBuilder();

        int currencyPrintOutLen;

        // For currency 3 the amount is in hundredths: the whole part gets thousand separators and
        // the remainder two digits, e.g. 123456 gives the formatted 1234, a comma and "56"; -45
        // gives "-0,45", since -45 / 100 is 0 and carries no sign.
        if (actualCurrency() == 3) {
            final String wholePartWithThousandSeparator = withThousandSeparator(amount / 100L);

            if (amount < 0 && amount / 100L == 0) {
                // e.g. -0,45 represented by amount=(-45)
                amountStrBuf.append("-");
            }

            final long modulo = Math.abs(amount % 100L);

            amountStrBuf.append(wholePartWithThousandSeparator).append(",");
            if (modulo == 0L) {
                amountStrBuf.append("00");
            } else if (modulo < 10) {
                amountStrBuf.append("0").append(modulo);
            } else {
                amountStrBuf.append(modulo);
            }
            final String currencySuffix = "";
            amountStrBuf.append(currencySuffix);
            currencyPrintOutLen = currencySuffix.length();
        } else {
            final String currencySuffix = "";
            amountStrBuf.append(withThousandSeparator(amount)).append(currencySuffix);
            currencyPrintOutLen = currencySuffix.length();
        }

        // Target width is 40 minus the indent plus the suffix length, 35 for the default indent.
        final int printLineWidth = 40 - amountRightIndent + currencyPrintOutLen;
        final StringBuilder printLine = new StringBuilder();

        // When description and amount do not fit, the description is cut so that one space
        // separates them, e.g. 30 characters plus an 8-character amount in 35 columns cut the
        // description to 26.
        final int paddingLen = printLineWidth - (description.length() + amountStrBuf.length());
        if (paddingLen <= 0) {
            int descriptionLen = paddingLen - 1;
            printLine.append(description.substring(0, description.length() + descriptionLen)).append(" ")
                    .append(amountStrBuf);
        } else {
            printLine.append(description);
            for (int i = 0; i < paddingLen; i += 1) {
                printLine.append(" ");
            }
            printLine.append(amountStrBuf);
        }
        // A width mismatch is only logged at debug level and the line is still sent.
        if (printLine.length() != printLineWidth) {
            logger.debug("assertion (printLine.length() != printLineWidth) failed");
        }

        return cmdCreatorHungary().createFREEPRINT_RESTRICTED(
                cmdCreator.uposEscapeSeqReplacer().replace(printLine.toString()));
    }

    private boolean needsPaymentSummaryPrintOut() {
        // Payment sequence commands are used for refund and void, retail sales or simplified
        // invoice, and cash in/out receipts.
        return isNegativeReceipt() || isRetailSalesOrSimplifiedInvoiceReceipt() || isCashInOutReceipt();
    }

    private boolean isCashInOutReceipt() {
        return fiscalReceiptType() == 1 || fiscalReceiptType() == 2;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemCmds(final String description, final long price,
            final int quantity, final int vatInfo, final long unitPrice, final String unitName,
            final String preLine, final String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // The header is emitted at most once per receipt, before the first item of a receipt type
        // that needs it.
        if (isfirstPrintRecItem && needsItemSalesHeaderPrintOut()) {
            isfirstPrintRecItem = false;
            cmdList.add(createItemSalesHeaderPrintOutCmd());
        }
        // After the header, items use the weight-item form with quantity, unit name and unit price
        // times 100; otherwise a plain article is sent, without entrepreneur id for contractor 3.
        if (itemSalesHeaderPrinted) {
            cmdList.add(cmdCreator.createARTICLE_SELL_WeightItem(description, Long.toString(price),
                    mapVATInfo(vatInfo), preLine, postLine, mapToContractIdToEntrepreneurId(contractorId()),
                    Integer.toString(quantity), unitName, Long.toString(mapMfcPrice2MfcUnitPrice(unitPrice))));
        } else {
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_SELL(description, Long.toString(price),
                        mapVATInfo(vatInfo), preLine, postLine));
            } else {
                cmdList.add(cmdCreatorHungary().createARTICLE_SELL(description, Long.toString(price),
                        mapVATInfo(vatInfo), preLine, postLine, mapToContractIdToEntrepreneurId(contractorId())));
            }
        }

        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemVoidCmds(final String description, final long mfcAmount,
            final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName,
            final String preLine, final String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        if (isfirstPrintRecItem && needsItemSalesHeaderPrintOut()) {
            isfirstPrintRecItem = false;
            cmdList.add(createItemSalesHeaderPrintOutCmd());
        }
        // Voids follow the same header and contractor rules as sales so each void matches the form
        // of its sale.
        if (itemSalesHeaderPrinted) {
            cmdList.add(cmdCreator.createARTICLE_VOID_WeightItem(description, Long.toString(mfcAmount),
                    mapVATInfo(vatInfo), preLine, postLine, mapToContractIdToEntrepreneurId(contractorId()),
                    Integer.toString(mfcQuantity), unitName, Long.toString(mapMfcPrice2MfcUnitPrice(mfcUnitPrice))));
        } else {
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_VOID(description, Long.toString(mfcAmount),
                        mapVATInfo(vatInfo), preLine, postLine));
            } else {
                cmdList.add(cmdCreatorHungary().createARTICLE_VOID(description, Long.toString(mfcAmount),
                        mapVATInfo(vatInfo), preLine, postLine, mapToContractIdToEntrepreneurId(contractorId())));
            }
        }

        return cmdList;
    }

    private boolean needsItemSalesHeaderPrintOut() {
        // Type 4 needs the header only with a special receipt type (the fuel or health card
        // variants); types 6 and 7 always need it.
        switch (fiscalReceiptType()) {
        case 4:
            return specialReceiptType != 0;
        case 6:
            return true;
        case 7:
            return true;
        default:
            return false;
        }
    }

    private EscSequence createItemSalesHeaderPrintOutCmd() {
        // Setting the flag here makes the item that follows use the weight-item form.
        itemSalesHeaderPrinted = true;
        return createSpecialInfoCmd(SPECIAL_PRINT_INFO_ITEM_SALES_HEADER, "");
    }

    @Override
    protected final boolean fuelMethodsSupported() {
        return true;
    }

    @Override
    protected final boolean isSupportedTaxAmount(final long mfcTaxAmount) {
        return true;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemFuelCmds(final String description, final long mfcPrice,
            final int mfcQuantity, final int vatInfo, final long mfcUnitPrice, final String unitName,
            final long mfcTaxAmount, final String specialTaxName, final long uposUnitPrice) {
        // Quantity, UPOS unit price and unit name are kept for a later fuel void, which does not
        // receive them; the scale line is empty and pre and post lines are consumed.
        storeLastSoldFuelArguments(mfcQuantity, uposUnitPrice, unitName);
        return preparePrintRecWeightItemCmds(description, mfcPrice, mfcQuantity, vatInfo, mfcUnitPrice, unitName,
                // scaleLine needs to be empty
                "", consumePreLine(), consumePostLine(), uposUnitPrice);
    }

    private long mapUposUnitPrice2MfcUnitPrice(long uposUnitPrice) {
        // For currency 3 the UPOS unit price is used as is; otherwise it is divided by 100 with
        // truncation, e.g. 12345 gives 123.
        if (actualCurrency() == 3) {
            return uposUnitPrice;
        } else {
            return uposUnitPrice / 100;
        }
    }

    private long mapMfcPrice2MfcUnitPrice(long mfcUnitPrice) {
        // Multiplies by 100, e.g. 250 gives 25000.
        return mfcUnitPrice * 100L;
    }

    private void storeLastSoldFuelArguments(final int mfcQuantity, final long uposUnitPrice, final String unitName) {
        lastSoldFuelMfcQuantity = mfcQuantity;
        lastSoldUposUnitPrice = uposUnitPrice;
        lastSoldUnitName = unitName;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemFuelVoidCmds(final String description, final long mfcPrice,
            final int vatInfo, final long mfcTaxAmount) {
        // Takes the stored values of the last fuel sale and clears them, so a second void without
        // a new sale uses quantity 0 and an empty unit name.
        final int mfcQuantity = lastSoldFuelMfcQuantity;
        final long uposUnitPrice = lastSoldUposUnitPrice;
        final String unitName = lastSoldUnitName;
        resetLastSoldFuelArguments();

        return preparePrintRecWeightItemVoidCmds(description, mfcPrice, mfcQuantity, vatInfo, uposUnitPrice, unitName,
                // no scale line
                null, consumePreLine(), consumePostLine(), uposUnitPrice);
    }

    private void resetLastSoldFuelArguments() {
        lastSoldFuelMfcQuantity = 0;
        lastSoldUposUnitPrice = 0L;
        lastSoldUnitName = "";
    }

    @Override
    protected final boolean isSupportedVATCategory(final int vatCategory) {
        // Values of 100 or more pass when their hundreds quotient is at most 5 (e.g. 300, also
        // 199; 600 fails); smaller values must be 0 to 4.
        if (vatCategory >= 100) {
            return (vatCategory / 100) <= NUM_VAT_RATES_AEE;
        } else {
            return vatCategory >= 0 && vatCategory < NUM_VAT_RATES_AEE;
        }
    }

    @Override
    public final void getTotalizer(final int vatID, final int optArg, final String[] data) throws JposException {
        try {
            super.getTotalizer(vatID, optArg, data);
        } finally {
            cummulatedTotalizersToggled = false;
        }
    }

    @Override
    protected final String readTotalizer(final int vatID, final int optArg, final int totalizerType,
            final int contractorID) throws JposException {
        // Day (type 2) and receipt (type 3) totalizers for the listed optArg values come from one
        // answer, with the toggle switching items 3, 5 and 14 to parameters 14, 13 and 15; other
        // values fall through.
        if (totalizerType == 2) {
            List<MFC.Answer> answerList = null;
            switch (optArg) {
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
            case 15:
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                        cmdCreatorHungary().createGET_DAY_TOTALIZER(mapToContractIdToEntrepreneurId(contractorID)));
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                        "readTotalizer(): getting day totalizers failed");
                // Day totalizers need at least 19 parameters.
                if (answer.hasParameters() && answer.parameterCount() >= 19) {
                    switch (optArg) {
                    case 3:
                        if (cummulatedTotalizersToggled) {
                            return answer.parameter(14);
                        } else {
                            return answer.parameter(2);
                        }
                    case 4:
                        return answer.parameter(5);
                    case 5:
                        if (cummulatedTotalizersToggled) {
                            return answer.parameter(13);
                        } else {
                            return answer.parameter(8);
                        }
                    case 6:
                        return answer.parameter(1);
                    case 8:
                        return answer.parameter(18);
                    case 9:
                        return answer.parameter(17);
                    case 10:
                        return answer.parameter(9);
                    case 11:
                        return answer.parameter(10);
                    case 12:
                        return answer.parameter(11);
                    case 13:
                        return answer.parameter(12);
                    case 14:
                        if (cummulatedTotalizersToggled) {
                            return answer.parameter(15);
                        } else {
                            return answer.parameter(4);
                        }
                    case 15:
                        return answer.parameter(6);
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: "
                                + optArg);
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
            default:
                break;
            }
        } else if (totalizerType == 3) {
            List<MFC.Answer> answerList = null;
            switch (optArg) {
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
            case 15:
                answerList = cmdProcessor().processSynchronWithoutErrorCheck(
                        cmdCreatorHungary().createGET_RECEIPT_TOTALIZER(mapToContractIdToEntrepreneurId(contractorID)));
                final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList,
                        "readTotalizer(): getting receipt totalizers failed");
                // Receipt totalizers need at least 13 parameters.
                if (answer.hasParameters() && answer.parameterCount() >= 13) {
                    switch (optArg) {
                    case 3:
                        if (cummulatedTotalizersToggled) {
                            return answer.parameter(14);
                        } else {
                            return answer.parameter(2);
                        }
                    case 4:
                        return answer.parameter(5);
                    case 5:
                        if (cummulatedTotalizersToggled) {
                            return answer.parameter(13);
                        } else {
                            return answer.parameter(8);
                        }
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
                        if (cummulatedTotalizersToggled) {
                            return answer.parameter(15);
                        } else {
                            return answer.parameter(4);
                        }
                    case 15:
                        return answer.parameter(6);
                    default:
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Programming Error: missed switch case: "
                                + optArg);
                    }
                } else {
                    throw new JposException(JposConst.JPOS_E_FAILURE, "readTotalizer(): wrong ESCs answer received");
                }
            default:
                break;
            }
        }

        // Hundreds VAT codes are turned back into indices before delegating, e.g. 300 gives 2.
        int realVatID = vatID;
        if (vatID >= 100) {
            realVatID = (vatID / 100) - 1;
        }
        return super.readTotalizer(realVatID, optArg, totalizerType, contractorID);
    }

    @Override
    public final boolean getCapReservedWord() throws JposException {
        return false;
    }

    static final String mapVATInfo(final int vatInfo) {
        // Indices below 5 become hundreds codes (0 gives "100", 4 gives "500"); other values, such
        // as 300, pass through unchanged.
        if (vatInfo < NUM_VAT_RATES_AEE) {
            return Integer.toString((vatInfo + 1) * 100);
        } else {
            return Integer.toString(vatInfo);
        }
    }

    @Override
    public final int getNumVatRates() throws JposException {
        return NUM_VAT_RATES_AEE;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemAdjustmentCmds(final int adjustmentType,
            final String description, final long adjustment, final int vatInfo, final String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(2);
        // Types 1 and 5 are discounts and 2 a surcharge; contractor 3 omits the entrepreneur id;
        // other types only log a warning and return an empty list.
        switch (adjustmentType) {
        case 1:
        case 5:
            if (contractorId() == 3) {
                cmdList.add(cmdCreatorHungary().createARTICLE_DISCOUNT(Long.toString(adjustment),
                        mapVATInfo(vatInfo), description, consumePostLine()));
            } else {
                cmdList.add(cmdCreator.createARTICLE_DISCOUNT(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, mapToContractIdToEntrepreneurId(contractorId()), consumePostLine()));
            }
            break;
        case 2:
            if (contractorId() == 3) {
                cmdList.add(cmdCreator.createARTICLE_SURCHARGE(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, consumePostLine()));
            } else {
                cmdList.add(cmdCreator.createARTICLE_SURCHARGE(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, mapToContractIdToEntrepreneurId(contractorId()), consumePostLine()));
            }
            break;
        default:
            logger.warn("preparePrintRecItemAdjustment(): Warning - unsupported adjustment type: %d",
                    adjustmentType);
        }

        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintItemAdjustmentVoidCmds(final String description,
            final int adjustmentType, final long adjustment, final int vatInfo, final String preLine) {
        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        switch (adjustmentType) {
        case 1:
        case 5:
            if (contractorId() == 3) {
                cmdList.add(cmdCreator.createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, consumePostLine()));
            } else {
                cmdList.add(cmdCreator.createARTICLE_DISCOUNT_VOID(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, mapToContractIdToEntrepreneurId(contractorId()), consumePostLine()));
            }
            break;
        case 2:
            if (contractorId() == 3) {
                cmdList.add(cmdCreator.createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, consumePostLine()));
            } else {
                cmdList.add(cmdCreator.createARTICLE_SURCHARGE_VOID(Long.toString(adjustment), mapVATInfo(vatInfo),
                        description, mapToContractIdToEntrepreneurId(contractorId()), consumePostLine()));
            }
            break;
        default:
            logger.warn("prepareVoidItemAdjustmentCmds(): Warning - unsupported adjustment type: %d",
                    adjustmentType);
        }

        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecSubtotalAdjustmentCmds(final int adjustmentType,
            final String description, final long mfcAmount, final String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();
        switch (adjustmentType) {
        case 1:
        case 5:
            // The current receipt total is sent with the adjustment amount.
            cmdList.add(cmdCreator.createSUBTOTAL_DISCOUNT(Long.toString(mfcAmount),
                    Long.toString(currentReceiptTotal()), description, consumePostLine()));
            break;
        case 2:
            cmdList.add(cmdCreator.createSUBTOTAL_SURCHARGE(Long.toString(mfcAmount),
                    Long.toString(currentReceiptTotal()), description, consumePostLine()));
            break;
        default:
            logger.warn("preparePrintRecSubtotalAdjustmentCmds(): Warning - unsupported adjustment type: %d",
                    adjustmentType);
        }

        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecSubtotalAdjustVoidCmds(final int adjustmentType,
            final long mfcAmount, String preLine) {
        final List<EscSequence> cmdList = new ArrayList<EscSequence>();
        // A missing or empty pre line is replaced by a single space so the void command always
        // carries text.
        if (preLine == null || preLine.length() == 0) {
            preLine = " ";
        }

        switch (adjustmentType) {
        case 1:
        case 5:
            cmdList.add(cmdCreator.createSUBTOTAL_DISCOUNT_VOID(Long.toString(mfcAmount),
                    Long.toString(currentReceiptTotal()), preLine));
            break;
        case 2:
            cmdList.add(cmdCreator.createSUBTOTAL_SURCHARGE_VOID(Long.toString(mfcAmount),
                    Long.toString(currentReceiptTotal()), preLine));
            break;
        default:
            logger.warn("preparePrintRecSubtotalAdjustVoidCmds(): Warning - unsupported adjustment type: %d",
                    adjustmentType);
        }

        return cmdList;
    }

    @Override
    protected final boolean isSupportedPreLineLength(final String preLine, final int printerState) {
        // In printer state 2 pre lines may have up to 26 characters.
        if (printerState == 2) {
            return preLine.length() <= 26;
        } else {
            return super.isSupportedPreLineLength(preLine, printerState);
        }
    }

    @Override
    protected final boolean isSupportedPostLineLength(final String postLine, final int printerState) {
        // In printer state 2 post lines may have up to 40 newline-separated lines of at most 36
        // characters each.
        if (printerState == 2) {
            final String[] postLines = postLine.split("\n");
            if (postLines.length > 40) {
                return false;
            }

            for (int i = 0; i < postLines.length; i += 1) {
                if (postLines[i].length() > 36) {
                    return false;
                }
            }
            return true;
        } else {
            return super.isSupportedPostLineLength(postLine, printerState);
        }
    }

    @Override
    protected final List<EscSequence> prepareSubtotalCommands(final long amount, final String postLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // The subtotal line carries only the amount.
        cmdList.add(cmdCreatorHungary().createSUBTOTAL_LINE(Long.toString(amount)));
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecVoidCmds(final String description) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);

        // Any receipt void cancels the whole receipt; the description is not printed.
        cmdList.add(cmdCreatorHungary().createSPECIAL_ALL_VOID());
        return cmdList;
    }

    @Override
    protected final EscSequence createHeader(final WNFiscalPrinter.FiscalHeader fiscalHeader, final int contractorId) {
        final StringBuilder header = new StringBuilder();
        // Always six header lines, each ending in '\n', with missing lines left empty; contractor
        // 3 omits the entrepreneur id.
        for (int i = 0; i < 6; i += 1) {
            final String headerLine = fiscalHeader.getHeaderLine(contractorId, i);
            if (headerLine != null) {
                header.append(cmdCreator.uposEscapeSeqReplacer().replace(headerLine)).append("\n");
            } else {
                header.append("\n");
            }
        }

        if (contractorId == 3) {
            return cmdCreatorHungary().createSET_HEADER(header.toString());
        } else {
            return cmdCreatorHungary().createSET_HEADER(header.toString(), mapToContractIdToEntrepreneurId(contractorId));
        }
    }

    @Override
    protected final boolean isSupportedTrailerLineLength(final int trailerLineLength, final boolean doubleWidth) {
        // Double-width lines may have up to 20 characters, others up to 40.
        if (doubleWidth) {
            return trailerLineLength <= 20;
        }
        return trailerLineLength <= 40;
    }

    @Override
    protected final WNFiscalPrinter.FiscalTrailer createFiscalTrailer(final int numTrailerLines,
            final boolean doubleWidthSupported) {
        return new WNFiscalPrinter.FiscalTrailer(numTrailerLines, doubleWidthSupported) {
            @Override
            public String buildTrailerLines() {
                final StringBuilder lines = new StringBuilder();
                // Lines up to the last set one are joined, stopping before the text would exceed
                // 512 characters; unset slots add nothing.
                for (int i = 0; i < getLastSetLineNumber(); i += 1) {
                    String trailerLine = getTrailerLine(i);
                    if (trailerLine != null) {
                        if (lines.length() + trailerLine.length() > 512) {
                            break;
                        }
                        lines.append(trailerLine);
                    } else {
                        trailerLine = buildEmptyTrailerLine(i + 1);
                        if (lines.length() + trailerLine.length() > 512) {
                            break;
                        }
                        lines.append(trailerLine);
                    }
                }
                return lines.toString();
            }

            @Override
            protected String buildTrailerLine(final String trailerLine, final boolean doubleWidth) {
                // A null line yields the empty line; otherwise the line gets a width code ("20"
                // for double width when supported, else "00"), its text and a '\n'.
                if (trailerLine == null) {
                    return EMPTY_TRAILER_LINE;
                }
                final StringBuilder line = new StringBuilder(trailerLine.length() + 5);
                line.append("");
                if (doubleWidth && isDoubleWidthSupported()) {
                    line.append("20");
                } else {
                    line.append("00");
                }
                return line.append(trailerLine).append('\n').toString();
            }

            @Override
            protected String buildEmptyTrailerLine(int lineNumber) {
                return EMPTY_TRAILER_LINE;
            }
        };
    }

    @Override
    public final boolean getCapSetTrailer() throws JposException {
        return true;
    }

    @Override
    protected final void processDirectIOEvent(final MFC.FiscalStatus newFiscalStatus) {
        // Each condition is compared with the last status, or checked on the first update: nearly
        // full fires 1101, full fires 1102, not present or wrong card fire 1103 with code 0 or 1;
        // a cleared condition fires 1100 unless not present or wrong is set.
        ElectronicJournalAEEHungary.CFCardStatus newCFCardStatus =
                new ElectronicJournalAEEHungary.CFCardStatus(newFiscalStatus.fiscalStatusByte2());

        boolean fireEJOKNeeded = false;

        if ((lastCFCardStatus.cardNearlyFull() != newCFCardStatus.cardNearlyFull()) || !lastCFCardStatus.isUpdated()) {
            if (newCFCardStatus.cardNearlyFull()) {
                cmdProcessor().fireDirectIOEvent(1101, 0, null);
            } else {
                fireEJOKNeeded = true;
            }
        }
        if ((lastCFCardStatus.cardFull() != newCFCardStatus.cardFull()) || !lastCFCardStatus.isUpdated()) {
            if (newCFCardStatus.cardFull()) {
                cmdProcessor().fireDirectIOEvent(1102, 0, null);
            } else {
                fireEJOKNeeded = true;
            }
        }
        if ((lastCFCardStatus.cardNotPresent() != newCFCardStatus.cardNotPresent())
                || (lastCFCardStatus.cardWrong() != newCFCardStatus.cardWrong())
                || !lastCFCardStatus.isUpdated()) {
            if (newCFCardStatus.cardNotPresent() || newCFCardStatus.cardWrong()) {
                if (newCFCardStatus.cardNotPresent()) {
                    fireEJOKNeeded = false;
                    cmdProcessor()
                            .fireDirectIOEvent(
                                    1103,
                                    0,
                                    "The Compact Flash is not present or the CF interface or the CF itself is wrong");
                }
                if (newCFCardStatus.cardWrong()) {
                    fireEJOKNeeded = false;
                    cmdProcessor()
                            .fireDirectIOEvent(
                                    1103,
                                    1,
                                    "Either the CF card was changed during a running fiscal day or the CF card was changed "
                                            + "with a not empty CF during a not started fiscal day");
                }
            } else {
                fireEJOKNeeded = true;
            }
        }

        if (fireEJOKNeeded) {
            cmdProcessor().fireDirectIOEvent(1100, 0, null);
        }

        // The stored status object is updated in place after the events, so the next update
        // compares against this one.
        lastCFCardStatus.updateCFCardStatus(newFiscalStatus.fiscalStatusByte2());
    }

    @Override
    protected final void processDirectIOEvent(final MFC.PrinterStatus newPrinterStatus) {
        // nothing to do here
    }

    @Override
    protected final void initializePropertiesOnDeviceDisable() {
        // A fresh initial status makes the next status update fire events as if it were the first.
        lastCFCardStatus = ElectronicJournalAEEHungary.CFCardStatus.createInitCFCardStatus();
        super.initializePropertiesOnDeviceDisable();
    }

    @Override
    protected final boolean supportedDateTimeLength(final String uposDateTime) {
        // UPOS date times of 12 or 14 characters are accepted.
        return (uposDateTime.length() == 14 || uposDateTime.length() == 12);
    }

    @Override
    protected boolean isQuantityLineNotNeeded(final int quantity) throws JposException {
        // The quantity line is dropped only for a one-item quantity, with no item sales header and
        // not on receipt type 6.
        return (quantity == oneItemMFCQuantity()) && (!itemSalesHeaderPrinted)
                && fiscalReceiptType() != 6;
    }

    @Override
    protected List<EscSequence> preparePrintRecRefundCmds(final String description, final long mfcAmount,
            final int vatInfo, final String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        // Contractor 3 omits the entrepreneur id; the post line is always null.
        if (contractorId() == 3) {
            cmdList.add(cmdCreator.createARTICLE_RETURN(description, Long.toString(mfcAmount), mapVATInfo(vatInfo),
                    preLine, null));
        } else {
            cmdList.add(cmdCreator.createARTICLE_RETURN(description, Long.toString(mfcAmount), mapVATInfo(vatInfo),
                    mapToContractIdToEntrepreneurId(contractorId()), preLine, null));
        }
        return cmdList;
    }

    @Override
    protected List<EscSequence> preparePrintRecRefundVoidCmds(final String description, final long mfcAmount,
            final int vatInfo, final String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>();

        if (contractorId() == 3) {
            cmdList.add(cmdCreator.createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount),
                    mapVATInfo(vatInfo), preLine, null));
        } else {
            cmdList.add(cmdCreator.createARTICLE_RETURN_VOID(description, Long.toString(mfcAmount),
                    mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId()), preLine, null));
        }
        return cmdList;
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemRefundCmds(final String description, final long mfcAmount,
            final int mfcQuantity, final int vatInfo, final long mfcUnitAmount, final String unitName,
            final String preLine) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        // Every contractor gets the weight-return form with entrepreneur id, the unit amount times
        // 100 and a consumed post line.
        cmdList.add(cmdCreator.createARTICLE_RETURN_Weight(description, Long.toString(mfcAmount),
                mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId()), preLine, consumePostLine(),
                Integer.toString(mfcQuantity), unitName, Long.toString(mfcUnitAmount * 100L)));
        return cmdList;

    }

    @Override
    protected final List<EscSequence> preparePrintRecWeightItemRefundCmds(final String description,
            final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName, final String scaleLine, final String preLine) {
        // The scale line is dropped and the call goes to the item refund.
        return preparePrintRecItemRefundCmds(description, mfcAmount, mfcQuantity, vatInfo, mfcUnitAmount, unitName,
                preLine);
    }

    @Override
    protected final List<EscSequence> preparePrintRecItemRefundVoidCmds(final String description,
            final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName) {
        List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
        // Pre and post lines are consumed here, as this method does not receive them.
        cmdList.add(cmdCreator.createARTICLE_RETURN_VOID_Weight(description, Long.toString(mfcAmount),
                mapVATInfo(vatInfo), mapToContractIdToEntrepreneurId(contractorId()), consumePreLine(),
                consumePostLine(), Integer.toString(mfcQuantity), unitName, Long.toString(mfcUnitAmount * 100L)));
        return cmdList;

    }

    @Override
    protected final List<EscSequence> preparePrintRecWeightItemRefundVoidCmds(final String description,
            final long mfcAmount, final int mfcQuantity, final int vatInfo, final long mfcUnitAmount,
            final String unitName, final String scaleLine) {
        // The scale line is dropped and the call goes to the item refund void.
        return preparePrintRecItemRefundVoidCmds(description, mfcAmount, mfcQuantity, vatInfo, mfcUnitAmount, unitName);
    }

    @Override
    protected boolean resetInProcess() {
        // Always false for this device.
        return false;
    }
}
