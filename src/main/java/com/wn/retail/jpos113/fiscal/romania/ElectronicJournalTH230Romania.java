/*
 * Electronic journal for the Romanian TH230 printer, built on the FFC journal with the Romanian
 * command creator. File verification and last-receipt reprinting are turned into no-ops, and
 * supportsLastReceiptReprinting reports false. Ticket types and UPOS date-times are converted into
 * the forms this printer's journal commands use.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.fiscal.CmdProcessor;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH230;
import com.wn.retail.jpos113.fiscal.ElectronicJournalFFC;
import com.wn.retail.jpos113.fiscal.FFCDateTimeFormatter;

import java.io.File;

import jpos.JposException;

final class ElectronicJournalTH230Romania extends ElectronicJournalFFC {

	private final EJCmdCreatorTH230Romania ejCmdCreator;

	ElectronicJournalTH230Romania( CmdProcessor cmdProcessor, EJCmdCreatorTH230Romania ejCmdCreator, WNLogger logger ){
		super(cmdProcessor, logger);
		this.ejCmdCreator = ejCmdCreator;
	}

	@Override
	protected EJCmdCreatorTH230 ejCmdCreatorTH230(){
		return ejCmdCreator;
	}

	
	/**
	 * The body is empty, so no check is made on the journal file.
	 */
	@Override
	protected void verifyEJFile( File ejFile ) throws JposException{}


	@Override
	public void reprintLastReceipt( int lastFiscalReceiptType ) throws JposException{} 


	@Override
	public boolean supportsLastReceiptReprinting(){
		return false;
	}


	
	/**
	 * Formats the type as lowercase hex, at least 2 and at most 4 digits. For example, 5 becomes
	 * "05", 0x1a stays "1a", and 0x12345 keeps its last four digits, "2345".
	 */
	@Override
	protected String mapTicketType( final int ticketType ) {
		final int MAX_SIZE = 4;
		String ticketTypeStr = Integer.toHexString( ticketType );
		if( ticketTypeStr.length() < 2 ){
			return "0" + ticketTypeStr;
		} else if( ticketTypeStr.length() > MAX_SIZE ){
			return ticketTypeStr.substring( ( ticketTypeStr.length() - MAX_SIZE ) );
		}
		return ticketTypeStr;
	}
	
	/**
	 * An 8-character date-only value is padded with "0000" as the time before conversion. Only the
	 * first 10 characters of the converted MFC date-time are returned, so the time part is
	 * dropped.
	 */
	@Override
	protected String mapDateTimeStr( final String dateTime ) {
		String uposDateTime = dateTime;
		if( uposDateTime.length() == 8 ){
			uposDateTime = dateTime + "0000";
		}
		String mfcDateTime = FFCDateTimeFormatter.mapUPOSDateTimeToMFCDateTime(uposDateTime);
		String mfcDate = mfcDateTime.substring( 0, 10 );
		return mfcDate;
	}
}
