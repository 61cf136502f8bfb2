package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorND77;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * This class provides ND77 Document Station methods which create the related Greece printer specific escape sequence(s) to be sent to the fiscal printer.
 */
public final class DocStationCmdCreatorND77Greece extends DocStationCmdCreatorND77 {
  public DocStationCmdCreatorND77Greece(CmdSet cmdSet) {
    super(cmdSet);
  }

  EscSequence createDOCUMENT_BEGIN(){
    return commonCmds.createDOCUMENT_BEGIN();
  }

  EscSequence createDOCUMENT_END() {
    return commonCmds.createDOCUMENT_END();
  }

  /**
   * Creates the document station free print sequence, based on FREEPRINT_RESTRICTED.
   *
   * @param line the line to be printed.
   * @return the created free print sequence.
   */
  EscSequence createDOC_FREEPRINT_NORMAL(String line ){
    final CmdAssembler editor = cmdSet.createCmdAssembler(cmdSet.FREEPRINT_RESTRICTED);
    return new EscSequence(cmdSet.FREEPRINT_RESTRICTED,
        editor.
        start().
            insertParameter("Station", "4").
            insertParameter("PrintLine", line).
            end());
  }

  @Override
  protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
    return null;
  }
}
