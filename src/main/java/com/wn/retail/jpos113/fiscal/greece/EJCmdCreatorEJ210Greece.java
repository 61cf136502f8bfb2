package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorEJ210;
import com.wn.retail.jpos113.fiscal.EscSequence;

/**
 * Electronic Journal commands for Greece/EJ210 and extended profiles. The
 * implementation of the command sequences is provided by class
 * {@link EJCmdCreatorEJ210}.
 */
final class EJCmdCreatorEJ210Greece extends EJCmdCreatorEJ210 {

	/**
	 * Creates an instance which uses/needs the given cmdSet.
	 * 
	 * @param cmdSet
	 *            Used to create the raw bytes.
	 */
	EJCmdCreatorEJ210Greece(CmdSet cmdSet) {
		// The base class keeps cmdSet; every method below only delegates to its inherited
		// commonEJCmds.
		super(cmdSet);
	}

	/**
	 * Test command to get the message digest.
	 */
	final EscSequence createTEST_GET_MD() {
		// These methods are final and package-private, so only classes in this package can build
		// these commands.
		return commonEJCmds.createTEST_GET_MD();
	}

	/**
	 * Builds the command that initialises the EJ medium; it only delegates, like the others.
	 */
	final EscSequence createEJ_INIT_MEDIUM() {
		return commonEJCmds.createEJ_INIT_MEDIUM();
	}

	/**
	 * Sets the flag that all data of EJ file has been successfully transferred
	 * to the host.
	 * 
	 * @param EJFileMessageDigest
	 *            digest of the EJ file as String.
	 */
	final EscSequence createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED(String EJFileMessageDigest) {
		// The digest string goes through unchanged; ElectronicJournalEJ210Greece.confirmEJTransfer
		// supplies it.
		return commonEJCmds.createEJ_CONFIRM_EJMEM_DATA_TRANSFERRED(EJFileMessageDigest);
	}

	/**
	 * Reprints receipts from electronic journal on EJ specified by ticket
	 * number and date.
	 */
	final EscSequence createEJ_REPRINT_TICKET2TICKET_BY_DATE(String FromTicket, String ToTicket) {
		// Ticket numbers are passed as strings, and no format check is done here.
		return commonEJCmds.createEJ_REPRINT_TICKET2TICKET_BY_DATE(FromTicket, ToTicket);
	}

	/**
	 * Prints a Mass Data report for a period given by two EOD numbers.<br>
	 * Refers to current station number.
	 * 
	 * @param FromBlock
	 *            EOD number
	 * @param ToBlock
	 *            EOD number
	 * 
	 */
	final EscSequence createREPORT_MD_EOD2EOD(String FromBlock, String ToBlock) {
		// Without a station argument the report covers the current station; the next overload
		// takes it explicitly.
		return commonEJCmds.createREPORT_MD_EOD2EOD(FromBlock, ToBlock);
	}

	/**
	 * Prints a Mass Data report for a period given by two EOD numbers
	 * (FromBlock, ToBlock).<br>
	 * Refers to given station number (Station).
	 * 
	 * @param FromBlock
	 *            EOD number
	 * @param ToBlock
	 *            EOD number
	 * @param Station
	 *            station number
	 * 
	 */
	final EscSequence createREPORT_MD_EOD2EOD(String FromBlock, String ToBlock, String Station) {
		return commonEJCmds.createREPORT_MD_EOD2EOD(FromBlock, ToBlock, Station);
	}

	/**
	 * Prints a Mass Data report for a period given by two dates.<br>
	 * Refers to current station number.
	 * 
	 * @param FromDate
	 *            start date
	 * @param ToDate
	 *            end date
	 * 
	 */
	final EscSequence createREPORT_MD_DATE2DATE(String FromDate, String ToDate) {
		// Without a station argument the report covers the current station; the next overload
		// takes it explicitly.
		return commonEJCmds.createREPORT_MD_DATE2DATE(FromDate, ToDate);
	}

	/**
	 * Prints a Mass Data report for a period given by two dates.<br>
	 * Refers to given station number (Station).
	 * 
	 * @param FromDate
	 *            start date
	 * @param ToDate
	 *            end date
	 * @param Station
	 *            station number
	 * 
	 */
	final EscSequence createREPORT_MD_DATE2DATE(String FromDate, String ToDate, String Station) {
		return commonEJCmds.createREPORT_MD_DATE2DATE(FromDate, ToDate, Station);
	}

}
