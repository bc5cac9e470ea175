/*
 * checkFileExist is false for null, empty or directory paths; ensureDir creates missing parents
 * and ignores mkdirs' result.
 */
package com.netease.cc.videoedit.ffmpeg;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {
    public static boolean checkFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static void ensureDir(String path) {
        new File(path).mkdirs();
    }
}
