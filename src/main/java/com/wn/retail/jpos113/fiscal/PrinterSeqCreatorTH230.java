package com.wn.retail.jpos113.fiscal;

public final class PrinterSeqCreatorTH230 extends PrinterSeqCreatorESCPOS {
  private static final short keyCodeMin = 32; // = 0x20
  private static final short keyCodeMax = 126; // = 0x7E

  /**
   * @param symbology     The symbology of the barcode
   * @param height        The height of the barcode
   * @param width         The width of the barcode (not used)
   * @param alignment     The alignment of the barcode
   * @param textPosition  Whether/where a text line should appear next to the barcode (HRI=humanreadable interpretation)
   * @param code          The barcode itself
   * @return The escape sequence string, or null if the symbology is not supported
   */
  @Override
  public String createPrintInlineBarcode(int symbology, int height, int width, int alignment, int textPosition, String code) {
    char barCodeSystem;
    switch (symbology) {
      case 101: // UPC-A
        barCodeSystem = 'A';
        break;
      case 102: // UPC-E
        barCodeSystem = 'B';
        if (code.length() < 11) {
          code = convertUPCE2UPCA(code);
        }
        break;
      case 103: // EAN-8
        barCodeSystem = 'D';
        break;
      case 104: // EAN-13
        barCodeSystem = 'C';
        break;
      case 106: // ITF
        barCodeSystem = 'F';
        break;
      case 107: // Codabar
        barCodeSystem = 'G';
        break;
      case 108: // Code 39
        barCodeSystem = 'E';
        break;
      case 109: // Code 93
        barCodeSystem = 'H';
        break;
      case 110: // Code 128
        barCodeSystem = 'I';
        break;
      case 201: // PDF417
        barCodeSystem = 'K';
        break;
      default:
        return null;
    }

    if (height > 255) height = 255;
    else if (height < 1) height = 1;

    char textPositionChar = mapHRITextPosition(textPosition);

    if (alignment != this.currentAlignmentMode()) {
      char aligmentChar = mapAligment(alignment);
      char aligmentAfterChar = mapAligment(this.currentAlignmentMode());

      return createBARCODE_PRINT(
          barCodeSystem, (char) (code.length() & 0xFF), code, (char) (height & 0xFF), textPositionChar,
          aligmentChar, aligmentAfterChar).sequenceString();
    } else {
      return createBARCODE_PRINT(
          barCodeSystem, (char) (code.length() & 0xFF), code, (char) (height & 0xFF), textPositionChar).sequenceString();
    }
  }

  /**
   * @param bitmapNumber the bitmap number.
   * @return The escape sequence for the printer to print the bitmap.
   */
  @Override
  public String createPrintBitmap(int bitmapNumber) {
    short[] keyCodePair = keyCode(bitmapNumber);
    return createIMAGE_REFERENCE_PRINT((char) keyCodePair[0], (char) keyCodePair[1]).sequenceString();
  }

  private static final short keyCodeRadix = computeKeyCodeRadix(keyCodeMin, keyCodeMax);

  static short keyCodeRadix() {
    return keyCodeRadix;
  }

  static short computeKeyCodeRadix(short keyCodeMin, short keyCodeMax) {
    return (short) (keyCodeMax - keyCodeMin + 1);
  }

  /**
   * Will return false, if the bitmap number is too small or too large to be
   * represented within two key code chars.
   *
   * @param bitmapNumber the bitmap number to check for printable state
   * @return true when printable, false otherwise.
   */
  public static boolean isValidBitmapNumber(int bitmapNumber) {
    return bitmapNumber < keyCodeRadix * keyCodeRadix && bitmapNumber >= 0;
  }

  /**
   * Translates some bitmap number to a key code pair.
   *
   * @param bitmapNumber the bitmap number, if the bitmap number is not valid for key code translation,
   *                     the pair (126, 126) is returned
   * @return The key code pair.
   */
  public static short[] keyCode(int bitmapNumber) {
    short[] keyCodePair = new short[2];
    if (isValidBitmapNumber(bitmapNumber)) {
      keyCodePair[0] = (short) (bitmapNumber / keyCodeRadix + keyCodeMin);
      keyCodePair[1] = (short) (bitmapNumber % keyCodeRadix + keyCodeMin);
    } else {
      keyCodePair[0] = keyCodeMax;
      keyCodePair[1] = keyCodeMax;
    }
    return keyCodePair;
  }

  public static int bitmapNumber(char keyCode1, char keyCode2) {
    int numericKeyCode1 = (int) keyCode1;
    int numericKeyCode2 = (int) keyCode2;
    return (numericKeyCode1 - keyCodeMin) * keyCodeRadix() + (numericKeyCode2 - keyCodeMin);
  }

  private final CmdAssembler imagePrintCmdAsssembler = new CmdAssembler("");

  private EscSequence createIMAGE_REFERENCE_PRINT(char keyCode1, char keyCode2) {
    return new EscSequence(
        "IMAGE_REFERENCE_PRINT",
        imagePrintCmdAsssembler.start().insertParameter("keyCode1", Character.toString(keyCode1)).insertParameter("keyCode2", Character.toString(keyCode2)).end(), false);
  }

  private final CmdAssembler barcodePrintCmdAssembler = new CmdAssembler("");

  private EscSequence createBARCODE_PRINT(char barcodeSystem, char length, String code, char height, char HRIPosition) {
    return new EscSequence(
        "BARCODE_PRINT",
        barcodePrintCmdAssembler.start()
            .insertParameter("height", Character.toString(height))
            .insertParameter("HRIPosition", Character.toString(HRIPosition))
            .insertParameter("barcodeSystem", Character.toString(barcodeSystem))
            .insertParameter("length", Character.toString(length))
            .insertParameter("code", code)
            .end(), false);
  }

  private final CmdAssembler barcodeAlignedPrintCmdAssembler = new CmdAssembler("");

  // barcode print including the alignment of the barcode and the alignment for the following lines
  private EscSequence createBARCODE_PRINT(char barcodeSystem, char length, String code, int height,
                                          char HRIPosition, char Alignment, char AlignmentAfter) {
    return new EscSequence(
        "BARCODE_PRINT",
        barcodeAlignedPrintCmdAssembler.start()
            .insertParameter("Alignment", Character.toString(Alignment))
            .insertParameter("height", Character.toString((char) (height & 0xFF)))
            .insertParameter("HRIPosition", Character.toString(HRIPosition))
            .insertParameter("barcodeSystem", Character.toString(barcodeSystem))
            .insertParameter("length", Character.toString(length))
            .insertParameter("code", code)
            .insertParameter("AlignmentAfter", Character.toString(AlignmentAfter))
            .end(), false);
  }

  public static final EscSequence createIMAGE_LOAD(byte[] loadCmd) {
    return new EscSequence("IMAGE_LOAD", loadCmd, false);
  }

  /**
   * Prepares erasing of a single bitmap.
   *
   * @param eraseCmd the buffer with the erase command
   * @return The erase command.
   */
  public static final EscSequence createIMAGE_ERASE(byte[] eraseCmd) {
    return new EscSequence("IMAGE_ERASE", eraseCmd, false);
  }

  private static final byte[] ERASE_ALL_IMAGES = {};

  /** Prepares erasing all stored bitmaps. */
  public static final EscSequence createIMAGE_ERASE_ALL() {
    return new EscSequence("IMAGE_ERASE_ALL", ERASE_ALL_IMAGES, false);
  }
}
