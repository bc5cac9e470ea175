/*
 * Both public lookups go through exits, which lists this app's recorded exits for one reason, and
 * saveTrace, which streams an exit's trace into a file named after its timestamp. Below API 30, or
 * with a null context, the list is empty, so both return "". They also return "" when nothing
 * matches or copying fails.
 */
package com.netease.androidcrashhandler;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds what the system kept of the previous session's ANRs and native crashes (API 30 on) and
 * copies it into the upload folder, so that it joins the crash report.
 */
public class AndroidCrashHandler {
    private static final String TAG = "AndroidCrashHandler";
    private static final AndroidCrashHandler sHandler = new AndroidCrashHandler();

    public static AndroidCrashHandler getInstance() {
        return sHandler;
    }

    /** The index-th newest ANR's traces, copied into dir; returns the file name, or "". */
    public String getLastTimeAnrFile(Context context, String dir, int index) {
        List<ApplicationExitInfo> anrs = exits(context, ApplicationExitInfo.REASON_ANR);
        // Index 0 is the newest ANR; an index past the end of the list returns "" without touching
        // dir.
        return index < anrs.size() ? saveTrace(anrs.get(index), dir, "anr_", ".trace") : "";
    }

    /**
     * The tombstone of the newest native crash that ended with signal (any signal when 0) at or
     * after crashTime, copied into dir; returns the file name, or "".
     */
    public String getLastTimeCrashTombstone(Context context, String dir, int signal, long crashTime) {
        for (ApplicationExitInfo info : exits(context, ApplicationExitInfo.REASON_CRASH_NATIVE)) {
            // The list is newest first, so the first match wins; a match whose trace can't be
            // saved returns "" without trying older crashes. E.g. signal 11 skips exits with
            // status 6.
            if ((signal == 0 || info.getStatus() == signal) && info.getTimestamp() >= crashTime) {
                return saveTrace(info, dir, "tombstone_", "");
            }
        }
        return "";
    }

    /** This app's exits for that reason, newest first. */
    private List<ApplicationExitInfo> exits(Context context, int reason) {
        List<ApplicationExitInfo> result = new ArrayList<>();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return result;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null package means the caller's own, pid 0 means all processes, and max 0 means every
        // record the system kept.
        for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(null, 0, 0)) {
            if (info.getReason() == reason) {
                result.add(info);
            }
        }
        return result;
    }

    private String saveTrace(ApplicationExitInfo info, String dir, String prefix, String suffix) {
        // Example: prefix "anr_", timestamp 12345 and suffix ".trace" give "anr_12345.trace".
        String name = prefix + info.getTimestamp() + suffix;
        // No file is opened when there is no trace, and try-with-resources skips closing a null
        // resource.
        try (InputStream in = info.getTraceInputStream();
             OutputStream out = in == null ? null : new FileOutputStream(new File(dir, name))) {
            if (in == null) {
                return "";
            }
            byte[] buf = new byte[8192];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            return name;
        } catch (Exception e) {
            LogUtils.w("trace", TAG + " [saveTrace] " + e);
            return "";
        }
    }
}
