package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * This class defines fiscal printer model specific commands of MF-EJ320.
 */
final class CmdSetGreeceEJ320 extends CmdSetGreeceEJ210 {

    public CmdSetGreeceEJ320(FirmwareVersion autodetectedFirmwareVersion) {
        super( autodetectedFirmwareVersion, PrinterType.MF_EJ320 );  // extends the EJ210 command set
        DOCUMENT_BEGIN.assignCmd("");
        DOCUMENT_END.assignCmd("");
    }

}
