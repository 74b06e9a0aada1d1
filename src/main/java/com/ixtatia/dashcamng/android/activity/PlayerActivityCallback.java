/*
 * Wraps PlayerActivity as a receiver callback, keeping a final public reference to it that the
 * constructor sets, and declares no methods of its own.
 */
package com.ixtatia.dashcamng.android.activity;

import com.ixtatia.dashcamng.android.receiver.NoOpReceiver;

public final class PlayerActivityCallback implements NoOpReceiver.ReceiverCallback {

    public final PlayerActivity playerActivity;

    public PlayerActivityCallback(final PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }
}
