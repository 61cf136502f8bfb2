/*
 * Builds the escape sequences for electronic-journal commands. Commands without parameters wrap
 * the matching cmdSet entry in a plain EscSequence. Parameterized commands get a CmdAssembler for
 * that entry from cmdSet, insert the named parameters in a fixed order between start() and end(),
 * and pass the assembled block with the entry. Medium initialisation and the ticket selection
 * criteria are delegated to commonEJCmds. ElectronicJournalEJ210Turkey sends the results through
 * its CmdProcessor.
 */
package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorEJ210;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Turkey specific command creator for the EJ210 electronic journal.
 */

final class EJCmdCreatorEJ210Turkey extends EJCmdCreatorEJ210{

	EJCmdCreatorEJ210Turkey(final CmdSet cmdSet){
		super(cmdSet);
	}
	
	/**
	 * Uses the medium variant of the common init command.
	 */
	final EscSequence createEJ_INIT() {
		return commonEJCmds.createEJ_INIT_MEDIUM();
	}
	
	final EscSequence createEJ_GET_MEDIUM_INFO() {
		return new EscSequence(this.cmdSet.EJ_GET_MEDIUM_INFO);
	}

	final EscSequence createEJ_GET_LAST_MEDIUM_INFO() {
		return new EscSequence(this.cmdSet.EJ_GET_LAST_MEDIUM_INFO);
	}
	
	final EscSequence createEJ_GET_ACCESS_MODE() {
		return new EscSequence(this.cmdSet.EJ_GET_ACCESS_MODE);
	}
	
	/**
	 * The three parameters are always inserted in this order; queryEjTicketNumber rejects empty
	 * values before this is called.
	 */
	final  EscSequence createEJ_GET_TICKET_NUMBER(String TicketType, String FromEOD, String FiscalTicketNumber) {
		final CmdAssembler assembler = this.cmdSet.createCmdAssembler(this.cmdSet.EJ_GET_TICKET_NUMBER);
		return new EscSequence(cmdSet.EJ_GET_TICKET_NUMBER,
			assembler.start()
			.insertParameter("TicketType", TicketType)
			.insertParameter("FromEOD", FromEOD)
			.insertParameter("FiscalTicketNumber", FiscalTicketNumber)
			.end()
		);
		
	}
	
	/**
	 * Passes all seven values unchanged to the common creator and adds no checks of its own.
	 */
	final EscSequence createEJ_SET_TICKET_SELECTION_CRITERIA(final String EJMEMLabel, final String FromEOD, final String FromTicket,
			final String TicketStatus, final String TicketType, final String FromTicketTypeSeqNo, final String FromDateTime){
		
		return commonEJCmds.createEJ_SET_TICKET_SELECTION_CRITERIA(EJMEMLabel, FromEOD, FromTicket,
			TicketStatus, TicketType, FromTicketTypeSeqNo, FromDateTime);
	}
	
	final EscSequence createEJ_GET_NEXT_TICKET_SELECTION() {
		return new EscSequence(this.cmdSet.EJ_GET_NEXT_TICKET_SELECTION);
	
	}
	
	final EscSequence createEJ_REPRINT_EJMEM_SUMMARY() {
		return new EscSequence(this.cmdSet.EJ_REPRINT_EJMEM_SUMMARY);
	}
	
	/**
	 * FromEOD is inserted before ToEOD; reprintEjContentEOD2EOD rejects empty values before
	 * calling.
	 */
	final EscSequence createEJ_REPRINT_CONTENT_EOD2EOD(String FromEOD, String ToEOD) {
		final CmdAssembler assembler = this.cmdSet.createCmdAssembler( this.cmdSet.EJ_REPRINT_CONTENT_EOD2EOD);
		return new EscSequence(this.cmdSet.EJ_REPRINT_CONTENT_EOD2EOD,
			assembler.start()
			.insertParameter("FromEOD", FromEOD)
			.insertParameter("ToEOD", ToEOD)
			.end()
		);
		
	}
	
	final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(final String EJMEMLabel, final String FromEOD, final String FromTicket,
			final String ToTicket, final String FromDateTime, final String ToDateTime, final String TicketType,
			final String FromTicketTypeSeqNo, final String ToTicketTypeSeqNo, final String TicketStatus) {
		final CmdAssembler assembler = this.cmdSet.createCmdAssembler( this.cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE);
		
		// All ten values go through enterOptional rather than insertParameter, while the calling
		// method still requires every one except FromDateTime and ToDateTime to be non-empty.
		return new EscSequence(this.cmdSet.EJ_REPRINT_TICKET2TICKET_BY_DATE,
			assembler.start()
			.enterOptional("EJMEMLabel", EJMEMLabel)
			.enterOptional("FromEOD", FromEOD)
			.enterOptional("FromTicket", FromTicket)
			.enterOptional("ToTicket", ToTicket)
			.enterOptional("FromDateTime", FromDateTime)
			.enterOptional("ToDateTime", ToDateTime)
			.enterOptional("TicketType", TicketType)
			.enterOptional("FromTicketTypeSeqNo", FromTicketTypeSeqNo)
			.enterOptional("ToTicketTypeSeqNo", ToTicketTypeSeqNo)
			.enterOptional("TicketStatus", TicketStatus)
			.end()
		);
		
	}
	
	/**
	 * Builds the parameterized file-verify command used by the String overload of verifyEJFile in
	 * the journal class.
	 */
	final EscSequence createEJ_FILE_VERIFY(String EJMEMLabel, String FromBlock) {
		final CmdAssembler assembler = this.cmdSet.createCmdAssembler( this.cmdSet.EJ_FILE_VERIFY);
		return new EscSequence(this.cmdSet.EJ_FILE_VERIFY,
			assembler.start()
			.insertParameter("EJMEMLabel", EJMEMLabel)
			.insertParameter("FromBlock", FromBlock)
			.end()
		);
		
	}
}
