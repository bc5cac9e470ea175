/*
 * A checked exception carrying only a message; WebErrorException adds the SDK error to it.
 */
package com.netease.mpay.oversea;

/** A payment that can't go on. */
public class PaymentException extends Exception {
    public PaymentException(String message) {
        super(message);
    }
}
