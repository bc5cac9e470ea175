/*
 * A checked exception that carries a numeric recorder error code and puts that code in its
 * message.
 */
package com.netease.cc.error;

/** A capture that could not start, with the recorder's error code. */
public class CaptureInitException extends Exception {
    private final int errorCode;

    public CaptureInitException(int errorCode) {
        super("capture init error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
