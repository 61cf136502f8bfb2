package com.wn.retail.jpos113.dcal;

/**
 * Receives what a DCAL device reads, and its errors and status changes.
 */
public interface DCALEventListener {

	void inputAvailable(byte[] data, int len);

	void errorOccurred(int errorCode, int errorCodeExtended, String errorText);

	void statusUpdateOccurred(int status);
}
