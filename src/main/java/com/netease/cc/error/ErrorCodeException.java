/*
 * Checked throwable type whose constructor takes an integer error code.
 */
package com.netease.cc.error;

public class ErrorCodeException extends Throwable {

    public ErrorCodeException(int code) {
    }
}
