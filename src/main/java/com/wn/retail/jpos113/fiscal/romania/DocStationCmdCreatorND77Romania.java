/*
 * Builds document-station escape sequences for Romanian ND77 printers. Each create method looks up
 * a command in the shared cmdSet, fills in its named parameters through a CmdAssembler, and wraps
 * the result in an EscSequence. The nested sequence creator forwards every print-mode request to a
 * PrinterSeqCreatorND77. As a result, UPOS escape replacement on this station produces the same
 * bytes as the plain ND77 station.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorND77;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.PrinterSeqCreatorND77;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

final class DocStationCmdCreatorND77Romania extends DocStationCmdCreatorND77 {

	public DocStationCmdCreatorND77Romania( CmdSet cmdSet ) {
		super(cmdSet);
	}
	
	
	/**
	 * The DocumentType value is inserted unchanged, so the caller must already pass the printer's
	 * own type code rather than a UPOS constant.
	 */
	EscSequence createDOCUMENT_BEGIN(String DocumentType) {
		CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.DOCUMENT_BEGIN);
		return new EscSequence(cmdSet.DOCUMENT_BEGIN, cmdAssembler
				.start()
				.insertParameter("DocumentType", DocumentType)
				.end());
	}

	
	EscSequence createDOCUMENT_TOTAL(String DocumentValue) {
		CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.DOCUMENT_TOTAL);
		return new EscSequence(cmdSet.DOCUMENT_TOTAL, cmdAssembler
				.start()
				.insertParameter("DocumentValue", DocumentValue)
				.end());
	}

	
	/**
	 * DOCUMENT_END has no parameters, so the sequence wraps the command without using an
	 * assembler.
	 */
	EscSequence createDOCUMENT_END() {
		return new EscSequence(cmdSet.DOCUMENT_END);
	}
	
	
	/**
	 * The station parameter is fixed to "4", so free text from this creator always goes to the
	 * document station.
	 */
	EscSequence createDOC_FREEPRINT_NORMAL( String documentLine ) {
		CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.FREEPRINT_NORMAL);
		EscSequence escSequence = new EscSequence(cmdSet.FREEPRINT_NORMAL, cmdAssembler
				.start()
				.insertParameter("Station", "4") 
				.insertParameter("PrintLineOrGraphic", documentLine)
				.end());
		return escSequence;
	}

	
	/**
	 * Every override only delegates to the wrapped ND77 creator, and reset() passes through so the
	 * delegate's state is cleared along with this one.
	 */
	private final static class PrinterSeqCreatorND77Romania extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
		
		private final UPOSEscapeSeqReplacer.PrinterSeqCreator printerSeqCreatorND77 = new PrinterSeqCreatorND77();
		
		@Override
		public void reset() {
			printerSeqCreatorND77.reset();
		}

		
		@Override
		public String createBoldModeSelection() {
			return printerSeqCreatorND77.createBoldModeSelection();
		}

		@Override
		public String createDoubleHighAndWideModeSelection() {
			return printerSeqCreatorND77.createDoubleHighAndWideModeSelection();
		}

		@Override
		public String createDoubleWideModeSelection() {
			return printerSeqCreatorND77.createDoubleWideModeSelection();
		}

		@Override
		public String createDoubleHighModeSelection() {
			return printerSeqCreatorND77.createDoubleHighModeSelection();
		}

		@Override
		public String createFeedLines(int numberOfLines) {
			return printerSeqCreatorND77.createFeedLines(numberOfLines);
		}

		@Override
		public String createNormalModeSelection() {
			return printerSeqCreatorND77.createNormalModeSelection();
		}

		@Override
		public String createSingleHighAndWideModeSelection() {
			return printerSeqCreatorND77.createSingleHighAndWideModeSelection();
		}

		@Override
		public String createUnderlineModeSelection(int underlineThickness) {
			return printerSeqCreatorND77.createUnderlineModeSelection(underlineThickness);
		}
	}

	/**
	 * One instance is created per command creator, and buildPrinterSeqCreator hands out that same
	 * object on every call.
	 */
	private final PrinterSeqCreatorND77Romania printerSeqCreator = new PrinterSeqCreatorND77Romania(); 
	
	@Override
	protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
		return printerSeqCreator;
	}

}
