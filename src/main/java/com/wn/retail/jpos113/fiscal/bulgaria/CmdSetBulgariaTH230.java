/*
 * Binds the Bulgarian command set to the TH230_MF printer type and reports code page 866 as the
 * printer's OEM code page.
 */
package com.wn.retail.jpos113.fiscal.bulgaria;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
  * Specifies the command set.
 */
final class CmdSetBulgariaTH230 
          extends  CmdSetBulgaria
{
	
    public CmdSetBulgariaTH230( final FirmwareVersion autodetectedFirmwareVersion ) {
        super( autodetectedFirmwareVersion, PrinterType.TH230_MF );
    }

    @Override
    public final String oemPrinterCodePage() {
        return "866";
    }
    
}
