/*
 * Holds process-wide session values in one lazily created instance: a ready flag and two byte
 * codes, state and status, which WifiStateReceiver reads to pick its callback. The setters for
 * state and status log each new value.
 */
package com.ixtatia.dashcamng.android.session;

import com.ixtatia.dashcamng.android.util.Logger;

public class AppState {

    private static AppState instance = null;
    private byte state = 0;
    private byte status = 0;

    private boolean ready = false;

    private AppState() {
    }

    /**
     * The instance is built on the first call and reused afterwards.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }

        return instance;
    }

    public byte getState() {
        return state;
    }

    public byte getStatus() {
        return status;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setState(byte state) {
        Logger.debugTagged("app", "state : " + state, true);
        this.state = state;
    }

    public void setStatus(byte status) {
        Logger.debugTagged("app", "setStatus : " + status, true);
        this.status = status;
    }
}
