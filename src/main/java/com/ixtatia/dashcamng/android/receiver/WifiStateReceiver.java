/*
 * Turns Wi-Fi network state broadcasts into one of four listener callbacks. It picks the callback
 * from whether the network is connected and from the shared AppState status and state bytes. Only
 * NETWORK_STATE_CHANGED_ACTION is acted on; other actions are logged and dropped.
 */
package com.ixtatia.dashcamng.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.Logger;

public class WifiStateReceiver extends BroadcastReceiver {

    public WifiStateReceiver() {
    }
    public interface Listener {
        void onReady();
        void onConnected();
        void onConnectedOther();
        void onDisconnected();


    }

    /**
     * Optional; every callback is skipped while it is null, so events arriving before setListener
     * are lost.
     */
    private  WifiStateReceiver.Listener listener;

    public void setListener(WifiStateReceiver.Listener listener) {
        this.listener = listener;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        Logger.errorIf(">>>>>>>>>>>>> registerActionReceiver : android.net.wifi.STATE_CHANGE", true);
        switch (intent.getAction()) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                Logger.errorIf("BroadcastFilter.ACTION_WIFI_STATE_CHANGE", true);
                NetworkInfo networkInfo =  intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // With status 1, a connection gives onConnected. A disconnection gives
                // onDisconnected when state is 0, onReady when state is 2, and nothing for any
                // other state.
                if(AppState.getInstance().getStatus() == 1) {
                    if(networkInfo.isConnected()) {
                        if(listener != null) {
                            listener.onConnected();
                        }

                    } else {
                        if(AppState.getInstance().getState() == 0) {
                            if(listener != null) {
                                listener.onDisconnected();
                            }

                        } else if(AppState.getInstance().getState() == 2) {
                            if(listener != null) {
                                listener.onReady();
                            }
                        }
                    }
                } else {
                    // With any other status, a connected network gives onConnectedOther, and a
                    // missing or disconnected one gives onReady.
                    if( networkInfo != null && networkInfo.isConnected()) {
                        if(listener != null) {
                            listener.onConnectedOther();
                        }

                    } else {
                        if(listener != null) {
                            listener.onReady();
                        }
                    }
                }
                break;
        }


    }
}
