/*
 * Broadcast receiver that ignores every broadcast; setListener accepts a callback but keeps
 * nothing, so no callback is invoked.
 */
package com.ixtatia.dashcamng.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoOpReceiver extends BroadcastReceiver {

    public NoOpReceiver() {
    }
    public interface ReceiverCallback {
    }

    public void setListener(ReceiverCallback callback) {
        return;
    }
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
