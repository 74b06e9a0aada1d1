/*
 * Passes a click to onThrottledClick only when more than intervalMillis have passed since the
 * previous click. With an interval of 500, clicks at 1000, 1300 and 1900 ms fire, are dropped and
 * fire, in that order.
 */
package com.ixtatia.dashcamng.android.util;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

    /**
     * Starts at 0, and uptime is normally far beyond the interval, so the first click goes
     * through.
     */
    private long lastClickTime;
    private long intervalMillis;

    public ThrottledClickListener(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    @Override
    public final void onClick(View v) { // final to disallow override
        long clickTime = SystemClock.uptimeMillis();
        long elapsed = clickTime - lastClickTime;
        // Every click restarts the interval, including throttled ones
        lastClickTime = clickTime;
        if (elapsed <= intervalMillis) {
            return;
        }
        onThrottledClick(v);
    }

    public abstract void onThrottledClick(View v);

}
