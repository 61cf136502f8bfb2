/*
 * Provides fixed instances for known printer models, each with a numeric code. A signed
 * printer-type byte is mapped to one of these instances, and a code is mapped to a description
 * text. The AutoDetect instance, with code -1, is never returned by the byte lookup.
 */
package com.wn.retail.jpos113.fiscal;

/**
 * Represents a constant for specific printer types (not families).
 */
public final class PrinterType {
  private final String name;
  public final int code;

  /**
   * Compares only the name with the other object's toString(); the code plays no part.
   */
  public boolean equals(Object that) {
    if (!(that instanceof PrinterType)) return false;
    else return name.equals(that.toString());
  }

  public int hashCode() {
    return name.hashCode();
  }

  private PrinterType(String name, int printerCodeFW) {
    this.name = name;
    this.code = printerCodeFW;
  }

  public String toString() {
    return name;
  }

  /**
   * The byte is read as unsigned, e.g. (byte) 55 gives MF_EJ210. Any value that is not listed,
   * including 128 to 255, returns null.
   */
  static PrinterType getPrinterTypeFromMFMEMByte(byte mfmemPrinterTypeByte) {
    switch (mfmemPrinterTypeByte & 0xFF) {
      case 51:
        return MF_ND77;
      case 54:
        return MF_THF;
      case 55:
        return MF_EJ210;
      case 57:
        return TH230_MF;
      case 56:
        return MF_EJ_THF;
      case 61:
        return FFC_TH230;
      case 64:
        return MF_EJ320;
      default:
        return null;
    }
  }

  /**
   * Keyed on code alone, so AutoDetect (-1) yields the unknown text.
   */
  public String toDescriptionString() {
    switch (this.code) {
      case 51:
        return "Fiscal 3 Station Impact Printer";
      case 54:
        return "Fiscal 2 Station Thermo Printer";
      case 55:
        return "Fiscal 1 Station Thermo Printer with CF Based Electronic Journal";
      case 56:
        return "Fiscal 1 Station Thermo Printer with MMC Based Electronic Journal";
      case 64:
        return "Fiscal 2 Station Thermo Printer with SD Based Electronic Journal and Impact Printer Slip Station";


      case 57:
        return "Fiscal 1 Station Thermo Printer with SD Based Electronic Journal";
      case 61:
        return "Fiscal Family Controller with SD Based Electronic Journal controlling a TH230+ 1 Station Thermo Printer";
      default:
        return "<unknown printer type>";
    }
  }

  /**
   * Package-private, and its code of -1 cannot come from the byte lookup.
   */
  static final PrinterType AutoDetect = new PrinterType("AutoDetect", -1);

  public final static PrinterType MF_ND77 = new PrinterType("", 51);
  public final static PrinterType MF_THF = new PrinterType("", 54);
  public final static PrinterType MF_EJ_THF = new PrinterType("", 56);
  public final static PrinterType MF_EJ210 = new PrinterType("", 55);
  public final static PrinterType TH230_MF = new PrinterType("", 57);
  public final static PrinterType MF_EJ320 = new PrinterType("", 64);
  public final static PrinterType FFC_TH230 = new PrinterType("", 61);
}
