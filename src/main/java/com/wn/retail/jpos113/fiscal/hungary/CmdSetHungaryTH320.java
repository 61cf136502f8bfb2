package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Is the command set for MF printer TH320 which is designed for Hungary variant. 
 */
final class CmdSetHungaryTH320 extends CmdSetHungaryAEE
{
  /**
   * @see CmdSetHungaryAEE#CmdSetHungaryAEE(FirmwareVersion, PrinterType)
   */
  public CmdSetHungaryTH320(final FirmwareVersion autodetectedFirmwareVersion)
  {
    super(autodetectedFirmwareVersion, PrinterType.MF_EJ320);
    
    DOCUMENT_BEGIN.assignCmd("");
    DOCUMENT_END.assignCmd("");
  }

}
