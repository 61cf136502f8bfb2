package com.wn.retail.jpos113.fiscal.greece;

import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * This class defines fiscal printer model specific commands of MF-ND77.
 */
final class CmdSetGreeceND77 extends CmdSetGreece {

    CmdSetGreeceND77( FirmwareVersion
            autodetectedFirmwareVersion ) {
        super( autodetectedFirmwareVersion, PrinterType.MF_ND77 );

        PRT_INIT.assignCmd("");
        PRT_RESET.assignCmd("");

        RECEIPT_BEGIN.assignCmdPattern("");
        RECEIPT_END.assignCmd("");

        FREEPRINT_NORMAL.assignCmdPattern("");

        SPECIAL_PRINT_HEADER_CUT.assignCmd("");

        DOCUMENT_BEGIN.assignCmd("");
        DOCUMENT_END.assignCmd("");

        NONFISCAL_BEGIN.assignCmd("");
        NONFISCAL_END.assignCmd("");

        TRAINING_BEGIN.assignCmd("");
        TRAINING_END.assignCmd("");

    }

    @Override
    public final String oemPrinterCodePage() {
        throw new UnsupportedOperationException("");
    }

    /**
     * Maps Unicode characters to the printer OEM code page. Unmapped characters are replaced by '?'.
     *
     * @param unicodeString Unicode input
     * @return String containing Unicode chars which match the printer OEM code page
     */
    @Override
    public String mapToOEMCodepage(final String unicodeString) {
        if(doCodePageMapping() && unicodeString != null) {
            final StringBuilder resultStr = new StringBuilder( unicodeString.length() );

            for( int i = 0; i < unicodeString.length(); i++ ) {
                final char chr = unicodeString.charAt( i );
                if( chr < 0x80 ) {
                    resultStr.append( chr );
                 }
                 else if((chr >= 0x390) && (chr <= 0x3CE) ) {
                    int code = (chr - 0x2d0) & 0xff;
                    // alpha included, all above based on alpha up to omega, with a 1:1 mapping
                    resultStr.append( (char) code );
                 }
                 else {
                    switch( chr ) {
                        case 0x0024:
                            resultStr.append( (char) 0xa7 ); // SECTION SIGN
                            break;
                        case 0x005e:
                            resultStr.append( (char) 0xb5 ); // MICRO SIGN
                            break;
                        case 0x00a0:
                            resultStr.append( (char) 0xa0 ); // NO-BREAK SPACE
                            break;
                        case 0x00a2:
                            resultStr.append( (char) 0x9b ); // CENT SIGN
                            break;
                        case 0x00a3:
                            resultStr.append( (char) 0xa3 ); // POUND SIGN
                            break;
                        case 0x00a5:
                            resultStr.append( (char) 0x9d ); // YEN SIGN
                            break;
                        case 0x00a6:
                            resultStr.append( (char) 0xa6 ); // BROKEN BAR
                            break;
                        case 0x00a8:
                            resultStr.append( (char) 0xa8 ); // DIAERESIS
                            break;
                        case 0x00a9:
                            resultStr.append( (char) 0xa9 ); // COPYRIGHT SIGN
                            break;
                        case 0x00ab:
                            resultStr.append( (char) 0xab ); // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
                            break;
                        case 0x00ac:
                            resultStr.append( (char) 0xac ); // NOT SIGN
                            break;
                        case 0x00ad:
                            resultStr.append( (char) 0xaf ); // SOFT HYPHEN
                            break;
                        case 0x00b0:
                            resultStr.append( (char) 0xb0 ); // DEGREE SIGN
                            break;
                        case 0x00b1:
                            resultStr.append( (char) 0xb1 ); // PLUS-MINUS SIGN
                            break;
                        case 0x00b2:
                            resultStr.append( (char) 0xbb ); // SUPERSCRIPT TWO
                            break;
                        case 0x00b3:
                            resultStr.append( (char) 0xb3 ); // SUPERSCRIPT THREE
                            break;
                        case 0x00b7:
                            resultStr.append( (char) 0xb7 ); // MIDDLE DOT
                            break;
                        case 0x00bb:
                            resultStr.append( (char) 0xbb ); // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
                            break;
                        case 0x00bd:
                            resultStr.append( (char) 0xbd ); // VULGAR FRACTION ONE HALF
                            break;
                        case 0x00d6:
                            resultStr.append( (char) 0x99 ); // LATIN CAPITAL LETTER O WITH DIAERESIS
                            break;
                        case 0x00dc:
                            resultStr.append( (char) 0x9a ); // LATIN CAPITAL LETTER U WITH DIAERESIS
                            break;
                        case 0x0192:
                            resultStr.append( (char) 0x9f ); // LATIN SMALL LETTER F WITH HOOK
                            break;
                        case 0x0384:
                            resultStr.append( (char) 0xb4 ); // GREEK TONOS
                            break;
                        case 0x0386:
                            resultStr.append( (char) 0xb6 ); // GREEK CAPITAL LETTER ALPHA WITH TONOS
                            break;
                        case 0x0388:
                            resultStr.append( (char) 0xb8 ); // GREEK CAPITAL LETTER EPSILON WITH TONOS
                            break;
                        case 0x0389:
                            resultStr.append( (char) 0xb9 ); // GREEK CAPITAL LETTER ETA WITH TONOS
                            break;
                        case 0x038a:
                            resultStr.append( (char) 0xba ); // GREEK CAPITAL LETTER IOTA WITH TONOS
                            break;
                        case 0x038c:
                            resultStr.append( (char) 0xbc ); // GREEK CAPITAL LETTER OMICRON WITH TONOS
                            break;
                        case 0x038e:
                            resultStr.append( (char) 0xbe ); // GREEK CAPITAL LETTER UPSILON WITH TONOS
                            break;
                        case 0x038f:
                            resultStr.append( (char) 0xbf ); // GREEK CAPITAL LETTER OMEGA WITH TONOS
                            break;
                        case 0x03ab:
                            resultStr.append( (char) 0x98 ); // GREEK CAPITAL LETTER UPSILON WITH DIALYTIKA
                            break;
                        case 0x2018:
                            resultStr.append( (char) 0xa1 ); // LEFT SINGLE QUOTATION MARK
                            break;
                        case 0x2019:
                            resultStr.append( (char) 0xa2 ); // RIGHT SINGLE QUOTATION MARK
                            break;
                        case 0x20a7:
                            resultStr.append( (char) 0x9e ); // PESETA SIGN
                            break;
                        case 0x20ac:
                            resultStr.append( (char) 0xa5 ); // EURO SIGN
                            break;
                        default:
                            // unmapped chars are replaced by a question mark
                            resultStr.append( '?' );
                    }
                 }
            }

            return resultStr.toString();
       }
       else {
          return unicodeString;
       }
    }

}
