package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.ArrayList;
import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Sends printer commands. They are executed in sequence, either synchronous or asynchronous.
 * <p>Asynchronous execution stops an any error.
 * In this case, an error event is send (from a background thread) and the execution of the current job and all further
 * jobs is stopped until the arrival of a continue execution or a clear command.
 * In case of a clear command, all jobs in the waiting queue are deleted.
 */
public abstract class CmdProcessor {

    /**
     * Milliseconds refineJposException sleeps, only after the printer has answered as alive and
     * before the timeout mapping runs. The status it maps is read by the caller before the sleep.
     */
    private static final int WAT_ON_ERROR_ASB = 300;

    /**
     * Shared instance returned by execute() for a null or empty command list. Callers must not add
     * to it, because every such call gets the same object.
     */
    private static final List<MFC.Answer> EMPTY_LIST = new ArrayList<MFC.Answer>(0);

    private final MFC mfc;

    private final WNLogger logger;

    /**
     * Starts closed. Synchronous execution moves it BUSY then IDLE. Enqueuing an async job sets
     * BUSY, and it returns to IDLE only once the job queue is empty.
     */
    private final State state = new State(JposConst.JPOS_S_CLOSED);

    private boolean asyncMode = false;

    /**
     * Consumed once: the async processor clears it when it fires the FPTR_SUE_IDLE status update.
     */
    private boolean flagWhenIdle = false;

    /**
     * Pre-incremented for each async job, so after startProcessor() the first job gets 1 and
     * getOutputID() returns the id of the last enqueued job.
     */
    private int outputID = 0;

    /**
     * While true, the event queue holds events back (pauseDequeing), and a pending error event
     * keeps the async thread waiting in fireErrorEvent.
     */
    private boolean freezeEvents = false;

    static final String CONF_KEY_HW_CMD_BUFFERING = "HWCommandBuffering";

    CmdProcessor(MFC mfc, EventCallbacks callbacks, WNLogger logger) {
        this.mfc = mfc;
        this.callbacks = callbacks;
        this.logger = logger;
    }

    /**
     * When true, an async job whose last command expects no answer is not followed by
     * performSynchronization.
     */
    private boolean configuredHWCmdBuffering = false;

    /**
     * Only the value "ON" (any case) enables buffering. A missing or other value disables it, and
     * each call resets it first.
     */
    protected void loadConfiguration(OSServiceConfiguration serviceConfiguration) {
        logger.debug("CmdProcessor.loadConfiguration()");
        String configValue = serviceConfiguration.getValue(CONF_KEY_HW_CMD_BUFFERING);
        configuredHWCmdBuffering = false;
        if (configValue != null) {
            if (configValue.compareToIgnoreCase("ON") == 0) {
                configuredHWCmdBuffering = true;
            }
        }
        logger.info("%s is configured to %b", new Object[]{CONF_KEY_HW_CMD_BUFFERING, configuredHWCmdBuffering});
        logger.debug("CmdProcessor.loadConfiguration() returns.");
    }

    public final MFC mfc() {
        return mfc;
    }

    public final State getState() {
        return state;
    }

    public final boolean getAsyncMode() {
        return asyncMode;
    }

    public final boolean getFlagWhenIdle() {
        return flagWhenIdle;
    }

    public final int getOutputID() {
        return outputID;
    }

    public final boolean getFreezeEvents() {
        return freezeEvents;
    }

    public final void setAsyncMode(boolean asyncMode) {
        this.asyncMode = asyncMode;
    }

    public final void setFlagWhenIdle(boolean flagWhenIdle) {
        this.flagWhenIdle = flagWhenIdle;
    }

    private final void init() {
        asyncMode = false;
        flagWhenIdle = false;
        outputID = 0;
    }

    public final void setFreezeEvents(boolean freezeEvents) {
        this.freezeEvents = freezeEvents;
    }

    /**
     * Event queue first: clearEventQueue raises stopEventDelivery, so a job still running stops
     * retrying and fires nothing before its queue is emptied.
     */
    public final void resetProcessor() {
        clearEventQueue();
        clearCmdQueue();
    }

    /**
     * init() resets async mode, FlagWhenIdle and the output id before the background threads
     * start.
     */
    public final void startProcessor() {
        init();
        asynchronCmdProcessor.startProcessor();
        eventQueue.startProcessor();
    }

    public final void stopProcessor() {
        asynchronCmdProcessor.stopProcessor();
        eventQueue.stopProcessor();
    }

    public final void clearCmdQueue() {
        asynchronCmdProcessor.clearQueue();
    }

    /**
     * Setting stopEventDelivery makes the running async job leave its retry loop and skip its
     * error, output complete and idle events. The flag drops again when that job ends or a new job
     * is enqueued.
     */
    public final void clearEventQueue() {
        asynchronCmdProcessor.stopEventDelivery();
        eventQueue.clearQueue();
    }

    public final void clearEventQueue(QueueBackgroundProcessor.Selector selector) {
        asynchronCmdProcessor.stopEventDelivery();
        eventQueue.clearQueue(selector);
    }

    /**
     * Executes the list of commands contained in @param commands.
     *
     * @param commands (should contain no null reference)
     * @return a list of answer, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    private final List<MFC.Answer> processSynchron(List<EscSequence> commands, boolean checkForError) throws JposException {
        List<MFC.Answer> answerList = executeSynchron(commands);
        if (checkForError) {
            checkForError(answerList);
        }
        return answerList;
    }

    /**
     * Checks the answers (n parameter) for the need of throwing a JposException to represent the situation,
     * which is included in this parameter.
     *
     * @param answers List of answers (can be null) which are checked to detect PSPErrors.
     * @throws JposException
     */
    public abstract void checkForError(List<MFC.Answer> answers) throws JposException;

    /**
     * Executes the single command contained in @param command.
     *
     * @param command
     * @return a list of answers, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    private final List<MFC.Answer> processSynchron(EscSequence command, boolean checkForError) throws JposException {
        List<EscSequence> commandList = new ArrayList<EscSequence>(1);
        commandList.clear();
        commandList.add(command);
        return processSynchron(commandList, checkForError);
    }

    /**
     * Async: returns at once, and errors reach the application as ErrorEvents, not as exceptions.
     * Sync: answers are discarded and errors are thrown.
     */
    public final void process(List<EscSequence> commands) throws JposException {
        if (asyncMode) {
            asynchronCmdProcessor.execute(commands, ++outputID);
        } else {
            processSynchron(commands, true);
        }
    }

    /**
     * Executes the list of commands contained in @param commands.
     *
     * @param commands
     * @return a list of answers, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    public final List<MFC.Answer> processSynchron(List<EscSequence> commands) throws JposException {
        return processSynchron(commands, true);
    }

    /**
     * Executes the single command contained in @param command.
     *
     * @param command
     * @return a list of answers, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    public final List<MFC.Answer> processSynchron(EscSequence command) throws JposException {
        return processSynchron(command, true);
    }

    /**
     * Executes in a synchron way the single command contained in @param command, without performing
     * any synchronization. The answers are checked for errors.
     *
     * @param command (should contain no null reference)
     * @return a list of answers, never null. In case of no answer an empty list is returned.
     * @throws JposException
     */
    final List<MFC.Answer> processWithoutSynchonization(EscSequence command) throws JposException {
        List<EscSequence> commands = new ArrayList<EscSequence>(1);
        commands.clear();
        commands.add(command);
        List<MFC.Answer> answerList = execute(commands, false);
        checkForError(answerList);
        return answerList;
    }

    /**
     * Executes the list of commands contained in @param commands.
     * No error check is done.
     *
     * @param commands
     * @return a list of answers, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    public final List<MFC.Answer> processSynchronWithoutErrorCheck(List<EscSequence> commands) throws JposException {
        return processSynchron(commands, false);
    }

    /**
     * Executes the single command contained in @param command.
     * No error check is done.
     *
     * @param command (should contain no null reference)
     * @return a list of answers, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    public final List<MFC.Answer> processSynchronWithoutErrorCheck(EscSequence command) throws JposException {
        return processSynchron(command, false);
    }

    private final List<MFC.Answer> executeSynchron(List<EscSequence> commands) throws JposException {
        return execute(commands, true);
    }

    /**
     * Executes the list of commands contained in @param commands.
     *
     * @param commands
     * @return a list of answers, never null. In case of no answer an empty list is returned. A receipt complete answer is not part of the list.
     * @throws JposException
     */
    private final List<MFC.Answer> execute(List<EscSequence> commands, boolean synchron) throws JposException {
        // Returns before setBusy, so a null or empty list never changes the state and never throws
        // busy.
        if (commands == null || commands.size() == 0) {
            logger.debug("execute(): parameter 'commandList' is null or an empty list - return an empty list");
            return EMPTY_LIST;
        }
        if (logger.isDebugEnabled()) {
            StringBuilder cmdStringBuilder = new StringBuilder();
            for (EscSequence command : commands) {
                cmdStringBuilder.append(command.toString()).append(" ");
            }
            logger.debug("execute( %s)", cmdStringBuilder.toString());
        }
        List<MFC.Answer> answerList = null;
        // Placed before the try: if the state is already BUSY (a synchronous call or queued async
        // jobs), the exception leaves that state untouched instead of forcing IDLE.
        state.setBusy();
        try {
            answerList = new ArrayList<MFC.Answer>();
            if (commands.isEmpty()) {
                logger.debug("execute() returns.");
                return answerList;
            }
            for (EscSequence command : commands) {
                List<MFC.Answer> cmdAnswerList = execute(command);
                // null means the command expects no answer.
                if (cmdAnswerList != null) {
                    answerList.addAll(cmdAnswerList);
                }
            }
            if (synchron) {
                answerList.addAll(mfc.performSynchronization());
                // Drops the last element of the combined list, which holds on the assumption that
                // performSynchronization returns at least one answer, its final one.
                answerList.remove(answerList.size() - 1);
            }
        } catch (JposException e) {
            // Only JposExceptions are refined. In every case the finally block resets the
            // per-command timeouts and leaves the state IDLE.
            throw refineJposException(e, mfc().printerStatus());
        } finally {
            mfc().resetCommandUnresponsivenessTime();
            mfc().resetCommandProtocolTimeout();
            state.set(JposConst.JPOS_S_IDLE);
        }
        logger.debug("execute() returns.");
        return answerList;
    }

    /**
     * Executes the single command contained in @param command.
     *
     * @return the list of answers, or null if the command expects no answer.
     * @throws JposException
     */
    private final List<MFC.Answer> execute(EscSequence command) throws JposException {
        // Timeouts set here are not reset between commands. They stay in effect for the rest of
        // the list until the caller's finally block resets them.
        List<MFC.Answer> answerList = null;
        if (command.mayBeUnresponsive()) {
            mfc.setCommandUnresponsivenessTime(command);
        }
        if (command.hasSpecialProtocolTimeout()) {
            mfc.setCommandProtocolTimeout(command);
        }
        if (command.answerExpected()) {
            answerList = mfc.executeAndAnswer(command.sequence());
        } else {
            mfc.execute(command.sequence());
        }
        return answerList;
    }

    /**
     * Maps a timeout to a more specific error only when the printer still answers. Priority is
     * cover, receipt, journal, cutter, mechanical, recoverable, then unrecoverable error.
     * Otherwise the original exception is returned unchanged.
     */
    private JposException refineJposException(JposException e, MFC.PrinterStatus errorPrinterStatus) {
        logger.error("refineJposException(): test for printer aliveness");
        boolean isPrinterAlive;
        try {
            isPrinterAlive = mfc().isPrinterAlive();
        } catch (JposException pae) {
            // A failed aliveness test counts as not alive, so the original exception is returned.
            logger.error("refineJposException(): call to isPrinterAlive throwed an exception: %s", pae.getMessage());
            isPrinterAlive = false;
        }
        logger.error("refineJposException(): printer is alive: %b", isPrinterAlive);
        if (isPrinterAlive) {
            // An interrupt only shortens the wait; the interrupt is not propagated.
            try {    /* give the printer some time to collect */
                Thread.sleep(WAT_ON_ERROR_ASB);
            } catch (InterruptedException iex) {
            }
            if (e.getErrorCode() == JposConst.JPOS_E_TIMEOUT) {
                /* coverOpened error has higher priority than paper errors */
                if (errorPrinterStatus.coverOpened()) {
                    return new JposException(JposConst.JPOS_E_EXTENDED,
                            FiscalPrinterConst.JPOS_EFPTR_COVER_OPEN,
                            "time out on writing caused by cover open", e);
                } else if (errorPrinterStatus.receiptEnd()) {
                    return new JposException(JposConst.JPOS_E_EXTENDED,
                            FiscalPrinterConst.JPOS_EFPTR_REC_EMPTY,
                            "time out on writing caused by receipt empty situation", e);
                } else if (errorPrinterStatus.journalEnd()) {
                    return new JposException(JposConst.JPOS_E_EXTENDED,
                            FiscalPrinterConst.JPOS_EFPTR_JRN_EMPTY,
                            "time out on writing caused by journal empty situation", e);
                } else if (errorPrinterStatus.autoCutterError()) {
                    return new JposException(JposConst.JPOS_E_FAILURE,
                            "time out on writing caused by an auto cutter error", e);
                } else if (errorPrinterStatus.mechanicalError()) {
                    return new JposException(JposConst.JPOS_E_FAILURE,
                            "time out on writing caused by a mechanical error", e);
                } else if (errorPrinterStatus.recoverableError()) {
                    return new JposException(JposConst.JPOS_E_FAILURE,
                            "time out on writing caused by a receoverable error", e);
                } else if (errorPrinterStatus.unrecoverableError()) {
                    return new JposException(JposConst.JPOS_E_FAILURE,
                            "time out on writing caused by an unreceoverable error", e);
                }
            }
        }
        return e;
    }

    /**
     * Pairs a command list with the output id assigned when it was enqueued, for its
     * OutputCompleteEvent or ErrorEvent.
     */
    private static final class Job {
        private final int outputID;

        private final List<EscSequence> commandList;

        private Job(List<EscSequence> commandList, int outputID) {
            this.commandList = commandList;
            this.outputID = outputID;
        }

        private List<EscSequence> commandList() {
            return commandList;
        }

        private int outputID() {
            return outputID;
        }
    }

    private final class AsynchronCmdProcessor {

        /**
         * Set by clear calls from application threads. Reset when a job is enqueued and after the
         * job that saw it finishes.
         */
        private boolean stopEventDelivery = false;

        private void stopEventDelivery() {
            stopEventDelivery = true;
        }

        private void execute(List<EscSequence> commands, int outputID) {
            // BUSY is set before enqueuing, so a synchronous call made meanwhile fails with
            // JPOS_E_BUSY.
            state.set(JposConst.JPOS_S_BUSY);
            Job job = new Job(commands, outputID);
            queueBackgroundProcessor.enqueueElement(job);
            // Cleared after enqueuing so events of the new job are delivered even after an earlier
            // clear.
            stopEventDelivery = false;
            logger.debug("list of %d escape sequences enqueued with outputID %d",
                    new Object[]{commands.size(), outputID});
        }

        QueueBackgroundProcessor<Job> queueBackgroundProcessor = new QueueBackgroundProcessor<Job>("AsynchronCmdProcessor", 100) {
            @Override
            protected void processQueueElement(Job element) {
                List<EscSequence> commands = element.commandList();
                boolean errorHasHappend = false;
                int errorResponse = JposConst.JPOS_ER_RETRY;
                // A retry restarts the job from its first command, so commands that already
                // succeeded are sent again.
                do { //endless loop until the error is corrected OR the error-reaction is mode CLEAR OR output is stopped by clear (deleting queue)
                    errorHasHappend = false;
                    try {
                        for (EscSequence command : commands) {
                            List<MFC.Answer> answerList = CmdProcessor.this.execute(command);
                            // Only the first ESCm answer of each command is checked for an error.
                            MFC.ESCmAnswer escmAnswer = extractESCmAnswerFrom(answerList);
                            // Once event delivery is stopped, error answers are ignored and the
                            // remaining commands are still sent.
                            if (isErrorAnswer(escmAnswer) && !stopEventDelivery) {
                                errorHasHappend = true;
                                errorResponse = fireErrorEvent(element.outputID(), escmAnswer);
                                break;
                            }
                        }
                        // Only a job that ran through without error and ends with a command
                        // expecting no answer is synchronized, and only while buffering is off.
                        if (!errorHasHappend && isSynchronizationRequiredFor(commands)) {
                            List<MFC.Answer> answerList = mfc().performSynchronization();
                            MFC.ESCmAnswer escmAnswer = extractESCmAnswerFrom(answerList);
                            if (isErrorAnswer(escmAnswer) && !stopEventDelivery) {
                                errorHasHappend = true;
                                errorResponse = fireErrorEvent(element.outputID(), escmAnswer);
                                // This break leaves the do-while itself, so an error found at
                                // synchronization is reported once and never retried, whatever the
                                // response.
                                break;
                            }
                        }
                    } catch (JposException e) {
                        errorHasHappend = true;
                        if (!stopEventDelivery) {
                            // With delivery stopped no event is fired, and the loop ends because
                            // its condition requires delivery to be on.
                            errorResponse = fireErrorEvent(element.outputID(), refineJposException(e, mfc().printerStatus()));
                        }
                    } finally {
                        mfc().resetCommandUnresponsivenessTime();
                        mfc().resetCommandProtocolTimeout();
                    }
                } while (errorHasHappend && errorResponse == JposConst.JPOS_ER_RETRY && !stopEventDelivery);
                // No OutputCompleteEvent after an error, even if a later retry had run; an error
                // reply other than RETRY ends the job here.
                if (!errorHasHappend && !stopEventDelivery) {
                    fireOutputCompleteEvent(element.outputID);
                }
                // IDLE only when no further job is queued, so the state stays BUSY between queued
                // jobs.
                if (isEmpty()) {
                    CmdProcessor.this.getState().set(JposConst.JPOS_S_IDLE);
                    if (flagWhenIdle && !stopEventDelivery) {
                        flagWhenIdle = false;
                        fireStatusUpdateEvent(FiscalPrinterConst.FPTR_SUE_IDLE);
                    }
                }
                if (stopEventDelivery) {
                    // the clear-command was executed. Reset flag for next event session
                    stopEventDelivery = false;
                }
                // Always called once per job, also after an error or a clear.
                processAsyncOutputPostStageLogic(errorHasHappend);
            }
        };

        private void startProcessor() {
            queueBackgroundProcessor.startProcessor();
        }

        private void stopProcessor() {
            queueBackgroundProcessor.stopProcessor();
        }

        private void clearQueue() {
            queueBackgroundProcessor.clearQueue();
        }
    }

    /**
     * Returns the first ESCm answer, or null for a null or empty list or when none is present.
     */
    private static MFC.ESCmAnswer extractESCmAnswerFrom(List<MFC.Answer> answerList) {
        if (answerList != null && !answerList.isEmpty()) {
            for (MFC.Answer answer : answerList) {
                if (answer.isESCmAnswer()) {
                    return (MFC.ESCmAnswer) answer;
                }
            }
        }
        return null;
    }

    private static boolean isErrorAnswer(MFC.ESCmAnswer escmAnswer) {
        return escmAnswer != null && escmAnswer.isMFErrorAnswer();
    }

    /**
     * Checks whether a synchronization is needed after the given commands.
     *
     * @param commands
     * @return true = synchronisation needed
     */
    private boolean isSynchronizationRequiredFor(List<EscSequence> commands) {
        // Synchronization is needed only after a trailing command that expects no answer, and
        // never with hardware command buffering.
        if (commands != null && !commands.isEmpty()) {
            EscSequence lastCommand = commands.get(commands.size() - 1);
            return (false == lastCommand.answerExpected() && configuredHWCmdBuffering == false);
        }
        return false;
    }

    /**
     * Do some document level post processing after an asynchron output was printed.
     * This method is called after printing is done.
     * The errorHasHappened is informing if an error occurred.
     *
     * @param errorHasHappened true: Error event was fired
     */
    abstract void processAsyncOutputPostStageLogic(boolean errorHasHappened);

    /**
     * Every access is synchronized. setBusy is an atomic check-and-set, so of two concurrent
     * synchronous calls only one gets BUSY.
     */
    public static final class State {
        private int state;

        private State(int startState) {
            this.state = startState;
        }

        public synchronized boolean is(int state) {
            return state == this.state;
        }

        synchronized void set(int state) {
            this.state = state;
        }

        synchronized void setBusy() throws JposException {
            if (this.state == JposConst.JPOS_S_BUSY) {
                throw new JposException(JposConst.JPOS_E_BUSY, "device is busy");
            }
            this.state = JposConst.JPOS_S_BUSY;
        }

        public synchronized int get() {
            return state;
        }
    }

    private final AsynchronCmdProcessor asynchronCmdProcessor = new AsynchronCmdProcessor();

    /**
     * Enqueued, not delivered: the event queue thread fires it later, and not while events are
     * frozen.
     */
    public final void fireStatusUpdateEvent(int statusChange) {
        eventQueue.enqueueElement(new StatusUpdateEvent(callbacks.getEventSource(), statusChange));
        logger.debug("StatusUpdateEvent(%s/%d) has been enqueued",
                new Object[]{mapStatusUpdateEventToString(statusChange), statusChange});
    }

    /**
     * Used for log text only. Unlisted values yield "unknown SUE".
     */
    private static String mapStatusUpdateEventToString(int statusChange) {
        switch (statusChange) {
            case FiscalPrinterConst.FPTR_SUE_COVER_OPEN:
                return "FPTR_SUE_COVER_OPEN";
            case FiscalPrinterConst.FPTR_SUE_COVER_OK:
                return "FPTR_SUE_COVER_OK";
            case FiscalPrinterConst.FPTR_SUE_JRN_EMPTY:
                return "FPTR_SUE_JRN_EMPTY";
            case FiscalPrinterConst.FPTR_SUE_JRN_NEAREMPTY:
                return "FPTR_SUE_JRN_NEAREMPTY";
            case FiscalPrinterConst.FPTR_SUE_JRN_PAPEROK:
                return "FPTR_SUE_JRN_PAPEROK";
            case FiscalPrinterConst.FPTR_SUE_REC_EMPTY:
                return "FPTR_SUE_REC_EMPTY";
            case FiscalPrinterConst.FPTR_SUE_REC_NEAREMPTY:
                return "FPTR_SUE_REC_NEAREMPTY";
            case FiscalPrinterConst.FPTR_SUE_REC_PAPEROK:
                return "FPTR_SUE_REC_PAPEROK";
            case FiscalPrinterConst.FPTR_SUE_SLP_EMPTY:
                return "FPTR_SUE_SLP_EMPTY";
            case FiscalPrinterConst.FPTR_SUE_SLP_NEAREMPTY:
                return "FPTR_SUE_SLP_NEAREMPTY";
            case FiscalPrinterConst.FPTR_SUE_SLP_PAPEROK:
                return "FPTR_SUE_SLP_PAPEROK";
            case FiscalPrinterConst.FPTR_SUE_IDLE:
                return "FPTR_SUE_IDLE";
            case JposConst.JPOS_SUE_POWER_ONLINE:
                return "SUE_POWER_ONLINE";
            case JposConst.JPOS_SUE_POWER_OFF:
                return "SUE_POWER_OFF";
            case JposConst.JPOS_SUE_POWER_OFFLINE:
                return "SUE_POWER_OFFLINE";
            case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
                return "SUE_POWER_OFF_OFFLINE";
            default:
                return "unknown SUE";
        }
    }

    private final void fireOutputCompleteEvent(int outputID) {
        eventQueue.enqueueElement(new OutputCompleteEvent(callbacks.getEventSource(), outputID));
        logger.debug("OutputCompleteEvent(%d) has been enqueued", outputID);
    }

    public final void fireDirectIOEvent(int eventNumber, int data, Object obj) {
        eventQueue.enqueueElement(new DirectIOEvent(callbacks.getEventSource(), eventNumber, data, obj));
        logger.debug("DirectIOEvent %d has been enqueued: date = %d", new Object[]{eventNumber, data});
    }

    private final int fireErrorEvent(int outputID, MFC.ESCmAnswer escmAnswer) {
        return fireErrorEvent(outputID, WNFiscalPrinter.createJposException(escmAnswer));
    }

    /**
     * Handshake flag between the async command thread, which waits, and the event queue thread,
     * which sets it after delivering an ErrorEvent.
     */
    private volatile boolean errorEventFired = false;

    private final EventCallbacks callbacks;

    private void errorEventFired(ErrorEvent errorEvent) {
        // Locks the event itself, the same monitor fireErrorEvent waits on, so the notify cannot
        // fall between its flag check and its wait.
        synchronized (errorEvent) {
            errorEventFired = true;
            errorEvent.notify();
        }
    }

    /**
     * Runs on the async command thread and blocks until the event thread has passed the event to
     * the application, so the response read afterwards is the one the handler set. The default
     * response is RETRY.
     */
    private final int fireErrorEvent(int outputID, JposException e) {
        int stateBefore = state.get();
        // State reads ERROR while the application handles the event, and the previous state is
        // restored afterwards.
        state.set(JposConst.JPOS_S_ERROR);
        ErrorEvent event = new ErrorEvent(callbacks.getEventSource(),
                e.getErrorCode(), e.getErrorCodeExtended(), JposConst.JPOS_EL_OUTPUT,
                JposConst.JPOS_ER_RETRY);
        // Error properties are set before the event is enqueued, so the handler already sees them.
        setErrorProperties(outputID, e);
        // Cleared before enqueuing so a flag left from an earlier error event cannot release this
        // wait.
        errorEventFired = false;
        eventQueue.enqueueElement(event);
        logger.debug("ErrorEvent for sequence number " + event.getSequenceNumber() + " and outputID " + outputID
                + " has been enqueued - " + e.getMessage());
        synchronized (event) {
            while (!errorEventFired) {
                try {
                    event.wait();
                } catch (InterruptedException iex) {
                }
            }
        }
        // CLEAR drops all queued jobs. The current job also ends, because its loop continues only
        // on RETRY.
        if (event.getErrorResponse() == JposConst.JPOS_ER_CLEAR) {
            asynchronCmdProcessor.clearQueue();
        }
        state.set(stateBefore);
        return event.getErrorResponse();
    }

    /**
     * Sets properties of jpos service accordingly to error situation
     *
     * @param outputID
     * @param e        JPOSException
     */
    abstract void setErrorProperties(int outputID, JposException e);

    /**
     * Extracts last ESCsAnswer out of the given answerList. If extracting fails, a JposException will be thrown.
     * If there an error answer, an according JposException will be thrown.
     *
     * @param answerList
     * @param errMsg     error message
     * @return extracted answer
     */
    public static MFC.ESCsAnswer lastESCsAnswer(List<MFC.Answer> answerList, String errMsg) throws JposException {
        // Uses the last ESCs answer in the list. A null list gives JPOS_E_ILLEGAL. With no ESCs
        // answer, an error answer in the list is thrown if present, otherwise JPOS_E_FAILURE with
        // errMsg.
        if (answerList == null) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg + " - lastESCsAnswer() has got a null parameter");
        }
        MFC.ESCsAnswer escsAnswer = null;
        for (MFC.Answer answer : answerList) {
            if (answer.isESCsAnswer()) {
                escsAnswer = (MFC.ESCsAnswer) answer;
            }
        }
        if (escsAnswer == null) {
            JposException je = WNFiscalPrinter.createJposExceptionFrom(answerList);  // there could be an errror answer
            if (je != null) {
                throw je;
            } else {
                throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
            }
        }
        return escsAnswer;
    }

    private final QueueBackgroundProcessor<JposEvent> eventQueue = new QueueBackgroundProcessor<JposEvent>("eventQueue", 100) {
        @Override
        protected boolean pauseDequeing() {
            // Holding events while frozen also holds an async job waiting on its ErrorEvent.
            return freezeEvents;
        }

        @Override
        protected void processQueueElement(JposEvent element) {
            if (element instanceof StatusUpdateEvent) {
                callbacks.fireStatusUpdateEvent((StatusUpdateEvent) element);
            } else if (element instanceof OutputCompleteEvent) {
                callbacks.fireOutputCompleteEvent((OutputCompleteEvent) element);
            } else if (element instanceof DirectIOEvent) {
                callbacks.fireDirectIOEvent((DirectIOEvent) element);
            } else if (element instanceof ErrorEvent) {
                callbacks.fireErrorEvent((ErrorEvent) element);
                // Called only after the application's handler has returned, so the error response
                // is final when the waiting thread wakes.
                errorEventFired((ErrorEvent) element);
            }
            if (logger.isDebugEnabled()) {
                if (element instanceof StatusUpdateEvent) {
                    int status = ((StatusUpdateEvent) element).getStatus();
                    logger.debug("StatusUpdateEvent(%s/%d) has been fired",
                            new Object[]{mapStatusUpdateEventToString(status), status});
                } else if (element instanceof OutputCompleteEvent) {
                    logger.debug("OutputCompleteEvent(%d) has been fired", ((OutputCompleteEvent) element).getOutputID());
                } else if (element instanceof DirectIOEvent) {
                    logger.debug("DirectIOEvent %d has been fired", ((DirectIOEvent) element).getEventNumber());
                } else if (element instanceof ErrorEvent) {
                    logger.debug("ErrorEvent with sequence number " + ((ErrorEvent) element).getSequenceNumber() + " has been fired");
                }
            }
        }
    };
}
