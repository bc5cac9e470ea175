/*
 * Drops clicks that come within 500 ms of the last click that was let through; subclasses put
 * their work in onSafeClick.
 */
package com.netease.mpay.oversea;

import android.os.SystemClock;
import android.view.View;

/** A click listener that lets through one click per half second. */
public abstract class SafeClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 500;
    /**
     * Starting at minus the interval lets the first click through even just after boot, when
     * elapsedRealtime is small.
     */
    private long lastClick = -INTERVAL_MS;

    protected abstract void onSafeClick(View v);

    public View.OnClickListener create() {
        return this;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Clicks at 1000, 1300 and 1600 ms: 1000 passes, 1300 is dropped (300 < 500), and 1600
        // passes (600 after 1000). Dropped clicks don't restart the timer.
        if (now - lastClick >= INTERVAL_MS) {
            lastClick = now;
            onSafeClick(v);
        }
    }
}
