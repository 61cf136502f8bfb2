/*
 * Drives the electronic journal across a fiscal day, leaving the device-specific work to
 * subclasses through the abstract hooks and ejCmdCreator(). loadConfiguration() sets the target
 * directory and the configured deferral, and beginFiscalDay() clears the per-day state.
 * updateEJContent() builds the day's EJ file once from the queried EOD number and then updates it
 * on each call; endFiscalDay() completes and verifies that file. The shared fields ejFile,
 * currentEODNumber and deferEJReadOutToZReport link these steps: once deferral is set, updates
 * stop until the next beginFiscalDay(), and endFiscalDay() then rebuilds the file after resetting
 * the read state.
 */
package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

public abstract class ElectronicJournalBase implements ElectronicJournal {

  protected final WNLogger logger;

  /**
   * Null if the EJFilesDir configuration key is not present.
   */
  protected File configuredEJFilesDirectory = null;

  /**
   * Set from the configuration only; unlike deferEJReadOutToZReport it survives beginFiscalDay()
   * and forces deferral again on every update and day end.
   */
  protected boolean configuredEJReadOutDeferredToZReport = false;

  private static final String CONF_KEY_EJ_FILES_DIR = "EJFilesDir";
  private static final String CONF_KEY_EJ_READ_OUT_DEFERRED = "EJReadOutDeferredToZReport";
  protected final CmdProcessor cmdProcessor;
  private FirmwareVersion firmwareVersion;

  /**
   * EJ file of the current fiscal day. Is set to null at the beginning of a fiscal day and built
   * when EJ content is read out or the fiscal day ends.
   */
  protected File ejFile = null;

  /**
   * EOD number last returned by queryCurrentEODNumber(); cleared when a fiscal day begins.
   */
  protected String currentEODNumber = null;

  /**
   * Per-day flag: while true, updateEJContent() only logs, and endFiscalDay() rebuilds the EJ file
   * after resetEJFileReading().
   */
  protected boolean deferEJReadOutToZReport = false;

  public ElectronicJournalBase(CmdProcessor cmdProcessor, WNLogger logger) {
    this.cmdProcessor = cmdProcessor;
    this.logger = logger;
  }

  public FirmwareVersion firmwareVersion() {
    return firmwareVersion;
  }

  public void setFirmwareVersion(FirmwareVersion firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
    String configValue = serviceConfiguration.getValue(CONF_KEY_EJ_FILES_DIR);
    if (configValue != null) {
      configValue = configValue.trim();
      // A trailing '*' or '|' asks for a fresh subdirectory. The marker is dropped and a
      // separator, the logical name and a timestamp are appended, so 'ej*' with logical name FP
      // becomes 'ej' + separator + 'FP_yyyy-MM-dd_hh-mm-ss-S', filled in with the current time.
      // With '|', the directory is registered for deletion on exit, but only if mkdirs() created
      // it.
      if (configValue.endsWith("*") || configValue.endsWith("|")) {
        char lastChar = configValue.charAt(configValue.length() - 1);
        configValue = configValue.substring(0, configValue.length() - 1);
        DateFormat dfmt = new SimpleDateFormat("_yyyy-MM-dd_hh-mm-ss-S");
        configValue += File.separator + serviceConfiguration.getJposEntry().getLogicalName() + dfmt.format(new Date());
        logger.info("INFO: EJ files will be written to %s", configValue);
        File dir = new File(configValue);
        if (!dir.exists()) {
          if (!dir.mkdirs()) {
            logger.warn("WARNING: directory or one of its ancestor directories could not be created: %s", configValue);
          } else {
            if (lastChar == '|') {
              dir.deleteOnExit();
              logger.warn("directory will be deleted on exit: %s", configValue);
            }
          }
        }
      }
      configuredEJFilesDirectory = new File(configValue);
    } else {
      configuredEJFilesDirectory = null;
    }
    if (configuredEJFilesDirectory == null) {
      logger.warn("%s is not configured", CONF_KEY_EJ_FILES_DIR);
    } else {
      logger.info(CONF_KEY_EJ_FILES_DIR + " is configured to '" + configuredEJFilesDirectory + "'");
      // A missing or read-only directory is only logged; the path stays configured.
      if (!configuredEJFilesDirectory.isDirectory() || !configuredEJFilesDirectory.canWrite()) {
        logger.warn("WARNING: " + configuredEJFilesDirectory + " does not exist or is not writable");
      }
    }

    configValue = serviceConfiguration.getValue(CONF_KEY_EJ_READ_OUT_DEFERRED);
    if (configValue == null) {
      configuredEJReadOutDeferredToZReport = false;
    } else {
      // Only 'YES' in any letter case enables deferral: 'yes' gives true, while 'true' or '1' give
      // false.
      if (configValue.compareToIgnoreCase("YES") == 0) {
        configuredEJReadOutDeferredToZReport = true;
      } else {
        configuredEJReadOutDeferredToZReport = false;
      }
    }
    logger.info("%s is configured to %b", CONF_KEY_EJ_READ_OUT_DEFERRED, configuredEJReadOutDeferredToZReport);
  }

  public void initializePropertiesOnDeviceEnable() {
    if (cmdProcessor.mfc().fiscalStatus().dayOpened()) {
      // fiscal day is already open: read out the EJ during the Z report
      deferEJReadOutToZReport = true;
      logger.debug("EJ read out deferred to Z Report because DS has been started during an already opened fiscal day");
    }
  }

  public void beginFiscalDay() {
    ejFile = null;
    currentEODNumber = null;
    deferEJReadOutToZReport = false;
    // Also resets the subclass's read state, so the next updateEJContent() builds a new file for
    // the new EOD number.
    resetEJFileReading();
    logger.debug("resetOnDayBegin()");
  }

  public final void updateEJContent() {

    if (configuredEJReadOutDeferredToZReport) {
      deferEJReadOutToZReport = true;
    }

    try {
      if (!deferEJReadOutToZReport) {
        // The file is built only once per day; later calls just pass it to updateEJFile().
        if (ejFile == null) {
          currentEODNumber = queryCurrentEODNumber();
          ejFile = buildEJFile(currentEODNumber);
          if (ejFile == null) {
            logger.debug("updateEJContent(): building EJ file failed");
          } else {
            logger.debug("updateEJContent(): EJ file is " + ejFile);
          }
        }

        // A failed build turns on deferral for the rest of the day, so each later call goes
        // straight to the debug log.
        if (ejFile == null) {
          deferEJReadOutToZReport = true;
          logger.error("updateEJContent(): EJ read out deferred to ZReport");
        } else {
          updateEJFile(ejFile);
        }
      } else {
        logger.debug("EJ read out deferred to ZReport");
      }

    } catch (JposException e) {
      // A JposException from queryCurrentEODNumber() or updateEJFile() is turned into deferral
      // here, leaving the read-out to endFiscalDay().
      deferEJReadOutToZReport = true;
      logger.error("updateEJContent(): EJ read out failed: %s", e.getMessage());
      logger.error("updateEJContent(): EJ read out deferred to ZReport");
    }
  }

  public void endFiscalDay() throws JposException {

    if (configuredEJReadOutDeferredToZReport) {
      deferEJReadOutToZReport = true;
    }

    // A deferred or never-built file is rebuilt: the read state is reset first, then the EOD
    // number is queried again rather than reusing the cached one.
    if (deferEJReadOutToZReport || (ejFile == null)) {
      resetEJFileReading();
      currentEODNumber = queryCurrentEODNumber();
      ejFile = buildEJFile(currentEODNumber);
      if (ejFile == null) {
        logger.error("endFiscalDay(): building EJ file failed");
      } else {
        logger.debug("endFiscalDay(): EJ file is " + ejFile);
      }
    }

    if (ejFile == null) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "endFiscalDay(): EJ content read out failed due to EJ host file name could not be built");
    }

    // Completion runs before verification, and neither is reached without a built file.
    completeEJFile(ejFile);
    verifyEJFile(ejFile);
  }

  abstract protected EJCmdCreator ejCmdCreator();

  /**
   * Parses the first answer parameter as a long, so '1048576' gives 1048576; a missing parameter
   * or a non-numeric value such as '12kB' ends in the JPOS_E_FAILURE exception.
   */
  public final long getFreeSpace() throws JposException {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator().createEJ_GET_FREE_SPACE());
    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "directIO(EJ_GET_FREE_SPACE) failed");
    if ((answer.hasParameters()) && (answer.parameterCount() >= 1)) {
      try {
        return Long.parseLong(answer.parameter(0));
      } catch (NumberFormatException e) {
      }
    }
    throw new JposException(JposConst.JPOS_E_FAILURE, "getFreeSpace(): wrong ESCs answer received");
  }

  /**
   * Same parsing as getFreeSpace(), applied to the EJ_GET_SIZE answer.
   */
  public final long getMediumSize() throws JposException {
    List<MFC.Answer> answerList = cmdProcessor.processSynchronWithoutErrorCheck(ejCmdCreator().createEJ_GET_SIZE());
    MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "directIO(EJ_GET_SIZE) failed");
    if ((answer.hasParameters()) && (answer.parameterCount() >= 1)) {
      try {
        return Long.parseLong(answer.parameter(0));
      } catch (NumberFormatException e) {
      }
    }
    throw new JposException(JposConst.JPOS_E_FAILURE, "getMediumSize(): wrong ESCs answer received");
  }

  protected abstract File buildEJFile(String EODNumber);

  protected abstract void completeEJFile(File file) throws JposException;

  protected abstract void updateEJFile(File ejFile) throws JposException;

  protected abstract void verifyEJFile(File ejFile) throws JposException;

  protected abstract void resetEJFileReading();

  protected abstract String queryCurrentEODNumber() throws JposException;

  /**
   * Builds the file for the EOD number queried now, without storing it in ejFile or
   * currentEODNumber; the result is null if the subclass cannot build it.
   */
  public File actualEJFile() throws JposException {
    return buildEJFile(queryCurrentEODNumber());
  }

  public boolean supportsLastReceiptReprinting() {
    return false;
  }

  /**
   * Default that matches supportsLastReceiptReprinting() returning false: every call is logged and
   * fails with JPOS_E_FAILURE.
   */
  @Override
  public void reprintLastReceipt(int lastFiscalReceiptType) throws JposException {
    String errMsg = "reprinting of last fiscal receipt is not supported.";
    logger.error(errMsg);
    throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
  }
}
