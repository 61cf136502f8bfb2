/*
 * Binds the Romanian command set to the MF_THF printer type and overrides only the init and reset
 * commands.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

final class CmdSetRomaniaTHF extends CmdSetRomania {
	
	public CmdSetRomaniaTHF( FirmwareVersion version ) {
		super( version, PrinterType.MF_THF );

		PRT_INIT.assignCmd( "" );

		PRT_RESET.assignCmd( "" );
	}

}
