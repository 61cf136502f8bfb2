/*
 * Tracks ESC/POS text style as a print-mode bit mask and remembers the last mask it emitted, so a
 * mode byte is produced only when the mask changes. Alignment calls only record a value, which
 * subclasses read through currentAlignmentMode(). reset() returns every field to its initial
 * state.
 */
package com.wn.retail.jpos113.fiscal;

public class PrinterSeqCreatorESCPOS extends UPOSEscapeSeqReplacer.PrinterSeqCreatorBase {
  private byte printMode = 0;
  /**
   * Starts at -1, which the mask never reaches (its highest bits give 0xB8), so the first mode
   * call always emits.
   */
  private byte lastIssuedPrintMode = -1;

  /**
   * -1 means none chosen, -2 center, -3 right; see mapAligment.
   */
  private int alignment = -1;

  /**
   * Returns the mask as one char, or null when it equals the last one emitted.
   */
  protected String createPrintModeEscSeq() {
    if (printMode != lastIssuedPrintMode) {
      lastIssuedPrintMode = printMode;
      return "" + (char) (printMode & 0xFF);
    }
    return null;
  }

  protected int currentAlignmentMode() {
    return alignment;
  }

  @Override
  public void reset() {
    printMode = 0;
    lastIssuedPrintMode = -1;
    alignment = -1;
  }

  @Override
  public String createCenterModeSelection() {
    alignment = -2; // center
    return "";
  }

  @Override
  public String createRightJustifyModeSelection() {
    alignment = -3; // right
    return "";
  }

  @Override
  public String createBoldModeSelection() {
    printMode |= 0x08;
    return createPrintModeEscSeq();
  }

  @Override
  public String createDoubleHighAndWideModeSelection() {
    // Clears both size bits before setting them, e.g. bold 0x08 becomes 0x38; DoubleWide on 0x08
    // gives 0x28.
    printMode = (byte) (0x10 | 0x20 | (printMode & ~(0x10 | 0x20)));
    return createPrintModeEscSeq();
  }

  @Override
  public String createDoubleWideModeSelection() {
    printMode = (byte) (0x20 | (printMode & ~(0x10 | 0x20)));
    return createPrintModeEscSeq();
  }

  @Override
  public String createDoubleHighModeSelection() {
    printMode = (byte) (0x10 | (printMode & ~(0x10 | 0x20)));
    return createPrintModeEscSeq();
  }

  @Override
  public String createFeedLines(int numberOfLines) {
    // Only the low 8 bits are kept, so 300 lines become 44.
    return "" + (char) (numberOfLines & 0xFF);
  }

  @Override
  public String createNormalModeSelection() {
    // Resetting also clears lastIssuedPrintMode, so the next style call re-emits its byte.
    reset();
    return "";
  }

  @Override
  public String createSingleHighAndWideModeSelection() {
    printMode &= ~(0x10 | 0x20);
    return createPrintModeEscSeq();
  }

  @Override
  public String createUnderlineModeSelection(int thickness) {
    // The thickness argument is ignored; the same bit is set for any thickness.
    printMode |= 0x80;
    return createPrintModeEscSeq();
  }

  @Override
  public String createItalicModeSelection() {
    // italic is not supported
    return "";
  }

  /**
   * Maps the logical constants for HRI Text Position
   * to the printer's HRI Text Position char.
   *
   * @param textPosition the HRI text position logical constant.
   * @return The printer's HRI Text Position char.
   */
  protected static char mapHRITextPosition(int textPosition) {
    switch (textPosition) {
      case -13: // text below
        return '2';
      case -12: // text above
        return '1';
      case -11: // no text
        return '0';
      default:
        // 0 - no print, 1 - above barcode, 2 - below barcode, 3 - both
        if (textPosition < 0) textPosition = 0;
        else if (textPosition > 3) textPosition = 3;
        // Values outside 0 to 3 are clamped first, e.g. 5 gives '3' and -4 gives '0'.
        return (char) ((textPosition + '0') & 0xFF);
    }
  }

  protected static char mapAligment(int alignment) {
    // Any value other than -2 or -3, including the initial -1, maps to '0'.
    switch (alignment) {
      case -2: // center
        return '1';
      case -3: // right
        return '2';
      default:
        return '0';
    }
  }
}
