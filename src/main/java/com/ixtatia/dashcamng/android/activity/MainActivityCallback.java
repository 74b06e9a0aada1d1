/*
 * Wraps MainActivity as a receiver callback, keeping a final public reference to it that the
 * constructor sets, and declares no methods of its own.
 */
package com.ixtatia.dashcamng.android.activity;

import com.ixtatia.dashcamng.android.receiver.NoOpReceiver;

public final class MainActivityCallback implements NoOpReceiver.ReceiverCallback {

    public final MainActivity mainActivity;

    public MainActivityCallback(final MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
