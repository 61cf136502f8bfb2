/*
 * Creates the JavaPOS fiscal printer service for a logical device name, either by querying the
 * attached printer for its type and firmware or by instantiating the service class named in the
 * configuration entry. createInstance first loads the configured class and builds a logger, then,
 * if auto-detection is on, opens the device through the nested detecter, reads the printer type
 * and firmware version, and picks a country-specific WNFiscalPrinter subclass. The detecter always
 * closes the device again before the service is returned. If detection is off, fails or yields no
 * match, the configured class is built reflectively instead. At debug log level the chosen printer
 * is wrapped in a WNFiscalPrinterTracer.
 */
package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.bulgaria.WNFiscalPrinterBulgariaTH230;
import com.wn.retail.jpos113.fiscal.greece.WNFiscalPrinterGreeceEJ210;
import com.wn.retail.jpos113.fiscal.greece.WNFiscalPrinterGreeceEJ320;
import com.wn.retail.jpos113.fiscal.greece.WNFiscalPrinterGreeceND77;
import com.wn.retail.jpos113.fiscal.hungary.WNFiscalPrinterHungaryTH210;
import com.wn.retail.jpos113.fiscal.hungary.WNFiscalPrinterHungaryTH230;
import com.wn.retail.jpos113.fiscal.hungary.WNFiscalPrinterHungaryTH320;
import com.wn.retail.jpos113.fiscal.italy.WNFiscalPrinterItalyEJTHF;
import com.wn.retail.jpos113.fiscal.italy.WNFiscalPrinterItalyFFCTH230;
import com.wn.retail.jpos113.fiscal.italy.WNFiscalPrinterItalyTH230;
import com.wn.retail.jpos113.fiscal.italy.WNFiscalPrinterItalyTHF;
import com.wn.retail.jpos113.fiscal.romania.WNFiscalPrinterRomaniaND77;
import com.wn.retail.jpos113.fiscal.romania.WNFiscalPrinterRomaniaTH230;
import com.wn.retail.jpos113.fiscal.romania.WNFiscalPrinterRomaniaTHF;
import com.wn.retail.jpos113.fiscal.turkey.WNFiscalPrinterTurkeyEJ210;
import com.wn.retail.jpos113.fiscal.turkey.WNFiscalPrinterTurkeyEJ320;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.List;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;
import jpos.services.EventCallbacks;

/**
 * Just a factory class which instantiates the device service for the MF printer.
 */
public final class WNFiscalPrinterFactory implements JposServiceInstanceFactory {
	
	/**
	 * Key of the jpos.xml property that switches auto-detection; a missing value counts as on (see
	 * createInstance).
	 */
	private static final String CONF_AUTO_DETECTION = "autoDetection";
	
	/**
	 * Cached jposServiceManager instance which is needed to get the jposEntryRegistry instance which is needed to initialize all
	 * OSServiceConfiguration's used by particular printer services that manage their own configuration
	 */
	private static volatile JposServiceManager jposServiceManager = null;
	

	/**
	 * Any failure that reaches the outer catch is logged with its stack trace and rethrown as a
	 * new JposException with JPOS_E_NOSERVICE and the original as cause, so callers only ever see
	 * that error code.
	 */
	@Override
	public final JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {

		String deviceServiceClassName = null;
		
		Class<?> deviceServiceClass = null;
		// The service class is resolved before any detection runs; any exception here aborts with
		// JPOS_E_NOSERVICE even if auto-detection could have found a printer.
		try {
			//fetch service class as configured in jpos.xml
			deviceServiceClassName = (String)jposEntry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);

			//load device service class from service config entry
			deviceServiceClass = Class.forName(deviceServiceClassName);
		}
		catch (Exception e) {
			String msg = "Could not create the service instance with logicalName=" + logicalName + ", deviceServiceClassName=" + deviceServiceClassName;
			throw new JposException (JposConst.JPOS_E_NOSERVICE, msg, e);
		}
		
		//'deviceCategory' is configurable in the jpos.xml
		String deviceCategory = (String)jposEntry.getPropertyValue("deviceCategory");
		//Use "deviceCategory.logicalName.DS" as base logger name and add an additional
		//sub-logger name in order to identify log output related to the device service layer
		String devServiceLoggerName = deviceCategory + "." + logicalName + ".DS";
		
		// For example, deviceCategory "FiscalPrinter" and logicalName "FP1" give
		// "FiscalPrinter.FP1.DS"; without a deviceCategory property the concatenation yields
		// "null.FP1.DS". The same name is passed to every printer constructor and to the tracer.
		final WNLogger devServiceLogger = WNLoggerFactory.getLogger(devServiceLoggerName, deviceServiceClass.getSimpleName());
		
		//cache and initialize EntryRegistry to give all OSServiceConfiguration's which need it their access
		if (jposServiceManager == null) {
			// Done only on the first call in the JVM; later calls reuse the cached manager and
			// skip re-registering the entry registry with OSServiceConfiguration.
			jposServiceManager = JposServiceLoader.getManager();
			OSServiceConfiguration.setEntryRegistry(jposServiceManager.getEntryRegistry());
		}

		JposServiceInstance result = null;
		
		//create Fiscal Printer instance
		try {
			boolean autoDetection = false;
			String autoDetectionStr = (String)jposEntry.getPropertyValue(CONF_AUTO_DETECTION);
			// Only a missing value or "ON" in any case enables detection; every other value, such
			// as "off" or "yes", disables it.
			if (autoDetectionStr==null || autoDetectionStr.equalsIgnoreCase("ON")) {
				autoDetection = true;
			}
			devServiceLogger.info("%s is confgured to %b", CONF_AUTO_DETECTION, autoDetection);
			WNFiscalPrinter fiscalPrinter = null;
			if (autoDetection) {
				// The detecter opens the same logical device itself, so it must be closed (finally
				// block below) before the returned service can claim it.
				PrinterTypeAutoDetecter pt = new PrinterTypeAutoDetecter(logicalName, devServiceLogger);
				try {
					pt.openFiscalPrinter();
					// Order matters: the device must be opened first, and the country is taken
					// from the firmware version, not from the printer type.
					PrinterType printerType = pt.detectPrinterType();
					FirmwareVersion fwVersion = pt.detectFirmwareVersion();
					Country fiscalCountry = fwVersion.country();
					devServiceLogger.info("PrinterTypeAutoDetect: printer type detected: " + printerType);
					devServiceLogger.info("PrinterTypeAutoDetect: fiscal country detected: " + fiscalCountry);
					devServiceLogger.info("PrinterTypeAutoDetect: fiscal firmware detected: " + fwVersion);
					// If either value is null no printer is built here and fiscalPrinter stays
					// null, so the configured service class is used below.
					if (printerType != null && fiscalCountry!= null) {
						//create printer instances of different type and country here:
						if (fiscalCountry == Country.Greece) {
							if (printerType == PrinterType.MF_EJ210 ) {
								fiscalPrinter = new WNFiscalPrinterGreeceEJ210(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_EJ320 ) {
								fiscalPrinter = new WNFiscalPrinterGreeceEJ320(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_ND77 ) {
								fiscalPrinter = new WNFiscalPrinterGreeceND77(fwVersion, devServiceLoggerName);
							}
							else {
								String msg = "PrinterTypeAutoDetect: unknown printer type for " + fiscalCountry + ": " + printerType;
								devServiceLogger.error(msg);
								throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
							}
						}
						else if (fiscalCountry == Country.Italy) {
							if (printerType == PrinterType.MF_THF ) {
								fiscalPrinter = new WNFiscalPrinterItalyTHF(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_EJ_THF ) {
								fiscalPrinter = new WNFiscalPrinterItalyEJTHF(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.TH230_MF ) {
								fiscalPrinter = new WNFiscalPrinterItalyTH230(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.FFC_TH230 ) {
								fiscalPrinter = new WNFiscalPrinterItalyFFCTH230(fwVersion, devServiceLoggerName);
							}
							else {
								String msg = "PrinterTypeAutoDetect: unknown printer type for " + fiscalCountry + ": " + printerType;
								devServiceLogger.error(msg);
								throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
							}
						}
						else if (fiscalCountry == Country.Hungary) {
							if (printerType == PrinterType.MF_EJ210 ) {
								fiscalPrinter = new WNFiscalPrinterHungaryTH210(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_EJ320 ) {
								fiscalPrinter = new WNFiscalPrinterHungaryTH320(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.FFC_TH230 ) {
								fiscalPrinter = new WNFiscalPrinterHungaryTH230(fwVersion, devServiceLoggerName);
							}
							else {
								String msg = "PrinterTypeAutoDetect: unknown printer type for " + fiscalCountry + ": " + printerType;
								devServiceLogger.error(msg);
								throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
							}
						}
						else if (fiscalCountry == Country.Bulgaria) {
							if (printerType == PrinterType.TH230_MF ) {
								fiscalPrinter = new WNFiscalPrinterBulgariaTH230(fwVersion, devServiceLoggerName);
							}
							else {
								String msg = "PrinterTypeAutoDetect: unknown printer type for " + fiscalCountry + ": " + printerType;
								devServiceLogger.error(msg);
								throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
							}
						}
						else if (fiscalCountry == Country.Romania) {
							if (printerType == PrinterType.FFC_TH230 ) {
								fiscalPrinter = new WNFiscalPrinterRomaniaTH230(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_THF ) {
								fiscalPrinter = new WNFiscalPrinterRomaniaTHF(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_ND77 ) {
								fiscalPrinter = new WNFiscalPrinterRomaniaND77(fwVersion, devServiceLoggerName);
							}
							else {
								String msg = "PrinterTypeAutoDetect: unknown printer type for " + fiscalCountry + ": " + printerType;
								devServiceLogger.error(msg);
								throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
							}
						}
						else if (fiscalCountry == Country.Turkey) {
							if (printerType == PrinterType.MF_EJ210 ) {
								fiscalPrinter = new WNFiscalPrinterTurkeyEJ210(fwVersion, devServiceLoggerName);
							}
							else if (printerType == PrinterType.MF_EJ320 ) {
								fiscalPrinter = new WNFiscalPrinterTurkeyEJ320(fwVersion, devServiceLoggerName);
							}
							else {
								String msg = "PrinterTypeAutoDetect: unknown printer type for " + fiscalCountry + ": " + printerType;
								devServiceLogger.error(msg);
								throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
							}
						}
						else {
							// The raw country code is logged in hexadecimal to help identify a
							// country the enum knows but this factory does not support.
							String msg = "PrinterTypeAutoDetect: unknown country: " + fiscalCountry + " (" + Integer.toHexString(fiscalCountry.code) + ")";
							devServiceLogger.error(msg);
							throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
						}
					}
				}
				catch (JposException e) {
					// Detection failures, including the unsupported country/type errors thrown
					// above, are only warned about; fiscalPrinter stays null and creation
					// continues with the configured class. Exceptions that are not JposException
					// are not caught here and go to the outer catch.
					devServiceLogger.warn("PrinterTypeAutoDetect: The printer type auto-detection has failed: %s", e.getMessage());
				}
				finally {
					try {
						// Runs on success and failure alike; an error while closing is logged but
						// does not stop creation.
						pt.closeFiscalPrinter();
					}
					catch (JposException e) {
						devServiceLogger.warn("JposException ignored thrown on close() at PrinterTypeAutoDetect - %s", e.getMessage());
					}
				}
			}
			
			// Reached when detection is disabled, failed, or returned null values.
			if (fiscalPrinter == null) {
				//check that the service class is configured first
				if (!jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
					String msg;
					if (autoDetection)
						msg = "The printer type auto detection has failed and the configuration for '" + logicalName + "' does not contain the '" + JposEntry.SERVICE_CLASS_PROP_NAME + "' property to proceed";
					else
						msg = "The printer type auto detection is disabled but the configuration for '" + logicalName + "' does not contain the '" + JposEntry.SERVICE_CLASS_PROP_NAME + "' property to proceed";
					devServiceLogger.error(msg);
					// This exception is caught by the outer catch, logged a second time and
					// rewrapped.
					throw new JposException(JposConst.JPOS_E_NOSERVICE, msg);				
				}
				
				else {
					// The configured class needs a public constructor taking exactly one String,
					// which receives the logger name; reflection errors end up in the outer catch.
					Constructor<?> declaredConstructor = deviceServiceClass.getConstructor(String.class);
					
					//instantiate a new WNFiscalPrinter instance with 'deviceCategory.logicalName.DS' as constructor param
					fiscalPrinter = (WNFiscalPrinter)declaredConstructor.newInstance(devServiceLoggerName);
				}
			}
			
			//check if log level has been set to debug and if so, instantiate instance of printer tracer
			if (devServiceLogger.isDebugEnabled()) {
				devServiceLogger.debug("trace is on for " + devServiceLoggerName + "." + fiscalPrinter.getClass().getSimpleName());
				// The tracer wraps the chosen printer, so callers receive the tracer rather than
				// the printer itself.
				result = new WNFiscalPrinterTracer(fiscalPrinter, devServiceLoggerName);
			}
			else {
				result = fiscalPrinter;
			}
		}
		catch (Exception e) {
			
			String msg = "Could not create the service instance with logicalName '" + logicalName + "'";
			devServiceLogger.error(msg);
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			devServiceLogger.error(sw.toString());
			throw new JposException (JposConst.JPOS_E_NOSERVICE, msg, e);
		}
		
		return result;
	}

	
	/**
	 * Builds a minimal command stack just for detection: a CmdCreator on the auto-detect command
	 * set, an MFC connection that reports status back to this listener, and a CmdProcessor whose
	 * JavaPOS events are discarded and whose error handling is disabled. Callers must call
	 * openFiscalPrinter before the detect methods and closeFiscalPrinter afterwards.
	 */
	private static class PrinterTypeAutoDetecter implements FiscalPrinterEventListener {
		
		private final CmdCreator cmdCreator;
		private final MFC mfc;
		private final CmdProcessor cmdProcessor;
		private final WNLogger logger;
		private PrinterTypeAutoDetecter(String logicalDeviceName, WNLogger logger) throws JposException {
			this.logger = logger;
			cmdCreator = new CmdCreator(CmdSet.createAutoDetectCmdSet()) {
				// No printer sequence creator is supplied; detection sends only the fixed commands
				// below.
				@Override protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() { return null; }
			};
			mfc = new MFC(logicalDeviceName, cmdCreator, this, this.logger);
		    cmdProcessor = new CmdProcessor(mfc,
		    		new EventCallbacks() {
						public void fireErrorEvent(ErrorEvent event) {	}
						public void fireOutputCompleteEvent(OutputCompleteEvent event) {	}
						public void fireDirectIOEvent(DirectIOEvent event) {	}
						public void fireDataEvent(DataEvent event) {	}
						public void fireStatusUpdateEvent(StatusUpdateEvent event) {	}
						public BaseControl getEventSource() { return null; }
		    },
		    this.logger)
		    {
		    	// These overrides skip the processor's post-output logic, error property updates
		    	// and answer checking, so the detect methods validate answers themselves by length
		    	// or parameter count.
		    	@Override void processAsyncOutputPostStageLogic(boolean errorHappend) {}
		    	@Override void setErrorProperties(int errorCode, JposException errorCausingJpe) {}
		    	@Override public void checkForError(List<MFC.Answer> answers) throws JposException {}
		    };
		}

		/**
		 * Claims with a timeout of 3000, then resets and enables the device; a failure in any step
		 * aborts detection with a JposException.
		 */
		void openFiscalPrinter() throws JposException {
			mfc.claim(3000);
			mfc.reset();
			mfc.enable();
		}

		/**
		 * close runs even if disable or release throws, so the device is not left open; the
		 * exception still propagates afterwards.
		 */
		void closeFiscalPrinter() throws JposException {
			try {
				mfc.disable();
				mfc.release();
			}
			finally {
				mfc.close();
			}
			// Pauses 100 ms after closing; an interrupt just ends the pause early and is
			// swallowed.
			try { Thread.sleep(100); } catch (InterruptedException ignored) { }
		}

		/**
		 * Fallback raw command used by detectPrinterType when the CmdCreator command fails; built
		 * once per detecter instance.
		 */
		EscSequence retrievePrinterTypeCmd = EscSequence.createEscSequence(
				"TEST_READ_MFMEM_0",
				new byte[]{0x1B, (byte)0x80, 0x6C, 0x6A,
						0x1B, (byte)0x81, 0x64, 0x63, 0x30,  // '0x30' == '0' as string command parameter (TEST_READ_MFMEM_0)
						0x1B, (byte)0x83,
						0x1B, (byte)0x2B, 0x09},
				true);

		/**
		 * @return the detected PrinterType
		 * @throws JposException
		 */
		private PrinterType detectPrinterType() throws JposException {
			// The first attempt uses the command from the auto-detect command set; any
			// JposException in this block, including the short-answer check, triggers one retry
			// with retrievePrinterTypeCmd. A failure of the retry propagates to createInstance.
			try {
				List<MFC.Answer> answerList = cmdProcessor.processSynchron(cmdCreator.createTEST_READ_MFMEM(0));
				MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "detectPrinterType(): printer type could not be read out");
				// An answer shorter than 23 is rejected; otherwise the byte at index 23 is mapped
				// to a PrinterType.
				if(answer.answerLength() < 23)
					throw new JposException(JposConst.JPOS_E_FAILURE, "detectPrinterType(): printer type could not be read out, unexpected answer received");
				return PrinterType.getPrinterTypeFromMFMEMByte( answer.answerByte(23) );
			}
			catch (JposException je) {
				logger.warn("could not retrieve printer using old TEST_READ_MFMEM FW command; going to use the new one");
				List<MFC.Answer> answerList = cmdProcessor.processSynchron(retrievePrinterTypeCmd);
				MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "detectPrinterType(): printer type could not be read out");
				if(answer.answerLength() < 23)
					throw new JposException(JposConst.JPOS_E_FAILURE, "detectPrinterType(): printer type could not be read out, unexpected answer received");
				return PrinterType.getPrinterTypeFromMFMEMByte( answer.answerByte(23) );
			}					
		}

		/**
		 * Fallback raw command used by detectFirmwareVersion when the CmdCreator version command
		 * fails.
		 */
		EscSequence retrieveFWVersionCmd = EscSequence.createEscSequence(
				"GET_FIRMWARE_VERSION",
				new byte[] { 0x1B, (byte)0x80, 0x77, 0x63,
						0x1B, (byte)0x83,
						0x1B, (byte)0x2B, 0x09 }, // '0x09' == \t as string command parameter (GET_FIRMWARE_VERSION)
				true);
		
		/**
		 * Tries the older version command first; any JposException in it, including a too-short
		 * answer, falls back to retrieveFWVersionCmd, whose failure propagates.
		 */
		private FirmwareVersion detectFirmwareVersion() throws JposException {
			try {
				List<MFC.Answer> answerList = cmdProcessor.processSynchron(cmdCreator.createTEST_GET_VERS());
				MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "detectFirmwareVersion(): firmware version could not be read out from MFC");
				if(answer.answerLength() < 10)
					throw new JposException(JposConst.JPOS_E_FAILURE, "detectFirmwareVersion(): firmware version could not be read out from MFC - wrong answer");
				// Needs an answer of length 10 or more; bytes 7, 9 and 8 are passed to the
				// constructor in that order.
				return new FirmwareVersion(answer.answerByte(7), answer.answerByte(9), answer.answerByte(8));
			}
			catch (JposException e) {
				logger.warn("could not retrieve firmware version using old TEST_GET_VERS FW command; going to use the new GET_FIRMWARE_VERSION");
				List<MFC.Answer> answerList = cmdProcessor.processSynchron(retrieveFWVersionCmd);
				MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "detectFirmwareVersion(): firmware version could not be read out from MFC");
				if(!answer.hasParameters() || answer.parameterCount()<1)
					throw new JposException(JposConst.JPOS_E_FAILURE, "detectFirmwareVersion(): firmware version could not be read out from MFC - wrong answer");
				// The newer command returns the version as its first parameter, so at least one
				// parameter is required.
				return new FirmwareVersion(answer.parameter(0));
			}
		}

		/**
		 * Status callbacks from MFC are only logged at debug level; detection does not act on
		 * them.
		 */
		@Override
		public void fiscalStatusChanged(MFC.FiscalStatus newFiscalStatus) {
			logger.debug("PrinterTypeAutoDetecter: fiscal status received: " + newFiscalStatus);
		}

		@Override
		public void printerStatusChanged(MFC.PrinterStatus newPrinterStatus) {
			logger.debug("PrinterTypeAutoDetecter: printer status received: " + newPrinterStatus);
		}

		@Override
		public void fiscalErrorOccured(int mfErrorCode) {
			// Code 0 is not logged; any other code is logged as its text from
			// WNFiscalPrinter.mfErrorString.
			if (mfErrorCode != 0) {
				logger.debug("PrinterTypeAutoDetecter: fiscal error occured: %s"
						, WNFiscalPrinter.mfErrorString(mfErrorCode));
			}
		}
		
	}
}
