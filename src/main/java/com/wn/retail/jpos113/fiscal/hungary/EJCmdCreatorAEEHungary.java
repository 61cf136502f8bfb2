/*
 * Builds escape-command sequences for electronic-journal operations on top of EJCmdCreatorEJ210.
 * Each create method asks the inherited cmdSet for an assembler keyed by one command constant. It
 * then inserts named string parameters between start() and end(), and wraps the result in an
 * EscSequence tagged with that same constant. The two selection methods instead forward to the
 * inherited commonEJCmds object, so their encoding is defined there.
 */
package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorEJ210;
import com.wn.retail.jpos113.fiscal.EscSequence;

class EJCmdCreatorAEEHungary extends EJCmdCreatorEJ210 {

	/**
	 * The command set is passed to the superclass, and every builder here reads its command
	 * constants and assemblers from the inherited cmdSet field.
	 */
	EJCmdCreatorAEEHungary(final CmdSet cmdSet) {
		super(cmdSet);
	}


	/**
	 * Creates the EJ_CONFIRM_EJMEM_DATA_TRANSFERRED command sequence.
	 *
	 * @return command sequence instance
	 */
	final EscSequence createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED(String checkFileContent) {
		// The parameter name "checkFileContent" must match the name that the assembler for this
		// command expects, and the value is inserted as given.
		final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_CONFIRM_EJMEM_DATA_TRANSFERRED);
		return new EscSequence(cmdSet.EJ_CONFIRM_EJMEM_DATA_TRANSFERRED,
			assembler.start()
				.insertParameter("checkFileContent", checkFileContent)
				.end());
	}

	/**
	 * Creates the EJ_WRITE_CF_DATA command sequence.
	 *
	 * @return command sequence instance
	 */
	final EscSequence createEJ_WRITE_CF_DATA(String SectorNumber, String FileData) {
		// Both values arrive as strings and are inserted without formatting here, so the caller
		// must provide the sector number in its final text form.
		final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_WRITE_CF_DATA);
		return new EscSequence(cmdSet.EJ_WRITE_CF_DATA,
			assembler.start()
			.insertParameter("SectorNumber", SectorNumber)
			.insertParameter("FileData", FileData)
			.end());
	}

	/**
	 * Creates the EJ_SET_COMPRESSING_MODE command sequence.
	 *
	 * @return command sequence instance
	 */
	final EscSequence createEJ_SET_COMPRESSING_MODE(String EJCompressingMode) {
		// The compressing mode is passed through as text, and no check on its value happens in
		// this method.
		final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_SET_COMPRESSING_MODE);
		return new EscSequence(cmdSet.EJ_SET_COMPRESSING_MODE,
			assembler.start()
				.insertParameter("EJCompressingMode", EJCompressingMode)
				.end());
	}

	/**
	 * Creates the EJ_GET_CF_WRITE_SECTOR command sequence.
	 *
	 * @return command sequence instance
	 */
	final EscSequence createEJ_GET_CF_WRITE_SECTOR() {
		// This is a query command without parameters, so the assembler is started and ended at
		// once.
		final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_CF_WRITE_SECTOR);
		return new EscSequence(cmdSet.EJ_GET_CF_WRITE_SECTOR,
			assembler.start().end());
	}
	
	/**
	 * Creates the EJ_GET_COMPRESSING_MODE command sequence.
	 *
	 * @return command sequence instance
	 */
	final EscSequence createEJ_GET_COMPRESSING_MODE() {
		// This builder takes the same parameterless path as the CF write-sector query above.
		final CmdAssembler assembler = cmdSet.createCmdAssembler(cmdSet.EJ_GET_COMPRESSING_MODE);
		return new EscSequence(cmdSet.EJ_GET_COMPRESSING_MODE,
			assembler.start().end());
	}
	
	/**
	 * Re-exposes the shared implementation at package access and forwards all seven selection
	 * fields in the same order.
	 */
	final EscSequence createEJ_SET_TICKET_SELECTION_CRITERIA(String EJMEMLabel, String FromBlock, String FromTicket, String TicketStatus, String TicketType, String FromTicketTypeSeqNo, String FromDateTime){
		return commonEJCmds.createEJ_SET_TICKET_SELECTION_CRITERIA(EJMEMLabel, FromBlock, FromTicket, TicketStatus, TicketType, FromTicketTypeSeqNo, FromDateTime);
	}
	
	/**
	 * Forwards to commonEJCmds without parameters.
	 */
	final EscSequence createEJ_GET_NEXT_TICKET_SELECTION(){
		return commonEJCmds.createEJ_GET_NEXT_TICKET_SELECTION();
	}

}
