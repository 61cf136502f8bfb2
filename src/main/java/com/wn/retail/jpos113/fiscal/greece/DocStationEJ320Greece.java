package com.wn.retail.jpos113.fiscal.greece;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorEJ320;
import com.wn.retail.jpos113.fiscal.DocStationEJ320;
import com.wn.retail.jpos113.fiscal.EscSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * FP DocStation command processor implementation for Greece/EJ320 profile.
 */
final class DocStationEJ320Greece extends DocStationEJ320 {

	/**
	 * Kept with the narrower Greek type so its factory methods can be called here; the same object
	 * is handed to the base class through docStationCmdCreatorEJ320().
	 */
	private final DocStationCmdCreatorEJ320Greece docStationCmdCreator;

	/**
	 * Creates handler for FP DocStation.
	 * 
	 * @param cmdProcessor
	 *            Used to send commands and to receive the responses (answers).
	 * @param docStationCmdCreatorEJ320Greece
	 *            Used to create DocStation commands.
	 * @param logger
	 *            Used for logging.
	 */
	DocStationEJ320Greece(CmdProcessor cmdProcessor, DocStationCmdCreatorEJ320Greece docStationCmdCreatorEJ320Greece, WNLogger logger) {
		super(cmdProcessor, logger);
		this.docStationCmdCreator = docStationCmdCreatorEJ320Greece;
	}

	@Override
	protected DocStationCmdCreatorEJ320 docStationCmdCreatorEJ320() {
		return docStationCmdCreator;
	}

	/**
	 * mfcDocumentAmount and fiscalReceiptType are ignored: a fiscal document always begins with
	 * the single DOCUMENT_BEGIN command.
	 */
	@Override
	protected List<EscSequence> prepareBeginFiscalDocCmds(long mfcDocumentAmount, int fiscalReceiptType) {
		List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(docStationCmdCreator.createDOCUMENT_BEGIN());
		return cmdList;
	}

	/**
	 * Ending a document is always the single DOCUMENT_END command.
	 */
	@Override
	protected List<EscSequence> prepareEndFiscalDocCmds() {
		List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(docStationCmdCreator.createDOCUMENT_END());
		return cmdList;
	}

	/**
	 * Each document line becomes one normal free-print command, with the text passed on unchanged.
	 */
	@Override
	protected List<EscSequence> preparePrintFiscalDocumentLineCmds(String documentLine) {
		List<EscSequence> cmdList = new ArrayList<EscSequence>(1);
		cmdList.add(docStationCmdCreator.createDOC_FREEPRINT_NORMAL(documentLine));
		return cmdList;
	}

}
