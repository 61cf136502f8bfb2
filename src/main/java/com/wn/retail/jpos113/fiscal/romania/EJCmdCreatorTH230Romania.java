/*
 * Supplies the Romanian TH230 electronic-journal commands by adjusting the TH230 creator. Date
 * range and medium init are built from the Romanian command set. Journal data is read with a
 * session and sector pair, and the inherited three-argument variant is blocked.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.EJCmdCreatorTH230;
import com.wn.retail.jpos113.fiscal.EscSequence;

final class EJCmdCreatorTH230Romania extends EJCmdCreatorTH230 {

	public EJCmdCreatorTH230Romania( CmdSetRomaniaTH230 cmdSet ) {
		super( cmdSet );
	}

	
	EscSequence createEJ_GET_DATE_RANGE() {
		return new EscSequence( cmdSet.EJ_GET_DATE_RANGE );
	}
	
	
	@Override
	public final EscSequence createEJ_INIT_MEDIUM(){
		// skipOptional leaves out the pattern's optional part, so the medium init is sent without
		// optional arguments.
		CmdAssembler cmdAssembler = cmdSet.createCmdAssembler( cmdSet.EJ_INIT_MEDIUM );
		return new EscSequence( cmdSet.EJ_INIT_MEDIUM,
				cmdAssembler
					.start()
					.skipOptional()
					.end() );
	}

	
	/**
	 * This two-argument overload is the form this printer supports; both values are inserted as
	 * strings exactly as given.
	 */
	EscSequence createEJ_GET_DATA( String FromSession, String SectorNumber ){
		CmdAssembler cmdAssembler = cmdSet.createCmdAssembler( cmdSet.EJ_GET_DATA );
		return new EscSequence( cmdSet.EJ_GET_DATA,
				cmdAssembler
					.start()
					.insertParameter( "FromSession", FromSession )
					.insertParameter( "SectorNumber", SectorNumber )
					.end() );
	}

	
	@Override
	public EscSequence createEJ_GET_DATA( String FromSession, String FromTicketNumber, String SecotorNumber ){
		throw new UnsupportedOperationException( "EJ_GET_DATA with 3 arguments is not supported at TH230-FFC Romania" );
	}
	
}
