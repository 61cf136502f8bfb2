package com.wn.retail.jpos113.fiscal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public final class PrinterSeqCreatorEJ210 extends PrinterSeqCreatorESCPOS {

  // --- BEGIN BARCODE_PRINT command

  private final CmdAssembler barcodePrintCmdAssembler = new CmdAssembler("");

  private EscSequence createBARCODE_PRINT(String HRIPosition, String HRIPitch, String BarCodeHeight,
                                          String BarCodeWidth, String BarCodeSystem, String Code) {
    return new EscSequence(
        "BARCODE_PRINT",
        barcodePrintCmdAssembler.start()
            .insertParameter("HRIPosition", HRIPosition)
            .insertParameter("HRIPitch", HRIPitch)
            .insertParameter("BarCodeHeight", BarCodeHeight)
            .insertParameter("BarCodeWidth", BarCodeWidth)
            .insertParameter("BarCodeSystem", BarCodeSystem)
            .insertParameter("Code", Code)
            .end(), false);
  }
  // --- END BARCODE_PRINT command

  /**
   * @param symbology     The symbology of the barcode
   * @param height        The height of the barcode
   * @param width         The width of the barcode
   * @param alignment     The alignment of the barcode
   * @param textPosition  Whether/where a text line should appear next to the barcode (HRI=humanreadable interpretation)
   * @param code          The barcode itself
   * @return The escape sequence string, or null if the symbology is not supported
   */
  @Override
  public final String createPrintInlineBarcode(int symbology, int height, int width, int alignment, int textPosition, String code) {
    String barCodeSystem;
    switch (symbology) {
      case 101: // UPC-A
        barCodeSystem = "";
        break;
      case 102: // UPC-E
        barCodeSystem = "";
        if (code.length() < 11) {
          code = convertUPCE2UPCA(code);
        }
        break;
      case 103: // EAN-8
        barCodeSystem = "";
        break;
      case 104: // EAN-13
        barCodeSystem = "";
        break;
      case 106: // ITF
        barCodeSystem = "";
        break;
      case 107: // Codabar
        barCodeSystem = "";
        break;
      case 108: // Code 39
        barCodeSystem = "";
        break;
      case 109: // Code 93
        barCodeSystem = "";
        break;
      case 110: // Code 128
        barCodeSystem = "";
        code = convertToHexAscii(code);
        break;
      case 201: // PDF417
        barCodeSystem = "";
        code = convertToHexAscii(code);
        break;
      default:
        return null;
    }

    char char_HRIPosition = mapHRITextPosition(textPosition);
    String hriPosition = Character.toString(char_HRIPosition);

    if (height > 255) height = 255;
    if (height < 1) height = 1;

    if (width > 6) width = 3;   // normal
    if (width < 2) width = 2;

    return createBARCODE_PRINT(hriPosition, "0", Integer.toString(height), Integer.toString(width), barCodeSystem, code).sequenceString();
  }

  /** Converts a string into its corresponding ASCII hex digits (upper case letters), e.g. "9876" is converted to "39383736" */
  private String convertToHexAscii(String code) {
    StringBuilder hexRepr = new StringBuilder();
    for (int i = 0; i < code.length(); i++) {
      int b = code.charAt(i) & 0xFF;
      if (b < 16) hexRepr.append("0");
      hexRepr.append(Integer.toHexString(b).toUpperCase());
    }
    return hexRepr.toString();
  }

  private final CmdAssembler imagePrintCmdAssembler = new CmdAssembler("");

  private EscSequence createIMAGE_REFERENCE_PRINT(String LogoNo) {
    return new EscSequence(
        "IMAGE_REFERENCE_PRINT",
        imagePrintCmdAssembler.start().insertParameter("LogoNo", LogoNo).end(), false);
  }

  @Override
  public final String createPrintBitmap(int bitmapNumber) {
    return createIMAGE_REFERENCE_PRINT(Integer.toString(bitmapNumber)).sequenceString();
  }

  private static final byte[] ERASE_ALL_IMAGES = {};

  /** Erases all stored bitmaps. */
  public static final EscSequence createIMAGE_ERASE() {
    return new EscSequence("IMAGE_ERASE", ERASE_ALL_IMAGES, false);
  }

  /**
   * Loads a bitmap.
   *
   * @param bmpFile   The bitmap file to be loaded
   * @param reference The index of the bitmap
   */
  public static final EscSequence createIMAGE_LOAD(File bmpFile, int reference) throws IOException {
    // load bitmap
    InputStream reader = new BufferedInputStream(new FileInputStream(bmpFile));
    StringWriter writer = new StringWriter();
    int c = reader.read();
    while (c >= 0) {
      writer.write(c);
      c = reader.read();
    }
    reader.close();
    writer.close();

    // build command
    final CmdAssembler assembler = new CmdAssembler("");
    final String bitmapReference = new String(new char[]{(char) (reference & 0xFF)});
    return new EscSequence("IMAGE_LOAD", assembler.start()
        .insertParameter("LogoRef", bitmapReference)
        .insertParameter("", writer.toString())
        .end(), false);
  }
}
