/*
 * The caller implements it, and TransmissionData.PaymentWebData holds it across the activity
 * launch.
 */
package com.netease.mpay.oversea;

/** Told how a payment ended, with the SDK's result code. */
public interface PaymentCallback {
    void onPaymentFinish(int code);
}
