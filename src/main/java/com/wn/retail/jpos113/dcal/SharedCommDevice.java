package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.HashMap;
import java.util.Map;

import jpos.JposConst;
import jpos.JposException;

/**
 * One communication port shared by the sub devices (printer, cash drawers, external COM) of a
 * fiscal printer. The port is opened on the first claim and closed on the last release or close;
 * while it is open a reader thread feeds each registered sub device every chunk received.
 */
public abstract class SharedCommDevice extends IRetailDevice {

	private static final Map<String, SharedCommDevice> PORTS = new HashMap<String, SharedCommDevice>();

	/**
	 * The sub device last selected on the port, kept by FPTRCommDevice.
	 */
	int sharedFlag = 0;

	private final OSServiceConfiguration configuration;
	private final DCALEventListener[] listeners = new DCALEventListener[4];
	private String portKey;
	private int references = 1;
	private int claims = 0;
	private volatile int enables = 0;
	private volatile Thread reader = null;

	protected SharedCommDevice(OSServiceConfiguration configuration) {
		this.configuration = configuration;
	}

	static synchronized SharedCommDevice portExists(String portKey) {
		return PORTS.get(portKey);
	}

	static SharedCommDevice createInstance(String className, String param, OSServiceConfiguration configuration)
			throws JposException {
		final SharedCommDevice device;
		if (className.equals("SimpleCommDeviceFPTR")) {
			device = new SimpleCommDeviceFPTR(param, configuration);
		} else if (className.equals("USBCommDeviceFPTR")) {
			device = new USBCommDeviceFPTR(param, configuration);
		} else {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "communication class '" + className + "' is not available");
		}
		device.portKey = portKey(configuration);
		synchronized (SharedCommDevice.class) {
			PORTS.put(device.portKey, device);
		}
		return device;
	}

	/**
	 * The key that FPTRCommDevice looks the port up by: the referenced service, else the port's
	 * WN.Ports entry if there is one, else the own key.
	 */
	private static String portKey(OSServiceConfiguration configuration) {
		final String uses = configuration.getValue("uses");
		if (uses != null) {
			return "service." + uses;
		}
		final String port = configuration.getValue("port");
		if (port != null) {
			try {
				return new OSServiceConfiguration("WN.Ports." + port).getKeyName();
			} catch (JposException e) {
				// no entry for the port: the port is the own key's
			}
		}
		return configuration.getKeyName();
	}

	void addRef() {
		synchronized (SharedCommDevice.class) {
			references++;
		}
	}

	public void close() throws JposException {
		synchronized (SharedCommDevice.class) {
			if (--references > 0) {
				return;
			}
			PORTS.remove(portKey);
		}
		synchronized (this) {
			enables = 0;
			if (claims > 0) {
				claims = 0;
				stopPort();
			}
		}
	}

	public synchronized void claim(int timeout) throws JposException {
		if (claims == 0) {
			openPort();
			reader = new Thread(this::readInput, "SharedCommDevice " + portKey);
			reader.setDaemon(true);
			reader.start();
		}
		claims++;
	}

	public synchronized void release() throws JposException {
		checkClaimed();
		if (--claims == 0) {
			enables = 0;
			stopPort();
		}
	}

	public synchronized void enable() throws JposException {
		checkClaimed();
		enables++;
	}

	public synchronized void disable() throws JposException {
		if (enables > 0) {
			enables--;
		}
	}

	public synchronized boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException {
		checkClaimed();
		return writePort(data, offset, bytes, timeout);
	}

	/**
	 * Input is delivered to the listeners only.
	 */
	public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "SharedCommDevice: read() is not allowed, input goes to the listeners");
	}

	public synchronized void flush(int timeout) throws JposException {
		if (claims > 0) {
			flushPort(timeout);
		}
	}

	/**
	 * Each sub device has the slot of its FPTRCommDevice.getSubDeviceListenerIndex().
	 */
	public void addEventListener(DCALEventListener l) throws JposException {
		final int index = ((FPTRCommDevice) l).getSubDeviceListenerIndex();
		if (index < 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "SharedCommDevice: sub device of unknown type");
		}
		synchronized (listeners) {
			listeners[index] = l;
		}
	}

	public void removeEventListener(DCALEventListener l) {
		synchronized (listeners) {
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i] == l) {
					listeners[i] = null;
				}
			}
		}
	}

	private void checkClaimed() throws JposException {
		if (claims == 0) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "SharedCommDevice: port " + portKey + " is not claimed.");
		}
	}

	public OSServiceConfiguration getOSServiceConfiguration() {
		return configuration;
	}

	public String getDescription(int idx) {
		return getClass().getSimpleName() + " " + portKey;
	}

	private void stopPort() {
		final Thread stopped = reader;
		reader = null;
		if (stopped != null && stopped != Thread.currentThread()) {
			try { stopped.join(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
		}
		closePort();
	}

	/**
	 * Runs on the reader thread while the port is open. A read error is reported once to every
	 * listener and ends the reading.
	 */
	private void readInput() {
		final byte[] buffer = new byte[FPTRCommDevice.INPUT_BUFFER_SIZE];
		while (reader == Thread.currentThread()) {
			try {
				final int count = readPort(buffer);
				if (count > 0 && enables > 0) {
					for (DCALEventListener l : listenersNow()) {
						l.inputAvailable(buffer, count);
					}
				}
			} catch (JposException e) {
				if (reader == Thread.currentThread()) {
					reader = null;
					for (DCALEventListener l : listenersNow()) {
						l.errorOccurred(e.getErrorCode(), e.getErrorCodeExtended(), e.getMessage());
					}
				}
			}
		}
	}

	private DCALEventListener[] listenersNow() {
		synchronized (listeners) {
			int count = 0;
			final DCALEventListener[] now = new DCALEventListener[listeners.length];
			for (DCALEventListener l : listeners) {
				if (l != null) {
					now[count++] = l;
				}
			}
			return java.util.Arrays.copyOf(now, count);
		}
	}

	protected abstract void openPort() throws JposException;

	protected abstract void closePort();

	/**
	 * @return the bytes read within a short wait, 0 when none came
	 */
	protected abstract int readPort(byte[] buffer) throws JposException;

	protected abstract boolean writePort(byte[] data, int offset, int bytes, int timeout) throws JposException;

	protected abstract void flushPort(int timeout) throws JposException;

	protected abstract void enableFlowControl(boolean flag) throws JposException;
}
