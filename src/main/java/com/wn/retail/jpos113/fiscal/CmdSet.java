/*
 * Holds, for one printer type and firmware, the table of named escape commands sent to a printer,
 * and converts text to and from the printer's code page. Each public Cmd field is created during
 * field initialization and registered in a name-keyed map. The protected constructor then marks
 * which commands answer with data, assigns the sequences and patterns shared by all sets, and
 * gives slow commands long protocol timeouts. Fixed sequences are read as bytes through
 * escapeSequence(); patterns go through createCmdAssembler, whose assemblers return to a per-set
 * registry after a successful end(). A private constructor builds a minimal auto-detect set that
 * maps text with US-ASCII; subclasses supply the code page for every other set.
 */
package com.wn.retail.jpos113.fiscal;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Raw devices specification.
 */
public abstract class CmdSet {
	/** The firmware version and printer type this command set belongs to. */ 
	protected final FirmwareVersion firmwareVersion;
	/**
	 * Both identity fields are assigned in the constructor body, which runs after the field
	 * initializers have already created every Cmd; Cmd reads them through CmdSet.this only when
	 * its methods run, so they are set by then.
	 */
	protected final PrinterType printerType;
	
	/**
	 * Printer escape command object. Holds the escape sequence
	 * itself and some command specific data.
	 */
	protected final class Cmd {
		/**
		 * Serves as the key in the cmds map, as part of equals and hashCode, and as the prefix
		 * that ReusableCmdAssembler puts on its error messages.
		 */
		private final String mnemonic;
		/**
		 * Stays null until assignCmd or assignCmdPattern is called; cmdPattern() and
		 * escapeSequence() treat null as "not supported by this printer and country" and throw.
		 */
		private String cmdPattern = null;
		/**
		 * Lazily built byte form of a fixed sequence, cached by escapeSequence() and returned as
		 * the same array on every later call.
		 */
		private byte[] escapeSequence = null;
		/**
		 * Decides whether escapeSequence() may return the text directly (false) or whether it must
		 * first be filled in through a CmdAssembler (true).
		 */
		private boolean isPattern = false;
		private boolean answerExpected = false;
		/**
		 * Milliseconds the printer may stay silent after this command; it stays 0 unless a caller
		 * sets it.
		 */
		private int unresponsivenessTime = 0;
		/**
		 * Milliseconds allowed for the protocol exchange; 0 unless set, and the CmdSet constructor
		 * raises it for long-running commands, e.g. 120000 ms for DAY_END.
		 */
		private int protocolTimeout = 0;

		/**
		 * Cmd objects are created only by the enclosing set's registerCmd, so each one belongs to
		 * exactly one CmdSet and is also reachable by name through cmds.
		 */
		private Cmd(String mnemonic) {
			this.mnemonic = mnemonic;
		}

		/**
		 * Overrides equals.
		 * @param obj the reference object with which to compare.
		 * @return {@code true} if this object is the same as the obj argument; 
		 * {@code false} otherwise.
		 */
		@Override
		public boolean equals(final Object obj) {
			// A null argument fails the instanceof test, so equals(null) returns false before any
			// field is read.
			if (!(obj instanceof Cmd)) return false;

			Cmd that = (Cmd) obj;
			// Two commands are equal when mnemonic and pattern text match and their owning sets
			// share the firmware country and printer type. The other side's pattern is read
			// through cmdPattern(), so comparing against a command with no pattern assigned throws
			// UnsupportedOperationException.
			return this.mnemonic.equals(that.mnemonic) && 
					this.cmdPattern.equals(that.cmdPattern()) &&
					CmdSet.this.firmwareVersion.country() == that.cmdSet().firmwareVersion.country() &&
					CmdSet.this.printerType == that.cmdSet().printerType;
		}

		/**
		 * Overrides hashCode.
		 * @return the hash code.
		 */		
		@Override
		public int hashCode() {
			// The hash leaves out the pattern and uses only the mnemonic, country and printer
			// type, which all take part in equals, so equal commands hash alike and the hash does
			// not change when a pattern is assigned later; this matters because Cmd is the key of
			// the assembler Hashtable.
			int result = 17;
			result = 37*result + this.mnemonic.hashCode();
			result = 37*result + CmdSet.this.firmwareVersion.country().hashCode();
			result = 37*result + CmdSet.this.printerType.hashCode();
			return result;
		}

		/**
		 * Overrides toString.
		 * @return the object as string.
		 */
		@Override
		public String toString() {
			// Returning only the mnemonic keeps the exception texts built by ReusableCmdAssembler
			// short, such as "DAY_END: " followed by the assembler's message.
			return this.mnemonic;
		}

		/**
		 * Assigns a command sequence, which is already ready for use.
		 * @param cmd an invariant command sequence.
		 */
		public void assignCmd(String cmd) {
			// Clearing isPattern lets escapeSequence() hand this text out directly, without going
			// through an assembler.
			cmdPattern = cmd;
			isPattern = false;
		}

		/**
		 * Assigns a command pattern, which must be further processed before use.
		 * @param cmdPattern a variant command pattern.
		 */
		public void assignCmdPattern(String cmdPattern) {
			// With isPattern set, escapeSequence() refuses this command, so callers must fill it
			// in through createCmdAssembler(...).start() ... end().
			this.cmdPattern = cmdPattern;
			isPattern = true;
		}

		/**
		 * Sets, whether this command is expected to answer with data.
		 * @param answerExpected {@code true}, if an answer or response is expected.
		 */
		public void setAnswerExpected(boolean answerExpected) {
			// The CmdSet constructors set this to true for status, counter and test queries; every
			// command not listed there keeps false.
			this.answerExpected = answerExpected;
		}

		/**
		 * Gets, whether this command can answer with data.
		 * @return {@code true}, if an answer or response is expected.
		 */
		protected boolean answerExpected() {
			return answerExpected;
		}

		/**
		 * Gets the command pattern, to further process.
		 * @return the assigned command pattern or sequence.
		 * @throws UnsupportedOperationException Thrown when this escape command is not supported by the actual device.
		 */
		String cmdPattern() {
			// ReusableCmdAssembler's constructor calls this method, so asking for an assembler for
			// a command without a pattern fails here with UnsupportedOperationException and never
			// creates an assembler.
			if (null == cmdPattern) 
				throw new UnsupportedOperationException("escape command " + mnemonic + " is not supported for " + printerType + " " + firmwareVersion.country());
			return cmdPattern;
		}

		/**
		 * Gets the escape sequence, which is ready for use.
		 * @return the escape sequence as bytes.
		 * @throws UnsupportedOperationException Thrown when this escape command is not supported by the actual device
		 * or is a pattern.
		 */
		byte[] escapeSequence() {
			// The two checks run in this order, so an unsupported command reports "not supported"
			// rather than "is a pattern".
			if (null == cmdPattern) 
				throw new UnsupportedOperationException("escape command " + mnemonic + " is not supported for " + printerType + " " + firmwareVersion.country());
			if (isPattern)
				throw new UnsupportedOperationException("escape command " + mnemonic + " is a pattern and needs assembling");

			// The conversion runs once per Cmd; a later call returns the cached array, and every
			// caller gets that same array object.
			if (null == escapeSequence) {
				escapeSequence = new byte[cmdPattern.length()];
				for (int i = 0; i < escapeSequence.length; i++) {
					escapeSequence[i] = (byte)(cmdPattern.charAt(i)&0xff);
				}
			}
			return escapeSequence;
		}

		/**
		 * Gives equals access to the other command's owning set, whose firmwareVersion and
		 * printerType are protected fields of that set.
		 */
		CmdSet cmdSet() {
			return CmdSet.this;
		}

		/**
		 * Sets the duration (in milliseconds) the printer might not respond to this command.
		 * @param unresponsivenessTime
		 */
		public void setUnresponsivenessTime(int unresponsivenessTime) {
			// The value is only stored here; nothing in this class reads it except the
			// unresponsivenessTime() getter.
			this.unresponsivenessTime = unresponsivenessTime;
		}

		/**
		 * Gets the duration (in milliseconds) the printer might not respond
		 * to this command.
		 * @return The unresponsiveness time configured for that command.
		 */
		int unresponsivenessTime() {
			return unresponsivenessTime;
		}

		/**
		 * Read by code outside this class to size the wait for this command's reply; 0 means no
		 * timeout was configured here.
		 */
		int protocolTimeout() {
			return protocolTimeout;
		}

		public void setProtocolTimeout(int protocolTimeout) {
			this.protocolTimeout = protocolTimeout;
		}
	}

	/**
	 * Changes a command's timeout by mnemonic, for callers holding only a name. An unknown name
	 * throws IllegalArgumentException from containsKey; the second check covers get returning
	 * null.
	 */
	public void setProtocolTimeout(final String commandName, final int protocolTimeout) {
		if (!cmds.containsKey(commandName)) throw new IllegalArgumentException("command '" +commandName + "' is unknown");
		final Cmd cmd = cmds.get(commandName);
		if (null == cmd) throw new IllegalArgumentException("command '" + commandName + "' is unknown (may be it was concurrently removed)");
		cmd.setProtocolTimeout(protocolTimeout);
	}

	// Hashmap with all registered commands in this commandset.
	private final Map<String, Cmd> cmds = new HashMap<>();

	/**
	 * Adds every new command here for later lookup.
	 * @param commandName the mnemonic of the command.
	 * @return the newly generated command.
	 */
	private Cmd registerCmd(final String commandName) {
		// put replaces any earlier entry under the same name, so name lookups find the command
		// registered last with that name.
		Cmd cmd = new Cmd(commandName);
		cmds.put(commandName, cmd);
		return cmd;
	}

	/**
	 * These initializers run in declaration order after cmds has been initialized, since the map
	 * is declared above them; if the map were declared below, registerCmd would hit a null map
	 * while the object is being constructed.
	 */
	public final Cmd PRT_INIT = registerCmd("");
	public final Cmd PRT_RESET = registerCmd("PRT_RESET");

	public final Cmd INIT_CMD = registerCmd("INIT_CMD");
	public final Cmd INIT_HWDATA = registerCmd("");
	public final Cmd INIT_FORMAT_MFMEM = registerCmd("INIT_FORMAT_MFMEM");
	public final Cmd INIT_WRITE_SNO_BL = registerCmd("INIT_WRITE_SNO_BL");

	public final Cmd INIT_BUILD_IN_TEST = registerCmd("INIT_BUILD_IN_TEST");

	public final Cmd SET_DATE_TIME = registerCmd("SET_DATE_TIME");
	public final Cmd SET_VATRATES = registerCmd("SET_VATRATES");
	public final Cmd SET_HEADER = registerCmd("SET_HEADER");

	public final Cmd SET_CURRENCY_EURO = registerCmd("SET_CURRENCY_EURO");
	public final Cmd SET_CURRENCY_COUNTRY = registerCmd("SET_CURRENCY_COUNTRY");
	public final Cmd SET_CASHIERID = registerCmd("SET_CASHIERID");
	public final Cmd SET_CURRENCY_CHANGE_DATE = registerCmd("SET_CURRENCY_CHANGE_DATE");

	public final Cmd SET_ARTICLE_LIST = registerCmd("SET_ARTICLE_LIST");
	public final Cmd SET_ARTICLE_LIST_VOID = registerCmd("SET_ARTICLE_LIST_VOID");  
	public final Cmd SET_ARTICLE_LIST_PRICE = registerCmd("SET_ARTICLE_LIST_PRICE");

	public final Cmd SET_POWER_MODE = registerCmd("SET_POWER_MODE");
	public final Cmd SET_TRAILER = registerCmd("SET_TRAILER");

	public final Cmd SET_DEPARTMENT_LIST = registerCmd("SET_DEPARTMENT_LIST");
	public final Cmd SET_DEPARTMENT_LIST_VOID = registerCmd("SET_DEPARTMENT_LIST_VOID");  

	public final Cmd SET_INVRANGE = registerCmd("SET_INVRANGE");

	public final Cmd SET_SNO_DESIGNATOR = registerCmd("SET_SNO_DESIGNATOR");
	public final Cmd SET_SERVICE_COMPANY = registerCmd("SET_SERVICE_COMPANY");

	public final Cmd SET_PAYMENT_LIST = registerCmd("SET_PAYMENT_LIST");
	public final Cmd SET_PAYMENT_LIST_VOID = registerCmd("SET_PAYMENT_LIST_VOID");  

	public final Cmd SET_CONFIGURATION_OPTIONS = registerCmd("SET_CONFIGURATION_OPTIONS");

	public final Cmd DAY_BEGIN = registerCmd("DAY_BEGIN");

	public final Cmd DAY_END = registerCmd("DAY_END");
	public final Cmd DAY_REPORTX = registerCmd("DAY_REPORTX");

	public final Cmd RECEIPT_BEGIN = registerCmd("RECEIPT_BEGIN");
	public final Cmd RECEIPT_END = registerCmd("RECEIPT_END");
	public final Cmd RECEIPT_END_MFLINE = registerCmd("RECEIPT_END_MFLINE");
	public final Cmd RECEIPT_END_INVOICE = registerCmd("RECEIPT_END_INVOICE");

	/**
	 * Every instance gets its own Cmd object per field, so settings made on one CmdSet's commands
	 * do not affect another set.
	 */
	public final Cmd ARTICLE_SELL = registerCmd("ARTICLE_SELL");
	public final Cmd ARTICLE_VOID = registerCmd("ARTICLE_VOID");
	public final Cmd ARTICLE_DISCOUNT = registerCmd("ARTICLE_DISCOUNT");
	public final Cmd ARTICLE_DISCOUNT_VOID = registerCmd("ARTICLE_DISCOUNT_VOID");
	public final Cmd ARTICLE_SURCHARGE = registerCmd("ARTICLE_SURCHARGE");
	public final Cmd ARTICLE_SURCHARGE_VOID = registerCmd("ARTICLE_SURCHARGE_VOID");
	public final Cmd ARTICLE_RETURN = registerCmd("ARTICLE_RETURN");
	public final Cmd ARTICLE_RETURN_VOID = registerCmd("ARTICLE_RETURN_VOID");
	public final Cmd ARTICLE_CREDIT = registerCmd("ARTICLE_CREDIT");
	public final Cmd ARTICLE_FUEL_SELL = registerCmd("ARTICLE_FUEL_SELL");
	public final Cmd ARTICLE_FUEL_VOID = registerCmd("ARTICLE_FUEL_VOID");
	public final Cmd ARTICLE_LIST_SELL = registerCmd("ARTICLE_LIST_SELL");
	public final Cmd ARTICLE_LIST_VOID = registerCmd("ARTICLE_LIST_VOID");
	public final Cmd DEPOSIT_RETURN = registerCmd("DEPOSIT_RETURN");
	public final Cmd DEPOSIT_RETURN_VOID = registerCmd("DEPOSIT_RETURN_VOID");
	public final Cmd ARTICLE_COUPON = registerCmd("ARTICLE_COUPON");
	public final Cmd ARTICLE_COUPON_VOID = registerCmd("ARTICLE_COUPON_VOID");
	public final Cmd ARTICLE_SERVICE = registerCmd("ARTICLE_SERVICE");
	public final Cmd ARTICLE_SERVICE_VOID = registerCmd("ARTICLE_SERVICE_VOID");
	public final Cmd SUBTOTAL_LINE = registerCmd("SUBTOTAL_LINE");
	public final Cmd SUBTOTAL_DISCOUNT = registerCmd("SUBTOTAL_DISCOUNT");
	public final Cmd SUBTOTAL_DISCOUNT_VOID = registerCmd("SUBTOTAL_DISCOUNT_VOID");  
	public final Cmd SUBTOTAL_SURCHARGE = registerCmd("SUBTOTAL_SURCHARGE");
	public final Cmd SUBTOTAL_SURCHARGE_VOID = registerCmd("SUBTOTAL_SURCHARGE_VOID");
	public final Cmd TOTAL_LINE = registerCmd("TOTAL_LINE");
	public final Cmd TENDER_LINE = registerCmd("TENDER_LINE");

	public final Cmd TENDER_VOID = registerCmd("TENDER_VOID");
	public final Cmd TENDER_NOT_PAID = registerCmd("TENDER_NOT_PAID");
	public final Cmd PAYMENT_IN = registerCmd("PAYMENT_IN");
	public final Cmd PAYMENT_IN_VOID = registerCmd("PAYMENT_IN_VOID");
	public final Cmd PAYMENT_OUT = registerCmd("PAYMENT_OUT");
	public final Cmd PAYMENT_OUT_VOID = registerCmd("PAYMENT_OUT_VOID");
	public final Cmd PAYMENT_SEQUENCE_END = registerCmd("PAYMENT_SEQUENCE_END");
	public final Cmd FREEPRINT_NORMAL = registerCmd("FREEPRINT_NORMAL");
	public final Cmd FREEPRINT_RESTRICTED = registerCmd("FREEPRINT_RESTRICTED");
	public final Cmd FREEPRINT_VOID_LINE = registerCmd("FREEPRINT_VOID_LINE");
	public final Cmd SPECIAL_CASH_IN = registerCmd("SPECIAL_CASH_IN");
	public final Cmd SPECIAL_CASH_OUT = registerCmd("SPECIAL_CASH_OUT");
	public final Cmd SPECIAL_TAXID = registerCmd("SPECIAL_TAXID");
	public final Cmd SPECIAL_PRINT_HEADER_CUT = registerCmd("SPECIAL_PRINT_HEADER_CUT");
	public final Cmd SPECIAL_CUT_PRINT_HEADER = registerCmd("SPECIAL_CUT_PRINT_HEADER");
	public final Cmd SPECIAL_ALL_VOID = registerCmd("SPECIAL_ALL_VOID");
	public final Cmd SPECIAL_CMD_RESTART = registerCmd("SPECIAL_CMD_RESTART");
	public final Cmd SPECIAL_PRINT_TRAILER = registerCmd("SPECIAL_PRINT_TRAILER");
	public final Cmd SPECIAL_TECHNICAL_INTERVENTION = registerCmd("SPECIAL_TECHNICAL_INTERVENTION");
	public final Cmd SPECIAL_CUT = registerCmd("SPECIAL_CUT");
	public final Cmd SPECIAL_PRINT_INFO = registerCmd("SPECIAL_PRINT_INFO");
	public final Cmd SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES = registerCmd("SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES");
	public final Cmd SPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES = registerCmd("SPECIAL_PRINT_AEE_OPERATIONAL_LOG_FILES");

	public final Cmd DOCUMENT_BEGIN = registerCmd("DOCUMENT_BEGIN");
	public final Cmd DOCUMENT_VALUE = registerCmd("DOCUMENT_VALUE");
	public final Cmd DOCUMENT_TOTAL = registerCmd("DOCUMENT_TOTAL");
	public final Cmd DOCUMENT_END = registerCmd("DOCUMENT_END");

	public final Cmd TRAINING_BEGIN = registerCmd("TRAINING_BEGIN");
	public final Cmd TRAINING_END = registerCmd("TRAINING_END");

	public final Cmd NONFISCAL_BEGIN = registerCmd("NONFISCAL_BEGIN");
	public final Cmd NONFISCAL_PRINT = registerCmd("NONFISCAL_PRINT");
	public final Cmd NONFISCAL_END = registerCmd("NONFISCAL_END");


	public final Cmd REPORT_BLOCK2BLOCK = registerCmd("");
	public final Cmd REPORT_DATE2DATE = registerCmd("");
	public final Cmd REPORT_EOD2EOD = registerCmd("");
	public final Cmd REPORT_TOTAL_DATE2DATE = registerCmd("");
	public final Cmd REPORT_TOTAL_EOD2EOD = registerCmd("REPORT_TOTAL_EOD2EOD");
	public final Cmd REPORT_CASH = registerCmd("REPORT_CASH");
	public final Cmd REPORT_MD_DATE2DATE = registerCmd("");
	public final Cmd REPORT_MD_EOD2EOD = registerCmd("");

	public final Cmd GET_RECEIPT_TOTALIZER = registerCmd("GET_RECEIPT_TOTALIZER");
	public final Cmd GET_RECEIPT_BRUTTO_SALES = registerCmd("GET_RECEIPT_BRUTTO_SALES");
	public final Cmd GET_DAY_TOTALIZER = registerCmd("GET_DAY_TOTALIZER");
	public final Cmd GET_DAY_VAT_AMOUNT = registerCmd("GET_DAY_VAT_AMOUNT");
	public final Cmd GET_DAY_NETTO_SALES = registerCmd("GET_DAY_NETTO_SALES");
	public final Cmd GET_DAY_FISCAL_CNT = registerCmd("GET_DAY_FISCAL_CNT");


	public final Cmd GET_GRAND_VAT_AMOUNT = registerCmd("GET_GRAND_VAT_AMOUNT");
	public final Cmd GET_GRAND_NETTO_SALES = registerCmd("GET_GRAND_NETTO_SALES");
	public final Cmd GET_GRAND_FISCAL_CNT = registerCmd("GET_GRAND_FISCAL_CNT");
	public final Cmd GET_MFMEM_CNT = registerCmd("");
	public final Cmd GET_DATE_TIME = registerCmd("GET_DATE_TIME");
	public final Cmd GET_VAT_RATES = registerCmd("GET_VAT_RATES");
	public final Cmd GET_MFMEM_LAST_BL_NUM = registerCmd("");
	public final Cmd GET_BUTTON = registerCmd("GET_BUTTON");

	public final Cmd GET_CURRENCY_MODE = registerCmd("GET_CURRENCY_MODE");
	public final Cmd GET_DAY_BRUTTO_SALES = registerCmd("GET_DAY_BRUTTO_SALES");
	public final Cmd GET_CURRENCY_CHANGE_DATE = registerCmd("GET_CURRENCY_CHANGE_DATE");
	public final Cmd GET_GRAND_TOTALIZER = registerCmd("GET_GRAND_TOTALIZER");
	public final Cmd GET_DAY_BRUTTO_SALES_DOCU = registerCmd("GET_DAY_BRUTTO_SALES_DOCU");
	public final Cmd GET_DAY_VAT_AMOUNT_DOCU = registerCmd("GET_DAY_VAT_AMOUNT_DOCU");
	public final Cmd GET_RECEIPT_VAT_AMOUNT = registerCmd("GET_RECEIPT_VAT_AMOUNT");
	public final Cmd GET_GRAND_BRUTTO_SALES = registerCmd("GET_GRAND_BRUTTO_SALES");
	public final Cmd GET_ARTICLE_LIST = registerCmd("GET_ARTICLE_LIST");
	public final Cmd GET_ERROR_LIST = registerCmd("GET_ERROR_LIST");
	public final Cmd GET_DAY_PAYMENT = registerCmd("GET_DAY_PAYMENT");
	public final Cmd GET_DAY_PAYMENT_DOCU = registerCmd("GET_DAY_PAYMENT_DOCU");
	public final Cmd GET_DAY_PAYMENT_IN = registerCmd("GET_DAY_PAYMENT_IN");
	public final Cmd GET_DAY_PAYMENT_OUT = registerCmd("GET_DAY_PAYMENT_OUT");
	public final Cmd GET_DAY_DRAWER_CONTENT = registerCmd("GET_DAY_DRAWER_CONTENT");
	public final Cmd GET_RECEIPT_PAYMENT = registerCmd("GET_RECEIPT_PAYMENT");
	public final Cmd GET_CASH = registerCmd("GET_CASH");
	public final Cmd GET_RECEIPT_LINE_CNT = registerCmd("GET_RECEIPT_LINE_CNT");
	public final Cmd GET_DAY_LINE_CNT = registerCmd("GET_DAY_LINE_CNT");
	public final Cmd GET_ENTREP_MODE = registerCmd("GET_ENTREP_MODE");
	public final Cmd GET_MFMEM_LAST_BL_DATE = registerCmd("GET_MFMEM_LAST_BL_DATE");
	public final Cmd GET_DATE_FIRST_RECEIPT = registerCmd("GET_DATE_FIRST_RECEIPT");
	public final Cmd GET_POWER_MODE = registerCmd("GET_POWER_MODE");
	public final Cmd GET_MFMEM_LAST_BLOCK_ADDRESS = registerCmd("GET_MFMEM_LAST_BLOCK_ADDRESS");
	public final Cmd GET_RECEIPT_CNT = registerCmd("GET_RECEIPT_CNT");
	public final Cmd GET_VERSION = registerCmd("GET_VERSION");
	public final Cmd GET_TKD_INFO = registerCmd("GET_TKD_INFO");
	public final Cmd GET_DEPARTMENT_LIST = registerCmd("GET_DEPARTMENT_LIST");
	public final Cmd GET_INVRANGE = registerCmd("GET_INVRANGE");
	public final Cmd GET_HEADER = registerCmd("GET_HEADER");
	public final Cmd GET_PAYMENT_LIST = registerCmd("GET_PAYMENT_LIST");
	public final Cmd GET_PAYMENT_LIST_DAY = registerCmd("GET_PAYMENT_LIST_DAY");
	public final Cmd GET_PAYMENT_LIST_RECEIPT = registerCmd("GET_PAYMENT_LIST_RECEIPT");
	public final Cmd GET_PAYMENT_LIST_SESSION = registerCmd("GET_PAYMENT_LIST_SESSION");
	public final Cmd GET_CONFIGURATION_OPTIONS = registerCmd("GET_CONFIGURATION_OPTIONS");
	public final Cmd GET_SNO_NUMBER = registerCmd("GET_SNO_NUMBER");
	public final Cmd GET_DEVICE_CONNECTED = registerCmd("GET_DEVICE_CONNECTED");
	public final Cmd GET_AEE_STATUS = registerCmd("GET_AEE_STATUS");
	public final Cmd GET_AEE_PUBLIC_KEY = registerCmd("GET_AEE_PUBLIC_KEY");
	public final Cmd GET_AEE_INFO_FILE_DATA = registerCmd("GET_AEE_INFO_FILE_DATA");
	public final Cmd GET_DAY_RECEIPT_TYPE_CNT = registerCmd("GET_DAY_RECEIPT_TYPE_CNT");
	public final Cmd GET_DAY_RECEIPT_GROUP_CNT = registerCmd("GET_DAY_RECEIPT_GROUP_CNT");
	public final Cmd GET_DAY_EVENT_CNT = registerCmd("GET_DAY_EVENT_CNT");
	public final Cmd TEST_SELFTEST = registerCmd("TEST_SELFTEST");
	public final Cmd TEST_MFMEM_FORMAT = registerCmd("TEST_MFMEM_FORMAT");
	public final Cmd TEST_MFMEM = registerCmd("");
	public final Cmd TEST_GET_VERS = registerCmd("TEST_GET_VERS");
	public final Cmd TEST_READ_RTC = registerCmd("TEST_READ_RTC");
	public final Cmd TEST_READ_MFMEM_BL = registerCmd("");
	public final Cmd TEST_READ_EPROM = registerCmd("TEST_READ_EPROM");
	public final Cmd TEST_READ_MFMEM = registerCmd("TEST_READ_MFMEM");
	public final Cmd TEST_READ_RAM = registerCmd("TEST_READ_RAM");
	public final Cmd TEST_DISP_INTERFACE = registerCmd("TEST_DISP_INTERFACE");
	public final Cmd TEST_GET_BASIC_VERS = registerCmd("TEST_GET_BASIC_VERS");
	public final Cmd TEST_GET_TKD_INFO = registerCmd("TEST_GET_TKD_INFO");
	public final Cmd TEST_PRINT_SELFTEST = registerCmd("TEST_PRINT_SELFTEST");
	public final Cmd TEST_PRINTER = registerCmd("TEST_PRINTER");
	public final Cmd TEST_CF_INTERFACE = registerCmd("TEST_CF_INTERFACE");
	public final Cmd TEST_CF_READ = registerCmd("TEST_CF_READ");
	public final Cmd TEST_CF_WRITE = registerCmd("TEST_CF_WRITE");
	public final Cmd TEST_CF_GET_INTERFACE_ERROR = registerCmd("TEST_CF_GET_INTERFACE_ERROR");
	public final Cmd TEST_GET_CF_DIR_RANGE = registerCmd("TEST_GET_CF_DIR_RANGE");
	public final Cmd TEST_GET_CF_DIR_ENTRY = registerCmd("TEST_GET_CF_DIR_ENTRY");
	public final Cmd TEST_GET_CF_FILE_DATA = registerCmd("TEST_GET_CF_FILE_DATA");
	public final Cmd TEST_SET_CF_MAX_LIMITS = registerCmd("TEST_SET_CF_MAX_LIMITS");
	public final Cmd TEST_GET_CF_FREE_SPACE = registerCmd("TEST_GET_CF_FREE_SPACE");
	public final Cmd TEST_GET_CF_ERROR = registerCmd("TEST_GET_CF_ERROR");

	public final Cmd TEST_SMART_CARD_RESET = registerCmd("TEST_SMART_CARD_RESET");
	public final Cmd TEST_SMART_CARD_APDU = registerCmd("TEST_SMART_CARD_APDU");
	public final Cmd TEST_GET_SMART_CARD_ERROR = registerCmd("TEST_GET_SMART_CARD_ERROR");

	public final Cmd TEST_GET_MD = registerCmd("TEST_GET_MD");
	public final Cmd TEST_EJ_SESSION_SIGNATURE = registerCmd("TEST_EJ_SESSION_SIGNATURE");


	public final Cmd MFC_SYNC = registerCmd("");
	public final Cmd MFC_TEST = registerCmd("");
	public final Cmd MFC_INFO = registerCmd("");
	public final Cmd MFC_OPEN_B = registerCmd("");
	public final Cmd MFC_OPEN_C = registerCmd("");
	public final Cmd MFC_OPEN_D = registerCmd("");
	public final Cmd MFC_READ_LAST_INTERRUPTED_CMD = registerCmd("MFC_READ_LAST_INTERRUPTED_CMD");
	public final Cmd MFC_READ_HOST_DATA = registerCmd("MFC_READ_HOST_DATA");
	public final Cmd MFC_STATUS = registerCmd("MFC_STATUS");
	public final Cmd EJ_GET_SIZE = registerCmd("EJ_GET_SIZE");
	public final Cmd EJ_GET_FREE_SPACE = registerCmd("EJ_GET_FREE_SPACE");
	public final Cmd EJ_GET_INIT_INFO = registerCmd("EJ_GET_INIT_INFO");
	public final Cmd EJ_GET_MEDIUM_INFO = registerCmd("EJ_GET_MEDIUM_INFO");
	public final Cmd EJ_GET_EOD_ENTRY = registerCmd("EJ_GET_EOD_ENTRY");
	public final Cmd EJ_GET_LAST_MEDIUM_INFO = registerCmd("EJ_GET_LAST_MEDIUM_INFO");
	public final Cmd EJ_GET_NUMBER_OF_EOD = registerCmd("EJ_GET_NUMBER_OF_EOD");
	public final Cmd EJ_GET_EOD_RANGE = registerCmd("EJ_GET_EOD_RANGE");
	public final Cmd EJ_GET_DATE_RANGE = registerCmd("EJ_GET_DATE_RANGE");
	public final Cmd EJ_GET_DATA = registerCmd("EJ_GET_DATA");
	public final Cmd EJ_GET_EOD_NUMBER_BY_DATE = registerCmd("EJ_GET_EOD_NUMBER_BY_DATE");
	public final Cmd EJ_GET_EOD_INFO = registerCmd("");
	public final Cmd EJ_GET_MEDIUM_ERROR = registerCmd("EJ_GET_MEDIUM_ERROR");
	public final Cmd EJ_GET_FILE_OFFSET = registerCmd("EJ_GET_FILE_OFFSET");
	public final Cmd EJ_GET_COMPRESSING_MODE = registerCmd("EJ_GET_COMPRESSING_MODE");
	public final Cmd EJ_SET_LIMITS = registerCmd("EJ_SET_LIMITS");
	public final Cmd EJ_GET_CF_WRITE_SECTOR = registerCmd("EJ_GET_CF_WRITE_SECTOR");
	public final Cmd EJ_REPRINT_TICKET2TICKET_BY_SESSION = registerCmd("");
	public final Cmd EJ_CONFIRM_EJMEM_DATA_TRANSFERRED = registerCmd("EJ_CONFIRM_EJMEM_DATA_TRANSFERRED");
	public final Cmd EJ_INIT_MEDIUM = registerCmd("EJ_INIT_MEDIUM");
	public final Cmd EJ_REPRINT_TICKET2TICKET_BY_DATE = registerCmd("");
	public final Cmd EJ_WRITE_CF_DATA = registerCmd("EJ_WRITE_CF_DATA");
	public final Cmd EJ_SET_COMPRESSING_MODE = registerCmd("EJ_SET_COMPRESSING_MODE");
	public final Cmd EJ_REPRINT_EOD = registerCmd("");
	public final Cmd EJ_GET_STATUS = registerCmd("EJ_GET_STATUS");
	public final Cmd EJ_SET_TICKET_SELECTION_CRITERIA = registerCmd("EJ_SET_TICKET_SELECTION_CRITERIA");
	public final Cmd EJ_GET_NEXT_TICKET_SELECTION = registerCmd("EJ_GET_NEXT_TICKET_SELECTION");
	public final Cmd EJ_REPRINT_LAST_TRACK = registerCmd("EJ_REPRINT_LAST_TRACK");
	public final Cmd EJ_SESSION_SIGNATURE_REPORT = registerCmd("EJ_SESSION_SIGNATURE_REPORT");
	public final Cmd EJ_GET_ACCESS_MODE = registerCmd("EJ_GET_ACCESS_MODE");
	public final Cmd EJ_GET_TICKET_NUMBER = registerCmd("EJ_GET_TICKET_NUMBER");
	public final Cmd EJ_REPRINT_EJMEM_SUMMARY = registerCmd("EJ_REPRINT_EJMEM_SUMMARY");
	public final Cmd EJ_REPRINT_CONTENT_EOD2EOD = registerCmd("EJ_REPRINT_CONTENT_EOD2EOD");
	public final Cmd EJ_FILE_VERIFY = registerCmd("EJ_FILE_VERIFY");

	// Frequent used escape characters
	public static final char ESC = '\u001B';
	/**
	 * Shared as plain chars so subclasses can concatenate them into sequence strings passed to
	 * assignCmd and assignCmdPattern.
	 */
	public static final char GS = '\u001D';

	protected static final String DLEENQ  = "";

	protected static final String ESCMFB  = "";
	protected static final String ESCMFB1 = "";
	protected static final String ESCMFB2 = "";
	protected static final String ESCMFE  = "";

	protected static final String ESCMFE_MFC_TEST  = "";

	/**
	 * Runs after all Cmd fields exist, setting answer flags, common sequences and timeouts; a
	 * subclass constructor runs afterwards and can overwrite any of them, since every setter
	 * simply replaces the stored value.
	 */
	protected CmdSet(final FirmwareVersion firmwareVersion, final PrinterType printerType) {
		this.firmwareVersion = firmwareVersion;
		this.printerType = printerType;

		// Commands expected to answer with data.
		this.DAY_BEGIN.setAnswerExpected(true);
		// Besides the GET_ and TEST_ queries, day begin/end, receipt begin/end and the total line
		// are marked here as returning data.
		this.DAY_END.setAnswerExpected(true);
		this.RECEIPT_BEGIN.setAnswerExpected(true);
		this.RECEIPT_END.setAnswerExpected(true);
		this.TOTAL_LINE.setAnswerExpected(true);

		this.GET_RECEIPT_TOTALIZER.setAnswerExpected(true);
		this.GET_RECEIPT_BRUTTO_SALES.setAnswerExpected(true);
		this.GET_DAY_TOTALIZER.setAnswerExpected(true);
		this.GET_DAY_VAT_AMOUNT.setAnswerExpected(true);
		this.GET_DAY_NETTO_SALES.setAnswerExpected(true);
		this.GET_DAY_FISCAL_CNT.setAnswerExpected(true);
		this.GET_GRAND_VAT_AMOUNT.setAnswerExpected(true);
		this.GET_GRAND_NETTO_SALES.setAnswerExpected(true);
		this.GET_GRAND_FISCAL_CNT.setAnswerExpected(true);
		this.GET_MFMEM_CNT.setAnswerExpected(true);
		this.GET_DATE_TIME.setAnswerExpected(true);
		this.GET_VAT_RATES.setAnswerExpected(true);
		this.GET_MFMEM_LAST_BL_NUM.setAnswerExpected(true);
		this.GET_BUTTON.setAnswerExpected(true);
		this.GET_CURRENCY_MODE.setAnswerExpected(true);
		this.GET_DAY_BRUTTO_SALES.setAnswerExpected(true);
		this.GET_CURRENCY_CHANGE_DATE.setAnswerExpected(true);
		this.GET_GRAND_TOTALIZER.setAnswerExpected(true);

		this.GET_DAY_BRUTTO_SALES_DOCU.setAnswerExpected(true);
		this.GET_DAY_VAT_AMOUNT_DOCU.setAnswerExpected(true);
		this.GET_RECEIPT_VAT_AMOUNT.setAnswerExpected(true);
		this.GET_GRAND_BRUTTO_SALES.setAnswerExpected(true);
		this.GET_ARTICLE_LIST.setAnswerExpected(true);
		this.GET_ERROR_LIST.setAnswerExpected(true);
		this.GET_DAY_PAYMENT.setAnswerExpected(true);

		this.GET_RECEIPT_PAYMENT.setAnswerExpected(true);
		this.GET_CASH.setAnswerExpected(true);
		this.GET_RECEIPT_LINE_CNT.setAnswerExpected(true);
		this.GET_DAY_LINE_CNT.setAnswerExpected(true);
		this.GET_ENTREP_MODE.setAnswerExpected(true);		
		this.GET_MFMEM_LAST_BL_DATE.setAnswerExpected(true);	
		this.GET_DATE_FIRST_RECEIPT.setAnswerExpected(true);
		this.GET_POWER_MODE.setAnswerExpected(true);
		this.GET_MFMEM_LAST_BLOCK_ADDRESS.setAnswerExpected(true);
		this.GET_RECEIPT_CNT.setAnswerExpected(true);
		this.GET_INVRANGE.setAnswerExpected(true);

		this.GET_DEPARTMENT_LIST.setAnswerExpected(true);

		this.GET_SNO_NUMBER.setAnswerExpected(true);
		this.GET_AEE_STATUS.setAnswerExpected(true);
		this.GET_AEE_PUBLIC_KEY.setAnswerExpected(true);
		this.GET_AEE_INFO_FILE_DATA.setAnswerExpected(true);

		this.TEST_SELFTEST.setAnswerExpected(true);
		this.TEST_MFMEM_FORMAT.setAnswerExpected(true);
		this.TEST_MFMEM.setAnswerExpected(true);
		this.TEST_GET_VERS.setAnswerExpected(true);
		this.TEST_READ_RTC.setAnswerExpected(true);
		this.TEST_READ_MFMEM_BL.setAnswerExpected(true);

		this.TEST_READ_EPROM.setAnswerExpected(true);
		this.TEST_READ_MFMEM.setAnswerExpected(true);
		this.TEST_READ_RAM.setAnswerExpected(true);
		this.TEST_DISP_INTERFACE.setAnswerExpected(true);

		this.TEST_GET_BASIC_VERS.setAnswerExpected(true);
		this.TEST_GET_TKD_INFO.setAnswerExpected(true);
		this.TEST_PRINT_SELFTEST.setAnswerExpected(true);
		this.TEST_PRINTER.setAnswerExpected(true);
		this.TEST_CF_INTERFACE.setAnswerExpected(true);
		this.TEST_CF_READ.setAnswerExpected(true);
		this.TEST_CF_WRITE.setAnswerExpected(true);
		this.TEST_CF_GET_INTERFACE_ERROR.setAnswerExpected(true);

		this.TEST_GET_MD.setAnswerExpected(true);
		this.TEST_EJ_SESSION_SIGNATURE.setAnswerExpected(true);
		this.MFC_TEST.setAnswerExpected(true);
		this.MFC_INFO.setAnswerExpected(true);
		this.MFC_STATUS.setAnswerExpected(true);
		this.TRAINING_BEGIN.setAnswerExpected(true);
		this.TRAINING_END.setAnswerExpected(true);
		this.MFC_READ_LAST_INTERRUPTED_CMD.setAnswerExpected(true);
		this.MFC_READ_HOST_DATA.setAnswerExpected(true);

		this.TEST_GET_SMART_CARD_ERROR.setAnswerExpected(true);

		this.EJ_GET_SIZE.setAnswerExpected(true);
		this.EJ_GET_FREE_SPACE.setAnswerExpected(true);
		this.EJ_GET_INIT_INFO.setAnswerExpected(true);
		this.EJ_GET_MEDIUM_INFO.setAnswerExpected(true);
		this.EJ_GET_EOD_ENTRY.setAnswerExpected(true);
		this.EJ_GET_LAST_MEDIUM_INFO.setAnswerExpected(true);
		this.EJ_GET_NUMBER_OF_EOD.setAnswerExpected(true);
		this.EJ_GET_EOD_RANGE.setAnswerExpected(true);
		this.EJ_GET_DATE_RANGE.setAnswerExpected(true);
		this.EJ_GET_DATA.setAnswerExpected(true);
		this.EJ_GET_EOD_NUMBER_BY_DATE.setAnswerExpected(true);
		this.EJ_GET_EOD_INFO.setAnswerExpected(true);
		this.EJ_GET_MEDIUM_ERROR.setAnswerExpected(true);
		this.EJ_GET_FILE_OFFSET.setAnswerExpected(true);
		this.EJ_GET_COMPRESSING_MODE.setAnswerExpected(true);

		// Command sequences and patterns common to all printers.
		this.MFC_SYNC.assignCmd("");

		this.MFC_TEST.assignCmd("");
		this.MFC_INFO.assignCmd("");

		// Commands assigned with assignCmdPattern here must be built through createCmdAssembler;
		// those assigned with assignCmd are sent as escapeSequence() bytes.
		this.MFC_OPEN_D.assignCmdPattern("");
		this.MFC_READ_LAST_INTERRUPTED_CMD.assignCmd("");
		this.TEST_SELFTEST.assignCmd("");
		this.TEST_MFMEM_FORMAT.assignCmd("");
		this.TEST_MFMEM.assignCmd("");
		this.TEST_GET_VERS.assignCmd("");
		this.TEST_READ_RTC.assignCmd("");
		this.TEST_READ_MFMEM_BL.assignCmdPattern("");
		this.TEST_READ_EPROM.assignCmdPattern("");
		this.TEST_READ_MFMEM.assignCmdPattern("");
		this.TEST_READ_RAM.assignCmdPattern("");
		this.TEST_DISP_INTERFACE.assignCmd("");
		this.TEST_GET_BASIC_VERS.assignCmd("");
		this.TEST_GET_TKD_INFO.assignCmd("");
		this.TEST_PRINT_SELFTEST.assignCmd("");
		this.SPECIAL_ALL_VOID.assignCmd("");

		this.SET_DATE_TIME.assignCmdPattern("");
		this.REPORT_BLOCK2BLOCK.assignCmdPattern("");
		this.REPORT_DATE2DATE.assignCmdPattern("");
		this.REPORT_EOD2EOD.assignCmdPattern("");
		this.REPORT_TOTAL_DATE2DATE.assignCmdPattern(""); 
		this.REPORT_TOTAL_EOD2EOD.assignCmdPattern("");
		this.GET_CURRENCY_MODE.assignCmd("");
		this.GET_DATE_TIME.assignCmd("");
		this.GET_DAY_TOTALIZER.assignCmd("");
		this.GET_DAY_FISCAL_CNT.assignCmd("");
		this.GET_MFMEM_CNT.assignCmd("");
		this.GET_MFMEM_LAST_BL_NUM.assignCmd("");
		this.GET_RECEIPT_TOTALIZER.assignCmd("");
		this.GET_RECEIPT_BRUTTO_SALES.assignCmd("");

		// classification of "long runners" => long timeouts:
		this.DAY_BEGIN.setProtocolTimeout(30000);
		// Timeouts are in milliseconds: 120000 is two minutes; commands not listed in this block
		// keep a timeout of 0.
		this.DAY_END.setProtocolTimeout(120000);

		this.RECEIPT_END.setProtocolTimeout(15000);
		this.RECEIPT_END_INVOICE.setProtocolTimeout(15000);
		this.RECEIPT_END_MFLINE.setProtocolTimeout(15000);
		this.TEST_MFMEM_FORMAT.setProtocolTimeout(120000);
		this.TEST_MFMEM.setProtocolTimeout(120000);
		this.DAY_REPORTX.setProtocolTimeout(120000);
		// 1800000 ms is thirty minutes, the longest timeout set in this class.
		this.SPECIAL_SAVE_AEE_OPERATIONAL_LOG_FILES.setProtocolTimeout(1800000);
		this.REPORT_BLOCK2BLOCK.setProtocolTimeout(120000);
		this.REPORT_DATE2DATE.setProtocolTimeout(120000);
		this.REPORT_EOD2EOD.setProtocolTimeout(120000);
		this.REPORT_TOTAL_DATE2DATE.setProtocolTimeout(120000);
		this.REPORT_TOTAL_EOD2EOD.setProtocolTimeout(120000);
		this.REPORT_CASH.setProtocolTimeout(120000);
		this.REPORT_MD_DATE2DATE.setProtocolTimeout(120000);
		this.REPORT_MD_EOD2EOD.setProtocolTimeout(120000);
		this.EJ_REPRINT_TICKET2TICKET_BY_SESSION.setProtocolTimeout(120000);
		this.EJ_REPRINT_TICKET2TICKET_BY_DATE.setProtocolTimeout(120000);
		this.EJ_INIT_MEDIUM.setProtocolTimeout(120000);
		this.EJ_SET_COMPRESSING_MODE.setProtocolTimeout(120000);
		this.EJ_SESSION_SIGNATURE_REPORT.setProtocolTimeout(120000);
		this.EJ_REPRINT_LAST_TRACK.setProtocolTimeout(120000);
		this.EJ_REPRINT_EJMEM_SUMMARY.setProtocolTimeout(120000);
		this.EJ_REPRINT_CONTENT_EOD2EOD.setProtocolTimeout(120000);
		this.EJ_FILE_VERIFY.setProtocolTimeout(120000);
	}
	
	// ************************
	// *** Auto Detect Mode ***
	// ************************
	// Minimal command set without a known printer type or firmware, used to detect the printer.

	private CmdSet() {
		// Field initializers run here too, so all Cmd fields and the cmds map exist, but only the
		// few commands assigned below have sequences; every other command throws
		// UnsupportedOperationException on use.
		this.printerType = PrinterType.AutoDetect;
		this.firmwareVersion = FirmwareVersion.AutoDetect;
		// Only these four commands are marked as answering with data in the auto-detect set.
		this.MFC_TEST.setAnswerExpected(true);
		this.MFC_INFO.setAnswerExpected(true);
		this.TEST_READ_MFMEM.setAnswerExpected(true);
		this.TEST_GET_VERS.setAnswerExpected(true);

		this.MFC_SYNC.assignCmd("");

		this.MFC_TEST.assignCmd("");
		this.MFC_INFO.assignCmd("");
		
		// PRT_INIT gets its sequence here, while the protected constructor assigns it none, so in
		// subclass sets it has a sequence only if the subclass assigns one.
		this.PRT_INIT.assignCmd("");
		this.MFC_OPEN_D.assignCmdPattern("");

		this.TEST_READ_MFMEM.assignCmdPattern("");

		this.TEST_GET_VERS.assignCmd("");
	}

	/**
	 * Gets a command set for auto detection of the printer.
	 * @return a command set using the US-ASCII code page.
	 */
	static final CmdSet createAutoDetectCmdSet() {
		// An anonymous subclass is needed because CmdSet is abstract; it can reach the private
		// constructor because it is declared inside CmdSet.
		return new CmdSet() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public String oemPrinterCodePage() {
				// Because this value is fixed, mapToOEMCodepage turns any non-ASCII character into
				// the US-ASCII replacement byte while the printer type is still unknown.
				return "US-ASCII";
			}
		};
	}
	
	@Override
	public String toString() {
		// Joins the printer type, the firmware country and the firmware version's own string form.
		return "CmdSet for " + printerType + " " + firmwareVersion.country() + "" + firmwareVersion;
	}
	
	
	// *********************************
	// *** List of stored MFC sets  ****
	// *********************************
	// Assemblers are put back here after end() for reuse, keyed by their command.
	private final Hashtable<Cmd, ReusableCmdAssembler> reusableMFCmdAssemblers = 
		new Hashtable<>();

	/*
	 * Assembler bound to a single command, which prefixes error messages with the
	 * command mnemonic and registers itself for reuse once end() succeeded.
	 */
	private class ReusableCmdAssembler extends CmdAssembler {
		/**
		 * The command whose pattern this assembler builds; it is both the registry key in end()
		 * and the prefix of rethrown messages.
		 */
		private final Cmd cmd;

		private ReusableCmdAssembler(final Cmd mfCommand) {
			// cmdPattern() throws UnsupportedOperationException for a command without a pattern,
			// so no assembler object is ever created for an unsupported command.
			super(mfCommand.cmdPattern());
			this.cmd = mfCommand;
		}

		@Override
		public CmdAssembler start() {
			// Each override rethrows the same exception type with the command mnemonic prefixed,
			// so callers can still catch by type while the message names the failing command.
			try {
				return super.start();
			} catch (IllegalStateException e) {
				throw new IllegalStateException(cmd+": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(cmd+": " + e.getMessage());
			}
		}

		/**
		 * Same wrapping as start(); the parameter handling itself is done by CmdAssembler.
		 */
		@Override
		public CmdAssembler insertParameter(final String paramName, final String paramContent) {
			try {
				return super.insertParameter(paramName, paramContent);
			} catch (IllegalStateException e) {
				throw new IllegalStateException(cmd+": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(cmd+": " + e.getMessage());
			}
		}

		/**
		 * Same wrapping as start(), for leaving out an optional part of the pattern.
		 */
		@Override
		public CmdAssembler skipOptional() {
			try {
				return super.skipOptional();
			} catch (IllegalStateException e) {
				throw new IllegalStateException(cmd+": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(cmd+": " + e.getMessage());
			}		
		}

		/**
		 * Same wrapping as start(), for including an optional part of the pattern.
		 */
		@Override
		public CmdAssembler enterOptional() {
			try {
				return super.enterOptional();
			} catch (IllegalStateException e) {
				throw new IllegalStateException(cmd+": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(cmd+": " + e.getMessage());
			}		
		}

		@Override
		public byte[] end() {
			try {
				// The assembler is registered only after super.end() returns normally; if end()
				// throws, it is not put back, and the next createCmdAssembler call builds a fresh
				// one.
				byte[] result =  super.end();
				// Hashtable's put locks the table itself, which is the same monitor
				// createCmdAssembler holds, so registering cannot interleave with its
				// check-and-remove.
				reusableMFCmdAssemblers.put(cmd, this);
				return result;
			} catch (IllegalStateException e) {
				throw new IllegalStateException(cmd+": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(cmd+": " + e.getMessage());
			}
		}
	}

	/**
	 * To get such kind of assembler use the following expression: 
	 * 		yourModel.createCmdAssembler(yourModel.COMMAND1).start().insertParameter("BL").skipOptional().end();.
	 * An assembler is registered for reuse after a successful end(); the next call for the
	 * same command takes that registered assembler out of the registry and returns it.
	 * @param mfCommand The command to assemble.
	 * @return an assembler for the command pattern.
	 */
	public final CmdAssembler createCmdAssembler(final Cmd mfCommand) {
		// The containsKey check and the remove happen under one lock, so two threads cannot both
		// take the same registered assembler.
		synchronized (reusableMFCmdAssemblers) {
			if (!reusableMFCmdAssemblers.containsKey(mfCommand)) {
				// A new assembler is not stored yet; it only enters the registry when its own
				// end() succeeds.
				return new ReusableCmdAssembler(mfCommand);
			}
			// Removing instead of just reading means an assembler in use is absent from the
			// registry: the first call creates A, A.end() stores it, the next call takes A out,
			// and a further call made before A.end() creates a separate B.
			return reusableMFCmdAssemblers.remove(mfCommand);
		}
	}

	// When off, strings pass the code page mapping functions unmapped.
	private boolean codePageMappingOn = true;

	private static String mapToOEMCodepage(String codepage, String unicodeString) {
		// A null input is returned as null, so callers can pass optional text straight through.
		if (null == unicodeString) {
			return unicodeString;
		}
		
		byte[] result;
		try {
			// String.getBytes replaces characters the charset cannot represent with that charset's
			// replacement bytes instead of throwing.
			result = unicodeString.getBytes(codepage);
		} catch (UnsupportedEncodingException e) {
			System.err.println(e.getMessage());
			return unicodeString;
		}

		// The capacity is only a starting size; the builder grows when the charset produces more
		// bytes than there are characters.
		StringBuilder strResult = new StringBuilder(unicodeString.length());
		for(int i=0; i<result.length; i++) {
			strResult.append((char)(0xFF&result[i]));
		}

		return strResult.toString();
	}

	private static String mapFromOEMCodepage(String codepage, ByteBuffer oemEncodedBuffer) {
		// Charset.forName throws an unchecked exception for an unknown name, unlike the encoding
		// path, which falls back to the input; bytes that do not decode become replacement
		// characters.
		return Charset.forName(codepage).decode(oemEncodedBuffer).toString();
	}

	/**
	 * Only classes in the same package can switch mapping off; while it is off, both public
	 * mapping methods return their input unchanged.
	 */
	final void toggleOEMCodePageMapping(boolean codePageMappingOn) {
		this.codePageMappingOn = codePageMappingOn;
	}

	/**
	 * Maps a String according to this model OEM code page into characters from 
	 * the "&#92;u0000" to "&#92;u00FF" range.
	 * @param unicodeString The string to map
	 * @return The UNICODE string as mapped 
	 */
	public String mapToOEMCodepage(String unicodeString) {
		// Mapping off or a null input returns the argument as is, and oemPrinterCodePage() is not
		// called.
		if (!codePageMappingOn || null == unicodeString) {
			return unicodeString;
		}

		return mapToOEMCodepage(oemPrinterCodePage(), unicodeString);
	}

	/**
	 * Demaps the string.
	 * @param oemEncodedString
	 * @return Demapped string
	 */
	public String mapFromOEMCodepage(String oemEncodedString) {
		// Unlike the encoding direction, a null input here yields an empty string, so callers
		// always get a non-null result.
		if (null == oemEncodedString) {
			return "";
		}

		if (!codePageMappingOn) {
			return oemEncodedString;
		}

		ByteBuffer oemEncodedBuffer = ByteBuffer.allocate(oemEncodedString.length());
		for(int i=0; i<oemEncodedString.length(); i++) {
			oemEncodedBuffer.put((byte) (0xFF&oemEncodedString.charAt(i)));
		}
		// After the puts the buffer position is at its end; rewinding to 0 lets decode read all
		// bytes, without it the decoded result would be empty.
		oemEncodedBuffer.rewind();

		return mapFromOEMCodepage(oemPrinterCodePage(), oemEncodedBuffer);
	}

	/**
	 * Lets subclasses check whether mapping is active before converting text themselves.
	 */
	protected final boolean doCodePageMapping() {
		return this.codePageMappingOn;
	}

	/**
	 * Gets the OEM code page of the printer.
	 * @return the code page name.
	 */
	protected abstract String oemPrinterCodePage();
}
