package com.wn.retail.jpos113.fiscal;

/**
 *  Creates Escape-Sequences for e-journal control of ND77 printer.<p>
 *
 *  The prefix {@code EJ_} will be used to describe the different escape
 *  sequences.
 *
 */
public class EJCmdCreator {

    /** encapsulated command set */
    final protected CmdSet cmdSet;

    /** ctor */
    public EJCmdCreator(CmdSet cmdSet) {
        this.cmdSet = cmdSet;
    }

    /** get the usage of e-journal in blockunits command sequence */
    public final EscSequence createEJ_GET_SIZE () {
        return new EscSequence(cmdSet.EJ_GET_SIZE);
    }

    /** get free space in e-journal in blockunits command sequence */
    public final EscSequence createEJ_GET_FREE_SPACE () {
        return new EscSequence(cmdSet.EJ_GET_FREE_SPACE);
    }

    /** get the e-journal entry for a specific block command sequence
     * @param FromBlock
     *     the desired block
     * @return EscSequence
     */
    public final EscSequence createEJ_GET_EOD_ENTRY (final String FromBlock) {
        final CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_EOD_ENTRY);
        return new EscSequence(cmdSet.EJ_GET_EOD_ENTRY, cmdAssembler
                .start()
                .insertParameter("FromBlock",FromBlock)
                .end());
    }

    /** get the e-journal's block range command sequence */
    public final EscSequence createEJ_GET_EOD_RANGE() {
        return new EscSequence(cmdSet.EJ_GET_EOD_RANGE);
    }

}
