package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

/**
 * The virtual serial port of a printer on USB. A write that does not go out in time fails with
 * JPOS_E_TIMEOUT.
 */
public class USBCommDevice extends SimpleCommDevice {

	public USBCommDevice(String param, OSServiceConfiguration regEntries) throws JposException {
		super(param, regEntries);
	}

	@Override
	public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException {
		if (!super.write(data, offset, bytes, timeout)) {
			throw new JposException(JposConst.JPOS_E_TIMEOUT, "USBCommDevice: write on port '" + getPortNameCOM() + "' timed out");
		}
		return true;
	}
}
