/*
 * Supplies the Hungarian document-station commands to DocStationEJ320 and replaces three of its
 * command-list builders. It passes a DocStationCmdCreatorEJ320Hungary to the superclass. Beginning
 * a fiscal document yields one DOCUMENT_BEGIN sequence, ending one yields one DOCUMENT_END
 * sequence, and each printed line becomes one DOC_FREEPRINT_NORMAL sequence. Each builder returns
 * a new one-element ArrayList, so a caller may add further commands to it.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorEJ320;
import com.wn.retail.jpos113.fiscal.DocStationEJ320;
import com.wn.retail.jpos113.fiscal.EscSequence;

import java.util.ArrayList;
import java.util.List;

final class DocStationTH320Hungary extends DocStationEJ320 {
    
    /**
     * Held with its concrete Hungarian type so the overrides below can call its document commands
     * directly.
     */
    private final DocStationCmdCreatorEJ320Hungary docStationCmdCreator;

    
    public DocStationTH320Hungary(final CmdProcessor cmdProcessor,
            final DocStationCmdCreatorEJ320Hungary docStationCmdCreatorEJ320Hungary, WNLogger logger) {
        
        super(cmdProcessor, logger);
        this.docStationCmdCreator = docStationCmdCreatorEJ320Hungary;
    }

    
    /**
     * Exposes the Hungarian creator through the superclass hook, so superclass code that builds
     * commands through this method uses the same creator.
     */
    @Override
    protected DocStationCmdCreatorEJ320 docStationCmdCreatorEJ320() {
        return docStationCmdCreator;
    }


    
    /**
     * Both arguments are ignored, because the begin sequence is built without parameters.
     */
    @Override
    protected List<EscSequence> prepareBeginFiscalDocCmds(long mfcDocumentAmount, int fiscalReceiptType) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        cmdList.add(docStationCmdCreator.createDOCUMENT_BEGIN());
        return cmdList;
    }

    @Override
    protected List<EscSequence> prepareEndFiscalDocCmds() {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        cmdList.add(docStationCmdCreator.createDOCUMENT_END());
        return cmdList;
    }

    /**
     * The line text is passed on unchanged, and this method does no wrapping or length check.
     */
    @Override
    protected List<EscSequence> preparePrintFiscalDocumentLineCmds(String documentLine) {
        final List<EscSequence> cmdList = new ArrayList<>(1);
        cmdList.add(docStationCmdCreator.createDOC_FREEPRINT_NORMAL(documentLine));
        return cmdList;
    }

}
