package com.wn.retail.jpos113.fiscal;

/**
 *  Creates Escape-Sequences for document station control of ND77 printer.
 *
 */
public abstract class DocStationCmdCreatorND77 extends DocStationCmdCreator{

    /** ctor */
    public DocStationCmdCreatorND77(CmdSet cmdSet) {
        super(cmdSet);
    }

}
