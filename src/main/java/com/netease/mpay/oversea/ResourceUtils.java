/*
 * Reads strings from resources and provides the bridge names that WebViewEx accepts from a page.
 */
package com.netease.mpay.oversea;

import android.content.Context;

public class ResourceUtils {
    /** The calls a payment page may make through its bridge. */
    private static final String[] WEB_CALLBACKS = {"onReady", "postMsgToNative", "screenShot", "alert", "toast",
            "closeWindow", "saveToClipboard", "onError", "getSDKToken", "onSetSpwd", "onVerify", "onUserLogin",
            "onPNLogin", "openLinkInNativeBrowser", "saveMigrateCode"};

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static String[] getWebCallbacks() {
        // A copy, so callers can't change the shared list.
        return WEB_CALLBACKS.clone();
    }
}
