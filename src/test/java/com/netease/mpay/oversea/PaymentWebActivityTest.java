/*
 * Drives PaymentWebActivity under Robolectric. Each test builds the activity from an Intent
 * carrying a TransmissionData.PaymentWebData whose finish callback records codes into finished.
 * The test then plays the page's part in one of three ways: calling the JavaScript bridge object
 * reflectively, invoking the WebView's chrome and view clients directly, or pressing back. signIn
 * must run first, so that getSDKToken has a token to return and the jump-prefix list holds the
 * scheme to intercept. Assertions read the WebView's last loaded URL, dialogs, the clipboard, the
 * progress bar and the finishing state.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.KeyboardWatcher;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.WebViewEx;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentWebActivityTest {
    /**
     * Holds the codes handed to the finish callback, in order. It must stay empty while the
     * activity lives and gain 2003 each time the payment ends.
     */
    private final List<Integer> finished = new ArrayList<>();

    @Before
    public void signIn() {
        // The token is stored under the configured session id, and thePageBridgeReachesTheSdk
        // expects exactly "tok" back.
        SdkManager.getRuntime().tokens.put(SdkManager.getConfig().getSessionId(), "tok");
        SdkManager.getRuntime().jumpUrlPrefixes.add("weixin://");
    }

    private PaymentWebActivity open(String url) {
        Bundle data = new Bundle();
        // The payload is nested: the Intent extra "data" is a Bundle whose own "data" entry is the
        // parcelable, and finished::add receives the end code.
        data.putParcelable("data", new TransmissionData.PaymentWebData(url, finished::add));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebActivity.class).putExtra("data", data);
        // setup() runs create, start, resume and visible, so the page load has already been
        // requested when this returns.
        return Robolectric.buildActivity(PaymentWebActivity.class, intent).setup().get();
    }

    private static WebViewEx webView(PaymentWebActivity activity) {
        return activity.findViewById(R.id.netease_mpay_oversea__webview);
    }

    /** The page calling the SDK through its bridge. */
    private static void page(PaymentWebActivity activity, String name, String arg) throws Exception {
        // Robolectric's shadow keeps each object registered with addJavascriptInterface, so the
        // bridge can be fetched by its registered name and called as the page would call it.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface(WebViewEx.BRIDGE);
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        invoke.setAccessible(true);
        invoke.invoke(bridge, name, arg);
        // Idling the main looper runs whatever the bridge posted to the UI thread, so its effects
        // are visible before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastJs(PaymentWebActivity activity) {
        // Page loads and injected javascript: calls both go through loadUrl, so the last loaded
        // URL doubles as the last script sent to the page.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void opensThePaymentPage() {
        PaymentWebActivity activity = open("https://127.0.0.1/pay");
        assertEquals("https://127.0.0.1/pay", lastJs(activity));
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.netease_mpay_oversea__title_bar_back).isShown());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheKeyboardIsWatchedUntilDestroy() throws Exception {
        Bundle data = new Bundle();
        data.putParcelable("data", new TransmissionData.PaymentWebData("https://127.0.0.1/pay", finished::add));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebActivity.class).putExtra("data", data);
        ActivityController<PaymentWebActivity> controller = Robolectric.buildActivity(PaymentWebActivity.class, intent).setup();
        Object bridge = shadowOf(webView(controller.get())).getJavascriptInterface(WebViewEx.BRIDGE);
        Method getConfig = bridge.getClass().getMethod("getConfig");
        getConfig.setAccessible(true);
        assertTrue(new JSONObject((String) getConfig.invoke(bridge)).getBoolean("landscape"));

        ViewTreeObserver window = controller.get().getWindow().getDecorView().getViewTreeObserver();
        assertTrue(watchesTheKeyboard(window));
        // Destroying through the lifecycle must remove the KeyboardWatcher without calling the
        // finish callback.
        controller.pause().stop().destroy();
        assertFalse(watchesTheKeyboard(window));
        assertTrue(finished.isEmpty());
    }

    /** Whether a KeyboardWatcher is among the window's global layout listeners. */
    private static boolean watchesTheKeyboard(ViewTreeObserver window) {
        // mOnGlobalLayoutListeners stays null until a global layout listener is first added, which
        // is why it is null-checked.
        Object listeners = ReflectionHelpers.getField(window, "mOnGlobalLayoutListeners");
        return listeners != null && ReflectionHelpers.<List<?>>getField(listeners, "mData").stream()
                .anyMatch(listener -> listener instanceof KeyboardWatcher);
    }

    @Test
    public void withoutAUrlThePaymentFinishesAtOnce() {
        // An empty URL ends the payment during setup with the single code 2003.
        PaymentWebActivity activity = open("");
        assertEquals(List.of(2003), finished);
        assertTrue(activity.isFinishing());
        // An Intent with no data extra at all must also finish, but no callback exists in that
        // case, so finished is not checked again.
        Intent bare = new Intent(RuntimeEnvironment.getApplication(), PaymentWebActivity.class);
        assertTrue(Robolectric.buildActivity(PaymentWebActivity.class, bare).setup().get().isFinishing());
    }

    @Test
    public void thePageBridgeReachesTheSdk() throws Exception {
        PaymentWebActivity activity = open("https://127.0.0.1/pay");

        page(activity, "getSDKToken", null);
        assertEquals("javascript:NMOJSBridge.Common.setSdkToken(\"tok\");", lastJs(activity));
        page(activity, "saveToClipboard", "code-1");
        // A successful copy is reported to the page with true, and the text lands as the
        // clipboard's first item.
        assertEquals("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(true);", lastJs(activity));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        page(activity, "alert", "careful");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("careful", shadowOf(alert).getMessage());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        page(activity, "toast", "done");
        // toast is also shown through an AlertDialog, so the latest dialog's message is what gets
        // checked.
        assertEquals("done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // An unknown callback name must be ignored without throwing or finishing, which finished
        // still being empty confirms below.
        page(activity, "notACallback", "x");

        ShadowWebView web = shadowOf(webView(activity));
        ProgressBar progress = activity.findViewById(R.id.netease_mpay_oversea__loading);
        // At 40 the bar is visible with that progress, and at 80 it is hidden, so the hide
        // threshold lies above 40 and at most 80.
        web.getWebChromeClient().onProgressChanged(webView(activity), 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        web.getWebChromeClient().onProgressChanged(webView(activity), 80);
        assertEquals(View.GONE, progress.getVisibility());
        web.getWebChromeClient().onReceivedTitle(webView(activity), "Pay");
        assertEquals("Pay", ((TextView) activity.findViewById(R.id.netease_mpay_oversea__title_bar_title)).getText().toString());

        // A URL with the registered prefix is consumed (true) and started as an activity whose
        // data is that URL. An ordinary https URL returns false, so the WebView loads it itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), "weixin://pay?x=1"));
        assertEquals("weixin://pay?x=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView(activity), "https://127.0.0.1/next"));
        assertTrue(finished.isEmpty());

        // The payload carries code 5, yet the callback still receives 2003.
        page(activity, "onError", "{\"code\":5}");
        assertEquals(List.of(2003), finished);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenFinishes() throws Exception {
        PaymentWebActivity activity = open("https://127.0.0.1/pay");
        // With history, back calls goBack once and keeps the activity open. Without history, the
        // same key finishes it.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        PaymentWebActivity second = open("https://127.0.0.1/pay");
        second.findViewById(R.id.netease_mpay_oversea__title_bar_back).performClick();
        assertTrue(second.isFinishing());
        PaymentWebActivity third = open("https://127.0.0.1/pay");
        page(third, "closeWindow", null);
        assertTrue(third.isFinishing());
        // Each of the three exits (back with no history, the title bar back button, and the page's
        // closeWindow) reports 2003 exactly once.
        assertEquals(List.of(2003, 2003, 2003), finished);
    }
}
