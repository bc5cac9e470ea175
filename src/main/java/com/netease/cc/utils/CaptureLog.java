/*
 * Level-filtered wrappers over android.util.Log shared by the recorder.
 */
package com.netease.cc.utils;

import android.util.Log;

/** The recorder's log; setLevel(n) keeps messages of level n and above (0 debug .. 3 error). */
public class CaptureLog {
    /**
     * volatile, so a level set on one thread takes effect for logging on the others. For example,
     * setLevel(2) keeps warn and error.
     */
    private static volatile int level = 0;

    public static void setLevel(int minLevel) {
        level = minLevel;
    }

    public static void debug(String tag, String msg) {
        if (level <= 0) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (level <= 1) Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        if (level <= 2) Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        // Error messages are logged at every level.
        Log.e(tag, msg);
    }
}
