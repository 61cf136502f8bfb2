package com.wn.retail.jpos113.dcal;

/**
 * Marks a DCAL device that talks through a communication port.
 */
public interface SimpleCommDeviceInterface {
}
