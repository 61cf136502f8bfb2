/*
 * Builds EscSequence objects for three electronic-journal commands of the TH230 Bulgarian command
 * set. The date-range query is wrapped as it stands. The session-signature report and the
 * last-track reprint first fill their command pattern through a CmdAssembler, calling start, then
 * the parameter calls, then end.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH230;
import com.wn.retail.jpos113.fiscal.EscSequence;

final class EJCmdCreatorTH230Bulgaria 
          extends  EJCmdCreatorTH230
{
	
	public EJCmdCreatorTH230Bulgaria( final CmdSetBulgariaTH230 cmdSet ) {
		super( cmdSet );
	}
	
	EscSequence createEJ_GET_DATE_RANGE() {
		return new EscSequence( this.cmdSet.EJ_GET_DATE_RANGE);
	}
	
	EscSequence createEJ_SESSION_SIGNATURE_REPORT( final String FromSession, final String ToSession )  {
		
		final CmdAssembler assembler = this.cmdSet.createCmdAssembler( this.cmdSet.EJ_SESSION_SIGNATURE_REPORT );
		
		return new EscSequence( this.cmdSet.EJ_SESSION_SIGNATURE_REPORT,
				
				assembler.start()
				.insertParameter( "FromSession", FromSession )
				.insertParameter( "ToSession", ToSession )
				.end()
				
		);
	}
	
	/**
	 * TicketType goes in through enterOptional, unlike the two session bounds above, which use
	 * insertParameter.
	 */
	EscSequence createEJ_REPRINT_LAST_TRACK( final String TicketType )  {
		
		final CmdAssembler assembler = this.cmdSet.createCmdAssembler( this.cmdSet.EJ_REPRINT_LAST_TRACK  );
		
		return new EscSequence( this.cmdSet.EJ_REPRINT_LAST_TRACK  ,
				
				assembler.start()
				.enterOptional( "TicketType", TicketType )
				.end()
				
		);
	}
	
}
