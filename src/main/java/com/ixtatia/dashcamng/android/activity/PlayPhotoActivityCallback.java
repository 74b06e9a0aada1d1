/*
 * Wraps PlayPhotoActivity as a receiver callback, keeping a final public reference to it that the
 * constructor sets, and declares no methods of its own.
 */
package com.ixtatia.dashcamng.android.activity;

import com.ixtatia.dashcamng.android.receiver.NoOpReceiver;

public final class PlayPhotoActivityCallback implements NoOpReceiver.ReceiverCallback {

    public final PlayPhotoActivity playPhotoActivity;

    public PlayPhotoActivityCallback(final PlayPhotoActivity playPhotoActivity) {
        this.playPhotoActivity = playPhotoActivity;
    }
}
