/*
 * Adds the commands of the ND-77 fiscal module type to the shared Greek set: parameterless receipt
 * begin and end, free printing, header print with cut, and the begin and end of non-fiscal and
 * training modes, all forwarded to commonCmds. It overrides buildPrinterSeqCreator to return null
 * and so supplies no printer sequence creator.
 */
package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Command creation for printers of fiscal module type ND-77.
 *
 */
final class CmdCreatorGreeceND77 extends CmdCreatorGreece
{
  protected CmdCreatorGreeceND77(final CmdSet cmdSet)
  {
    super(cmdSet);
  }

  // ***** Printer command creation methods defined for all printers using printer fiscal module of type ND-77 *****
  EscSequence createRECEIPT_BEGIN(String ReceiptType)
  {
    return commonCmds.createRECEIPT_BEGIN(ReceiptType);
  }

  EscSequence createRECEIPT_END()
  {
    return commonCmds.createRECEIPT_END();
  }

  EscSequence createFREEPRINT_NORMAL(String Station, String PrintText)
  {
    // Unlike the EJ-210 free print, the text is mapped to the OEM codepage before forwarding.
    return commonCmds.createFREEPRINT_NORMAL(Station, cmdSet().mapToOEMCodepage(PrintText));
  }

  EscSequence createSPECIAL_PRINT_HEADER_CUT()
  {
    return commonCmds.createSPECIAL_PRINT_HEADER_CUT();
  }

  EscSequence createNONFISCAL_BEGIN()
  {
    return commonCmds.createNONFISCAL_BEGIN();
  }

  EscSequence createNONFISCAL_END()
  {
    return commonCmds.createNONFISCAL_END();
  }

  EscSequence createTRAINING_BEGIN()
  {
    return commonCmds.createTRAINING_BEGIN();
  }

  EscSequence createTRAINING_END()
  {
    return commonCmds.createTRAINING_END();
  }

  @Override
  protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator()
  {
    return null;
  }
}
