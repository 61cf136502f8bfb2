package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * model specific implementation of {@link DocStation} interface for models supporting a document station as a further device
 *
 */
public abstract class DocStationEJ320 extends DocStationBase {

    /** ctor */
    protected DocStationEJ320(CmdProcessor cmdProcessor, WNLogger logger) {
        super(cmdProcessor, logger);
    }

    @Override
    protected DocStationCmdCreator docStationCmdCreator()  {
        return docStationCmdCreatorEJ320();
    }

    /**
     * creates and returns a EJ 320 specific {@code DocStationCmdCreatorEJ320}
     * @return command creator specific to EJ320 printers
     */
    protected abstract DocStationCmdCreatorEJ320 docStationCmdCreatorEJ320();


    // ************************  insertion

    @Override
    public void beginInsertion(final int timeout) throws JposException {
        // set paper waiting time
        cmdProcessor.processWithoutSynchonization(
                docStationCmdCreatorEJ320().createDOC_SLIP_PAPER_WAITING_TIME(configuredDocWaitBeforeStart / 100));

        // open jaws
        cmdProcessor.processWithoutSynchonization(docStationCmdCreatorEJ320().createOPEN_JAWS());
        int logicalTimeout = timeout;

        int minSleepTime = 100;
        insertionModeEnabled = true;

        // wait for the insertion
        if (logicalTimeout != 0) {
            // cycling here because we detect the insertion by position sensor
            final ExpirationTimer timeoutTimer = new ExpirationTimer(logicalTimeout);
            final ExpirationTimer waitDocStartTimer = new ExpirationTimer(configuredDocWaitBeforeStart);
            if (logicalTimeout != JposConst.JPOS_FOREVER)
                timeoutTimer.start();
            do {
                // wait until the document position sensor returns true
                while (!cmdProcessor.mfc().printerStatus().docInserted() &&
                        !timeoutTimer.expired() && !isErrorState(cmdProcessor.mfc().printerStatus())) {
                    try {
                        Thread.sleep(minSleepTime);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
                minSleepTime = 100;
                // wait a little bit and then double check whether the document is still inserted or not
                waitDocStartTimer.reset();
                waitDocStartTimer.start();
                while (!waitDocStartTimer.expired() && cmdProcessor.mfc().printerStatus().docInserted() &&
                        !isErrorState(cmdProcessor.mfc().printerStatus())) {
                    try {
                        Thread.sleep(minSleepTime);
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
            } while (!timeoutTimer.expired() && !cmdProcessor.mfc().printerStatus().docInserted() &&
                    !isErrorState(cmdProcessor.mfc().printerStatus()));

            if (!cmdProcessor.mfc().printerStatus().docInserted())
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "beginInsertion(): timeout or error on document insertion");
        }
    }


    @Override
    public void endInsertion() throws JposException {
        // check if the printer is actually in an insertion mode
        if (!insertionModeEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): fiscal printer is not in the insertion mode");

        // check if there is a document present (by insertion sensor!)
        if (!cmdProcessor.mfc().printerStatus().docInserted()) { // we have to cancel the insertion on the mfc side as well
            insertionModeEnabled = false;

            cmdProcessor.processWithoutSynchonization(docStationCmdCreatorEJ320().createDOC_CANCEL_WAITING());

            final long minSleepTime = 100;
            int tries = 10;
            while ((cmdProcessor.mfc().printerStatus().docSelected() &&
                    !isErrorState(cmdProcessor.mfc().printerStatus()) && (tries > 0))) {
                try {
                    Thread.sleep(minSleepTime);
                } catch (InterruptedException e) {
                    // nothing to do
                }
                tries--;
            }
            if (!cmdProcessor.mfc().printerStatus().docInserted())
                throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_SLP_EMPTY,
                        "endInsertion(): no document was inserted");

            // evaluate jaw closed
            if (cmdProcessor.mfc().printerStatus().coverOpened())
                throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_COVER_OPEN,
                        "endInsertion(): cover was opened during insertion mode");

            if (cmdProcessor.mfc().printerStatus().docSelected())
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "endInsertion(): document station could not be deselected");
            else {
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "endInsertion(): no document inserted");
            }
        } else {
            cmdProcessor.processSynchron(docStationCmdCreator().createDOC_SELECT_STATION());

            //wait until the printer returns that the paper could be printed on
            int tries = 10;
            final long minSleepTime = 100;
            while ((!cmdProcessor.mfc().printerStatus().docPossibleToPrint() && tries > 0)) {
                try {
                    Thread.sleep(minSleepTime);
                } catch (InterruptedException e) {
                    // nothing to do
                }
                tries--;
            }
            if (!cmdProcessor.mfc().printerStatus().docPossibleToPrint())
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "endInsertion(): document station not ready for printing");
        }
        insertionModeEnabled = false;
    }


    // ************************  fiscal documents

    @Override
    public void printFiscalDocumentLine(final String documentLine) throws JposException {
        // default implementation just prints the line
        cmdProcessor.process(preparePrintFiscalDocumentLineCmds(documentLine));
    }

}
