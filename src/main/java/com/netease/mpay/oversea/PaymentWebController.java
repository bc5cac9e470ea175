/*
 * Runs a payment screen hosted in a WebViewEx. onCreate reads a PaymentWebData parcel from the
 * launching intent and ends early if it or its url is missing; otherwise it builds the views and
 * loads the url. As WebViewExListener, it answers page requests for dialogs, clipboard, the SDK
 * token, external links and closing, and several callbacks are left empty. Every way out,
 * including closeWindow, the back key, the title-bar icon and handled errors, goes through
 * finishPayment. initViews must run before initWebView, because it sets the content view both
 * depend on.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.mpay.oversea.ui.BasePresenter;
import com.netease.mpay.oversea.ui.KeyboardWatcher;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.DialogFactory;

public class PaymentWebController extends BasePresenter implements WebViewExListener {
    protected WebViewEx webView;
    protected ProgressBar progressBar;
    private TextView titleView;
    protected TransmissionData.PaymentWebData paymentData;
    protected SdkTokenInfo tokenInfo;
    protected KeyboardWatcher keyboardWatcher;

    public PaymentWebController(final Activity activity) {
        super(activity);
    }

    /**
     * Checks both paymentData and its callback for null, so it also works when onCreate failed to
     * read the intent. When a callback exists it reports 2003, and the activity is finished in
     * every case.
     */
    private void finishPayment() {
        if (null != paymentData) {
            PaymentCallback callback = paymentData.getCallback();
            if (null != callback) {
                callback.onPaymentFinish(2003);
            }
        }
        activity.finish();
    }

    /**
     * 通知webpage SDK 准备完成
     */
    @Override
    public final void onReady() {
        Logger.log("enter");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        try {
            // A missing "data" bundle makes getBundleExtra return null, and the resulting
            // exception is logged. paymentData then stays null for the check below.
            paymentData = intent.getBundleExtra("data").getParcelable("data");
        } catch (Exception e) {
            Logger.log(e);
        }
        if (null == paymentData || TextUtils.isEmpty(paymentData.url)) {
            finishPayment();
            return;
        }

        initViews();
        initWebView();
    }

    @Override
    public void postMsgToNative(String jsonStr) {

    }

    @Override
    public void screenShot() {

    }

    @Override
    public final void alert(String msg) {
        // alert adds a confirm-button label taken from resources, while toast shows only the
        // message.
        DialogFactory.INSTANCE.create(activity, msg, ResourceUtils.getString(activity, R.string.netease_mpay_oversea__confirm_sure), null).show();
    }

    @Override
    public final void toast(String msg) {
        DialogFactory.INSTANCE.create(activity, msg).show();
    }

    @Override
    public void closeWindow() {
        finishPayment();
    }

    @Override
    public void saveToClipboard(String str) {
        boolean isOk = ClipboardUtils.copyText(activity, str);
        // Sends the copy result back to the page as a JavaScript true or false literal.
        webView.loadUrl("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + isOk + ");");
    }

    @Override
    public void onError(int errorCode, String extraStr) {
        Logger.log("onError:\ncode:" + errorCode + "\nextraStr:" + extraStr);
        if (TextUtils.isEmpty(extraStr)) {
            // An empty message falls back to the login-error string resource.
            extraStr = ResourceUtils.getString(activity, R.string.netease_mpay_oversea__user_center_login_error);
        }

        SdkError error = new SdkError(errorCode, extraStr);
        // Only a PaymentException from throwError ends the payment here. Any other exception
        // propagates to the caller.
        try {
            throwError(error);
        } catch (PaymentException e) {
            finishPayment();
        }
    }

    @Override
    public void getSDKToken() {
        String sdkToken = "";
        // Falls back to an empty string when no token was built or the token is empty, so the page
        // still receives a setSdkToken call.
        if (tokenInfo != null && !TextUtils.isEmpty(tokenInfo.token)) {
            sdkToken = tokenInfo.token;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("javascript:NMOJSBridge.Common.setSdkToken(\"");
        builder.append(sdkToken);
        builder.append("\");");
        Logger.log("getSDKToken:" + builder.toString());
        webView.loadUrl(builder.toString());
    }

    @Override
    public void onSetSpwd(String extrData) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onVerify(String extrData) {
    }

    @Override
    public void onUserLogin(String extras) {
    }

    @Override
    public void onPNLogin(String extras) {
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the web history and ends the payment only when there is none. Returning
        // true marks the press as consumed either way.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishPayment();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The watcher is created only in landscape, in initWebView, hence the null check.
        if (keyboardWatcher != null) {
            keyboardWatcher.detach();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A URL that matches any runtime jump prefix is handed to an external app through
        // ACTION_VIEW, and true is returned. If starting that activity throws, false is returned
        // instead. Empty URLs and URLs with no matching prefix also return false.
        for (String prefix : SdkManager.getRuntime().getJumpUrlPrefixes()) {
            if (url.startsWith(prefix)) {
                Logger.log("jump to " + prefix);
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onProgress(int progress) {
        Logger.log("onProgress " + progress);
        if (progressBar == null) {
            return;
        }
        // At 80 or more the bar is hidden before the load completes. Below that it is shown again
        // if needed, e.g. a new load reporting 10 after the bar was hidden.
        if (progress >= 80) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void openLinkInNativeBrowser(String url) {
        UrlUtils.openInBrowser(activity, url);
    }

    @Override
    public void saveMigrateCode(String extrData) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logger.log("onReceivedTitle:" + title);
        // titleView is set in initViews, so this callback relies on initViews having run.
        titleView.setText(UrlUtils.formatTitle(title));
    }

    public void initWebView() {
        webView = activity.findViewById(R.id.netease_mpay_oversea__webview);

        boolean isLandscape = activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape);

        webView.registered(activity, ResourceUtils.getWebCallbacks(),
                new Config(isLandscape, "a3.8.0", SdkManager.getConfig().getGameId(), true), SdkManager.getRuntime().getSessionId(),
                this);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // paymentData and its url are non-empty here, because onCreate returns before initWebView
        // otherwise.
        webView.loadUrl(paymentData.url);

        // In landscape, focus returns to the WebView whenever the soft keyboard opens. onDestroy
        // detaches the watcher.
        if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            keyboardWatcher = KeyboardWatcher.attach(activity, new KeyboardWatcher.KeyboardListener() {
                @Override
                public void onKeyboardVisibilityChanged(boolean isOpen) {
                    if (isOpen && webView != null) {
                        webView.requestFocus();
                    }
                }
            });
        }
    }

    protected void onBackClicked() {
        finishPayment();
    }

    protected void initViews() {
        // The token built here is what getSDKToken later passes to the page.
        tokenInfo = new TokenInfoBuilder(activity, SdkManager.getConfig().getSessionId()).prepare().build();

        // setContentView must come before the findViewById calls here and in initWebView, or they
        // find no views.
        activity.setContentView(R.layout.netease_mpay_oversea__web_content_view);
        progressBar = activity.findViewById(R.id.netease_mpay_oversea__loading);
        titleView = activity.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        ImageView iconView = activity.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        // The title-bar icon routes through onBackClicked, so subclasses can change what it does;
        // by default it ends the payment.
        iconView.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                onBackClicked();
            }
        }.create());
        titleView.setText("");
    }

    public void throwError(SdkError error) throws PaymentException {
        // Always throws WebErrorException wrapping the given error. onError relies on this to
        // decide whether to finish the payment.
        throw new WebErrorException(error);
    }

}
