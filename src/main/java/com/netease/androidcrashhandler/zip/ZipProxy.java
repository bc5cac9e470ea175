/*
 * Sends crash report zips to the configured server with HTTP POST, one connection per zip. A zip
 * and its cfg side file are removed only after a 200 reply. Callers either name one zip in the
 * upload folder or let dispatch walk the list that ZipCore returns. Both paths go through upload,
 * which reads the cfg parameters, builds the query string, streams the file and checks the status.
 * Failures are logged and leave the files in place for a later attempt.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Uploads crash zips: each zip is POSTed to ConfigCore's upload address with the parameters of
 * its cfg in the query, and the zip and its cfg are deleted once the server took them (200).
 */
public class ZipProxy {
    private static final String TAG = "ZipProxy";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ZipProxy sZipProxy = new ZipProxy();

    public static ZipProxy getInstance() {
        return sZipProxy;
    }

    /** Uploads that zip of the upload folder. */
    public boolean sendZipToUpload(String zipName) {
        return upload(new File(InitProxy.getInstance().sUploadFilePath, zipName));
    }

    /** Uploads every zip that ZipCore.getSuitableZipFileList keeps. */
    public void dispatch() {
        // Each zip gets its own attempt. A failure is only logged and does not stop the loop.
        for (String zipPath : ZipCore.getSuitableZipFileList()) {
            upload(new File(zipPath));
        }
    }

    private boolean upload(File zip) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            JSONObject params = ZipCore.getCfgFileContent(zip.getAbsolutePath());
            // A missing cfg, or a null result from getCfgFileContent, leaves the query empty, so
            // the URL is the bare upload address.
            for (Iterator<String> keys = params == null ? null : params.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                // The first pair gets "?" and later pairs get "&". For example, {"a":"1","b":"x
                // y"} becomes "?a=1&b=x+y" after URL encoding.
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(key, "UTF-8"))
                        .append("=").append(URLEncoder.encode(params.optString(key), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(ConfigCore.getInstance().getmUploadUrl() + query).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/zip");
            // Try-with-resources closes the request body before getResponseCode reads the reply.
            // The file is copied in 8 KB chunks, so a large zip is never held in memory at once.
            try (InputStream in = new FileInputStream(zip); OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[8192];
                for (int len; (len = in.read(buf)) != -1; ) {
                    out.write(buf, 0, len);
                }
            }
            int code = conn.getResponseCode();
            LogUtils.i("trace", TAG + " [upload] " + zip.getName() + " code=" + code);
            // Any other status returns false with both files kept, so a later dispatch retries
            // them.
            if (code == HttpURLConnection.HTTP_OK) {
                zip.delete();
                // The cfg path is the zip's full path with CFG_FILE appended.
                new File(zip.getAbsolutePath() + ZipCore.CFG_FILE).delete();
                return true;
            }
        } catch (Exception e) {
            LogUtils.w("trace", TAG + " [upload] " + zip.getName() + " " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }
}
