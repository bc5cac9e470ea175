/*
 * Gets the page's loading events and the calls the page makes through its bridge, all on the UI
 * thread. Bridge arguments are the page's raw strings.
 */
package com.netease.mpay.oversea.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

/** What a WebViewEx hands on: the page's loading, and the calls the page makes through its bridge. */
public interface WebViewExListener {
    void onReady();
    void postMsgToNative(String jsonStr);
    void screenShot();
    void alert(String msg);
    void toast(String msg);
    void closeWindow();
    void saveToClipboard(String str);
    /**
     * Code and message come from the page's JSON; they are 0 and "" when missing.
     */
    void onError(int errorCode, String extraStr);
    void getSDKToken();
    void onSetSpwd(String extrData);
    void onVerify(String extrData);
    void onUserLogin(String extras);
    void onPNLogin(String extras);
    void openLinkInNativeBrowser(String url);
    void saveMigrateCode(String extrData);
    /**
     * The progress value that WebChromeClient reports, from 0 to 100.
     */
    void onProgress(int progress);
    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    /**
     * Return true to stop the WebView from loading the URL itself.
     */
    boolean shouldOverrideUrlLoading(WebView webView, String url);
    void onPageStarted(WebView view, String url, Bitmap favicon);
    void onPageFinished(WebView view, String url);
    void onReceivedTitle(WebView view, String title);
}
