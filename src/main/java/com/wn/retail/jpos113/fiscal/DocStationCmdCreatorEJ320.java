package com.wn.retail.jpos113.fiscal;

/**
 *  Creates Escape-Sequences for doucument station control of EJ320 printer.
 *
 */
public abstract class DocStationCmdCreatorEJ320 extends DocStationCmdCreator  {

    /** ctor */
    public DocStationCmdCreatorEJ320(CmdSet cmdSet) {
        super(cmdSet);
    }

    /** open jaws command to trigger document waiting mode */
    private final EscSequence openJaws = new EscSequence("OPEN_JAWS (0x18)", new byte[]{(byte) 0x18}, false);
    /**
     * @return open jaws sequence
     */
    public EscSequence createOPEN_JAWS() {
        return openJaws;
    }

}
