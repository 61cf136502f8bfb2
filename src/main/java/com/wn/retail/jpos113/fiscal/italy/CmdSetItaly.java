package com.wn.retail.jpos113.fiscal.italy;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

/**
 * Base class for CMD sets supported by the printers covered by driver MF-ND77.
 */
abstract class CmdSetItaly extends CmdSet
{

	CmdSetItaly( final FirmwareVersion autodetectedFirmwareVersion, final PrinterType printerType )
	{
		super( autodetectedFirmwareVersion, printerType );

		PRT_INIT.assignCmd( "" );
		PRT_RESET.assignCmd( "" );

		NONFISCAL_BEGIN.assignCmd( " \r\n" );

		NONFISCAL_PRINT.assignCmdPattern( "\u001Bc0<Station><PrintLine>" );	// ESC c 0

		FREEPRINT_NORMAL.assignCmdPattern( "" );
	}


	/**
	 * For models ND77 Italy the Code Pages do not match the Java Charset Pages, so each model needs further
	 * compatibility logic to determine how Unicode strings are printed with no re-charset mapping.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public final String oemPrinterCodePage()
	{
		throw new UnsupportedOperationException(
				"Implementation Error: MF-ND77 Greece does not support java.nio.charset package code page mapping" );
	}


	/*
	 * local remapping of mapToOEMCodepage
	 */
	@Override
	public String mapToOEMCodepage( final String unicodeString )
	{
		if( doCodePageMapping() && unicodeString != null )
		{
			final StringBuilder resultStr = new StringBuilder( unicodeString.length() );
			for( int i = 0; i < unicodeString.length(); i++ )
			{
				final char chr = unicodeString.charAt( i );
				if( chr < '\u0080' )
				{
					resultStr.append( chr );
				}
				else
				{
					switch( chr )
					{
					case '\u00A0':
						resultStr.append( '\u00FF' );
						break; // NO-BREAK SPACE
					case '\u00A1':
						resultStr.append( '\u00AD' );
						break; // INVERTED EXCLAMATION MARK
					case '\u00A2':
						resultStr.append( '\u00BD' );
						break; // CENT SIGN
					case '\u00A3':
						resultStr.append( '\u009C' );
						break; // POUND SIGN
					case '\u00A4':
						resultStr.append( '\u00CF' );
						break; // CURRENCY SIGN
					case '\u00A5':
						resultStr.append( '\u00BE' );
						break; // YEN SIGN
					case '\u00A6':
						resultStr.append( '\u00DD' );
						break; // BROKEN BAR
					case '\u00A7':
						resultStr.append( '\u00F5' );
						break; // SECTION SIGN
					case '\u00A8':
						resultStr.append( '\u00F9' );
						break; // DIAERESIS
					case '\u00A9':
						resultStr.append( '\u00B8' );
						break; // COPYRIGHT SIGN
					case '\u00AA':
						resultStr.append( '\u00A6' );
						break; // FEMININE ORDINAL INDICATOR
					case '\u00AB':
						resultStr.append( '\u00AE' );
						break; // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
					case '\u00AC':
						resultStr.append( '\u00AA' );
						break; // NOT SIGN
					case '\u00AD':
						resultStr.append( '\u00F0' );
						break; // SOFT HYPHEN
					case '\u00AE':
						resultStr.append( '\u00A9' );
						break; // REGISTERED SIGN
					case '\u00AF':
						resultStr.append( '\u00EE' );
						break; // MACRON
					case '\u00B0':
						resultStr.append( '\u00F8' );
						break; // DEGREE SIGN
					case '\u00B1':
						resultStr.append( '\u00F1' );
						break; // PLUS-MINUS SIGN
					case '\u00B2':
						resultStr.append( '\u00FD' );
						break; // SUPERSCRIPT TWO
					case '\u00B3':
						resultStr.append( '\u00FC' );
						break; // SUPERSCRIPT THREE
					case '\u00B4':
						resultStr.append( '\u00EF' );
						break; // ACUTE ACCENT
					case '\u00B5':
						resultStr.append( '\u00E6' );
						break; // MICRO SIGN
					case '\u00B6':
						resultStr.append( '\u00F4' );
						break; // PILCROW SIGN
					case '\u00B7':
						resultStr.append( '\u00FA' );
						break; // MIDDLE DOT
					case '\u00B8':
						resultStr.append( '\u00F7' );
						break; // CEDILLA
					case '\u00B9':
						resultStr.append( '\u00FB' );
						break; // SUPERSCRIPT ONE
					case '\u00BA':
						resultStr.append( '\u00A7' );
						break; // MASCULINE ORDINAL INDICATOR
					case '\u00BB':
						resultStr.append( '\u00AF' );
						break; // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
					case '\u00BC':
						resultStr.append( '\u00AC' );
						break; // VULGAR FRACTION ONE QUARTER
					case '\u00BD':
						resultStr.append( '\u00AB' );
						break; // VULGAR FRACTION ONE HALF
					case '\u00BE':
						resultStr.append( '\u00F3' );
						break; // VULGAR FRACTION THREE QUARTERS
					case '\u00BF':
						resultStr.append( '\u00A8' );
						break; // INVERTED QUESTION MARK

					case '\u00C0':
						resultStr.append( '\u00B7' );
						break; // LATIN CAPITAL LETTER A WITH GRAVE
					case '\u00C1':
						resultStr.append( '\u00B5' );
						break; // LATIN CAPITAL LETTER A WITH ACUTE
					case '\u00C2':
						resultStr.append( '\u00B6' );
						break; // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
					case '\u00C3':
						resultStr.append( '\u00C7' );
						break; // LATIN CAPITAL LETTER A WITH TILDE
					case '\u00C4':
						resultStr.append( '\u008E' );
						break; // LATIN CAPITAL LETTER A WITH DIAERESIS
					case '\u00C5':
						resultStr.append( '\u008F' );
						break; // LATIN CAPITAL LETTER A WITH RING ABOVE
					case '\u00C6':
						resultStr.append( '\u0092' );
						break; // LATIN CAPITAL LETTER AE
					case '\u00C7':
						resultStr.append( '\u0080' );
						break; // LATIN CAPITAL LETTER C WITH CEDILLA
					case '\u00C8':
						resultStr.append( '\u00D4' );
						break; // LATIN CAPITAL LETTER E WITH GRAVE
					case '\u00C9':
						resultStr.append( '\u0090' );
						break; // LATIN CAPITAL LETTER E WITH ACUTE
					case '\u00CA':
						resultStr.append( '\u00D2' );
						break; // LATIN CAPITAL LETTER E WITH CIRCUMFLEX
					case '\u00CB':
						resultStr.append( '\u00D3' );
						break; // LATIN CAPITAL LETTER E WITH DIAERESIS
					case '\u00CC':
						resultStr.append( '\u00DE' );
						break; // LATIN CAPITAL LETTER I WITH GRAVE
					case '\u00CD':
						resultStr.append( '\u00D6' );
						break; // LATIN CAPITAL LETTER I WITH ACUTE
					case '\u00CE':
						resultStr.append( '\u00D7' );
						break; // LATIN CAPITAL LETTER I WITH CIRCUMFLEX
					case '\u00CF':
						resultStr.append( '\u00D8' );
						break; // LATIN CAPITAL LETTER I WITH DIAERESIS
					case '\u00D0':
						resultStr.append( '\u00D1' );
						break; // LATIN CAPITAL LETTER ETH
					case '\u00D1':
						resultStr.append( '\u00A5' );
						break; // LATIN CAPITAL LETTER N WITH TILDE
					case '\u00D2':
						resultStr.append( '\u00E3' );
						break; // LATIN CAPITAL LETTER O WITH GRAVE
					case '\u00D3':
						resultStr.append( '\u00E0' );
						break; // LATIN CAPITAL LETTER O WITH ACUTE
					case '\u00D4':
						resultStr.append( '\u00E2' );
						break; // LATIN CAPITAL LETTER O WITH CIRCUMFLEX
					case '\u00D5':
						resultStr.append( '\u00E5' );
						break; // LATIN CAPITAL LETTER O WITH TILDE
					case '\u00D6':
						resultStr.append( '\u0099' );
						break; // LATIN CAPITAL LETTER O WITH DIAERESIS
					case '\u00D7':
						resultStr.append( '\u009E' );
						break; // MULTIPLICATION SIGN
					case '\u00D8':
						resultStr.append( '\u009D' );
						break; // LATIN CAPITAL LETTER O WITH STROKE
					case '\u00D9':
						resultStr.append( '\u00EB' );
						break; // LATIN CAPITAL LETTER U WITH GRAVE
					case '\u00DA':
						resultStr.append( '\u00E9' );
						break; // LATIN CAPITAL LETTER U WITH ACUTE
					case '\u00DB':
						resultStr.append( '\u00EA' );
						break; // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
					case '\u00DC':
						resultStr.append( '\u009A' );
						break; // LATIN CAPITAL LETTER U WITH DIAERESIS
					case '\u00DD':
						resultStr.append( '\u00ED' );
						break; // LATIN CAPITAL LETTER Y WITH ACUTE
					case '\u00DE':
						resultStr.append( '\u00E8' );
						break; // LATIN CAPITAL LETTER THORN
					case '\u00DF':
						resultStr.append( '\u00E1' );
						break; // LATIN SMALL LETTER SHARP S
					case '\u00E0':
						resultStr.append( '\u0085' );
						break; // LATIN SMALL LETTER A WITH GRAVE
					case '\u00E1':
						resultStr.append( '\u00A0' );
						break; // LATIN SMALL LETTER A WITH ACUTE
					case '\u00E2':
						resultStr.append( '\u0083' );
						break; // LATIN SMALL LETTER A WITH CIRCUMFLEX
					case '\u00E3':
						resultStr.append( '\u00C6' );
						break; // LATIN SMALL LETTER A WITH TILDE
					case '\u00E4':
						resultStr.append( '\u0084' );
						break; // LATIN SMALL LETTER A WITH DIAERESIS
					case '\u00E5':
						resultStr.append( '\u0086' );
						break; // LATIN SMALL LETTER A WITH RING ABOVE
					case '\u00E6':
						resultStr.append( '\u0091' );
						break; // LATIN SMALL LETTER AE
					case '\u00E7':
						resultStr.append( '\u0087' );
						break; // LATIN SMALL LETTER C WITH CEDILLA
					case '\u00E8':
						resultStr.append( '\u008A' );
						break; // LATIN SMALL LETTER E WITH GRAVE
					case '\u00E9':
						resultStr.append( '\u0082' );
						break; // LATIN SMALL LETTER E WITH ACUTE
					case '\u00EA':
						resultStr.append( '\u0088' );
						break; // LATIN SMALL LETTER E WITH CIRCUMFLEX
					case '\u00EB':
						resultStr.append( '\u0089' );
						break; // LATIN SMALL LETTER E WITH DIAERESIS
					case '\u00EC':
						resultStr.append( '\u008D' );
						break; // LATIN SMALL LETTER I WITH GRAVE
					case '\u00ED':
						resultStr.append( '\u00A1' );
						break; // LATIN SMALL LETTER I WITH ACUTE
					case '\u00EE':
						resultStr.append( '\u008C' );
						break; // LATIN SMALL LETTER I WITH CIRCUMFLEX
					case '\u00EF':
						resultStr.append( '\u008B' );
						break; // LATIN SMALL LETTER I WITH DIAERESIS
					case '\u00F0':
						resultStr.append( '\u00D0' );
						break; // LATIN SMALL LETTER ETH
					case '\u00F1':
						resultStr.append( '\u00A4' );
						break; // LATIN SMALL LETTER N WITH TILDE
					case '\u00F2':
						resultStr.append( '\u0095' );
						break; // LATIN SMALL LETTER O WITH GRAVE
					case '\u00F3':
						resultStr.append( '\u00A2' );
						break; // LATIN SMALL LETTER O WITH ACUTE
					case '\u00F4':
						resultStr.append( '\u0093' );
						break; // LATIN SMALL LETTER O WITH CIRCUMFLEX
					case '\u00F5':
						resultStr.append( '\u00E4' );
						break; // LATIN SMALL LETTER O WITH TILDE
					case '\u00F6':
						resultStr.append( '\u0094' );
						break; // LATIN SMALL LETTER O WITH DIAERESIS
					case '\u00F7':
						resultStr.append( '\u00F6' );
						break; // DIVISION SIGN
					case '\u00F8':
						resultStr.append( '\u009B' );
						break; // LATIN SMALL LETTER O WITH STROKE
					case '\u00F9':
						resultStr.append( '\u0097' );
						break; // LATIN SMALL LETTER U WITH GRAVE
					case '\u00FA':
						resultStr.append( '\u00A3' );
						break; // LATIN SMALL LETTER U WITH ACUTE
					case '\u00FB':
						resultStr.append( '\u0096' );
						break; // LATIN SMALL LETTER U WITH CIRCUMFLEX
					case '\u00FC':
						resultStr.append( '\u0081' );
						break; // LATIN SMALL LETTER U WITH DIAERESIS
					case '\u00FD':
						resultStr.append( '\u00EC' );
						break; // LATIN SMALL LETTER Y WITH ACUTE
					case '\u00FE':
						resultStr.append( '\u00E7' );
						break; // LATIN SMALL LETTER THORN
					case '\u00FF':
						resultStr.append( '\u0098' );
						break; // LATIN SMALL LETTER Y WITH DIAERESIS
					case '\u0192':
						resultStr.append( '\u009F' );
						break; // LATIN SMALL LETTER F WITH HOOK
					case '\u2017':
						resultStr.append( '\u00F2' );
						break; // DOUBLE LOW LINE
					case '\u20AC':
						resultStr.append( '\u00D5' );
						break; // EURO SIGN
					case '\u2500':
						resultStr.append( '\u00C4' );
						break; // BOX DRAWINGS LIGHT HORIZONTAL
					case '\u2502':
						resultStr.append( '\u00B3' );
						break; // BOX DRAWINGS LIGHT VERTICAL
					case '\u250C':
						resultStr.append( '\u00DA' );
						break; // BOX DRAWINGS LIGHT DOWN AND RIGHT
					case '\u2510':
						resultStr.append( '\u00BF' );
						break; // BOX DRAWINGS LIGHT DOWN AND LEFT
					case '\u2514':
						resultStr.append( '\u00C0' );
						break; // BOX DRAWINGS LIGHT UP AND RIGHT
					case '\u2518':
						resultStr.append( '\u00D9' );
						break; // BOX DRAWINGS LIGHT UP AND LEFT
					case '\u251C':
						resultStr.append( '\u00C3' );
						break; // BOX DRAWINGS LIGHT VERTICAL AND RIGHT
					case '\u2524':
						resultStr.append( '\u00B4' );
						break; // BOX DRAWINGS LIGHT VERTICAL AND LEFT
					case '\u252C':
						resultStr.append( '\u00C2' );
						break; // BOX DRAWINGS LIGHT DOWN AND HORIZONTAL
					case '\u2534':
						resultStr.append( '\u00C1' );
						break; // BOX DRAWINGS LIGHT UP AND HORIZONTAL
					case '\u253C':
						resultStr.append( '\u00C5' );
						break; // BOX DRAWINGS LIGHT VERTICAL AND HORIZONTAL
					case '\u2550':
						resultStr.append( '\u00CD' );
						break; // BOX DRAWINGS DOUBLE HORIZONTAL
					case '\u2551':
						resultStr.append( '\u00BA' );
						break; // BOX DRAWINGS DOUBLE VERTICAL
					case '\u2554':
						resultStr.append( '\u00C9' );
						break; // BOX DRAWINGS DOUBLE DOWN AND RIGHT
					case '\u2557':
						resultStr.append( '\u00BB' );
						break; // BOX DRAWINGS DOUBLE DOWN AND LEFT
					case '\u255A':
						resultStr.append( '\u00C8' );
						break; // BOX DRAWINGS DOUBLE UP AND RIGHT
					case '\u255D':
						resultStr.append( '\u00BC' );
						break; // BOX DRAWINGS DOUBLE UP AND LEFT
					case '\u2560':
						resultStr.append( '\u00CC' );
						break; // BOX DRAWINGS DOUBLE VERTICAL AND RIGHT
					case '\u2563':
						resultStr.append( '\u00B9' );
						break; // BOX DRAWINGS DOUBLE VERTICAL AND LEFT
					case '\u2566':
						resultStr.append( '\u00CB' );
						break; // BOX DRAWINGS DOUBLE DOWN AND HORIZONTAL
					case '\u2569':
						resultStr.append( '\u00CA' );
						break; // BOX DRAWINGS DOUBLE UP AND HORIZONTAL
					case '\u256C':
						resultStr.append( '\u00CE' );
						break; // BOX DRAWINGS DOUBLE VERTICAL AND HORIZONTAL
					case '\u2580':
						resultStr.append( '\u00DF' );
						break; // UPPER HALF BLOCK
					case '\u2584':
						resultStr.append( '\u00DC' );
						break; // LOWER HALF BLOCK
					case '\u2588':
						resultStr.append( '\u00DB' );
						break; // FULL BLOCK
					case '\u2591':
						resultStr.append( '\u00B0' );
						break; // LIGHT SHADE
					case '\u2592':
						resultStr.append( '\u00B1' );
						break; // MEDIUM SHADE
					case '\u2593':
						resultStr.append( '\u00B2' );
						break; // DARK SHADE
					case '\u25A0':
						resultStr.append( '\u00FE' );
						break; // BLACK SQUARE

					default:
						// replacement
						resultStr.append( '?' );
					}
				}
			}

			return resultStr.toString();
		}

		return unicodeString;
	}

}
