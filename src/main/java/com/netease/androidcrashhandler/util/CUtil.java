/*
 * Static file helpers. Whole-file reads go through read and come back as "" on any I/O failure;
 * writes go through str2File, which creates the folder and overwrites the file. addInfoToDiFile
 * combines the two to read, change and rewrite one JSON key. No state is kept between calls.
 */
package com.netease.androidcrashhandler.util;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CUtil {
    private static final String TAG = "CUtil";

    /** Sets key to value in the JSON object that the di file holds, creating the file if needed. */
    public static void addInfoToDiFile(String dir, String fileName, String key, String value) {
        // A missing or empty file yields "", so a fresh object is started and the file is created.
        // Example: {"a":"1"} with key b and value 2 becomes {"a":"1","b":"2"}, and an existing key
        // is replaced. Text that isn't a JSON object is logged and leaves the file as it was.
        String content = file2Str(dir + File.separator + fileName);
        try {
            JSONObject di = TextUtils.isEmpty(content) ? new JSONObject() : new JSONObject(content);
            di.put(key, value);
            str2File(di.toString(), dir, fileName);
        } catch (JSONException e) {
            LogUtils.w("trace", TAG + " [addInfoToDiFile] " + e);
        }
    }

    /** The file's text, or "" when it can't be read. */
    public static String file2Str(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean copy(String from, String to) {
        // The target is created or overwritten; copy returns false on any I/O failure, including a
        // missing source.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            LogUtils.i("trace", TAG + " [copy] " + e);
            return false;
        }
    }

    /** The asset's text, or "" when there is no such asset. */
    public static String getAssetFileContent(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return read(in);
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean str2File(String content, String dir, String name) {
        // Creates missing parent folders first, so a nested dir works on the first write.
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtils.i("trace", TAG + " [str2File] " + e);
            return false;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int len; (len = in.read(buf)) != -1; ) {
            out.write(buf, 0, len);
        }
        // Decoding once at the end keeps a multi-byte UTF-8 character that is split across two 8
        // KB chunks intact.
        return out.toString("UTF-8");
    }
}
