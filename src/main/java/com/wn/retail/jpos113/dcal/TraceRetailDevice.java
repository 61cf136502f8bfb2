/*
 * Builds the DCAL device named by a configuration key and, when the trace logger is at debug,
 * wraps it in this class. instanciateRetailDevice reads the key's dcalClass property, loads that
 * class from this package through reflection and calls its (String, OSServiceConfiguration)
 * constructor. Every wrapper method forwards to the wrapped device and logs the call, and a
 * JposException is logged and then rethrown unchanged. Whether to wrap is decided only once, when
 * the device is built.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.WNLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;

import java.lang.reflect.InvocationTargetException;

import jpos.JposConst;
import jpos.JposException;

/**
 * Builds the DCAL device that a configuration key names, and wraps it in a tracer that logs each
 * call when the trace logger is at debug.
 */
public final class TraceRetailDevice extends IRetailDevice {

	private final IRetailDevice dcal;
	private final WNLogger logger;

	private TraceRetailDevice(IRetailDevice dcal, WNLogger logger) {
		this.dcal = dcal;
		this.logger = logger;
		// Wrapping turns on the wrapped device's own System.out diagnostics.
		dcal.debug = true;
	}

	/**
	 * The key's 'dcalClass' property names the class in this package and its parameter string,
	 * e.g. "FPTRCommDevice,FPTR".
	 */
	public static IRetailDevice instanciateRetailDevice(String keyName, String traceName) throws JposException {
		// Fails with JPOS_E_NOSERVICE when the registry has no entry for the key.
		final OSServiceConfiguration configuration = new OSServiceConfiguration(keyName);
		final String dcalClass = configuration.getValue("dcalClass");
		if (dcalClass == null) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'dcalClass' not found under " + keyName);
		}
		// "FPTRCommDevice,FPTR" gives the class FPTRCommDevice and the parameter "FPTR"; with no
		// comma, the parameter is "".
		final int comma = dcalClass.indexOf(',');
		final String className = (comma < 0) ? dcalClass : dcalClass.substring(0, comma).trim();
		final String param = (comma < 0) ? "" : dcalClass.substring(comma + 1);
		final IRetailDevice device;
		try {
			// The class must be in this package and have a public constructor taking the parameter
			// string and the configuration.
			device = (IRetailDevice) Class.forName(TraceRetailDevice.class.getPackage().getName() + "." + className)
					.getConstructor(String.class, OSServiceConfiguration.class).newInstance(param, configuration);
		}
		catch (InvocationTargetException e) {
			// A JposException thrown by the constructor, such as SimpleCommDevice's missing port,
			// is passed on as it is.
			if (e.getCause() instanceof JposException) {
				throw (JposException) e.getCause();
			}
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "DCAL class '" + className + "' failed", e);
		}
		catch (ReflectiveOperationException | ClassCastException e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'dcalClass' names no DCAL class: " + dcalClass, e);
		}
		// The logger is named traceName + "." + keyName.
		final WNLogger logger = WNLoggerFactory.getLogger(traceName, keyName);
		// The level is checked only here, so raising it to debug later does not trace a device
		// already built.
		return logger.isDebugEnabled() ? new TraceRetailDevice(device, logger) : device;
	}

	public IRetailDevice getWrappedDcal() {
		return dcal;
	}

	/**
	 * Returns the same exception, so that callers can write throw traced(...) and keep the
	 * original exception.
	 */
	private JposException traced(String call, JposException e) {
		logger.debug("%s throws JposException(%d, %d): %s", call, e.getErrorCode(), e.getErrorCodeExtended(), e.getMessage());
		return e;
	}

	public void claim(int timeout) throws JposException {
		logger.debug("claim(%d)", timeout);
		try { dcal.claim(timeout); } catch (JposException e) { throw traced("claim", e); }
	}

	public void enable() throws JposException {
		logger.debug("enable()");
		try { dcal.enable(); } catch (JposException e) { throw traced("enable", e); }
	}

	public void disable() throws JposException {
		logger.debug("disable()");
		try { dcal.disable(); } catch (JposException e) { throw traced("disable", e); }
	}

	public void release() throws JposException {
		logger.debug("release()");
		try { dcal.release(); } catch (JposException e) { throw traced("release", e); }
	}

	public void close() throws JposException {
		logger.debug("close()");
		try { dcal.close(); } catch (JposException e) { throw traced("close", e); }
	}

	public void addEventListener(DCALEventListener l) throws JposException {
		logger.debug("addEventListener()");
		try { dcal.addEventListener(l); } catch (JposException e) { throw traced("addEventListener", e); }
	}

	/**
	 * removeEventListener declares no exception, so there is nothing to trace.
	 */
	public void removeEventListener(DCALEventListener l) {
		logger.debug("removeEventListener()");
		dcal.removeEventListener(l);
	}

	public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException {
		try {
			final boolean written = dcal.write(data, offset, bytes, timeout);
			// Logged after the call, so the entry shows whether every byte was written.
			logger.debug("write(%d bytes, %d ms) returns %b", bytes, timeout, written);
			return written;
		}
		catch (JposException e) { throw traced("write", e); }
	}

	public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException {
		try {
			final int count = dcal.read(buffer, offset, maxBytes, timeout);
			// Logged after the call with the count the device returned.
			logger.debug("read(%d bytes, %d ms) returns %d", maxBytes, timeout, count);
			return count;
		}
		catch (JposException e) { throw traced("read", e); }
	}

	public OSServiceConfiguration getOSServiceConfiguration() {
		return dcal.getOSServiceConfiguration();
	}
}
