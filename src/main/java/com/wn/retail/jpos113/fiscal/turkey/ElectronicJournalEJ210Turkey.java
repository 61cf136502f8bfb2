/*
 * Handles electronic-journal requests for the Turkey variant. Each query sends one command through
 * processSynchron, takes the last ESCs answer, and returns one of its parameters, throwing
 * JPOS_E_FAILURE when that parameter is absent. Methods with string arguments check that the
 * required ones are non-empty before sending and throw JPOS_E_ILLEGAL otherwise, so nothing
 * reaches the device in that case. The reprint and verify methods send their command and discard
 * the answers. File-based verification from the base class is replaced by a no-op, while the
 * String overload sends a real verify command.
 */
package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorEJ210;
import com.wn.retail.jpos113.fiscal.ElectronicJournalEJ210;
import com.wn.retail.jpos113.fiscal.MFC;

import java.io.File;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;

/**
 * Electronic Journal implementation which handles requests of microprinter type EJ210TURKEY.
 */
final class ElectronicJournalEJ210Turkey extends ElectronicJournalEJ210{
	
	/**
	 * Kept with its Turkey type for the Turkey-only commands; it is also returned by
	 * ejCmdCreatorEJ210, so the base class builds commands with the same instance.
	 */
	private final EJCmdCreatorEJ210Turkey ejCmdCreator;
	
	ElectronicJournalEJ210Turkey(final CmdProcessor cmdProcessor, final EJCmdCreatorEJ210Turkey ejCmdCreator, final WNLogger logger) {
		super(cmdProcessor, logger);
		this.ejCmdCreator = ejCmdCreator;
		
	}

	@Override
	protected final EJCmdCreatorEJ210 ejCmdCreatorEJ210() {
		return this.ejCmdCreator;
	}

	/**
	 * Verification of a File does nothing here; device-side verification goes through
	 * verifyEJFile(String, String).
	 */
	@Override
	protected final void verifyEJFile(final File ejFile) throws JposException {
		//intended to do nothing
	}
		
	@Override
	protected final String queryCurrentEODNumber() throws JposException {
		// The EOD range command comes from the base creator, which the override above makes this
		// same instance.
		final List<MFC.Answer> answerList = this.cmdProcessor.processSynchron(ejCmdCreatorEJ210().createEJ_GET_EOD_RANGE());//will throw exc when errormsg obtained
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryCurrentEODNumber(): no ESCs answer received for EJ_GET_EOD_RANGE");
		// The second parameter (index 1) is returned, so an answer with only one parameter ends in
		// JPOS_E_FAILURE.
		if (answer.hasParameters() && answer.parameterCount() >= 2) {
			return answer.parameter(1);
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "queryCurrentEODNumber(): wrong answer received for EJ_GET_EOD_RANGE");
	}
			
	final String queryMemoryLabel() throws JposException{
		final List<MFC.Answer> answerList = this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_GET_MEDIUM_INFO());//will throw exc when errormsg obtained
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryMemoryLabel(): no ESCs answer received for EJ_GET_MEDIUM_INF");
		// The first parameter of the medium-info answer is returned as the label.
		if (answer.hasParameters()) {
			return answer.parameter(0);
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "queryMemoryLabel(): wrong answer received for EJ_GET_MEDIUM_INF");
	}
	
	final String queryLastEjMemoryLabel() throws JposException {
		final List<MFC.Answer> answerList = this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_GET_LAST_MEDIUM_INFO());//will throw exc when errormsg obtained
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryLastEjMemoryLabel(): no ESCs answer received for EJ_GET_LAST_MEDIUM_INFO");
		// Same pattern as queryMemoryLabel, but for the last medium-info command.
		if (answer.hasParameters()) {
			return answer.parameter(0);
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "queryLastEjMemoryLabel(): wrong answer received for EJ_GET_LAST_MEDIUM_INFO");
		
	}
	
	final String queryAccessMode() throws JposException {
		final List<MFC.Answer> answerList = this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_GET_ACCESS_MODE());//will throw exc when errormsg obtained
		final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryAccessMode(): no ESCs answer received for EJ_GET_ACCESS_MODE");
		// The first parameter is returned without further interpretation.
		if (answer.hasParameters()) {
			return answer.parameter(0);
		}
		throw new JposException(JposConst.JPOS_E_FAILURE, "queryAccessMode(): wrong answer received for EJ_GET_ACCESS_MODE");
		
	}
	
	final String queryEjTicketNumber(final String TicketType, final String FromEOD, final String FiscalTicketNumber) throws JposException{
		// If any of the three values is empty, nothing is sent and JPOS_E_ILLEGAL is thrown; a
		// null argument fails on length().
		if (TicketType.length() > 0 && FromEOD.length() > 0 && FiscalTicketNumber.length() > 0) {
			final List<MFC.Answer> answerList = this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_GET_TICKET_NUMBER(TicketType, FromEOD, FiscalTicketNumber));//will throw exc when errormsg obtained
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryEjTicketNumber(): no ESCs answer received for EJ_GET_TICKET_NUMBER");
			if (answer.hasParameters()) {
				return answer.parameter(0);
			}
			throw new JposException(JposConst.JPOS_E_FAILURE, "queryEjTicketNumber(): wrong answer received for EJ_GET_TICKET_NUMBER");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "queryEjTicketNumber(): wrong or missing parameter");
	}
	
	/**
	 * createEJ_GET_DATA is inherited from EJCmdCreatorEJ210, since the Turkey creator adds only
	 * the other commands.
	 */
	public String queryEJData(final String FromEOD, final String SectorNumber) throws JposException {
		if (FromEOD.length() > 0 && SectorNumber.length() > 0) {
			final List<MFC.Answer> answerList = this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_GET_DATA(FromEOD, SectorNumber));//will throw exc when errormsg obtained
			final MFC.ESCsAnswer answer = CmdProcessor.lastESCsAnswer(answerList, "queryEJData(): no ESCs answer received for EJ_GET_DATA");
			// As in queryCurrentEODNumber, the second parameter is returned and at least two are
			// required.
			if (answer.hasParameters() && answer.parameterCount() >= 2) {
				return answer.parameter(1);
			}
			throw new JposException(JposConst.JPOS_E_FAILURE, "queryEJData(): wrong answer received for EJ_GET_DATA");
		}
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "queryEJData(): wrong or missing parameter");
		
	}
	
	void reprintEJMemorySummary() throws JposException{
		// Answers are discarded; there are no arguments to check.
		this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_REPRINT_EJMEM_SUMMARY());//will throw exc when errormsg obtained
	}
	
	void reprintEjContentEOD2EOD(final String FromEOD, final String ToEOD) throws JposException{
		// Both bounds must be non-empty; no ordering between them is checked.
		if (FromEOD.length() > 0 && ToEOD.length() > 0) {
			this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_REPRINT_CONTENT_EOD2EOD(FromEOD, ToEOD));//will throw exc when errormsg obtained
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "reprintEjContentEOD2EOD(): wrong or missing parameter");
		}
	}
	
	void reprintEjTicket2TicketByDate(final String EJMEMLabel, final String FromEOD, final String FromTicket,
			 final String ToTicket, final String FromDateTime, final String ToDateTime, final String TicketType,
			 final String FromTicketTypeSeqNo, final String ToTicketTypeSeqNo, final String TicketStatus) throws JposException{
		// FromDateTime and ToDateTime are the only values not checked here, so they may be empty.
		if (EJMEMLabel.length() > 0 && FromEOD.length() > 0 && FromTicket.length() > 0 && ToTicket.length() > 0 && TicketType.length() > 0
				 && FromTicketTypeSeqNo.length() > 0 && ToTicketTypeSeqNo.length() > 0 && TicketStatus.length() > 0) {
			this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_REPRINT_TICKET2TICKET_BY_DATE(EJMEMLabel, FromEOD, FromTicket,
				ToTicket, FromDateTime, ToDateTime, TicketType, FromTicketTypeSeqNo, ToTicketTypeSeqNo, TicketStatus));//will throw exc when errormsg obtained
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "reprintEjTicket2TicketByDate(): wrong or missing parameter");
		}
	}

	void verifyEJFile(final String EJMEMLabel, final String FromBlock) throws JposException{
		// Both values must be non-empty before the verify command is sent.
		if (EJMEMLabel.length() > 0 && FromBlock.length() > 0) {
			this.cmdProcessor.processSynchron(ejCmdCreator.createEJ_FILE_VERIFY(EJMEMLabel, FromBlock));//will throw exc when errormsg obtained
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "verifyEJFile(): wrong or missing parameter");
		}
	}
}
