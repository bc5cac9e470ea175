/*
 * Opens a URL with a system VIEW intent, and tidies page titles for display.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class UrlUtils {
    public static void openInBrowser(Activity activity, String url) {
        try {
            // Any failure, such as no app that can handle the URL, is only logged, so the caller
            // is never told.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /** The page's title as shown: none while the page only has its address for a title. */
    public static String formatTitle(String title) {
        if (TextUtils.isEmpty(title) || title.startsWith("http://") || title.startsWith("https://")) {
            return "";
        }
        return title.trim();
    }
}
