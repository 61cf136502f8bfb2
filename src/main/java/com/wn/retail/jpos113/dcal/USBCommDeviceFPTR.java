package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.fiscal.ExpirationTimer;

import jpos.JposConst;
import jpos.JposException;

/**
 * USBCommDeviceFPTR, an extension to the USBCommDevice class for fiscal printers.
 * This class allows the writing of longer data, packed into 64-byte blocks.
 */
public final class USBCommDeviceFPTR extends USBCommDevice {

    public USBCommDeviceFPTR(String param, OSServiceConfiguration regEntries) throws JposException {
        super(param, regEntries);
    }

    /**
     * Extended method for writing byte data onto the USB serial port, in blocks of 64 Bytes.
     *
     * @param data    Byte array containing the data to be written. If this array is not long enough to include all data
     *                to be written, or if there is no data for this offset position, an exception is thrown.
     * @param offset  Starting offset within the array at which to start writing data.
     * @param bytes   Number of bytes to write
     * @param timeout Timeout value in milliseconds for writing each block.
     * @return true: data transmission successful
     * @throws JposException if writing a block timed out or failed
     */
    @Override
    public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException {
        boolean successfullyWritten = false;
        final int blockSize = 64;
        // Copy so that blocks are indexed from 0. For example, 150 bytes go out as 64, 64 and 22;
        // with 0 bytes one empty write is still made.
        byte[] buffer = new byte[bytes];
        System.arraycopy(data, offset, buffer, 0, bytes);

        // The timeout applies to each block, not to the whole write; the timer restarts for every
        // block.
        final ExpirationTimer writeTimer = new ExpirationTimer(timeout);

        int bufferOffset = 0;
        do {
            final int remainingBytes = buffer.length - bufferOffset;  // bytes remaining to be written
            final int bytesToBeWritten = (remainingBytes < blockSize) ? remainingBytes : blockSize;   // number of bytes to be written in current block

            /* Attempt to write a block, repeating as long as necessary so that a single failed attempt remains transparent.
             */
            writeTimer.start();
            // A block that times out is retried until the timer expires. Any other JposException
            // ends the write at once.
            do {
                try {
                    successfullyWritten = super.write(buffer, bufferOffset, bytesToBeWritten, timeout);
                    // The offset moves on only when super.write returns without an exception.
                    bufferOffset += bytesToBeWritten;
                } catch (final JposException jpe) {
                    if (jpe.getErrorCode() == JposConst.JPOS_E_TIMEOUT) {
                        // handle timeouts as write failures
                        successfullyWritten = false;
                    } else {
                        // if we got a JposException different than JPOS_E_TIMEOUT, we can't do anything anymore
                        throw jpe;
                    }
                }
            } while (!successfullyWritten && !writeTimer.expired());
            writeTimer.reset();
        } while (successfullyWritten && (bufferOffset < bytes));    // repeat with next block, as long as we have both successful writes AND bytes remaining to be written.

        // handle timeout
        if (!successfullyWritten) {
            // Reached when the last attempt for a block timed out; earlier blocks stay written.
            throw new JposException(JposConst.JPOS_E_TIMEOUT, "attempt writing on USB port timed out");
        }

        return true;
    }
}
