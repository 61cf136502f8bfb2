/*
 * Defines the command set shared by the Romanian fiscal printers: the constructor assigns a
 * command or pattern to each inherited configuration, day, receipt, sales, subtotal, total,
 * free-print, nonfiscal, training and status command, and subclasses add printer-specific ones
 * after it. Text for the printer goes through mapToOEMCodepage, which first rewrites the
 * comma-below S and T letters found by a regex and then hands the result to the base mapping.
 */
package com.wn.retail.jpos113.fiscal.romania;

import com.wn.retail.jpos113.fiscal.CmdSet;
import com.wn.retail.jpos113.fiscal.FirmwareVersion;
import com.wn.retail.jpos113.fiscal.PrinterType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class CmdSetRomania extends CmdSet {
	/**
	 * The base constructor runs first, and a subclass constructor runs after this one, so its
	 * assignments come on top of the shared ones.
	 */
	protected CmdSetRomania(final FirmwareVersion version, PrinterType printerType) {
		super(version, printerType);
		
		// --- configuration commands ---
		SET_VATRATES.assignCmdPattern("");
		SET_HEADER.assignCmdPattern("");
		
		
		// --- day level commands ---
		DAY_BEGIN.assignCmd("");
		DAY_END.assignCmd("");
		DAY_REPORTX.assignCmd("");
		
		// --- receipt level commands ---
		RECEIPT_BEGIN.assignCmdPattern("");
		RECEIPT_END.assignCmd("");
		RECEIPT_END_MFLINE.assignCmd("");
		
		// --- sales lines ---
		ARTICLE_SELL.assignCmdPattern("");
		ARTICLE_FUEL_SELL.assignCmdPattern("");
		ARTICLE_VOID.assignCmdPattern("");
		ARTICLE_FUEL_VOID.assignCmd("");
		ARTICLE_DISCOUNT.assignCmdPattern("");
		ARTICLE_DISCOUNT_VOID.assignCmdPattern("");
		ARTICLE_SURCHARGE.assignCmdPattern("");
		ARTICLE_SURCHARGE_VOID.assignCmdPattern("");
		ARTICLE_RETURN.assignCmdPattern("");
		ARTICLE_RETURN_VOID.assignCmdPattern("");
		
		// --- subtotal lines ---
		SUBTOTAL_LINE.assignCmdPattern("");
		SUBTOTAL_DISCOUNT.assignCmdPattern("");
		SUBTOTAL_DISCOUNT_VOID.assignCmdPattern("");
		SUBTOTAL_SURCHARGE.assignCmdPattern("");
		SUBTOTAL_SURCHARGE_VOID.assignCmdPattern("");
		
		// --- total line ---
		TOTAL_LINE.assignCmdPattern("");
		
		// --- free print service ---
		FREEPRINT_NORMAL.assignCmdPattern("");
		FREEPRINT_RESTRICTED.assignCmdPattern("");
		SPECIAL_PRINT_HEADER_CUT.assignCmd("");
		
		// --- nonfiscal commands
		NONFISCAL_BEGIN.assignCmd("");
		NONFISCAL_PRINT.assignCmdPattern("");
		NONFISCAL_END.assignCmd("");
		
		// --- training mode commands
		TRAINING_BEGIN.assignCmd("");
		TRAINING_END.assignCmd("");
		
		// --- printer status commands ---
		GET_RECEIPT_VAT_AMOUNT.assignCmd("");
		GET_DAY_VAT_AMOUNT.assignCmd("");
		GET_DAY_BRUTTO_SALES.assignCmd("");
		GET_GRAND_VAT_AMOUNT.assignCmd("");
		GET_GRAND_FISCAL_CNT.assignCmd("");
		GET_GRAND_BRUTTO_SALES.assignCmd("");
		GET_VAT_RATES.assignCmd("");
		GET_ERROR_LIST.assignCmd("");
		GET_MFMEM_LAST_BL_DATE.assignCmd("");
		GET_DATE_FIRST_RECEIPT.assignCmd("");
		GET_MFMEM_LAST_BLOCK_ADDRESS.assignCmd("");
		
	}

	/**
	 * Final, so no Romanian subclass can report a different code page.
	 */
	@Override
	public final String oemPrinterCodePage() {
		return "";
	}
	
	/**
	 * Compiled once and shared by all instances; each call builds its own Matcher from it.
	 */
	private static final Pattern specialRomanianCharsPattern = Pattern.compile("");
	
	/**
	 * When mapping is off or the input is null, the input (null included) is returned untouched.
	 * Otherwise replacement runs before the base mapping, so the substitutes are what get mapped.
	 */
	@Override
	public String mapToOEMCodepage(String unicodeString) {
	  if (doCodePageMapping() && unicodeString!=null) {
	    return super.mapToOEMCodepage(replaceSpecialRomanianCharacters(unicodeString));
	  }
	  else {
	    return unicodeString;
	  }
	}
	
	
	/**
	 * When there is no match, the same string is returned without a buffer. Otherwise a find and
	 * appendReplacement loop copies the text between matches, and each match is replaced according
	 * to its first character. For example, "xȘy" becomes "x", then the S replacement, then "y".
	 */
	private String replaceSpecialRomanianCharacters(String unicodeString) {
	  Matcher specialRomanianCharactersMatcher = specialRomanianCharsPattern.matcher(unicodeString);
	  if (!specialRomanianCharactersMatcher.find()) {
	    return unicodeString;
	  }
	  StringBuffer replacedUnicodeString = new StringBuffer(unicodeString.length());
	  do {
	    // A match starting with any other character falls through the switch without
	    // appendReplacement. Its text is not lost: the next appendReplacement or appendTail copies
	    // it, because the append position has not moved.
	    char specialRomanianChar = specialRomanianCharactersMatcher.group().charAt(0);
	    switch (specialRomanianChar) {
	    case '\u0218': { // Latin Capital Letter S with Comma Below
	      specialRomanianCharactersMatcher.appendReplacement(replacedUnicodeString, "");
	      break;
	    }
	    case '\u0219': { // Latin Small Letter S with Comma Below
	      specialRomanianCharactersMatcher.appendReplacement(replacedUnicodeString, "");
	      break;
	    }
	    case '\u021a': { // Latin Capital Letter T with Comma Below
	      specialRomanianCharactersMatcher.appendReplacement(replacedUnicodeString, "");
	      break;
	    }
	    case '\u021b': { // Latin Small Letter T with Comma Below
	      specialRomanianCharactersMatcher.appendReplacement(replacedUnicodeString, "");
	      break;
	    }
	    } 
	  } while (specialRomanianCharactersMatcher.find());
	  // Without appendTail, everything after the last match would be dropped.
	  specialRomanianCharactersMatcher.appendTail(replacedUnicodeString);
	  return replacedUnicodeString.toString();
	}
	
}
