package com.wn.retail.jpos113.fiscal.hungary;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorEJ320;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * Is the doc station command creator for printer type FP320 or TH320 in Hungary variant.
 */
public class DocStationCmdCreatorEJ320Hungary extends DocStationCmdCreatorEJ320
{

  /**
   * @see DocStationCmdCreatorEJ320#DocStationCmdCreatorEJ320(CmdSet)
   */
  public DocStationCmdCreatorEJ320Hungary(final CmdSet cmdSet)
  {
    super(cmdSet);
  }

  /**
   * Creates EscSequence for command DOCUMENT_BEGIN {@link CmdSet#DOCUMENT_BEGIN}.
   * 
   * @return EscSequence object
   */
  EscSequence createDOCUMENT_BEGIN()
  {
    return commonCmds.createDOCUMENT_BEGIN();
  }

  /**
   * Creates EscSequence for command DOCUMENT_END {@link CmdSet#DOCUMENT_END}.
   * 
   * @return EscSequence object
   */
  EscSequence createDOCUMENT_END()
  {
    return commonCmds.createDOCUMENT_END();
  }

  /**
   * Creates the command to print a given line on the document station or in the electronic journal.
   *
   * @param docLine the line of formatted text to be printed via the command.
   * @return the escape sequence.
   */
  EscSequence createDOC_FREEPRINT_NORMAL(final String docLine)
  {
    CmdAssembler cmdAssembler = cmdSet.createCmdAssembler(cmdSet.FREEPRINT_NORMAL);
     return new EscSequence(cmdSet.FREEPRINT_NORMAL, cmdAssembler.start().insertParameter("PrintLine", docLine).enterOptional("Station", "4").end());
  }

  @Override
  protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator()
  {
    return null;
  }

}
