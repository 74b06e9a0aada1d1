/*
 * Acts as a one-shot network callback. requestNetwork registers this object for either a cellular
 * network with internet capability or any Wi-Fi network. The first onAvailable binds the whole
 * process to that network, so later sockets go through it, then calls the listener and unregisters
 * itself. The ConnectivityManager is static, so each create overwrites the one used by every
 * instance.
 */
package com.ixtatia.dashcamng.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import com.ixtatia.dashcamng.android.util.Logger;

public class NetworkHelper extends ConnectivityManager.NetworkCallback {
    private static ConnectivityManager connectivityManager;
    /**
     * Result of the bind call; it is only logged and never read elsewhere.
     */
    private boolean connected;
    private NetworkListener callback;

    /**
     * Told once binding to the first available network was tried, and also when the Wi-Fi
     * registration fails, so the caller goes on either way.
     */
    public interface NetworkListener {
        void onNetworkAvailable();
    }

    private NetworkHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkHelper create(Context context) {
        return new NetworkHelper(context);
    }

    /**
     * Any transport other than cellular or Wi-Fi registers nothing and never calls the listener.
     */
    public void requestNetwork(int transport, NetworkListener callback) {
        this.callback = callback;

        // 지정된 전송 매개변수와 일치하는 요청된 특성을 가진 네트워크를 기다리는 요청을 설정합니다.
        if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(transport)
                    .build();
            connectivityManager.registerNetworkCallback(request, this);
        } else if (transport == NetworkCapabilities.TRANSPORT_WIFI) {
            // Only the transport is required here, not internet capability as in the cellular
            // branch.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(transport)
                    .build();

            try {
                connectivityManager.registerNetworkCallback(request, this);
            } catch (Exception e) {
                if (callback != null) {
                    callback.onNetworkAvailable();
                }
            }
        }
    }

    /**
     * Unregistering in finally makes this fire once; binding to a later network needs a new
     * requestNetwork call.
     */
    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        try {
            // 1. setProcessDefaultNetwork 메소드를 사용할 수 있는 안드로이드 SDK 버전 아래인지 체크합니다.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below API 23 the static setProcessDefaultNetwork is used, from API 23
                // bindProcessToNetwork; both return whether the bind took effect.
                connected = ConnectivityManager.setProcessDefaultNetwork(network);
            } else {
                // for other SDK Versions (Marshmallow and above) where the function is not deprecated
                connected = connectivityManager.bindProcessToNetwork(network);
            }

            Logger.debugTagged("MultiNetworkHelper", "isConnected : " + connected, true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // An IllegalStateException is logged only, and the finally block still notifies the
            // listener.
            Logger.errorTagged("MultiNetworkHelper", "ConnectivityManager.NetworkCallback.onAvailable: " + e.getMessage(), true);
        } finally {
            // Called whether or not the bind succeeded, so the listener cannot tell the outcome
            // from this call.
            if (callback != null) {
                callback.onNetworkAvailable();
            }
            try {
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
