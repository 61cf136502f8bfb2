package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.CmdAssembler;
import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.DocStationCmdCreatorEJ320;
import com.wn.retail.jpos113.fiscal.EscSequence;
import com.wn.retail.jpos113.fiscal.UPOSEscapeSeqReplacer;

/**
 * This class provides EJ320 Document Station methods which create the related Greece printer specific escape sequence(s) to be sent to the fiscal printer.
 */
final class DocStationCmdCreatorEJ320Greece extends DocStationCmdCreatorEJ320 {
  public DocStationCmdCreatorEJ320Greece(CmdSet cmdSet) {
    super(cmdSet);
  }

  EscSequence createDOCUMENT_BEGIN(){
    return commonCmds.createDOCUMENT_BEGIN();
  }

  EscSequence createDOCUMENT_END() {
    return commonCmds.createDOCUMENT_END();
  }

  /**
   * Creates the document station FREEPRINT_NORMAL sequence.
   *
   * @param line the line to be printed.
   * @return the created free print sequence.
   */
  EscSequence createDOC_FREEPRINT_NORMAL(String line ){
    final CmdAssembler editor = cmdSet.createCmdAssembler(cmdSet.FREEPRINT_NORMAL);
    return new EscSequence(cmdSet.FREEPRINT_NORMAL,
        editor.
        start().
            insertParameter("Station", "4").
            insertParameter("PrintLineOrGraphic", line).
            end());
  }

  @Override
  protected UPOSEscapeSeqReplacer.PrinterSeqCreator buildPrinterSeqCreator() {
    return null;
  }
}
