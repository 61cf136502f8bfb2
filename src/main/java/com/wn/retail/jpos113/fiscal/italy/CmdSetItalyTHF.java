package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Command set, which is supported by the italian printer type PrinterType.MF_THF
 */
final class CmdSetItalyTHF extends CmdSetItalyOld
{
  /**
   * @param autodetectedFirmwareVersion firmware version autodetected for this printer
   */
  protected CmdSetItalyTHF (final FirmwareVersion autodetectedFirmwareVersion)
  {
    super(autodetectedFirmwareVersion, PrinterType.MF_THF);
    // all is set in super constructor
  }
}
