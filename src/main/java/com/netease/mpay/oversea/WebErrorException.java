/*
 * The message reads "code: text"; for example, code 3 with "timeout" gives "3: timeout".
 */
package com.netease.mpay.oversea;

/** A payment page that reported an error. */
public class WebErrorException extends PaymentException {
    public final SdkError error;

    public WebErrorException(SdkError error) {
        super(error.code + ": " + error.text);
        // Kept so that handlers can read the numeric code without parsing the message.
        this.error = error;
    }
}
