package com.wn.retail.jpos113.fiscal;

import com.wn.log.WNLogger;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.IRetailDevice;
import com.wn.retail.jpos113.dcal.TraceRetailDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jpos.FiscalPrinterConst;
import jpos.JposConst;
import jpos.JposException;

/**
 * MFC is the abstraction of the mechanical and logical unit of a fiscal printer. The class knows the
 * protocol used to communicate between PC and the printer (master and slave).
 * 
 */
public final class MFC implements DCALEventListener {

	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private static final byte ENQ = 0x05;

	/** Mechanical/logical unit State Bytes */
	private static final byte MFB = (byte) (1 << 7); // Controlbyte for MF-ASB
	private static final byte MFB1 = (byte) 0x81; // first MF-ASB status byte
	private static final byte MFB2 = (byte) 0x82; // second MF-ASB status byte
	private static final byte MFE = (byte) 0x83; // Controlbyte for MF-ASB acknowledge
	private static final byte MASK_BIT0 = (byte) 0x01;
	private static final byte MASK_BIT1 = (byte) 0x02;
	private static final byte MASK_BIT2 = (byte) 0x04;
	private static final byte MASK_BIT3 = (byte) 0x08;
	private static final byte MASK_BIT4 = (byte) 0x10;
	private static final byte MASK_BIT5 = (byte) 0x20;
	private static final byte MASK_BIT6 = (byte) 0x40;
	private static final byte MASK_BIT7 = (byte) 0x80;
	/**
	 * -128 + 16 = -112, that is 0x90, a constant that fits a byte, so no cast is needed.
	 */
	private static final byte MASK_ESCv_ANSWER = MASK_BIT7 + MASK_BIT4;
	private static final byte MASK_ASB_BYTE1 = (byte) 0x93;
	private static final byte MASK_ASB_BYTE2_4 = MASK_BIT7 + MASK_BIT4;
	/**
	 * These bytes leave offline and cover open clear. The 0x60 and 0x03 bytes set the active-low
	 * document bits, so every doc... query reports false.
	 */
	private static final byte[] INITIAL_ASB = { MASK_ASB_BYTE1, 0x00, 0x60, 0x03 };
	private static final byte INITIAL_MFByte1 = 0x00; // MF Statusbyte 1, default: no error, receipt closed, ...
	private static final byte INITIAL_MFByte2 = 0x01; // MF Statusbyte 2, default: fiscal mode

	/** The default protocol timeout in ms. */
	public static final int DEFAULT_PROTOCOL_TIMEOUT = 10000;
	
	/** The key used for setting the printer timeout for commands, which are write commands. */
	static final String CONF_KEY_PRINTER_TIMEOUT = "printerTimeout";

	/** The key used for setting the protocol timeout in properties file. */
	private static final String CONF_KEY_PROTOCOL_TIMEOUT = "protocolTimeout";

	// To synchronize the sending commands.
	private final Object writeAccess = new Object();

	private static final int TIMER_MAXWAIT_GSENQ = 6000; // wait maximal 6s for an ENQ event
	/**
	 * This is both the wait per loop in waitForAnswer() and the milliseconds credited per GS ENQ
	 * answer in the protocol timeout check.
	 */
	public static final int TIME_BETWEEN_2_GSENQ = 1000; // send an ENQ Sequence every second

	private final IRetailDevice retailDevice;
	private final FiscalPrinterEventListener fiscalPrinterEventListener;
	private final AnswerBroker answerBroker;
	private final EscSequence MFC_SYNC;

	private final EscSequence PRT_INIT;
	private final EscSequence MFC_OPEN_D;
	private final WNLogger logger;

	public static class FiscalStatus {

		private volatile byte mfStatusByte1 = 0x00;
		private volatile byte mfStatusByte2 = 0x00;

		public FiscalStatus(byte mfStatusByte1, byte mfStatusByte2) {
			updateMFStatus(mfStatusByte1, mfStatusByte2);
		}

		public void updateMFStatus(byte mfStatusByte1, byte mfStatusByte2) {
			this.mfStatusByte1 = mfStatusByte1;
			this.mfStatusByte2 = mfStatusByte2;
		}

		public void updateMFStatus(FiscalStatus otherFiscalStatus) {
			mfStatusByte1 = otherFiscalStatus.mfStatusByte1;
			mfStatusByte2 = otherFiscalStatus.mfStatusByte2;
		}

		@Override
		public String toString() {
			// Masking with 0xFF keeps the sign out, so byte 0x81 prints as "81", not "ffffff81".
			return "MFB1 = 0x" + Integer.toHexString(mfStatusByte1 & 0xFF) + ", " + "MFB2 = 0x" + Integer.toHexString(mfStatusByte2 & 0xFF);
		}

		public byte fiscalStatusByte1() {
			return mfStatusByte1;
		}

		public byte fiscalStatusByte2() {
			return mfStatusByte2;
		}

		/** according manual: something is blocked, e.g. vat etc.
		  * according firmware: blocked */
		public boolean blocked() {
			return (mfStatusByte1 & MASK_BIT0) == MASK_BIT0;
		}
		/** training mode (according manual and firmware) */
		public boolean trainingMode() {
			return (mfStatusByte1 & MASK_BIT1) == MASK_BIT1;
		}
		/** according manual: daylog missing
		  * according firwmare: day report open (daylog) */
		public boolean dayOpened() {
			return (mfStatusByte1 & MASK_BIT2) == MASK_BIT2;
		}
		/** according manual and firmware: there is a opened receipt */
		public boolean receiptOpended() {
			return (mfStatusByte1 & MASK_BIT3) == MASK_BIT3;
		}
		/** according manual: there is something printed, but not stored (or is in flight) ("Document flag")
		  * according firmware: day report open (sum report) */
		public boolean reportOpened() {
			return (mfStatusByte1 & MASK_BIT4) == MASK_BIT4;
		}
		/** according manual: there is something printed, but not stored and not contingency (or is in flight)
		                        ("Document flag extended")
		  * according firmware: operational reports open */
		public boolean documentOpened() {
			return (mfStatusByte1 & MASK_BIT5) == MASK_BIT5;
		}
		/** according manual and firmware: total-value of receipt printed */
		public boolean receiptTotaled() {
			return (mfStatusByte1 & MASK_BIT6) == MASK_BIT6;
		}
		/** according manual and firmware: Data Transmission Interrupted, unregistered data; data not stored */
		public boolean resetInProcess() {
			// The byte is sign-extended before masking, so with bit 7 set both sides are -128 and
			// the test holds. With bit 7 clear the left side is 0. Bits 0 to 6 play no part.
			return (mfStatusByte1 & (~0x7f)) == MASK_BIT7;
		}
		/**
		 * is a alias name of resetInProcess();
		 */
		public boolean dayOpenReceiptPrinted() {
			return resetInProcess();
		}

		/** according to firmware: fiscal mode
		  * according to manual: no such bit */
		public boolean fiscalMode() {
			return (mfStatusByte2 & MASK_BIT0) == MASK_BIT0;
		}
		/** according to manual and firmware: printout interrupted */
		public boolean printoutInterrupted() {
			return (mfStatusByte2 & MASK_BIT1) == MASK_BIT1;
		}
		/** according to manual and firmware: command interrupted */
		public boolean cmdInterrupted() {
			return (mfStatusByte2 & MASK_BIT2) == MASK_BIT2;
		}
		/** according to firmware: EJ nearly full
		 * according to manual: no such bit */
		public boolean ejNearlyFull() {
			return (mfStatusByte2 & MASK_BIT3) == MASK_BIT3;
		}
		/** according to firmware: EJ full
		 * according to manual: no such bit */
		public boolean ejFull() {
			return (mfStatusByte2 & MASK_BIT4) == MASK_BIT4;
		}
		/** according to firmware: EJMEM data pending
		 * according to manual: no such bit */
		public boolean ejmemDataPending() {
			return (mfStatusByte2 & MASK_BIT5) == MASK_BIT5;
		}
	}

	/**
	 * Provides the printer status and getter methods to obtain the content of
	 * the printer status.
	 * 
	 */
	public static class PrinterStatus {

		private volatile byte printerStatusByte0;
		private volatile byte printerStatusByte1;
		private volatile byte printerStatusByte2;
		private volatile byte printerStatusByte3;

		private volatile byte[] printerStatusBytes; // array containing all status bytes

		PrinterStatus(byte[] printerStatus) {
			updatePrinterStatus(printerStatus);
		}

		@Override
		public String toString() {
			final StringBuilder result = new StringBuilder();
			for (int i = 0; i < printerStatusBytes.length; i++) {
				// The mask prints each byte as 0 to ff, not sign-extended.
				result.append(" 0x").append(Integer.toHexString(printerStatusBytes[i] & 0xFF));
			}
			return result.toString();
		}

		byte[] statusBytes() {
			return printerStatusBytes;
		}

		/* update the internal values according given parameter */
		synchronized void updatePrinterStatus(final byte[] printerStatus) {
			// Exactly four status bytes are required. The array is kept as given, not copied.
			if (printerStatus.length != 4) {
				throw new IllegalArgumentException("printer status is not 4 bytes long");
			}
			printerStatusBytes = printerStatus;

			printerStatusByte0 = printerStatus[0];
			printerStatusByte1 = printerStatus[1];
			printerStatusByte2 = printerStatus[2];
			printerStatusByte3 = printerStatus[3];
		}

		/* update the internal values according given parameter */
		void updatePrinterStatus(final PrinterStatus otherPrinterStatus) {
			// After this, both objects hold the same array.
			updatePrinterStatus(otherPrinterStatus.statusBytes());
		}

		/* update the status of byte0 only by a GS enquiry */
		synchronized void updatePrinterStatus(final byte gsEnqAnswer) {
			byte statusByte0NewBits = 0;
			statusByte0NewBits |= (gsEnqAnswer & MASK_BIT3);
			// Answer bit 3 stays bit 3 (offline) and answer bit 2 moves to bit 5 (cover open). For
			// example, 0x8C gives new bits 0x28. Bits are only ORed in and never cleared, so they
			// stay set until a full four-byte status replaces byte 0.
			statusByte0NewBits |= ((gsEnqAnswer & MASK_BIT2) << 3);
			printerStatusByte0 |= statusByte0NewBits;
			// This writes through to the array that statusBytes() returns, so every holder of that
			// array sees the change.
			printerStatusBytes[0] = printerStatusByte0;
		}

		/** Cash drawer closed */
		public boolean cashDrawerClosed() {
			return (printerStatusByte0 & MASK_BIT2) == MASK_BIT2;
		}
		/** Offline */
		public boolean offline() {
			return (printerStatusByte0 & MASK_BIT3) == MASK_BIT3;
		}
		/** Cover open */
		public boolean coverOpened() {
			return (printerStatusByte0 & MASK_BIT5) == MASK_BIT5;
		}
		/** Feed button pressed */
		public boolean feedButtonPressed() {
			return (printerStatusByte0 & MASK_BIT6) == MASK_BIT6;
		}
		/** Mechanical error */
		public boolean mechanicalError() {
			return (printerStatusByte1 & MASK_BIT2) == MASK_BIT2;
		}
		/** Automatic cutter error */
		public boolean autoCutterError() {
			return (printerStatusByte1 & MASK_BIT3) == MASK_BIT3;
		}
		/** Printer hardware defect */
		public boolean unrecoverableError() {
			return (printerStatusByte1 & MASK_BIT5) == MASK_BIT5;
		}
		/** Cutter or Printcarriage jammed */
		public boolean recoverableError() {
			return (printerStatusByte1 & MASK_BIT6) == MASK_BIT6;
		}
		/** Journal station near end */
		public boolean journalNearEnd() {
			return (printerStatusByte2 & MASK_BIT0) == MASK_BIT0;
		}
		/** Receipt station near end */
		public boolean receiptNearEnd() {
			return (printerStatusByte2 & MASK_BIT1) == MASK_BIT1;
		}
		/** Journal station out of paper */
		public boolean journalEnd() {
			return (printerStatusByte2 & MASK_BIT2) == MASK_BIT2;
		}
		/** Receipt station out of paper */
		public boolean receiptEnd() {
			return (printerStatusByte2 & MASK_BIT3) == MASK_BIT3;
		}
		/** Deposit inserted into transport path between 2 barriers */
		public boolean docInserted() {
			// This bit and the following three document bits are active-low: a cleared bit means
			// true.
			return (printerStatusByte2 & MASK_BIT5) == 0;
		}
		/** Deposit in transport station */
		public boolean docPresent() {
			return (printerStatusByte2 & MASK_BIT6) == 0; // logic dumb but correct according manual
		}
		/** Deposit in transport position */
		public boolean docSelected() {
			return (printerStatusByte3 & MASK_BIT0) == 0; // logic dumb but correct according manual
		}
		/** Deposit transport amount coulisse does not allow a printing */
		public boolean docPossibleToPrint() {
			return (printerStatusByte3 & MASK_BIT1) == 0;
		}
	}

	public static abstract class Answer {

		public abstract boolean isESCmAnswer();

		public abstract boolean isMFErrorAnswer();

		public abstract boolean isESCsAnswer();

		public abstract byte answerByte(int index);

		public abstract int answerLength();
	}

	public static class ESCsAnswer extends Answer {

		private final byte[] answer;
		private String[] answerParameters = null;

		ESCsAnswer(byte[] answer) {
			if (!MFC.isESCsAnswer(answer)) {
				throw new IllegalArgumentException("The answer sequence is not an valid ESCs answer");
			}
			this.answer = answer;
		}

		@Override
		public boolean isESCmAnswer() {
			return false;
		}

		@Override
		public boolean isMFErrorAnswer() {
			return false;
		}

		@Override
		public boolean isESCsAnswer() {
			return true;
		}

		@Override
		public byte answerByte(int index) {
			return answer[index];
		}

		@Override
		public int answerLength() {
			return answer.length;
		}

		public byte[] answerPart(int startIndex, int endIndex) {
			// endIndex is inclusive, so (2, 5) copies 4 bytes.
			final int len = endIndex - startIndex + 1;
			final byte[] answerPart = new byte[len];
			System.arraycopy(answer, startIndex, answerPart, 0, len);
			return answerPart;
		}

		/** The ESCs answer has parameters enclosed in ESC MFB ESC MFE. */
		public boolean hasParameters() {
			// The fixed indexes 5, 6 and length - 2 need at least 8 bytes.
			if (answer.length < 8) {
				return false;
			}
			// Make sure the ESCs answer has the correct format:
			// ESC s <len_hi> <len_lo> [<parameter(s)>] ESC MFB ESC MFE <MFC_5_2>
			if (answer[5] == ESC && answer[6] == MFB && answer[answer.length - 2] == ESC && answer[answer.length - 1] == MFE) {
				// The length field excludes the four header bytes ESC s len_hi len_lo. For
				// example, hi 0x00 and lo 0x06 require a 10-byte answer.
				final int length = (answer[2] & 0xFF) * 256 + (answer[3] & 0xFF) + 4;
				return length == answer.length;
			}
			else {
				return false; // The ESCs answer does not have parameters
			}
		}

		/** The ESCs answer may be of the format ESC s <len_hi> <len_lo> [<parameter(s)>] ESC MFB ESC MFE <MFC_5_2> */
		public int parameterCount() {
			if (answerParameters == null) {
				if (!hasParameters()) {
					throw new UnsupportedOperationException("the ESCs answer does not have parameters enclosed in ESC MFB ESC MFE");
				}
				answerParameters = extractESCsAnswerParameters(answer);
			}
			return answerParameters.length;
		}

		/** The ESCs answer may be of the format ESC s <len_hi> <len_lo> [<parameter(s)>] ESC MFB ESC MFE <MFC_5_2> */
		public String parameter(int index) {
			if (answerParameters == null) {
				if (!hasParameters()) {
					throw new UnsupportedOperationException("the ESCs answer does not have parameters enclosed in ESC MFB ESC MFE");
				}
				answerParameters = extractESCsAnswerParameters(answer);
			}
			return answerParameters[index];
		}

		/** The ESCs answer may be of the format ESC s <len_hi> <len_lo> [<parameter(s)>] ESC MFB ESC MFE <MFC_5_2> */
		private static String[] extractESCsAnswerParameters(byte[] answer) {
			final List<String> parametersList = new ArrayList<String>();
			// A parameter starts after an MFB or MFB1 byte. It ends before ESC followed by MFE,
			// MFB1 or MFB2. An MFE met while searching for a start ends the scan.
			int i = 5; // start after ESC s <len_hi> <len_lo>
			while (i < answer.length) {
				while (i < answer.length && (answer[i] != MFB && answer[i] != MFB1) && answer[i] != MFE)
					i++;
				if (answer[i] == MFE)
					break;
				i++;
				final StringBuilder parameter = new StringBuilder();
				while (i + 1 < answer.length && !(answer[i] == ESC && (answer[i + 1] == MFE || answer[i + 1] == MFB1 || answer[i + 1] == MFB2))) {
					// The byte-to-char cast sign-extends, so bytes 0x80 and above become chars
					// from U+FF80 to U+FFFF, not Latin-1.
					parameter.append((char) answer[i++]);
				}
				parametersList.add(parameter.toString());
			}
			final String[] parameters = new String[parametersList.size()];
			int parameterIndex = 0;
			for (String parameter : parametersList) {
				parameters[parameterIndex++] = parameter;
			}
			return parameters;
		}
	}

	public static class ESCmAnswer extends Answer {

		private final byte[] mfASB;
		private final MFC.PrinterStatus printerStatus;

		private FiscalStatus fiscalStatus = null;
		private int fiscalTicketNumber = -1;

		ESCmAnswer(byte[] mfASB, byte[] printerStatus) {
			if (!MFC.isESCmAnswer(mfASB)) {
				throw new IllegalArgumentException("The answer sequence is not an valid MF error ASB");
			}
			this.mfASB = mfASB;
			this.printerStatus = new MFC.PrinterStatus(printerStatus);
		}

		@Override
		public byte answerByte(int index) {
			return mfASB[index];
		}

		@Override
		public int answerLength() {
			return mfASB.length;
		}

		public MFC.FiscalStatus fiscalStatus() {
			if (fiscalStatus == null) {
				fiscalStatus = new MFC.FiscalStatus(mfASB[3], mfASB[4]);
			}
			return fiscalStatus;
		}

		public MFC.PrinterStatus printerStatus() {
			return printerStatus;
		}

		@Override
		public boolean isESCmAnswer() {
			return true;
		}

		@Override
		public boolean isMFErrorAnswer() {
			// A non-zero error byte at index 2 marks an error answer. The power-on code 0x10 is
			// non-zero too.
			return mfASB[2] != 0;
		}

		@Override
		public boolean isESCsAnswer() {
			return false;
		}

		public byte mfError() {
			return mfASB[2];
		}

		public int fiscalTicketNumber() {
			if (fiscalTicketNumber == -1) {
				// The ticket number is big-endian: 0x01, 0x2C gives 300. Its 0 to 65535 range
				// never hits the -1 "not computed" marker.
				fiscalTicketNumber = ((mfASB[5] & 0xFF) << 8) + (mfASB[6] & 0xFF);
			}
			return fiscalTicketNumber;
		}
	}

	/** Time out in ms for GSENQAnswer. */
	private int waitTimeForGSENQAnswer = TIMER_MAXWAIT_GSENQ;

	/** The actual fiscal status. */
	private final FiscalStatus fiscalStatus = new FiscalStatus((byte) 0x00, (byte) 0x00);

	/** The actual printer status. */
	private final PrinterStatus printerStatus = new PrinterStatus(new byte[] { 0, 0, 0, 0 });

	/**
	 * Timeout for printer.
	 * It is read from property file, or predefined to 3000 if property file does not contain the configured value.
	 */
	private int configuredPrinterTimeout = 3000;

	/** Communication COM port used. */
	private int configuredComPort = 1;

	/**	The timeout (in ms) for the protocol to give up listening if no answer is received. */
	private int configuredDefaultProtocolTimeout = DEFAULT_PROTOCOL_TIMEOUT;
	
	/**
	 * Flag to signal the occurrence of a DCAL error.
	 * This value should be true in only few negative cases (most communication errors are detected with
	 * help of the function IRetailDevice.read()'s return code).
	 * The flag stops waiting for an answer in AnswerBroker.waitForAnswer().
	 */
	private volatile boolean dcalErrorOccured = false;

	/**
	 * Flag to signals, if offline state in GSENQ answers is detected.
	 */
	private boolean detectOfflineState = false;

	/**
	 * Create a new object to control the fiscal unit of WNFiscalPrinter.
	 * 
	 * @param logicalDeviceName the logical name as configured according jpOS specification
	 */
	MFC(String logicalDeviceName, CmdCreator cmdCreator, FiscalPrinterEventListener fiscalPrinterEventListener, WNLogger logger) throws JposException {
		// Configuration is loaded before MFC_OPEN_D is created, because MFC_OPEN_D needs
		// configuredComPort. The initial statuses are set before any input can arrive.
		retailDevice = TraceRetailDevice.instanciateRetailDevice("FiscalPrinter." + logicalDeviceName,
				"DS-WNFiscalPrinter");
		this.fiscalPrinterEventListener = fiscalPrinterEventListener;
		answerBroker = new AnswerBroker();
		this.logger = logger;
		loadConfiguration(retailDevice.getOSServiceConfiguration());
		MFC_SYNC = cmdCreator.createMFC_SYNC();
		PRT_INIT = cmdCreator.createPRT_INIT();
		MFC_OPEN_D = cmdCreator.createMFC_OPEN_D(configuredComPort);
		printerStatus.updatePrinterStatus(INITIAL_ASB.clone());
		fiscalStatus.updateMFStatus(INITIAL_MFByte1, INITIAL_MFByte2);
		reset();
	}

	/** Creates an MFC on a given device, with an event listener that ignores all events. */
	MFC(IRetailDevice retailDevice, EscSequence MFC_SYNC, WNLogger logger) {
		// loadConfiguration() is not called here, so the printer timeout, COM port and protocol
		// timeout keep their field defaults of 3000, 1 and 10000.
		this.retailDevice = retailDevice;
		fiscalPrinterEventListener = new FiscalPrinterEventListener() {

			@Override
			public void printerStatusChanged(PrinterStatus newPrinterStatus) {
				// No action
			}

			@Override
			public void fiscalStatusChanged(FiscalStatus newFiscalStatus) {
				// No action
			}

			@Override
			public void fiscalErrorOccured(int errorCode) {
				// No action
			}
		};
		answerBroker = new AnswerBroker();
		this.logger = logger;
		this.MFC_SYNC = MFC_SYNC;
		PRT_INIT = null;
		MFC_OPEN_D = null;
	}

	private void loadConfiguration(OSServiceConfiguration serviceConfiguration) {

		// reads printer timeout if configured, otherwise default is used.
		String configValue = serviceConfiguration.getValue(CONF_KEY_PRINTER_TIMEOUT);
		if (configValue != null) {
			try {
				// A non-numeric value falls back to 3000. Any integer, including zero or negative,
				// is taken as given.
				configuredPrinterTimeout = Integer.parseInt(configValue);
			}
			catch (NumberFormatException e) {
				configuredPrinterTimeout = 3000;
			}
		}
		else {
			configuredPrinterTimeout = 3000;
		}
		logger.info("%s is configured to %d", new Object[] { CONF_KEY_PRINTER_TIMEOUT, Integer.valueOf(configuredPrinterTimeout) });

		// Reads comport if configured, otherwise default 1 (COM1)
		configValue = serviceConfiguration.getValue("port");
		configuredComPort = 1;
		// Only a value starting with upper-case "COM" is parsed. "COM3" gives 3. "COM" alone fails
		// to parse and keeps 1, and any other value silently keeps 1.
		if (configValue != null && configValue.startsWith("COM")) {
			try {
				// String after 'COM' equals the number of COM port
				configuredComPort = Integer.parseInt(configValue.substring(3));
			}
			catch (NumberFormatException e) {
				logger.warn("Warning: %s has wrong format - %s", new Object[] { "port", e.getMessage() });
			}
		}

		// Reads protocolTimeout if configured, otherwise default is used.
		configValue = serviceConfiguration.getValue(CONF_KEY_PROTOCOL_TIMEOUT);
		if (configValue != null) {
			try {
				// A non-numeric value falls back to DEFAULT_PROTOCOL_TIMEOUT. This value becomes
				// protocolTimeout only through resetCommandProtocolTimeout().
				configuredDefaultProtocolTimeout = Integer.parseInt(configValue);
			}
			catch (NumberFormatException e) {
				configuredDefaultProtocolTimeout = DEFAULT_PROTOCOL_TIMEOUT;
			}
		}
		else {
			configuredDefaultProtocolTimeout = DEFAULT_PROTOCOL_TIMEOUT;
		}
		logger.info("%s is configured to %d", new Object[] { CONF_KEY_PROTOCOL_TIMEOUT, Integer.valueOf(configuredDefaultProtocolTimeout) });
	}

	/**
	 * Set the time-out value for GSENQ answer. After this time, no answer is
	 * accepted anymore.
	 * 
	 * @param waitTime
	 *            time in ms
	 */
	public void setWaitTimeForGSENQAnswer(final int waitTime) {
		waitTimeForGSENQAnswer = waitTime;
	}

	/**
	 * Reset the time-out value for GSENQ answer. After this time, no answer is
	 * accepted anymore.
	 */
	public void resetWaitTimeForGSENQAnswer() {
		waitTimeForGSENQAnswer = TIMER_MAXWAIT_GSENQ;
	}

	/**
	 * Returns the device control used for communication with the fiscal
	 * printer.
	 * 
	 * @return the IRetailDevice used for communication
	 */
	public IRetailDevice retailDevice() {
		return retailDevice;
	}

	/**
	 * The offline state shall be detected via GS ENQ checks.
	 */
	void evaluateOfflineStateInGSENQ() {
		detectOfflineState = true; // used in method isPrinterAlive()
	}

	/**
	 * The offline state has not to be detected via GS ENQ checks.
	 */
	void ignoreOfflineStateInGSENQ() {
		detectOfflineState = false; // used in method isPrinterAlive()
	}

	void claim(int timeout) throws JposException {
		retailDevice.claim(timeout);
	}

	void enable() throws JposException {
		// A DCAL error left over from an earlier session is cleared, so it does not abort the
		// first wait.
		dcalErrorOccured = false;
		retailDevice.enable();
		retailDevice.addEventListener(this);
	}

	void disable() throws JposException {
		retailDevice.disable();
		retailDevice.removeEventListener(this);
	}

	void release() throws JposException {
		retailDevice.release();
	}

	void close() throws JposException {
		if (retailDevice != null) {
			retailDevice.close();
		}
	}

	OSServiceConfiguration getOSServiceConfiguration() {
		if (retailDevice != null) {
			return retailDevice.getOSServiceConfiguration();
		}
		else {
			return null;
		}
	}

	public FiscalStatus fiscalStatus() {
		return fiscalStatus;
	}

	public PrinterStatus printerStatus() {
		return printerStatus;
	}

	/*-----------------------------------------------------------------------------------------------------------------*\
	 * methods non-controlled and partly slim synchronized
	\*-----------------------------------------------------------------------------------------------------------------*/

	/**
	 * This class broadcasts Answer objects as soon as they were sent to
	 * MFC.receive(Answer) and can be received with waitForAnswer from any other
	 * thread.
	 * 
	 */
	private final class AnswerBroker {

		/**
		 * waitForAnswer() calls isEmpty() and remove() outside the broker monitor and relies on
		 * this list's own lock for them.
		 */
		private final List<Answer> answerQueue = Collections.synchronizedList(new ArrayList<Answer>());

		/**
		 * notifyAll() wakes waitForAnswer(), which waits on this same broker monitor.
		 */
		private synchronized void sendAnswer(Answer answer) {
			answerQueue.add(answer);
			notifyAll();
		}

		private synchronized void reset() {
			answerQueue.clear();
		}

		private synchronized int answerCount() {
			return answerQueue.size();
		}

		/**
		 * Wait until an Answer arrives via sendAnswer().
		 * 
		 * @param timeout
		 *            the time in ms to wait before each check whether the
		 *            printer is still alive
		 * @throws jpos.JposException
		 */
		private Answer waitForAnswer(final long timeout) throws JposException {
			/*
			 * Each time the timeout elapsed without an answer, a GS ENQ sequence is sent.
			 * If the printer goes off/on line or is powered off/on, the GS ENQ answer reflects this and
			 * an exception is thrown when of interest.
			 */
			// The last ENQ anwer
			lastGSENQAnswer = 0;
			// Number of received ENQ answers
			GSENQCount = 0;

			// Each empty wake-up checks, in this order: a DCAL error, an offline error already in
			// the status, then a GS ENQ round trip. Any of these may throw, so the wait ends
			// either with an answer or with an exception.
			while (answerQueue.isEmpty()) {
				synchronized (this) {
					try {
						wait(timeout);
					}
					catch (InterruptedException e) {
						// ignored, the answer queue is checked again
					}
				}
				if (!answerQueue.isEmpty()) {
					return answerQueue.remove(0);
				}
				else if (dcalErrorOccured) {
					// The flag is cleared before the throw so that the next wait is not aborted by
					// the same error.
					dcalErrorOccured = false;
					logger.error("AnswerBroker.waitForAnswer(): DCAL error detected - stop waiting and throw FAILURE exception");
					throw new JposException(JposConst.JPOS_E_FAILURE, "HW communication error occured");
				}
				// offline situation with error: throw an exception
				if (isOfflineError(printerStatus)) {
					throwOfflineError(printerStatus);
				}
				// Send GS ENQ to test if printer is still alive or got dead
				if (!isPrinterAlive()) {
					final String msg = "fiscal printer is not alive";
					logger.error("AnswerBroker.waitForAnswer(): %s", msg);
					throw new JposException(JposConst.JPOS_E_TIMEOUT, msg);
				}
			}
			return answerQueue.remove(0);
		}
	}

	/** The last GSENQ event. */
	private byte lastGSENQAnswer = 0;

	/** Number of received GSENQ events during waitForAnswer(). */
	private int GSENQCount = 0;

	/** Expected time (in ms) the printer will be unable to get online again */
	private int commandUnresponsivenessTime = 0;

	/**	The timeout (in ms) the protocol gives up trying to get some answer from the printer. */	
	private int protocolTimeout = DEFAULT_PROTOCOL_TIMEOUT;

	void setCommandUnresponsivenessTime(EscSequence command) {
		commandUnresponsivenessTime = command.unresponsivenessTime();
		logger.debug(command + "'s unresponsiveness time set to (ms): %d", Integer.valueOf(commandUnresponsivenessTime));
	}

	void resetCommandUnresponsivenessTime() {
		commandUnresponsivenessTime = 0;
		logger.debug("command unresponsiveness time reset to zero");
	}

	/** Uses the command's protocol timeout if it is longer than the configured default. */
	void setCommandProtocolTimeout(EscSequence command) {
		// This only ever raises the timeout. A command with a shorter timeout leaves any larger
		// earlier value in place until resetCommandProtocolTimeout().
		if (command.protocolTimeout() > configuredDefaultProtocolTimeout) {
			protocolTimeout = command.protocolTimeout();
			logger.debug(command + "'s protocol timeout set to (ms): %d", Integer.valueOf(protocolTimeout));
		}
	}

	void resetCommandProtocolTimeout() {
		protocolTimeout = configuredDefaultProtocolTimeout;
		logger.debug("protocol timeout reset to (ms): %d", Integer.valueOf(protocolTimeout));
	}

	/**
	 * Check whether the printer is still alive. This is based on the GSENQ signal that is sent to the printer and
	 * answered by it. If the printer is powered off or has a communication problem, it will not give any answer and so
	 * this method will return false after some retries.
	 * 
	 * @return true for printer is alive, false if no GS ENQ answer was received
	 * @throws jpos.JposException
	 */
	boolean isPrinterAlive() throws JposException {
		final byte[] GS_ENQ = new byte[] { GS, ENQ };
		final byte[] DISABLE_FLOW_CONTROL = new byte[] { ESC, ESC, (byte) 0x66, (byte) 0x00 };
		final byte[] ENABLE_FLOW_CONTROL = new byte[] { ESC, ESC, (byte) 0x66, (byte) 0x01 };

		final byte[] GSENQanswer = new byte[1];
		// Check the GS_ENQ answer only two times
		int retryCount = 2;

		// There are at most two write-and-read rounds. Each read waits the larger of
		// waitTimeForGSENQAnswer and the command's unresponsiveness time, so with defaults up to
		// about 12 s pass before false is returned.
		while (true) {
			boolean successfullyWritten;
			// GS ENQ is sent with flow control disabled, afterwards flow control is enabled again
			synchronized (writeAccess) {
				successfullyWritten = retailDevice.write(DISABLE_FLOW_CONTROL, 0, DISABLE_FLOW_CONTROL.length, 0);
				// The non-short-circuit &= still attempts the remaining writes after a failed one,
				// so flow control is re-enabled when possible.
				successfullyWritten &= retailDevice.write(GS_ENQ, 0, GS_ENQ.length, adjustAliveCheckTimeout(configuredPrinterTimeout));
				successfullyWritten &= retailDevice.write(ENABLE_FLOW_CONTROL, 0, DISABLE_FLOW_CONTROL.length, 0);
			}
			if (!successfullyWritten) {
				final String msg = "unsuccessful write to fiscal printer";
				logger.error(msg);
				throw new JposException(JposConst.JPOS_E_FAILURE, msg);
			}

			final int adjustedGSENQAnswerTimeout = adjustAliveCheckTimeout(waitTimeForGSENQAnswer);
			final int readCount = retailDevice.read(GSENQanswer, 0, GSENQanswer.length, adjustedGSENQAnswerTimeout);
			if (readCount > 0) {
				break; // read successfull, exit while loop
			}
			else {
				logger.debug("MFC.isPrinterAlive(): no GS ENQ answer received within (ms) %d", Integer.valueOf(adjustedGSENQAnswerTimeout));
			}
			retryCount--;
			if (retryCount > 0) {
				// if no answer comes, once more try to send the read
				logger.debug("MFC.isPrinterAlive(): retry to get a GS ENQ answer; retries left: %d", Integer.valueOf(retryCount));
			}
			else {
				// if no answer comes on last retry, printer seem to be dead
				return false;
			}
		}

		// Only answers with bit 7 set count toward GSENQCount and the status. Any other byte is
		// ignored, but the printer still counts as alive.
		if ((GSENQanswer[0] & 0x80) > 0) {
			GSENQCount++;
			/* To avoid the flooding of log entries we only trace every 10th GS ENQ answer. */
			if (lastGSENQAnswer != GSENQanswer[0] || GSENQCount % 10 == 0) {
				logger.debug("AnswerBroker.isPrinterAlive(): GS ENQ answer (" + GSENQCount + ") detected: 0x"
						+ Integer.toHexString(GSENQanswer[0] & 0xFF) + " <" + Integer.toBinaryString(GSENQanswer[0] & 0xFF) + ">B");
			}
			// the GS ENQ answer has changed
			if (lastGSENQAnswer != GSENQanswer[0]) {
				lastGSENQAnswer = GSENQanswer[0];
				// if requested, check for offline state
				if (detectOfflineState) {
					printerStatus.updatePrinterStatus(lastGSENQAnswer);
					fiscalPrinterEventListener.printerStatusChanged(printerStatus);
					if (printerStatus.offline()) {
						logger.debug("AnswerBroker.isPrinterAlive(): printer off line state in GS ENQ answer detected");
						throwOfflineError(printerStatus);
					}
				}
			}
			
			// This counts GS ENQ answers, not measured time, and each counts as 1000 ms. With the
			// default 10000 ms, the 11th answer with bit 7 set throws. The count restarts with
			// every waitForAnswer().
			if (protocolTimeoutExeeded(GSENQCount)) {
				throw new JposException(JposConst.JPOS_E_TIMEOUT, 
						"printer is online but protocol time out happened, no protocol answer received within (ms) " + protocolTimeout);
			}
		}
		else {
			logger.warn("AnswerBroker.isPrinterAlive(): no GS ENQ, ignore it: " + GSENQanswer[0]);
		}
		return true;
	}

	/** Returns true if the GS ENQ requests sent so far exceed the protocol timeout. */
	private boolean protocolTimeoutExeeded(int countOfGSENQRequests) {
		// Number of received TIME_BETWEEN_2_GSENQ measures how many ms no answer has been received
		return (countOfGSENQRequests * TIME_BETWEEN_2_GSENQ) > protocolTimeout;
	}		

	/**
	 * For example, an unresponsiveness time of 20000 with a normal timeout of 6000 gives 20000.
	 */
	private int adjustAliveCheckTimeout(final int normalTimeout) {
		if (commandUnresponsivenessTime > normalTimeout) {
			return commandUnresponsivenessTime;
		}
		return normalTimeout;
	}

	private static boolean isOfflineError(PrinterStatus printerStatus) {
		return printerStatus.offline() && (printerStatus.recoverableError() || printerStatus.unrecoverableError() || printerStatus.coverOpened()
				|| printerStatus.receiptEnd() || printerStatus.journalEnd() || printerStatus.mechanicalError() || printerStatus.autoCutterError());
	}

	private static void throwOfflineError(PrinterStatus printerStatus) throws JposException {
		if (printerStatus.coverOpened()) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_COVER_OPEN,
					"offline situation on waiting for answer caused by cover open");
		}
		else if (printerStatus.receiptEnd()) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_REC_EMPTY,
					"offline situation on waiting for answer caused by receipt empty situation");
		}
		else if (printerStatus.journalEnd()) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, FiscalPrinterConst.JPOS_EFPTR_JRN_EMPTY,
					"offline situation on waiting for answer caused by journal empty situation");
		}
		else if (printerStatus.autoCutterError()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "offline situation on waiting for answer caused by an auto cutter error");
		}
		else if (printerStatus.mechanicalError()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "offline situation on waiting for answer caused by a mechanical error");
		}
		else if (printerStatus.recoverableError()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "offline situation on waiting for answer caused by a receoverable error");
		}
		else if (printerStatus.unrecoverableError()) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "offline situation on waiting for answer caused by an unrecoverable error");
		}
		else {
			throw new JposException(JposConst.JPOS_E_OFFLINE, "offline situation on waiting for answer, reason unknown");
		}
	}

	/**
	 * Sends a command and returns the expected answer.
	 * 
	 * @param command
	 *            the command sequence to execute
	 * @return the expected answer
	 * @throws jpos.JposException
	 */
	synchronized List<Answer> executeAndAnswer(final byte[] command) throws JposException {
		// Answers already queued before the send are drained along with the new one. For example,
		// with 2 stale answers the loop runs until the list holds 3, oldest first.
		final int alreadyAvailbaleAnswers = answerBroker.answerCount();
		send(command);
		final List<Answer> answerList = new ArrayList<Answer>();
		do {
			answerList.add(answerBroker.waitForAnswer(TIME_BETWEEN_2_GSENQ));
		} while (answerList.size() <= alreadyAvailbaleAnswers);
		return answerList;
	}

	/**
	 * Sends a command to the printer.
	 * 
	 * @throws jpos.JposException
	 */
	private void send(final byte[] sequence) throws JposException {
		boolean successfullyWritten;
		synchronized (writeAccess) {
			successfullyWritten = retailDevice.write(sequence, 0, sequence.length, configuredPrinterTimeout);
		}
		if (!successfullyWritten) {
			final String msg = "unsuccessful write to fiscal printer";
			logger.error(msg);
			throw new JposException(JposConst.JPOS_E_FAILURE, msg);
		}
	}

	/**
	 * Sends a command to the printer.
	 * 
	 * @param command
	 *            the command sequence to execute
	 * @throws jpos.JposException
	 */
	synchronized void execute(final byte[] command) throws JposException {
		send(command);
	}

	/**
	 * Sends a synchronization sequence and waits for its answer. Throws if
	 * the printer is not alive or in an offline error state.
	 * 
	 * @return all answers received up to and including the synchronization answer
	 * @throws jpos.JposException
	 */
	synchronized List<Answer> performSynchronization() throws JposException {
		send(MFC_SYNC.sequence());
		Answer answer;
		final List<Answer> answerList = new ArrayList<Answer>();
		do {
			// FIFO order: answers queued before the synchronization answer come out first and are
			// returned with it.
			answer = answerBroker.waitForAnswer(TIME_BETWEEN_2_GSENQ);
			// We have to consume all answers stacked up before the synchronization answer
			answerList.add(answer);
		} while (!isMFC_SYNCAnswer(answer));
		// if the synchronization answer ends with '1', insert an ESC m answer built from the current status
		if (answer.answerByte(answer.answerLength() - 1) == '1') {
			final Answer mfcSyncAnswer = answerList.remove(answerList.size() - 1);
			answerList.add(new ESCmAnswer(new byte[] { ESC, 'm', '1', fiscalStatus.fiscalStatusByte1(), fiscalStatus.fiscalStatusByte2(), 0, 0 },
					printerStatus.statusBytes()));
			answerList.add(mfcSyncAnswer);
		}
		return answerList;
	}

	/*-----------------------------------------------------------------------------------------------------------------*\
	 * methods controlled by external MICOS bus instance and partly synchronized
	\*-----------------------------------------------------------------------------------------------------------------*/

	/** Receive a logical answer from the printer. */
	void receive(ESCmAnswer answer) {
		// These are the same bytes 3 and 4 that ESCmAnswer.fiscalStatus() reads.
		fiscalStatus.updateMFStatus(answer.answerByte(3), answer.answerByte(4));

		fiscalPrinterEventListener.fiscalStatusChanged(fiscalStatus);

		// If MFC got a power on state -> reinitialize the printer instead of passing the answer on
		if (answer.mfError() == MFC_ERR_POWER_ON) {
			initHWAfterPowerOn();
		}
		else {
			fiscalPrinterEventListener.fiscalErrorOccured(answer.mfError());
			answerBroker.sendAnswer(answer);
		}
	}

	/**
	 * Error code received on power on state.
	 * Send PRT_INIT and MFC_OPEN_D in this case.
	 */
	private static final byte MFC_ERR_POWER_ON = 0x10;

	/** Receive a printer status from the printer. */
	void receive(byte[] asbBytes) {
		printerStatus.updatePrinterStatus(asbBytes);
		fiscalPrinterEventListener.printerStatusChanged(printerStatus);
	}

	/** Receive a command answer from the printer. */
	void receive(ESCsAnswer answer) {
		answerBroker.sendAnswer(answer);
	}

	static boolean isESCsAnswer(final byte[] answer) {
		return answer[0] == 0x1B && answer[1] == 's';
	}

	static boolean isESCmAnswer(final byte[] answer) {
		// The 7-byte layout is ESC m, error, fiscal byte 1, fiscal byte 2, ticket high, ticket
		// low.
		return answer[0] == 0x1B && answer[1] == 'm' && answer.length == 7;
	}

	static boolean isPrinterASB(final byte[] answer) {
		// Byte 0 must have bit 4 set and bits 0, 1 and 7 clear; bits 2, 3, 5 and 6 are free. Bytes
		// 1 to 3 must have bits 4 and 7 clear. For example, 0x10 and 0x18 pass. ESC (0x1B) fails
		// because its bits 0 and 1 are set, so ESC-prefixed answers never pass as a status.
		return (answer[0] & (~0x6C)) == 0x10 && (answer[1] & (~0x6F)) == 0x00 && (answer[2] & (~0x6F)) == 0x00 && (answer[3] & (~0x6F)) == 0x00;
	}

	synchronized void reset() {
		// Queued answers from before the reset are dropped, so the next executeAndAnswer() does
		// not drain them.
		answerBroker.reset();
		dcalErrorOccured = false;
	}

	static boolean isMFC_SYNCAnswer(final Answer answer) {
		if (answer.isESCsAnswer()) {
			final byte[] answerBytes = ((ESCsAnswer) answer).answer;
			// The synchronization answer is recognized by a length field of 0x0003 (7 bytes in
			// all, per the +4 rule in hasParameters) and by the byte 8 at index 4.
			if (answerBytes[2] == 0 && answerBytes[3] == 3 && answerBytes[4] == 8)
				return true;
		}
		return false;
	}

	/** Reinitialize the HW after a power on. */
	private void initHWAfterPowerOn() {
		logger.debug("Power on MF-ASB received, going to reinitialize MFC");
		if (PRT_INIT == null || MFC_OPEN_D == null) {
			logger.debug("no init sequences available, MFC not reinitialized after receiving power on MF-ASB");
			return;
		}
		try {
			// PRT_INIT must go out before MFC_OPEN_D. Failures are only logged because this runs
			// on the DCAL event thread.
			send(PRT_INIT.sequence());
			send(MFC_OPEN_D.sequence());
			logger.debug("MFC reinitialized after receiving power on MF-ASB");
		}
		catch (JposException e) {
			logger.error("initializing MFC failed after receiving power on MF-ASB: %s", e.getMessage());
		}
	}


	/*-----------------------------------------------------------------------------------------------------------------*\
	 * DCALEventListener implementation. Will be called from the DCAL implementation class instance.
	\*-----------------------------------------------------------------------------------------------------------------*/

	/**
	 * Called by DCAL if input is available.
	 * data: data buffer containing the input read on the device
	 * datalen: the number of bytes in the data buffer
	 */
	public final void inputAvailable(final byte[] data, final int datalen) {
		// Only datalen bytes are valid, since the DCAL buffer may be larger.
		final byte[] answerBytes = new byte[datalen];
		System.arraycopy(data, 0, answerBytes, 0, datalen);
		// ESC m is tested first because it shares the ESC prefix with ESC s and additionally needs
		// exactly 7 bytes.
		if (isESCmAnswer(answerBytes)) {
			logger.debug("inputAvailable(): ESCm answer received: %s", WNFiscalPrinter.byteArrayToString(answerBytes));
			// The answer shares the current printer status array rather than a snapshot of it.
			final ESCmAnswer answer = new ESCmAnswer(answerBytes, printerStatus.statusBytes());
			receive(answer);
		}
		else if (isPrinterASB(answerBytes)) {
			logger.debug("inputAvailable(): printer ASB received: %s", WNFiscalPrinter.byteArrayToString(answerBytes));
			receive(answerBytes);
		}
		else if (isESCsAnswer(answerBytes)) {
			logger.debug("inputAvailable(): ESCs answer received: %s", WNFiscalPrinter.byteArrayToString(answerBytes));
			receive(new ESCsAnswer(answerBytes));
		}
		else {
			logger.warn("inputAvailable(): unknown answer received - ignore it: %s", WNFiscalPrinter.byteArrayToString(answerBytes));
		}
	}

	/**
	 * Called by DCAL if an error is thrown but no exception.
	 */
	public final void errorOccurred(final int errorCode, final int extendedErrorCode, final String errorLocus) {
		// There is no notify here. A waiting thread sees the flag only after its current wait of
		// up to TIME_BETWEEN_2_GSENQ ms elapses.
		dcalErrorOccured = true;
		logger.debug("errorOccured(%d, %d, %s) has been called.",
				new Object[] { Integer.valueOf(errorCode), Integer.valueOf(extendedErrorCode), (errorLocus == null ? "(null)" : errorLocus) });
	}

	/**
	 * Called by DCAL if a status update occurred
	 */
	public final void statusUpdateOccurred(final int statusCode) {
		logger.debug("statusUpdateOccured(%d) has been called.", Integer.valueOf(statusCode));
	}
}
