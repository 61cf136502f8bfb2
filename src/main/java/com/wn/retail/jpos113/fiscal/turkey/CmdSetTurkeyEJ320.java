package com.wn.retail.jpos113.fiscal.turkey;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Creates the FiscalPrinter ESC commands for the Turkey EJ320 printers.
 */
final class CmdSetTurkeyEJ320 extends CmdSetTurkeyEJ210 {

    CmdSetTurkeyEJ320(final FirmwareVersion autodetectedFirmwareVersion) {
        super(autodetectedFirmwareVersion, PrinterType.MF_EJ320);
        // document station specific commands
        DOCUMENT_BEGIN.assignCmdPattern("");
        DOCUMENT_END.assignCmd("");
        DOCUMENT_VALUE.assignCmdPattern("");
        DOCUMENT_TOTAL.assignCmdPattern("");
        FREEPRINT_VOID_LINE.assignCmdPattern("");
    }
}
