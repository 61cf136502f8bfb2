/*
 * Lets several logical sub devices (printer, two cash drawers, external COM) share one port
 * object, chosen by the type token in the constructor parameter. The constructor finds an existing
 * SharedCommDevice under the resolved port name, or creates one, and adds a reference to it;
 * claim, enable and close are mirrored in local flags and forwarded to it. Writes take a lock on
 * the shared object, send an ESC '=' selection whenever its sharedFlag names a different sub
 * device, and then send the payload. Received bytes come back through inputAvailable, which splits
 * them into ESC answers, 4-byte status messages and plain bytes. Plain bytes are buffered for read
 * and writeRead, which wait in waitForReadData until they are notified or time out.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;

/**
 * DCAL device for the sub devices (fiscal printer, cash drawers, external COM) sharing the port of a fiscal printer
 **/

public class FPTRCommDevice extends IRetailDevice implements DCALEventListener, SimpleCommDeviceInterface {

	/**
	 * Sub device type codes; the constructor sets type from the last matching token, and
	 * getSubDeviceListenerIndex maps them to listener slots.
	 */
	static final int IS_FPTR        = 1;
	static final int IS_CD1         = 2;
	static final int IS_CD2         = 3;
	static final int IS_EXTERNALCOM = 4;
	static final int IS_UNKNOWN     = 0;

	/**
	 * Values kept in the low two bits of sharedCOM.sharedFlag to record which sub device the port
	 * last selected; the same value is sent as the third byte of ESC '='.
	 */
	static final int IS_SUBDEVICE_PRINTER     = 0x01;
	static final int IS_SUBDEVICE_LINEDISPLAY = 0x02;
	static final int IS_SUBDEVICE_MASK        = 0x03;
	static final byte ESC = 0x1B;	// Escape
	static final byte GS  = 0x1D;	// Group Separator
	static final byte EOT = 0x04;	// End Of Transmission
	static final byte ENQ = 0x05;	// Enquiry
	static final byte DLE = 0x10;	// Data Link Escape

	/**
	 * Capacity of the structured answer buffers. A longer length announced in an answer is cut so
	 * that the 4 header bytes and the data fit this value.
	 */
	static final int INPUT_BUFFER_SIZE = 528;

	/**
	 * Set only when the "port" entry is used, so it can be null in the exception messages.
	 */
	String                portName = null;
	private SharedCommDevice     sharedCOM = null;
	private boolean isOpened = false;
	private boolean isClaimed = false;
	private boolean isEnabled = false;
	int type = IS_UNKNOWN;
	private DCALEventListener dcalListener = null;
	private Object            rwSyncObject = null;
	/**
	 * Plain bytes for read/writeRead, capacity 50; inputDataPOSIN is the fill count, changed under
	 * a lock on inputDataBytes and volatile so the wait loop can test it without that lock.
	 */
	private byte[]            inputDataBytes;
	private volatile int                 inputDataPOSIN;
	/**
	 * Collects a 4-byte status message; asbBufferRead counts bytes collected so far, 0 meaning
	 * none is in progress.
	 */
	private byte[]            asbBuffer;
	private int                  asbBufferRead;
	private boolean           asbMessageFilter;
	/**
	 * ESC answer parsing state: buffESC collects the bytes, isESC counts them, isESCs marks a
	 * length-prefixed answer and lengthOfESCs counts its remaining data bytes.
	 */
	private byte[]            buffESC;
	private byte[]            buffESCs;
	private byte[]            buffESCm;
	private int                  isESC;
	private int                  isESCs;
	private int                  lengthOfESCs;
	/**
	 * Cash drawer pulse times from configuration; write divides each by cdPulseTimeRatio before
	 * sending it.
	 */
	private int              cdPulseOnTime  = 0;
	private int              cdPulseOffTime = 0;
	private boolean          cdInvertedStatusPolarity = false;
	private byte[]           cdWriteData = new byte[20];
	private byte[]           selectWriteData = new byte[10];
	private byte[]           cdReadData = new byte[1];
	private volatile boolean isDCALListenerRegistered  = false;
	private int              cdPulseTimeRatio = 50;


	public FPTRCommDevice(String param, OSServiceConfiguration regEntries) throws JposException {
		rwSyncObject     = new Object();
		inputDataBytes   = new byte[50];
		inputDataPOSIN   = 0;
		asbBuffer        = new byte[10];
		asbBufferRead    = 0;
		asbMessageFilter = true;
		buffESC          = new byte[INPUT_BUFFER_SIZE];
		buffESCs         = new byte[INPUT_BUFFER_SIZE];
		buffESCm         = new byte[7];
		isESC            = 0;
		isESCs           = 0;
		lengthOfESCs     = 0;

		boolean isStdCommAPI = false;
		boolean isUSBCommAPI = false;

		// first decode parameters
		StringTokenizer st = new StringTokenizer(param, ",");
		// Each comma-separated token either sets the type or picks the port class; any other token
		// aborts construction. "CD2,std" gives type IS_CD2 on a StdSimpleCommDevice.
		while (st.hasMoreTokens()) {
			String S = st.nextToken().trim();
			if      (S.equalsIgnoreCase("CD1"))         { type = IS_CD1;         continue; }
			else if (S.equalsIgnoreCase("CD2"))         { type = IS_CD2;         continue; }
			else if (S.equalsIgnoreCase("FPTR"))        { type = IS_FPTR;        continue; }
			else if (S.equalsIgnoreCase("EXTERNALCOM")) { type = IS_EXTERNALCOM; continue; }
			else if (S.equalsIgnoreCase("std"))         { isStdCommAPI = true;   continue; }
			else if (S.equalsIgnoreCase("USB"))         { isUSBCommAPI = true;   continue; }

			throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'dcalClass' : wrong parameter '" + S+"' (CD1 CD2 FPTR EXTERNALCOM std only allowed)");
		}

		//get port to be used: sharing the port needs the name of the configured port
		String usesName = ""; usesName = regEntries.getValue("uses");
		// The port name decides sharing: devices resolving to the same name get the same
		// SharedCommDevice. "uses" wins; otherwise "port" is looked up under WN.Ports., and the
		// configuration's own key name is the fallback.
		if(usesName!=null)
		{
			usesName = "service."+usesName;
			try { new OSServiceConfiguration(usesName); }
			catch(Exception e){ throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'uses' found but reference entry '" + usesName + "' does not exist.");}
		} else
		{ usesName = regEntries.getValue("port");
			if(usesName!=null)
			{ portName = usesName; // needed in case of problems to give the port name
				usesName = "WN.Ports."+usesName;
				try { new OSServiceConfiguration(usesName); }
				catch(Exception e){ usesName = regEntries.getKeyName(); }
			} else
				usesName = regEntries.getKeyName();
		}

		// use the port name to find an existing DCAL object / SharedCommDevice
		sharedCOM = SharedCommDevice.portExists(usesName);

		// "USB" takes precedence over "std" when both tokens are given.
		if (sharedCOM == null) {   // no such port yet -> create a SharedCommDevice
			String cN = isStdCommAPI ? "StdSimpleCommDevice" :  "SimpleCommDeviceFPTR";
			if(isUSBCommAPI) cN = "USBCommDeviceFPTR";
			sharedCOM = SharedCommDevice.createInstance(cN, "shared,asyncRead", regEntries);
		} else {
			// A found port gets one more reference here; close() gives it back through
			// sharedCOM.close().
			sharedCOM.addRef();
		}
		// Cash drawers need positive pulse times; unparsable text leaves the field at 0, so it is
		// rejected like a missing value.
		if ((type == IS_CD1) || (type == IS_CD2)) {
			try {
			String S = null;
			S = regEntries.getValue("pulseOnTime");
			if (S == null) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'pulseOnTime' not found under " + regEntries.getKeyName());
			}
			try{
				cdPulseOnTime = Integer.valueOf(S).intValue();
			}
			catch(NumberFormatException e){}
			if (cdPulseOnTime <= 0) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'pulseOnTime' illegal under " + regEntries.getKeyName());
			}
			S = regEntries.getValue("pulseOffTime");
			if (S == null) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'pulseOffTime' not found under " + regEntries.getKeyName());
			}
			try{
				cdPulseOffTime = Integer.valueOf(S).intValue();
			}
			catch(NumberFormatException e){}
			if (cdPulseOffTime <= 0) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'pulseOffTime' illegal under " + regEntries.getKeyName());
			}
			S = regEntries.getValue("invertedStatusPolarity");
			if ((S != null) && (S.equals("true"))) {
				cdInvertedStatusPolarity = true;
			}else {
				cdInvertedStatusPolarity = false;
			}
			// With no entry, Integer.valueOf(null) throws NumberFormatException, which is
			// swallowed, so the ratio stays 50; non-numeric text also keeps the previous value.
			S = regEntries.getValue("pulseTimeRatio");
			if (S == null) {
				cdPulseTimeRatio = 50;
			}
			try{
				cdPulseTimeRatio = Integer.valueOf(S).intValue();
			}
			catch(NumberFormatException e){}
			if (cdPulseTimeRatio <= 0) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "configuration entry 'pulseTimeFactor' illegal under " + regEntries.getKeyName());
			}
			} catch (JposException je) {
				// Gives back the port reference taken above, so a failed configuration does not
				// keep the port open.
				try { sharedCOM.close(); } catch (Exception e2) {}
				throw je;
			}
		}
		isOpened = true;
	}

	public int getSubDeviceListenerIndex() {
		if (type == IS_FPTR)        { return 3; }
		if (type == IS_CD1)         { return 0; }
		if (type == IS_CD2)         { return 1; }
		if (type == IS_EXTERNALCOM) { return 2; }
		return -1;
	}
	public OSServiceConfiguration getOSServiceConfiguration() {
		return sharedCOM.getOSServiceConfiguration();
	}

	public String getDescription(final int idx) {
		// Only the printer type reports the shared port's description unchanged.
		if ((type == IS_CD1)||(type == IS_CD2)||(type == IS_EXTERNALCOM))   { return sharedCOM.getDescription(idx)+" via FPTR"; }
		return sharedCOM.getDescription(idx);
	}
	/**
	 * Undoes the state in reverse order (disable, release, close) so the shared port sees balanced
	 * calls.
	 */
	public void close() throws JposException {
		if (!isOpened) { throw new JposException(JposConst.JPOS_E_CLOSED, "FPTRCommDevice: for port " + portName + " is closed."); }
		if (isEnabled) { sharedCOM.disable(); isEnabled = false; }
		if (isClaimed) { sharedCOM.release(); isClaimed = false; }
		sharedCOM.close();
		isOpened = false;
	}
	public boolean isOpened()   { return isOpened; }


	public void claim()             throws JposException { claim(0); }
	/**
	 * A second claim returns without claiming the shared port again.
	 */
	public void claim(int timeout)  throws JposException {
		if (isClaimed) { return; }
		sharedCOM.claim(timeout);
		isClaimed = true;
	}
	public void release()           throws JposException {
		if (!isClaimed)   { throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "FPTRCommDevice: for port " + portName + " is not claimed."); }
		if (isEnabled)    { sharedCOM.disable(); isEnabled = false; }
		sharedCOM.release();
		isClaimed = false;
	}
	public boolean isClaimed() { return isClaimed; }

	/**
	 * Resets the answer parser so bytes from before the enable cannot complete a half-read answer.
	 */
	public void enable()            throws JposException {
		if (isEnabled) { return; } // accept
		sharedCOM.enable();

		asbBufferRead = 0;
		lengthOfESCs = 0;
		isESCs       = 0;
		isESC        = 0;

		// For printer and drawers, the printer sub device is selected if needed and the fixed
		// sequence GS 'a' 0xff is sent; on failure the shared port is disabled again and isEnabled
		// stays false.
		if ((type == IS_CD1) || (type == IS_CD2) || (type == IS_FPTR)) {
			try {
				if ((sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_PRINTER) {
					selectWriteData[0] = ESC;
					selectWriteData[1] = '=';
					selectWriteData[2] = IS_SUBDEVICE_PRINTER;
					sharedCOM.write(selectWriteData, 0, 3, 2000);
					sharedCOM.sharedFlag &= ~IS_SUBDEVICE_MASK;
					sharedCOM.sharedFlag  = IS_SUBDEVICE_PRINTER;
				}
				selectWriteData[0] = GS;
				selectWriteData[1] = 'a';
				selectWriteData[2] = (byte)0xff;
				sharedCOM.write(selectWriteData, 0, 3, 2000);
			}
			catch(JposException je){
				// allow disable even with error
				try{ sharedCOM.disable(); }catch(JposException je2){}
				throw je;
			}
		}
		isEnabled = true;
		// Status message filtering is turned back on with every enable, undoing an earlier ESC ESC
		// 'a' off.
		asbMessageFilter = true;
	}
	public void disable() throws JposException {
		// if disable is called without a previous enable accept call silently
		if (!isEnabled) { return; }
		sharedCOM.disable();
		isEnabled = false;
	}
	public boolean isEnabled()  { return isEnabled; }

	/**
	 * Only one listener is accepted; this object registers itself with the shared port and
	 * forwards events to l.
	 */
	public void addEventListener(DCALEventListener l) throws JposException {
		if (isDCALListenerRegistered) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "SimpleCommDevice: listener already installed.");
		}
		dcalListener            = l;
		sharedCOM.addEventListener(this);
		isDCALListenerRegistered = true;
	}

	/**
	 * The argument is ignored; this object's registration is removed and a new listener may then
	 * be added.
	 */
	public void removeEventListener(DCALEventListener l) {
		sharedCOM.removeEventListener(this);
		isDCALListenerRegistered = false;
	}

	/**
	 * Besides the hardware buffer, all locally buffered and half-parsed input is discarded.
	 */
	public void flush(int timeout) throws JposException {
		sharedCOM.flush(timeout);                  // flush hardware buffer
		asbBufferRead  = 0;
		inputDataPOSIN = 0;
		lengthOfESCs   = 0;
		isESCs         = 0;
		isESC          = 0;
	}

	public boolean write(byte[] data, int offset, int bytes, int timeout)
			throws JposException {
		// the sub device selection and the write itself are separate calls
		// on the shared port, so they must not be interleaved with writes
		// of other sub devices.
		//
		//  To avoid this synchronize on sharedCOM object
		//
		synchronized (sharedCOM) {
			if (type == IS_FPTR) {
				// extra check for flow control - special data
				if ((bytes == 4) && (data[offset] == ESC) && (data[offset + 1] == ESC)) {
					if (data[offset + 2] == 'f') {
						if ((data[offset + 3] & 0x01) == 0) { sharedCOM.enableFlowControl(false); } // switch off
						else { sharedCOM.enableFlowControl(true); }                                 // switch on
						return true;
					} else if (data[offset + 2] == 'a') {
						// switch the filtering of ASB messages on or off
						asbMessageFilter = ((data[offset + 3] & 0x01) != 0);
						return true;
					}
				}
				if ((sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_PRINTER) {
					selectWriteData[0] = ESC;
					selectWriteData[1] = '=';
					selectWriteData[2] = IS_SUBDEVICE_PRINTER;
					if (!sharedCOM.write(selectWriteData, 0, 3, 2000)) { return false; }
					sharedCOM.sharedFlag &= ~IS_SUBDEVICE_MASK;
					sharedCOM.sharedFlag = IS_SUBDEVICE_PRINTER;
				}
				if (!sharedCOM.write(data, offset, bytes, timeout)) { return false; }
			}
			else if ((type == IS_CD1) || (type == IS_CD2)) {
				// Cash drawers ignore data; each write sends ESC 'p' with '0' or '1' and the two
				// scaled times. pulseOnTime 200 and ratio 50 send 4; results above 255 are cut by
				// the byte cast.
				int i = 0;
				if ((sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_PRINTER) {
					selectWriteData[0] = ESC;
					selectWriteData[1] = '=';
					selectWriteData[2] = IS_SUBDEVICE_PRINTER;
					if (!sharedCOM.write(selectWriteData, 0, 3, 2000)) { return false; }
					sharedCOM.sharedFlag &= ~IS_SUBDEVICE_MASK;
					sharedCOM.sharedFlag = IS_SUBDEVICE_PRINTER;
				}
				cdWriteData[i++] = ESC; // write Cash Drawer Output Pulse Data
				cdWriteData[i++] = 'p';
				cdWriteData[i++] = ((type == IS_CD1) ? (byte) '0' : (byte) '1');
				cdWriteData[i++] = (byte) (cdPulseOnTime / cdPulseTimeRatio);
				cdWriteData[i++] = (byte) (cdPulseOffTime / cdPulseTimeRatio);
				if (!sharedCOM.write(cdWriteData, 0, i, 2000)) { return false; }
			} else if(type == IS_EXTERNALCOM) {
				// External COM data is routed by selecting the line display sub device instead of
				// the printer.
				if ((sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_LINEDISPLAY) {
					selectWriteData[0] = ESC;
					selectWriteData[1] = '=';
					selectWriteData[2] = IS_SUBDEVICE_LINEDISPLAY;
					if (!sharedCOM.write(selectWriteData, 0, 3, 2000)) { return false; }
					sharedCOM.sharedFlag &= ~IS_SUBDEVICE_MASK;
					sharedCOM.sharedFlag = IS_SUBDEVICE_LINEDISPLAY;
				}
				if (!sharedCOM.write(data, offset, bytes, timeout)) { return false; }
			}
			return true;
		}
	}

	public int read(byte[] buffer, int offset, int maxBytes, int timeout)
			throws JposException {
		// Only printer and external COM buffer plain input, so the other types cannot read.
		if ((type != IS_FPTR) && (type != IS_EXTERNALCOM)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "FPTRCommDevice: read() called for port " + portName + " not allowed (only for FPTR)");
		}
		int iret = waitForReadData("read", buffer, offset, maxBytes, timeout);
		return iret;
	}

	/**
	 * Copies buffered bytes into buffer until maxBytes are collected, waiting up to timeout each
	 * time the buffer is empty. It returns the count got so far on timeout or interrupt; the wait
	 * limit restarts after every batch of data.
	 */
	private int waitForReadData(String nameOfProc,byte[] buffer, int offset, int maxBytes, int timeout){
		int AlreadyReadData = 0;
		while(AlreadyReadData< maxBytes){
			synchronized (inputDataBytes) {
				if (inputDataPOSIN > 0) {
					// A surplus stays buffered: with 6 bytes buffered and 4 still needed, 4 are
					// copied, the other 2 moved to the front, and inputDataPOSIN becomes 2.
					if (maxBytes - AlreadyReadData<inputDataPOSIN) {
						int len = maxBytes-AlreadyReadData;
						System.arraycopy(inputDataBytes, 0, buffer, offset + AlreadyReadData, len);
						System.arraycopy(inputDataBytes, len, inputDataBytes, 0, inputDataPOSIN - len);
						inputDataPOSIN -=len;
						return maxBytes;
					}else {
						System.arraycopy(inputDataBytes, 0, buffer, offset + AlreadyReadData, inputDataPOSIN);
						AlreadyReadData += inputDataPOSIN;
						inputDataPOSIN = 0;
						if (AlreadyReadData==maxBytes) return maxBytes;
					}
				}
			}
			try {
				synchronized (rwSyncObject) {
					// Recomputes the remaining time after each wake-up so spurious wake-ups do not
					// stretch the wait; a timeout of 0 does not wait at all.
					for (long startTime, remainingTimeout = timeout; (remainingTimeout > 0) && (inputDataPOSIN == 0); remainingTimeout -= (System.currentTimeMillis() - startTime)) {
						startTime = System.currentTimeMillis();
						rwSyncObject.wait(remainingTimeout);
					}
				}
				if (inputDataPOSIN==0) return AlreadyReadData;
			} catch (InterruptedException ie) { return AlreadyReadData; }
		}
		return AlreadyReadData;
	}

	/**
	 * GS ENQ and GS EOT are sent without sub device selection; any other request first selects the
	 * printer if needed.
	 */
	public synchronized int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout)
			throws JposException {
		boolean IsNoSubDeviceSelection = false;
		if (bytes==2) if ((data[dataOffset] == GS  && data[dataOffset+1] == ENQ) ||
				(data[dataOffset] == GS  && data[dataOffset+1] == EOT) ) {
			IsNoSubDeviceSelection = true;
		}
		if ((type != IS_FPTR)&&(type != IS_EXTERNALCOM)) throw new JposException(JposConst.JPOS_E_ILLEGAL,"FPTRCommDevice: writeRead() called for port "+portName+" not allowed (only for FPTR)");
		synchronized (sharedCOM) {
			try {
				if (!IsNoSubDeviceSelection) {
					if ((sharedCOM.sharedFlag & IS_SUBDEVICE_MASK) != IS_SUBDEVICE_PRINTER) {
						selectWriteData[0] = ESC;
						selectWriteData[1] = '=';
						selectWriteData[2] = IS_SUBDEVICE_PRINTER;
						sharedCOM.write(selectWriteData, 0, 3, 2000);
						sharedCOM.sharedFlag &= ~IS_SUBDEVICE_MASK;
						sharedCOM.sharedFlag = IS_SUBDEVICE_PRINTER;
					}
				}
				synchronized (inputDataBytes) {
					// Clearing buffered input before sending makes the following read return only
					// bytes received after this request.
					inputDataPOSIN = 0;
				}
				sharedCOM.write(data, dataOffset, bytes, timeout);
			} catch (JposException je1) { throw je1; }
		}
		int iret = waitForReadData("writeRead", buffer, bufferOffset, maxBytes, timeout);
		return iret;
	}

	/**
	 * Classifies each byte by the current state. An ESC starts an answer; if its second byte is
	 * 's' or 'r', bytes three and four give a data length to read, otherwise the answer is 7
	 * bytes. Only the printer type forwards finished answers. Example: ESC 's' 0x00 0x02 plus 2
	 * data bytes is delivered as 6 bytes.
	 */
	public void inputAvailable(byte[] data, int len)
	{
		boolean usualDataFound = false;
		for (int i=0;i<len;i++) {
			if ((isESC==0) && (data[i] == ESC)) {
				// start of a new ESC answer: begin filling buffESC
				buffESC[isESC++]=data[i];
			}else if (isESC>=1) {
				buffESC[isESC++]=data[i];
				if(isESC==2){
					if(buffESC[1]=='s'||buffESC[1]=='r'){ // read-structured or read-report
						isESCs=1;
					}
				} else if (isESCs==1){
					if(isESC==4) {
						// Big-endian length: 0x01 0x02 gives 258.
						lengthOfESCs = ((0x00FF & buffESC[isESC-2])*256) +
								((0x00FF & buffESC[isESC-1]));
						// Longer lengths are clipped to 524 so header and data fit the 528-byte
						// buffers.
						if (lengthOfESCs>INPUT_BUFFER_SIZE - 4) {
							if (debug) System.out.println("FPTRCommDevice,"+type+"WARNING! input data too long: allowed are "+ (INPUT_BUFFER_SIZE - 4) +"byte gotten "+lengthOfESCs +" byte - will be shorten to the allowed length!");
							lengthOfESCs = INPUT_BUFFER_SIZE - 4;
						}
					}
					if(isESC>4) {
						lengthOfESCs--;
						if(lengthOfESCs==0) {
							if (type==IS_FPTR) {
								System.arraycopy(buffESC,0,buffESCs,0,isESC);
								dcalListener.inputAvailable(buffESCs,isESC);
							}
							isESC  = 0;
							isESCs = 0;
						}
					}
				} else if ((isESCs==0)&&(isESC==7)){
					if (type==IS_FPTR) {
						System.arraycopy(buffESC,0,buffESCm,0,7);
						// A third byte equal to 0x10 clears sharedFlag, so the next write sends
						// the sub device selection again.
						if (0x10 == (0x00FF &(int)(buffESCm[2]))) { sharedCOM.sharedFlag = 0; }
						dcalListener.inputAvailable(buffESCm,7);
					}
					isESC=0;
				}
			} else if ((asbMessageFilter) && (asbBufferRead != 0) && ((data[i] & 0x90) == 0)) {
				asbBuffer[asbBufferRead++] = data[i];
				if (asbBufferRead >= 4) {
					if ((type == IS_CD1) || (type == IS_CD2)) {
						if ((asbBuffer[0] & 0x04) != 0) { cdReadData[0] = 0; }
						else { cdReadData[0] = 1; }
						if (cdInvertedStatusPolarity) { cdReadData[0] = (byte) (1 - cdReadData[0]); }
						dcalListener.inputAvailable(cdReadData, 1);
					} else { dcalListener.inputAvailable(asbBuffer, 4); }
					asbBufferRead = 0;
				}
			} else if ((asbMessageFilter) && (asbBufferRead == 0) && ((data[i] & 0x93) == 0x10)) {
				asbBuffer[asbBufferRead++] = data[i];
			} else if ((type == IS_FPTR)||(type == IS_EXTERNALCOM)) {  // other data only for printer to accumulate
				synchronized (inputDataBytes) {
					if (inputDataPOSIN < inputDataBytes.length) {
						inputDataBytes[inputDataPOSIN++] = data[i];
					}
					usualDataFound = true;
				}
				// no write to dcal listener needed because this data is delivered by a synchronous read when read(...) is called
			}
		}
		if (usualDataFound){
			// One notify per call wakes the reader waiting in waitForReadData after any plain data
			// arrived.
			synchronized (rwSyncObject) { rwSyncObject.notify(); }
		}
	}
	/**
	 * Parser state is cleared before forwarding, so bytes after an error start fresh.
	 */
	public void errorOccurred(int errorCode, int errorCodeExtended, String errorText) {
		resetAnswerRecognitionStates();
		dcalListener.errorOccurred(errorCode,errorCodeExtended,errorText);
	}

	private void resetAnswerRecognitionStates() {
		inputDataPOSIN = 0;
		asbBufferRead  = 0;
		isESC          = 0;
		isESCs         = 0;
	}
	public void statusUpdateOccurred(int status) {
		dcalListener.statusUpdateOccurred(status);
	}
}
