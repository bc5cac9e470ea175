/*
 * Builds a PaymentWebController with this activity and forwards creation, the back key and
 * destruction to it. The controller is created in onCreate, so the later callbacks depend on
 * onCreate having run.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.os.Bundle;

/** Hosts the payment web page: a PaymentWebController given the activity's callbacks. */
public class PaymentWebActivity extends Activity {
    private PaymentWebController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new PaymentWebController(this);
        controller.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The default back handling, which finishes the activity, runs only when the controller
        // did not consume the key.
        if (!controller.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down before the activity's own onDestroy.
        controller.onDestroy();
        super.onDestroy();
    }
}
