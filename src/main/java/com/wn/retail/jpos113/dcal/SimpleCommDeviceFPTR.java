package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.CommException;

import jpos.JposConst;
import jpos.JposException;

/**
 * For the FiscalPrinter it is needed to restore the former flow/RTS/DTR behaviour on disabling the flow control.
 * */
public final class SimpleCommDeviceFPTR extends SimpleCommDevice {

    private static final int FLUSH_WAITING_TIME = 20;

    public SimpleCommDeviceFPTR(String param, OSServiceConfiguration regEntries) throws JposException {
        super(param, regEntries);
    }

	/**
	 * Sets the parameters for dataflowControl.
	 * @param flag If true, the configured flow control is applied to the port.
	 *             If false, flow control is switched off and RTS/DTR are set.
	 * @throws JposException if an error is reported on setting the state
	 * */
    protected void enableFlowControl(boolean flag) throws JposException{
        if(debug) System.out.println("SimpleCommDeviceFPTR.enableFlowControl("+flag+") (CTS/DSR flow), FlowControl="+getFlowControl()+", FlowControlAdditions"+getFlowControlAdditions());
        try{
            // With no configured flow control the port parameters stay untouched; only the CTS/DSR
            // checks and the RTS/DTR lines change.
            int flowControl = getFlowControl();
            if (flag){
                if (flowControl != 0) {
                    // Pending data is flushed before the port parameters change.
                    COM.flush(FLUSH_WAITING_TIME);
                    COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), flowControl);
                }
                // Restores the configured CTS/DSR additions; switching off sets them to 0.
                checkCTSDSR = getFlowControlAdditions();
                checkSetDTR(false); checkSetRTS(false);
            }
            else{
                // RTS and DTR are set before flow control is removed from the port parameters.
                checkSetRTS(true); checkSetDTR(true);
                if (flowControl != 0){
                    COM.flush(FLUSH_WAITING_TIME);
                    COM.setSerialPortParams(getBaudrate(), getBits(), getStopbits(), getParity(), 0);
                }
                checkCTSDSR = 0;
            }
        }
        catch (CommException ce){
            // Error code in the low 16 bits, native code in the high 16 bits.
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    (ce.getErrorCode()&0xffff) | ((ce.getNativeErrorCode()&0xffff)<<16),
                    "SimpleCommDeviceFPTR.enableFlowControl(): error during setting flowcontrol '" + getPortNameCOM() +
                            "':" + ce.getMessage());
        }
    }
}
