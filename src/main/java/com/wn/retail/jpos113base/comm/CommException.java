package com.wn.retail.jpos113base.comm;

/**
 * Failure of a communication port, with the port layer's error code and the operating system's.
 */
public class CommException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final int nativeErrorCode;

    public CommException(String message, int errorCode, int nativeErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.nativeErrorCode = nativeErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNativeErrorCode() {
        return nativeErrorCode;
    }
}
