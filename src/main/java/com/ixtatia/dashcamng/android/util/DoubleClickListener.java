package com.ixtatia.dashcamng.android.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Wrapper class to support double-click.
 * Be wary of the side effects on single click.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public final void onClick(View v) { // final to disallow override
        long clickTime = SystemClock.uptimeMillis();
        long elapsed = clickTime - lastClickTime;
        lastClickTime = clickTime;
        // A click within 250 ms of the previous one fires. Every click resets the timestamp, so
        // rapid taps keep firing.
        if (elapsed <= 250L) {
            onDoubleClick(v);
        }
    }

    public abstract void onDoubleClick(View v);
}
