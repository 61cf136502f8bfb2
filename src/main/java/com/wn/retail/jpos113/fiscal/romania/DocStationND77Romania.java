/*
 * Adapts the ND77 document station to Romanian fiscal documents by turning document begin, end and
 * line printing into lists of escape sequences for the CmdProcessor. Beginning a document sends
 * DOCUMENT_BEGIN with a type code mapped from the UPOS receipt type, then DOCUMENT_TOTAL with the
 * amount. Printing a line first runs UPOS escape replacement. If any replacement happened, a
 * leading print-mode prefix is split off into its own command before the text.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorND77;
import com.wn.retail.jpos113.fiscal.DocStationND77;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

import java.util.ArrayList;
import java.util.List;

import jpos.FiscalPrinterConst;

final class DocStationND77Romania extends DocStationND77 {
	
	private final DocStationCmdCreatorND77Romania docStationCmdCreator;
	
	DocStationND77Romania( CmdProcessor cmdProcessor, DocStationCmdCreatorND77Romania docStationCmdCreator, WNLogger logger ){
		super(cmdProcessor, logger);
		this.docStationCmdCreator = docStationCmdCreator;
	}


	@Override
	protected DocStationCmdCreatorND77 docStationCmdCreatorND77(){
		return docStationCmdCreator;
	}

	
	@Override
	protected List<EscSequence> prepareBeginFiscalDocCmds( long mfcDocumentAmount, int fiscalReceiptType ){
		List<EscSequence> cmdList = new ArrayList<EscSequence>( 1 );
		// The amount is sent as its decimal string; for example, 12345 becomes "12345" with no
		// scaling or separators.
		cmdList.add( docStationCmdCreator.createDOCUMENT_BEGIN( mfcFiscalDocumentType( fiscalReceiptType )));
		cmdList.add( docStationCmdCreator.createDOCUMENT_TOTAL( Long.toString( mfcDocumentAmount ) ));
		return cmdList;
	}

	
	/**
	 * FPTR_RT_SIMPLE_INVOICE maps to "1", and every other receipt type, including unknown values,
	 * maps to "2".
	 */
	private static String mfcFiscalDocumentType( int uposFiscalReceiptType ){
		switch (uposFiscalReceiptType){
			case FiscalPrinterConst.FPTR_RT_SIMPLE_INVOICE:
				return "1";
			default:
				return "2";
		}
	}
	

	@Override
	protected List<EscSequence> prepareEndFiscalDocCmds(){
		List<EscSequence> cmdList = new ArrayList<EscSequence>( 1 );
		cmdList.add( docStationCmdCreator.createDOCUMENT_END() );
		return cmdList;
	}


	@Override
	protected List<EscSequence> preparePrintFiscalDocumentLineCmds( String documentLine ){
		List<EscSequence> cmdList = new ArrayList<EscSequence>();
		final UPOSEscapeSeqReplacer uposEscapeSeqReplacer = docStationCmdCreator.uposEscapeSeqReplacer();
		final String printLine = uposEscapeSeqReplacer.replace( documentLine );
		// The replacement count, not a change in the text, decides which path runs. With zero
		// replacements, the original documentLine is sent as is.
		if ( uposEscapeSeqReplacer.successfullReplacementCount() > 0 ){
			// leading print mode sequences are sent as a separate command before the text
			int printModeSeqPrefixLength = 0;
			// A doubled print-mode prefix is checked first, so it yields 6 characters. A single
			// prefix yields 3, and anything else leaves the length at 0 and sends no PRINT_MODE
			// command.
			if ( printLine.startsWith( "" )
					&& printLine.startsWith( "", 3 ) ) {
				printModeSeqPrefixLength = 6;
			} else {
				if ( printLine.startsWith( "" ) ) {
					printModeSeqPrefixLength = 3;
				}
			}
			if ( printModeSeqPrefixLength > 0 ) {
				byte[] printModeSeq = new byte[printModeSeqPrefixLength];
				for ( int i = 0; i < printModeSeq.length; i++ ) {
					// Masking with 0xff keeps the low byte of each character, which matches the
					// byte values the replacer produced.
					printModeSeq[i] = (byte) ( printLine.charAt( i ) & 0xff );
				}
				cmdList.add( EscSequence.createEscSequence( "PRINT_MODE", printModeSeq, false ) );
			}
			// The text after the prefix goes out as a normal free-print line. When the prefix
			// length is 0, this is the whole replaced line.
			cmdList.add( docStationCmdCreator.createDOC_FREEPRINT_NORMAL( printLine.substring( printModeSeqPrefixLength ) ) );
		} else {
			cmdList.add( docStationCmdCreator.createDOC_FREEPRINT_NORMAL( documentLine ) );
		}
		return cmdList;
	}

}
