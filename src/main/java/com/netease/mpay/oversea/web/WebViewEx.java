/*
 * A WebView for SDK pages. registered() turns on JavaScript, forwards page loading and title
 * events to a WebViewExListener, and installs the bridge object. Bridge calls arrive off the UI
 * thread; invoke checks the name against the allowed list, then posts dispatch to the activity's
 * UI thread, which maps the name to a listener method. getConfig answers directly on the bridge
 * thread, with Config plus the session id.
 */
package com.netease.mpay.oversea.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * A WebView whose page talks to the SDK through the JavaScript object NMOJSBridgeNative:
 * invoke(name, arg) calls one of the registered callbacks on the UI thread, and getConfig()
 * gives the page the SDK's config and session as JSON.
 */
public class WebViewEx extends WebView {
    /**
     * The name under which the page finds the bridge object.
     */
    public static final String BRIDGE = "NMOJSBridgeNative";

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bridge object is visible only to pages loaded after this call, so call it before loading
     * the page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void registered(final Activity activity, String[] callbacks, final Config config, final String sessionId,
                           final WebViewExListener listener) {
        // Only names in callbacks pass invoke; others are ignored without notice.
        final List<String> allowed = Arrays.asList(callbacks);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The listener's return value decides whether the WebView loads the URL itself
                // (false) or leaves it to the listener (true).
                return listener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                listener.onProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceivedTitle(view, title);
            }
        });
        // WebView calls these methods on its own background thread, not on the UI thread.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String getConfig() throws JSONException {
                // Runs on the bridge thread and reads only final values captured when registered()
                // was called.
                return new JSONObject().put("landscape", config.landscape).put("version", config.version)
                        .put("gameId", config.gameId).put("flag", config.flag).put("sessionId", sessionId).toString();
            }

            @JavascriptInterface
            public void invoke(final String name, final String arg) {
                // Listener methods may touch views, so they are run on the UI thread.
                if (allowed.contains(name)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(listener, name, arg);
                        }
                    });
                }
            }
        }, BRIDGE);
    }

    /**
     * Runs on the UI thread. Names with no case fall through to default and are ignored.
     */
    private static void dispatch(WebViewExListener listener, String name, String arg) {
        switch (name) {
            case "onReady": listener.onReady(); break;
            case "postMsgToNative": listener.postMsgToNative(arg); break;
            case "screenShot": listener.screenShot(); break;
            case "alert": listener.alert(arg); break;
            case "toast": listener.toast(arg); break;
            case "closeWindow": listener.closeWindow(); break;
            case "saveToClipboard": listener.saveToClipboard(arg); break;
            case "getSDKToken": listener.getSDKToken(); break;
            case "onSetSpwd": listener.onSetSpwd(arg); break;
            case "onVerify": listener.onVerify(arg); break;
            case "onUserLogin": listener.onUserLogin(arg); break;
            case "onPNLogin": listener.onPNLogin(arg); break;
            case "openLinkInNativeBrowser": listener.openLinkInNativeBrowser(arg); break;
            case "saveMigrateCode": listener.saveMigrateCode(arg); break;
            // A malformed or null arg becomes an empty object, so the listener gets code 0 and an
            // empty message.
            case "onError":
                // arg is {"code": number, "msg": text}.
                JSONObject error = toJson(arg);
                listener.onError(error.optInt("code"), error.optString("msg"));
                break;
            default: break;
        }
    }

    private static JSONObject toJson(String arg) {
        try {
            return new JSONObject(arg);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }
}
