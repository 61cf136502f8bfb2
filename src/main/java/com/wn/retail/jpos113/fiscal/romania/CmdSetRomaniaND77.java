/*
 * Command set for the MF_ND77 printer type: keeps the shared Romanian commands and adds printer
 * reset and init plus document begin, total and end commands.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

final class CmdSetRomaniaND77 extends CmdSetRomania {
	public CmdSetRomaniaND77(final FirmwareVersion version) {
		super(version, PrinterType.MF_ND77);
		
		// --- printer commands ---
		PRT_RESET.assignCmd( "");
		PRT_INIT.assignCmd( "");
		
		// --- document commands ---
		DOCUMENT_BEGIN.assignCmdPattern("");
		DOCUMENT_TOTAL.assignCmdPattern("");
		DOCUMENT_END.assignCmd("");
	}
}
