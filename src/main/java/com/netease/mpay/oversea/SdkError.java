/*
 * Immutable code and text; WebErrorException builds its message from both.
 */
package com.netease.mpay.oversea;

/** An error the SDK reports: its code and text. */
public class SdkError {
    public final int code;
    public final String text;

    public SdkError(int code, String text) {
        this.code = code;
        this.text = text;
    }
}
