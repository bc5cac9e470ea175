/*
 * init must run before the two static paths are read; until then both are null.
 */
package com.netease.androidcrashhandler.init;

import android.content.Context;

import java.io.File;

/**
 * The crash hunter's folders: the app's files folder, and the upload folder where crash files
 * wait until they are zipped and uploaded.
 */
public class InitProxy {
    private static final InitProxy sInitProxy = new InitProxy();
    public static String sFilesDir;
    public static String sUploadFilePath;

    public static InitProxy getInstance() {
        return sInitProxy;
    }

    public void init(Context context) {
        sFilesDir = context.getFilesDir().getAbsolutePath();
        File uploadDir = new File(sFilesDir, "crashhunter");
        // mkdirs does nothing when the folder already exists, so init can run again.
        uploadDir.mkdirs();
        sUploadFilePath = uploadDir.getAbsolutePath();
    }
}
