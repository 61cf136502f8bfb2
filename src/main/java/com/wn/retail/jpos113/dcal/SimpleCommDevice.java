/*
 * Drives a fiscal printer's serial port through jSerialComm. The constructor reads port, speed,
 * framing and flow control from the configuration into jSerialComm constants. SharedCommDevice
 * calls openPort on the first claim, readPort in a loop on its reader thread, writePort for each
 * write and closePort on the last release or close. COMPort holds the SerialPort, which stays null
 * until the port is opened.
 */
package com.wn.retail.jpos113.dcal;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.CommException;

import jpos.JposConst;
import jpos.JposException;

/**
 * The serial port of a fiscal printer, driven through jSerialComm with the settings of its
 * configuration: port, baudrate, bits, stopbits (1, 1.5, 2), parity (none, odd, even, mark,
 * space), protocol (none, RTS/CTS, XON/XOFF), dsrControl and setDTR.
 */
public class SimpleCommDevice extends SharedCommDevice {

	/**
	 * Flow control addition: the DSR line must be set before data is written.
	 */
	static final int CHECK_DSR = 0x02;

	/**
	 * Wait of one read of the reader thread, in ms.
	 */
	private static final int READ_WAIT = 100;

	/**
	 * COM.port is null until open() has looked the port up, so DTR, RTS, read and write calls need
	 * the port opened first.
	 */
	protected final COMPort COM;
	/**
	 * Starts as the configured additions; writePort tests its CHECK_DSR bit before every write.
	 */
	protected int checkCTSDSR;

	private final String portName;
	private final int baudrate;
	private final int bits;
	private final int stopbits;
	private final int parity;
	private final int flowControl;
	private final int flowControlAdditions;
	private final boolean setDTR;

	public SimpleCommDevice(String param, OSServiceConfiguration regEntries) throws JposException {
		super(regEntries);
		portName = regEntries.getValue("port");
		// A port name is required, and a missing one fails the construction with JPOS_E_NOSERVICE.
		if (portName == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'port' not found under " + regEntries.getKeyName());
		}
		// A baudrate or bits value that is absent or not a number falls back to 9600 or 8.
		baudrate = regEntries.getOptionalValue("baudrate", 9600);
		bits = regEntries.getOptionalValue("bits", 8);
		// String.valueOf turns an absent value into "null", which matches neither "2" nor "1.5",
		// so one stop bit is used.
		final String stop = String.valueOf(regEntries.getValue("stopbits"));
		stopbits = stop.equals("2") ? SerialPort.TWO_STOP_BITS : stop.equals("1.5") ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
		final String parityName = String.valueOf(regEntries.getValue("parity")).toLowerCase();
		// Only the first letter counts, so "Even" becomes "even" and gives even parity; an absent
		// value gives "null" and so no parity.
		parity = parityName.startsWith("o") ? SerialPort.ODD_PARITY : parityName.startsWith("e") ? SerialPort.EVEN_PARITY
				: parityName.startsWith("m") ? SerialPort.MARK_PARITY : parityName.startsWith("s") ? SerialPort.SPACE_PARITY : SerialPort.NO_PARITY;
		final String protocol = String.valueOf(regEntries.getValue("protocol")).toUpperCase();
		// RTS is checked first, so a value containing both RTS and XON gives hardware flow
		// control; an absent value gives 0, no flow control.
		flowControl = protocol.contains("RTS") ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
				: protocol.contains("XON") ? SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED : 0;
		// dsrControl "true" sets CHECK_DSR, so writes wait for the DSR line.
		flowControlAdditions = regEntries.getOptionalValue("dsrControl", false) ? CHECK_DSR : 0;
		setDTR = regEntries.getOptionalValue("setDTR", false);
		checkCTSDSR = flowControlAdditions;
		COM = new COMPort(portName);
	}

	public int getFlowControl()          { return flowControl; }
	public int getFlowControlAdditions() { return flowControlAdditions; }
	public int getBaudrate()             { return baudrate; }
	public int getBits()                 { return bits; }
	public int getStopbits()             { return stopbits; }
	public int getParity()               { return parity; }
	public String getPortNameCOM()       { return portName; }

	/**
	 * DTR follows the state, and stays set when 'setDTR' is configured.
	 */
	protected void checkSetDTR(boolean state) {
		// When setDTR is configured, DTR is set even for a false state.
		if (state || setDTR) { COM.port.setDTR(); } else { COM.port.clearDTR(); }
	}

	protected void checkSetRTS(boolean state) {
		if (state) { COM.port.setRTS(); } else { COM.port.clearRTS(); }
	}

	protected void openPort() throws JposException {
		try {
			COM.open();
			COM.setSerialPortParams(baudrate, bits, stopbits, parity, flowControl);
			// After opening, DTR is cleared unless setDTR is configured.
			checkSetDTR(false);
		}
		catch (CommException ce) {
			// Closing here releases a port that opened but then failed to take its parameters;
			// closePort tolerates a port that was never looked up.
			closePort();
			// The extended code packs the CommException's error code into the low 16 bits and its
			// native code above them: codes 3 and 5 give 3 | (5 << 16) = 327683.
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, ce.getErrorCode() | (ce.getNativeErrorCode() << 16),
					"SimpleCommDevice: port '" + portName + "' cannot be opened: " + ce.getMessage());
		}
	}

	protected void closePort() {
		if (COM.port != null) {
			COM.port.closePort();
		}
	}

	protected int readPort(byte[] buffer) throws JposException {
		// The semi-blocking read returns after at most READ_WAIT ms with whatever has arrived, 0
		// when nothing came; a negative count is an error.
		final int count = COM.port.readBytes(buffer, buffer.length);
		if (count < 0) {
			// The reader thread of SharedCommDevice turns this exception into one error event per
			// listener and stops reading.
			throw new JposException(JposConst.JPOS_E_FAILURE, COM.port.getLastErrorCode(), "SimpleCommDevice: reading port '" + portName + "' failed");
		}
		return count;
	}

	protected boolean writePort(byte[] data, int offset, int bytes, int timeout) throws JposException {
		// While DSR is not set, nothing is written and the write reports false; USBCommDevice
		// turns that false into JPOS_E_TIMEOUT.
		if (((checkCTSDSR & CHECK_DSR) != 0) && !COM.port.getDSR()) {
			return false;
		}
		// Applies the caller's write timeout for this write, keeping the 100 ms semi-blocking read
		// that the reader thread depends on.
		COM.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, READ_WAIT, timeout);
		// The write succeeds only if every requested byte went out.
		return COM.port.writeBytes(data, bytes, offset) == bytes;
	}

	protected void flushPort(int timeout) throws JposException {
		try {
			COM.flush(timeout);
		}
		catch (CommException ce) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "SimpleCommDevice: flush of port '" + portName + "' failed: " + ce.getMessage());
		}
	}

	protected void enableFlowControl(boolean flag) throws JposException {
		try {
			// Passing 0 turns flow control off and leaves the other settings as configured; this
			// call also resets the port timeouts.
			COM.setSerialPortParams(baudrate, bits, stopbits, parity, flag ? flowControl : 0);
		}
		catch (CommException ce) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "SimpleCommDevice: setting flow control on port '" + portName + "' failed: " + ce.getMessage());
		}
	}

	/**
	 * The serial port itself, looked up by its name when it is opened.
	 */
	protected static final class COMPort {

		private final String portName;
		SerialPort port = null;

		COMPort(String portName) {
			this.portName = portName;
		}

		void open() throws CommException {
			try {
				// getCommPort throws for a name it cannot resolve, which is reported as "no such
				// port".
				port = SerialPort.getCommPort(portName);
			}
			catch (SerialPortInvalidPortException e) {
				throw new CommException("no such port", 0, 0);
			}
			if (!port.openPort()) {
				throw new CommException("open failed", port.getLastErrorLocation(), port.getLastErrorCode());
			}
		}

		/**
		 * Waits up to waitTime ms for pending output to go out, then drops what is left in both directions.
		 */
		public void flush(int waitTime) throws CommException {
			// Polls every 1 ms until the output queue is empty or waitTime has passed; an
			// interrupt keeps the thread's interrupt flag and stops the wait.
			final long end = System.currentTimeMillis() + waitTime;
			while (port.bytesAwaitingWrite() > 0 && System.currentTimeMillis() < end) {
				try { Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
			}
			if (!port.flushIOBuffers()) {
				throw new CommException("flush failed", port.getLastErrorLocation(), port.getLastErrorCode());
			}
		}

		public void setSerialPortParams(int baudrate, int bits, int stopbits, int parity, int flowControl) throws CommException {
			// The checks short-circuit, so the first setting that fails skips the rest and throws
			// with the port's last error.
			if (!port.setComPortParameters(baudrate, bits, stopbits, parity) || !port.setFlowControl(flowControl)
					|| !port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, READ_WAIT, 0)) {
				throw new CommException("setting port parameters failed", port.getLastErrorLocation(), port.getLastErrorCode());
			}
		}
	}
}
