/*
 * Wraps one ToastHelper per message and keeps a static reference to the most recently shown
 * instance, so a new toast can cancel the one before it.
 */
package com.ixtatia.dashcamng.android.dialog.toast;

import android.annotation.SuppressLint;
import android.app.Activity;

public class ToastManager {
    /**
     * Volatile so a write from one thread is seen by the next read on another.
     */
    private static volatile ToastManager current;
    private ToastHelper helper;

    private ToastManager(ToastHelper toast) {
        helper = toast;
    }

    @SuppressLint("ShowToast")
    public static ToastManager create(Activity activity, String message) {
        return new ToastManager(new ToastHelper(activity, message));
    }

    public void cancel() {
        helper.cancel();
    }

    public void show() {
        showReplacingPrevious(true);
    }

    /**
     * With false the previous toast keeps showing, yet this instance still becomes current, so the
     * next replacing show cancels only this one.
     */
    public void showReplacingPrevious(boolean cancelCurrent) {
        if (cancelCurrent && current != null) {
            current.cancel();
        }
        current = this;
        helper.show();
    }
}
