/*
 * Uses the ESC/POS behavior except for italic selection, which returns null instead of an empty
 * string.
 */
package com.wn.retail.jpos113.fiscal;

public final class PrinterSeqCreatorND77 extends PrinterSeqCreatorESCPOS {

  @Override
  public String createItalicModeSelection() {
    // not available
    return null;
  }

  @Override
  public String createNormalModeSelection() {
    reset();
    return "";
  }
}
