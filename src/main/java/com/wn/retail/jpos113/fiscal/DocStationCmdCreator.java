package com.wn.retail.jpos113.fiscal;

/**
 *  Creates Escape-Sequences for doucument station control of printer.
 *
 *  The prefix {@code DOC_} will be used to describe the different escape sequences.
 *
 */
public abstract class DocStationCmdCreator extends CmdCreatorBase  {
    // CommandSet are encapsulated in the CmdCreators

    /** ctor */
    protected DocStationCmdCreator(CmdSet cmdSet) {
        super(cmdSet);
        commonCmds = new CommonCmds();
    }

    /** common commands */
    final protected CommonCmds commonCmds;

    protected class CommonCmds {
        public EscSequence createDOCUMENT_BEGIN() {
            final CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.DOCUMENT_BEGIN);
            return new EscSequence(cmdSet.DOCUMENT_BEGIN, cmdAssembler
                    .start().end());
        }

        public EscSequence createDOCUMENT_BEGIN(String DocumentType) {
            final CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.DOCUMENT_BEGIN);
            return new EscSequence(cmdSet.DOCUMENT_BEGIN, cmdAssembler
                    .start()
                    .insertParameter("DocumentType", DocumentType)
                    .end());
        }

        public EscSequence createDOCUMENT_END() {
            final CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.DOCUMENT_END);
            return new EscSequence(cmdSet.DOCUMENT_END, cmdAssembler
                    .start().end());
        }

        public EscSequence createDOCUMENT_END(String DocumentValue) {
            final CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.DOCUMENT_END);
            return new EscSequence(cmdSet.DOCUMENT_END, cmdAssembler
                    .start()
                    .insertParameter("DocumentValue", DocumentValue)
                    .end());
        }
    }

    /** set wait time for document at slip station command sequence */
    private final CmdAssembler slipWaitingTimeCmdAssembler = new CmdAssembler("");

    /**
     * @return escape sequence to set document waiting time
     * @param WaitingTime the time the printer waits for the paper to appear in the document station
     */
    public EscSequence createDOC_SLIP_PAPER_WAITING_TIME(final int WaitingTime) {
        return new EscSequence("SET_SLIP_WAITING_TIME (ESC f n m)", slipWaitingTimeCmdAssembler
                .start()
                .insertParameter("WaitingTime", Character.toString((char) (WaitingTime & 0xff))) // n*100ms
                .end(), false);
    }

    /** cancel waiting for document at slip station command sequence */
    private final EscSequence cancelWaiting = new EscSequence("CANCEL_SLIP_WAITING (DLE ENQ 0x3)",
            new byte[]{}, false);

    /**
     * cancel waiting for document at slip station command
     * @return cancel waiting for doucument command sequence
     */
    public EscSequence createDOC_CANCEL_WAITING() {
        return cancelWaiting;
    }

    /** form feed command sequence */
    private final EscSequence formFeed = new EscSequence("FORM_FEED (0xc)",
            new byte[]{(byte) 0xc}, false);

    /**
     * @return form feed sequence
     */
    public EscSequence createDOC_FORM_FEED() {
        return formFeed;
    }

    /** select slip station command sequence */
    private final EscSequence selectSlipStation = new EscSequence("SELECT_SLIP_STATION (ESC c 0 0x4)",
            new byte[]{}, false);

    /**
     * @return select slip station command sequence
     */
    public EscSequence createDOC_SELECT_STATION() {
        return selectSlipStation;
    }

    /** DOC move forward a number of line feeds */
    private final CmdAssembler multipleLineFeedCmdAssembler = new CmdAssembler(
            "\u001bd<numberOfLineFeeds>");

    /**
     * Creates escape sequence for feeding a number of lines.
     *
     * @param numberOfLineFeeds number of Line Feeds
     * @return escape sequence
     */
    public EscSequence createFEED_MULTIPLE_LINES(int numberOfLineFeeds) {
        return EscSequence.createEscSequence("FEED_MULTIPLE_LINES",
                multipleLineFeedCmdAssembler
                        .start()
                        .insertParameter("numberOfLineFeeds", Character.toString((char) (numberOfLineFeeds & 0xff)))
                        .end(),
                false);
    }

}
