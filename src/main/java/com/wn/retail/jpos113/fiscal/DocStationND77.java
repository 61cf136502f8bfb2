package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * model specific implementation of {@link DocStation} interface for models supporting a document station as a further device
 *
 */
public abstract class DocStationND77 extends DocStationBase {

    /** ctor */
    protected DocStationND77(CmdProcessor cmdProcessor, WNLogger logger) {
        super(cmdProcessor, logger);
    }

    protected DocStationCmdCreator docStationCmdCreator()  {
        return docStationCmdCreatorND77();
    }

    /**
     * creates and returns a ND77 specific {@code DocStationCmdCreatorND77}
     * @return command creator specific to ND77 printers
     */
    protected abstract DocStationCmdCreatorND77 docStationCmdCreatorND77();



    // ************************  insertion

    @Override
    public final void beginInsertion(final int timeout) throws JposException {
        // set document waiting time
        cmdProcessor.processWithoutSynchonization(
                docStationCmdCreatorND77().createDOC_SLIP_PAPER_WAITING_TIME(configuredDocWaitBeforeStart / 100)); // ND77 waiting time unit is 100ms

        // select document station
        cmdProcessor.processWithoutSynchonization(docStationCmdCreator().createDOC_SELECT_STATION());

        // wait for 1 second until the document station is selected
        int logicalTimeout = timeout;
        int tries = 10;
        long minSleepTime = 100;
        while ((!cmdProcessor.mfc().printerStatus().docSelected() &&
                !isErrorState(cmdProcessor.mfc().printerStatus()) && (tries > 0))) {
            try {
                Thread.sleep(minSleepTime);
            } catch (InterruptedException e) {
                // nothing to do
            }
            tries--;
        }
        if (!cmdProcessor.mfc().printerStatus().docSelected() || isErrorState(cmdProcessor.mfc().printerStatus()))
            throw new JposException(JposConst.JPOS_E_FAILURE, "beginInsertion(): document station could not be selected");

        insertionModeEnabled = true;

        // short delay after the document station has been selected
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // nothing to do
        }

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
    public final void endInsertion() throws JposException {
        // check if the printer is actually in an insertion mode
        if (!insertionModeEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "endInsertion(): fiscal printer is not in the insertion mode");

        // check if there is a document present (by insertion sensor!)
        if (!cmdProcessor.mfc().printerStatus().docInserted()) { // We have to cancel the insertion on the mfc side as well
            insertionModeEnabled = false;

            cmdProcessor.processWithoutSynchonization(docStationCmdCreatorND77().createDOC_CANCEL_WAITING());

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

            // evaluate jaws closed
            if (cmdProcessor.mfc().printerStatus().coverOpened())
                throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_COVER_OPEN,
                        "endInsertion(): cover was opened during insertion mode");

            if (cmdProcessor.mfc().printerStatus().docSelected())
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "endInsertion(): document station could not be deselected");
            else
                throw new JposException(JposConst.JPOS_E_FAILURE,
                        "endInsertion(): error on canceling document waiting");

        } else {
            // evaluate docPossibleToPrint status bit to verify we can print
            int tries = 20;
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


    // ************************  removal

    @Override
    public final void beginRemoval(final int timeout) throws JposException {
        // We don't actually remove the document, instead we make a form feed
        cmdProcessor.processWithoutSynchonization(docStationCmdCreator().createDOC_FORM_FEED());

        removalModeEnabled = true;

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
            } while ((cmdProcessor.mfc().printerStatus().docPresent() || cmdProcessor.mfc().printerStatus().docSelected()) &&
                    !timeoutTimer.expired() && !isErrorState(cmdProcessor.mfc().printerStatus()));

            // check for time out
            if (cmdProcessor.mfc().printerStatus().docPresent() || cmdProcessor.mfc().printerStatus().docSelected())
                throw new JposException(JposConst.JPOS_E_TIMEOUT, "beginRemoval(): document still present");

            // check for error
            if (isErrorState(cmdProcessor.mfc().printerStatus()))
                throw new JposException(JposConst.JPOS_E_FAILURE, "beginRemoval(): printer is in error condition");
        }
    }

}
