/*
 * Handles the first stage of a save, the setWifiAp request started by WifiFragment.saveSettings.
 * On success it asks the device to apply the settings and passes itself to WifiSettingsCallback,
 * which reaches the fragment and the chosen band through it.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.view.View;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.network.HttpHelper;

class WifiSaveCallback implements HttpHelper.ResponseCallback {
    final WifiFragment fragment;
    /**
     * This is the band index captured when the save began, not the dropdown's value when the reply
     * arrives.
     */
    final int selectedBand;

    WifiSaveCallback(WifiFragment fragment, int selectedBand) {
        this.fragment = fragment;
        this.selectedBand = selectedBand;
    }

    @Override
    public void onError(String error) {
        Logger.debugTagged(fragment.logTag, "setWifi error : " + error, true);
        ToastManager.create(fragment.getMainActivity(), fragment.getLocalizedString(R.string.save_failed)).show();
        fragment.progressBar.setVisibility(View.GONE);
        // The apply button stays off until the next edit runs validateInputs.
        fragment.setFormEnabled(true);
    }


    @Override
    public void onSuccess(String result) {
        Logger.debugTagged(fragment.logTag, result, true);
        fragment.dashCamClient.applyWifiSettings(new WifiSettingsCallback(this));
    }
}
