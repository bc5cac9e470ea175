/*
 * Holds the activity that forwards lifecycle calls to it. onDestroy does nothing by default, and
 * onBackPressed returns false, so the activity handles the back key unless a subclass overrides
 * it.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.os.Bundle;

/** The logic of one SDK screen, driven by the activity that shows it. */
public abstract class BasePresenter {
    protected final Activity activity;

    public BasePresenter(Activity activity) {
        this.activity = activity;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public void onDestroy() {
    }

    /** True when the presenter handled the back key. */
    public boolean onBackPressed() {
        return false;
    }
}
