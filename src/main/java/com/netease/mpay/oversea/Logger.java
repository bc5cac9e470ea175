/*
 * Sends messages at debug level, and throwables at warning level with their stack trace, under one
 * tag.
 */
package com.netease.mpay.oversea;

import android.util.Log;

public class Logger {
    private static final String TAG = "mpay";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(Throwable t) {
        Log.w(TAG, t);
    }
}
