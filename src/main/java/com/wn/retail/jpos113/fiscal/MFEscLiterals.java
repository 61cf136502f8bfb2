/*
 * Holds the byte values used to build escape sequences: the ESC byte and four single bytes from
 * 0x80 to 0x83.
 */
package com.wn.retail.jpos113.fiscal;

/**
 * Literal bytes used in escape sequences.
 */
public final class MFEscLiterals {
  public static final byte ESC = 0x1B; //27;
  public static final byte MFB = (byte) 0x80; //128;
  public static final byte MFB1 = (byte) 0x81; //129;
  public static final byte MFB2 = (byte) 0x82; //130;
  public static final byte MFE = (byte) 0x83; //131;

  private MFEscLiterals() {
  }
}
