/*
 * A single enum instance; both methods only build dialogs, and the caller shows them.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The SDK's dialogs: a plain message, or a message with one button. */
public enum DialogFactory {
    INSTANCE;

    /**
     * Cancelable and has no buttons, so the user dismisses it with back or a tap outside.
     */
    public AlertDialog create(Activity activity, String msg) {
        return new AlertDialog.Builder(activity).setMessage(msg).setCancelable(true).create();
    }

    /**
     * Not cancelable, so only the button closes it.
     */
    public AlertDialog create(Activity activity, String msg, String buttonText, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(buttonText, listener).create();
    }
}
