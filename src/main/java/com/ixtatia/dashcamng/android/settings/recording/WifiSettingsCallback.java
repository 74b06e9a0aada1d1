/*
 * Handles the second stage of a save, the device's reply to applyWifiSettings. On error it undoes
 * the busy state the same way WifiSaveCallback does. On success it makes the submitted SSID,
 * password and band the fragment's new baseline and persists them, then shows a reboot notice,
 * hides progress, updates the Wi-Fi status display and tries to leave the screen.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.view.View;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.network.HttpHelper;

class WifiSettingsCallback implements HttpHelper.ResponseCallback {
    final WifiSaveCallback saveCallback;

    WifiSettingsCallback(WifiSaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    @Override
    public void onError(String error) {
        Logger.debugTagged(saveCallback.fragment.logTag, "setWifi error : " + error, true);
        ToastManager.create(saveCallback.fragment.getMainActivity(), saveCallback.fragment.getLocalizedString(R.string.save_failed)).show();
        saveCallback.fragment.progressBar.setVisibility(View.GONE);
        saveCallback.fragment.setFormEnabled(true);
    }

    @Override
    public void onSuccess(String result) {
        // Values are read from the fields now, so edits made during the request would be recorded;
        // the form is disabled while the request runs, which prevents that.
        saveCallback.fragment.savedSsid = saveCallback.fragment.ssidField.getText().toString();
        saveCallback.fragment.savedPassword = saveCallback.fragment.passwordField.getText().toString();
        saveCallback.fragment.savedBand = saveCallback.selectedBand;
        // only a placeholder of the password's length is stored
        StringBuilder passwordLength = new StringBuilder();
        // For example, a 12-character password is stored as twelve 'a' characters, which
        // initValues later shows when the device is not ready.
        for (int i = 0; i < saveCallback.fragment.savedPassword.length(); i++) {
            passwordLength.append("a");
        }
        saveCallback.fragment.wifiPreferences.putValue("wifi_ap_ssid", saveCallback.fragment.savedSsid);
        saveCallback.fragment.wifiPreferences.putValue("wifi_ap_password_length", passwordLength.toString());
        saveCallback.fragment.wifiPreferences.putValue("wifi_ap_band", saveCallback.fragment.savedBand);
        // The baseline now matches the fields, so this turns the apply button off.
        saveCallback.fragment.updateApplyButtonState();
        ToastManager.create(saveCallback.fragment.getMainActivity(), saveCallback.fragment.getLocalizedString(R.string.save_success_reboot)).show();
        saveCallback.fragment.progressBar.setVisibility(View.GONE);
        saveCallback.fragment.getMainActivity().showWifiStatus(false);
        // The fragment leaves the screen only if the navigator allows it; otherwise the screen
        // stays with the form still disabled.
        saveCallback.fragment.navigator.popIfUnlocked();
    }
}
