package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/**
 * A device of the device communication abstraction layer (DCAL) that a service drives.
 */
public abstract class IRetailDevice {

	/**
	 * Prints diagnostics to System.out; set while the device is traced.
	 */
	protected boolean debug = false;

	public abstract void claim(int timeout) throws JposException;

	public abstract void enable() throws JposException;

	public abstract void disable() throws JposException;

	public abstract void release() throws JposException;

	public abstract void close() throws JposException;

	public abstract void addEventListener(DCALEventListener l) throws JposException;

	public abstract void removeEventListener(DCALEventListener l);

	public abstract boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException;

	public abstract int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException;

	public abstract OSServiceConfiguration getOSServiceConfiguration();
}
