package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113base.utils.WNManifestReader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.services.FiscalPrinterService113;

/**
 * Base service for the fiscal printer. Subclasses supply the command building, trailer formatting
 * and firmware limits, while the JavaPOS state checks and the enable, claim and close order stay
 * here.
 */
public abstract class WNFiscalPrinter implements FiscalPrinterService113, FiscalPrinterEventListener {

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
	 * CmdProcessor to handle MFC commands.
	 */
	private CmdProcessor cmdProcessor = null;

	/**
	 * An instance of a logger used for assertion and general logging
	 */
	private final WNLogger logger;

	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// Instance members
	// ---------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// Filename for softcopy file
	protected String softCopyFileName = null;
	// true if softcopy should be performed - used in the subclasses
	protected boolean performSoftCopy = false;

	// DeviceControl Properties
	private boolean claimed = false;
	private boolean deviceEnabled = false;

	// Fiscalprinter Properties
	private int dateType = FiscalPrinterConst.FPTR_DT_RTC; // dateType

	// for date output, see DateType
	/**
	 * Actual Printer State.
	 */
	private int printerState = FiscalPrinterConst.FPTR_PS_MONITOR;

	private int actualCurrency = 0;
	private int contractorId = FiscalPrinterConst.FPTR_CID_SINGLE;

	/** reflects the actual status of the health check */
	protected String checkHealthResult = null;

	/** configured com port where the fiscal device is connected */
	private int configuredCOMPort = 0;

	/** flag whether the firmware check should be executed or not, default is true */
	private boolean configuredFirmwareCheck = true;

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

	/** VAT table to store the vatTableValues after setVatValue() and send them */
	private String vatTable[];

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
			throw new JposException(JposConst.JPOS_E_EXTENDED, 215, "header line number exceeds NumHeaderLines: " + lineNumber);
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

	/** oldest supported firmware version for the fiscal device */
	protected FirmwareVersion oldestSupportedFirmwareVersion = FirmwareVersion.OldestFirmwareVersionAtAll;
	
	/**
	 * Access the oldest supported firmware version.
	 * The firmware version may be subclassed specific to check a firmware version which is not implemented in this subclass due instantiate a FirmwareVersion.
	 * @return the oldest supported firmware version
	 */
	protected final FirmwareVersion supportedOldestFirmwareVersion()
	{
		return this.oldestSupportedFirmwareVersion;
	}
	
	/** youngest supported firmware version for the fiscal device */
	protected FirmwareVersion youngestSupportedFirmwareVersion = FirmwareVersion.YoungestFirmwareVersionAtAll;
	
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
	
	private String physicalDeviceName = null;
	
	private String physicalDeviceDescription = null;

	@SuppressWarnings("unused")
	private volatile int mfError = 0;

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
}
