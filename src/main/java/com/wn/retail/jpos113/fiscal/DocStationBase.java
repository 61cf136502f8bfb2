package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

/**
 *	generic base implementation of {@code DocStation} and common functionality
 *
 */
public abstract  class DocStationBase implements DocStation {
    /** logging utility */
    protected final WNLogger logger;
    /** command processor */
    protected final CmdProcessor cmdProcessor;


    /** firmwareversion of the attached printer. null, if not yet determined */
    private FirmwareVersion firmwareVersion;

    /**
     * contains whether {@code beginInsertion(int)} was successfully called and the fiscal printer is in insertion mode.
     * This flag is used by {@code endInsertion()} to determine if
     * the fiscal printer is in insertion mode or not. A service reset will reset the flag (see {@link #reset()}).
     */
    protected boolean insertionModeEnabled = false;

    /**
     * contains whether {@link #beginRemoval(int)} was successfully called and the fiscal printer is in removal mode.
     * This flag is used by {@link #endRemoval()} to determine if
     * the fiscal printer is in removal mode or not. A service reset will reset the flag (see {@link #reset()}).
     */
    protected boolean removalModeEnabled = false;

    /**
     * ctor
     * @param cmdProcessor
     * @param logger to be used
     */
    DocStationBase(CmdProcessor cmdProcessor, WNLogger logger) {
        this.cmdProcessor = cmdProcessor;
        this.logger = logger;
    }

    /**
     * @return the firmwareversion of the attached printer firmware. null, if not yet determined
     */
    public FirmwareVersion firmwareVersion() {
        return firmwareVersion;
    }

    /** setter */
    public void setFirmwareVersion(FirmwareVersion firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    // ************************  configuration

    private final static String CONF_KEY_DOC_WAIT_START = "DocWaitBeforeStart";
    /** default for the time, the service waits after detecting the inserted or removed document before retrieving the {@link MFC.PrinterStatus} the next time */
    private final static int DEFAULT_DOC_WAIT_START = 500; // ms

    /** configured waiting time on document start */
    protected int configuredDocWaitBeforeStart;

    /**
     * loads the configuration for this printer
     * @param serviceConfiguration to get the configuration from
     */
    public void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
        final String configValue = serviceConfiguration.getValue(CONF_KEY_DOC_WAIT_START);
        if (configValue != null) {
            try {
                configuredDocWaitBeforeStart = Integer.parseInt(configValue);
            } catch (NumberFormatException e) {
                configuredDocWaitBeforeStart = DEFAULT_DOC_WAIT_START;
            }
        } else
            configuredDocWaitBeforeStart = DEFAULT_DOC_WAIT_START;

        logger.info("%s is configured to %d", new Object[]{CONF_KEY_DOC_WAIT_START, Integer.valueOf(configuredDocWaitBeforeStart)});
    }


    // ************************  removal

    @Override
    public void beginRemoval(final int timeout) throws JposException {
        cmdProcessor.processWithoutSynchonization(docStationCmdCreator().createDOC_FORM_FEED());

        removalModeEnabled = true;

        //todo abstract getStatus() and isErrorCode() in PrinterStatus
        // wait for the removal
        if (timeout != 0) {
            final ExpirationTimer timeoutTimer = new ExpirationTimer(timeout);
            final int minSleepTime = 100;
            if (timeout != JposConst.JPOS_FOREVER)
                timeoutTimer.start();
            do {
                try {
                    Thread.sleep(minSleepTime);
                } catch (InterruptedException e) {
                    // nothing to do
                }
            } while (cmdProcessor.mfc().printerStatus().docPresent() &&
                    !timeoutTimer.expired() && !isErrorState(cmdProcessor.mfc().printerStatus()));

            // check for time out
            if (cmdProcessor.mfc().printerStatus().docPresent())
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "beginRemoval(): document still present");

            // check for error
            if (isErrorState(cmdProcessor.mfc().printerStatus()))
                throw new JposException(JposConst.JPOS_E_FAILURE, "beginRemoval(): printer is in error condition");
        }
    }

    /**
     * creates and returns a command creator specific for the concrete {@code DocStation}
     * @return {@code DocStationCmdCreator}
     */
    protected abstract DocStationCmdCreator docStationCmdCreator();

    /**
     * @param printerStatus to be analyzed
     * @return true for an error state of the printer
     */
    protected boolean isErrorState(final MFC.PrinterStatus printerStatus) {
        return printerStatus.offline() || printerStatus.mechanicalError() ||
                printerStatus.recoverableError() || printerStatus.unrecoverableError();
    }

    @Override
    public void endRemoval() throws JposException {
        // check if the printer is actually in the removal mode
        if (!removalModeEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "endRemoval(): fiscal printer is not in the removal mode");

        // check if there is no document present (by print position sensor)

        if(cmdProcessor.mfc().printerStatus().docPresent())
            throw new JposException(JposConst.JPOS_E_EXTENDED,
                    205, "endRemoval(): document is still present");
    }


    @Override
    public void reset() {
        removalModeEnabled = insertionModeEnabled = false;
    }

    // ************************  fiscal documents

    @Override
    public boolean supportsFiscalDocuments() {
        return true;
    }


    @Override
    public void beginFiscalDocument(long mfcDocumentAmount, int fiscalReceiptType) throws JposException {
        cmdProcessor.processSynchron(prepareBeginFiscalDocCmds(mfcDocumentAmount, fiscalReceiptType));
    }

    /**
     * creates the escape sequences for the {@link #beginFiscalDocument(long, int)} command
     * @param mfcDocumentAmount the document amount in MFC specific format
     * @param fiscalReceiptType the desired document type
     * @return escape sequence
     */
    protected abstract List<EscSequence> prepareBeginFiscalDocCmds(long mfcDocumentAmount, int fiscalReceiptType);


    @Override
    public void endFiscalDocument() throws JposException {
        cmdProcessor.processSynchron(prepareEndFiscalDocCmds());
    }

    /**
     * creates the escape sequences for the {@link #endFiscalDocument()} command
     * @return escape sequence
     */
    protected abstract List<EscSequence> prepareEndFiscalDocCmds();


    @Override
    public void printFiscalDocumentLine(final String documentLine) throws JposException {
        if (cmdProcessor.mfc().printerStatus().docPossibleToPrint())
            cmdProcessor.process(preparePrintFiscalDocumentLineCmds(documentLine));
        else
            throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_SLP_EMPTY,
                    "printFiscalDocumentLine(): fiscal printer is not ready to print on document station");
    }

    /**
     * creates the escape sequences for the {@link #printFiscalDocumentLine(String)} command
     * @param documentLine to print
     * @return escape sequence
     */
    protected abstract List<EscSequence> preparePrintFiscalDocumentLineCmds(final String documentLine);


}
