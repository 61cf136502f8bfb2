package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Creates the FiscalPrinter ESC commands for the Turkey EJ210 printers.
 */
class CmdSetTurkeyEJ210 extends CmdSetTurkey {

    /**
     * Create global set of printer command definitions.
     *
     * @param autodetectedFirmwareVersion See parent.
     */
    CmdSetTurkeyEJ210(final FirmwareVersion autodetectedFirmwareVersion) {
        this(autodetectedFirmwareVersion, PrinterType.MF_EJ210);
    }

    CmdSetTurkeyEJ210(final FirmwareVersion autodetectedFirmwareVersion, final PrinterType defaultPrinterType) {
        super(autodetectedFirmwareVersion, defaultPrinterType);
    }

    /**
     * EJ210 (Turkey) supports code page 857.
     *
     * @return the code page identifier "857".
     */
    @Override
    protected final String oemPrinterCodePage() {
        return "857";
    }

}
