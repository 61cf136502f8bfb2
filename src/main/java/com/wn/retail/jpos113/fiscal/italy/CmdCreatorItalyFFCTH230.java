/*
 * Adds FFC commands to the TH230 Italian creator. Three queries are delegated to commonCmds.
 * DAY_BEGIN uses a template with an optional paper-near-end receipt counter: the one-argument form
 * leaves the counter out, and the two-argument form fills it in.
 */
package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.FfcCommons;

/**
 * 
 * Class for creating FFC based fiscal command escape sequences. 
 * 
 */
final class CmdCreatorItalyFFCTH230 extends CmdCreatorItalyTH230 implements FfcCommons.FFCmdCreator {


    CmdCreatorItalyFFCTH230( final CmdSetItalyTH230 cmdSet ) {
        super(cmdSet);
    }


    /**
     * The three FFCmdCreator queries forward to commonCmds unchanged, and deviceIndex is passed
     * through as given.
     */
    public EscSequence createGET_SNO_NUMBER() {
        return commonCmds.createGET_SNO_NUMBER();
    }


    public EscSequence createGET_DEVICE_CONNECTED( final int deviceIndex ) {
        return commonCmds.createGET_DEVICE_CONNECTED(deviceIndex );
    }


    public EscSequence createGET_MFMEM_LAST_BL_DATE() {
        return commonCmds.createGET_MFMEM_LAST_BL_DATE();
    }

    
    /**
     * Prepares the header as the base class does, with codepage mapping before UPOS escape
     * replacement, and then skips the optional counter that this template has.
     */
    @Override
    EscSequence createDAY_BEGIN( final String ReceiptHeader ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_BEGIN);
        return new EscSequence(cmdSet().DAY_BEGIN
                , assembler.start()
                        .insertParameter("ReceiptHeader"
                                , uposEscapeSeqReplacer().replace(cmdSet().mapToOEMCodepage(ReceiptHeader)))
                        .skipOptional()
                        .end());
    }

    /**
     * The counter is written as decimal text through Integer.toString with no range check, so 20
     * becomes "20" and -1 becomes "-1".
     */
    EscSequence createDAY_BEGIN( final String ReceiptHeader, final int PaperNearEndReceiptCounter ) {
        final CmdAssembler assembler = cmdSet().createCmdAssembler(cmdSet().DAY_BEGIN);
        return new EscSequence(cmdSet().DAY_BEGIN
                , assembler.start()
                        .insertParameter("ReceiptHeader"
                                , uposEscapeSeqReplacer().replace(cmdSet().mapToOEMCodepage(ReceiptHeader)))
                        .enterOptional("PaperNearEndReceiptCounter", Integer.toString(PaperNearEndReceiptCounter) )
                        .end());
    }

}
