/*
 * Shows two on/off rows, one for audio recording and one for data recording, plus an apply button.
 * The values last saved in the setting preferences are the baseline, and the button is enabled
 * only while either row differs from it. Applying sends both choices to the camera as 0 or 1, then
 * asks the camera to save its settings. Only after both requests succeed are the preferences and
 * the baseline updated. On every resume after the first, the rows are reloaded from preferences;
 * when the app state is ready, the camera's audio recording status is queried first.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.view.View;
import android.widget.ProgressBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.RadioRow;

public class DataProtectionFragment extends BaseFragment {
    private final String tag = DataProtectionFragment.class.getSimpleName();
    private ProgressBar progressBar;
    /**
     * Stays true until initActions has done its own load, so onResume does not load a second time
     * on the first pass.
     */
    private boolean firstLoad = true;
    /**
     * Saved baseline that isModified compares the rows against. It is read from preferences on
     * load and copied from the rows after a successful save.
     */
    private boolean audioRecording;
    private boolean dataRecording;

    private ButtonRow applyButton;
    private RadioRow audioRecordingMenu, dataRecordingMenu;

    private SettingPreferences preferences;

    private void setupDataProtectionApplyButton() {
        applyButton = new ButtonRow(rootView, R.id.btn_apply_data_protection);
        applyButton.setLabelText(getLocalizedString(R.string.btn_apply));
        applyButton.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                saveDataProtection();
            }
        });
    }

    private void setupAudioRecordingMenu() {
        audioRecordingMenu = new RadioRow(rootView, R.id.menu_audio_recording, getContext());
        audioRecordingMenu.setTitle(getLocalizedString(R.string.data_protection_audio_recording));
        audioRecordingMenu.setGroupId(R.id.toggle_data_protection_audio);
        audioRecordingMenu.setCheckedListener(new RadioRow.OnCheckedListener() {
            @Override
            public void onChecked(boolean b) {
                // Any toggle re-evaluates the apply button, so the button is enabled only while
                // the rows differ from the saved baseline.
                updateApplyButton();
            }
        });
    }

    private void setupDataRecordingMenu() {
        dataRecordingMenu = new RadioRow(rootView, R.id.menu_data_recording, getContext());
        dataRecordingMenu.setTitle(getLocalizedString(R.string.data_protection_data_recording));
        dataRecordingMenu.setGroupId(R.id.toggle_data_protection_data);
        dataRecordingMenu.setCheckedListener(new RadioRow.OnCheckedListener() {
            @Override
            public void onChecked(boolean b) {
                updateApplyButton();
            }
        });
        // Only the data row is set here, from the value initActions read. The audio row first gets
        // its value when applySavedState runs.
        dataRecordingMenu.setChecked(dataRecording);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!firstLoad) {
            loadDataProtectionStatus();
        }
    }

    // Load settings, syncing with the camera first when the app state is ready
    private void loadDataProtectionStatus() {
        if (AppState.getInstance().isReady()) {
            dashCamClient.getAudioRecording(new DashCamClient.ActionCallback() {
                @Override
                public void onFailure() {
                    // Failure and success both fall back to the stored preferences. The rows
                    // therefore show the last saved values whatever the camera answers.
                    applySavedState();
                }

                @Override
                public void onSuccess() {
                    applySavedState();
                }
            });
        } else {
            applySavedState();
        }
    }

    private void applySavedState() {
        // Skips the update until setupAudioRecordingMenu has built the rows. initActions creates
        // the data row right after the audio row, so this one check covers both.
        if (audioRecordingMenu != null) {
            audioRecording = preferences.getBoolean("dp_audio_rec");
            dataRecording = preferences.getBoolean("dp_data_rec");
            audioRecordingMenu.setChecked(audioRecording);
            dataRecordingMenu.setChecked(dataRecording);
            updateApplyButton();
        }
    }

    /**
     * setMenusEnabled sets the button to the blanket state first. updateApplyButton then replaces
     * that state with the result of the modified check.
     */
    private void setControlsEnabled(boolean enable) {
        setMenusEnabled(enable);
        updateApplyButton();
    }

    private void updateApplyButton() {
        // The button is null while the two menus are being set up, because they get their
        // listeners before setupDataProtectionApplyButton runs.
        if (applyButton != null) {
            boolean modified = isModified();
            applyButton.setButtonEnabled(modified);
        }
    }

    private void setMenusEnabled(boolean enable) {
        audioRecordingMenu.setRowEnabled(enable);
        dataRecordingMenu.setRowEnabled(enable);
        applyButton.setButtonEnabled(enable);
    }

    @Override
    protected void initActions() {
        audioRecording = preferences.getBoolean("dp_audio_rec"); // Pull saved settings
        Logger.debugTagged(tag, "audioRecording : " + audioRecording, true);
        dataRecording = preferences.getBoolean("dp_data_rec");
        preferences.getBoolean("default_dp_audio_rec");
        preferences.getBoolean("default_dp_data_rec");

        // Toolbar
        getMainActivity().setToolbarTitle(getLocalizedString(R.string.setting_btn_txt_data_protection_title));

        setupAudioRecordingMenu();
        setupDataRecordingMenu();
        setupDataProtectionApplyButton();

        // Rows are editable only while the device state is ready. The load that follows recomputes
        // the button once the saved values are applied.
        setControlsEnabled(getMainActivity().getDeviceState().isReady());
        loadDataProtectionStatus();
        // Cleared only after the first load, so later onResume calls reload the status.
        firstLoad = false;
    }

    @Override
    protected void initValues() {
        // Must run before initActions, which reads preferences straight away.
        preferences = dashCamClient.getSettings();
    }

    @Override
    protected void initViews() {
        progressBar = rootView.findViewById(R.id.progress);
        getMainActivity().setBackButtonVisible(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_data_protection;
    }

    public void saveDataProtection() {
        // The progress bar stays visible until one of the error or success branches below hides
        // it.
        progressBar.setVisibility(View.VISIBLE);
        // Checked rows are sent as 1 and unchecked rows as 0. For example, audio on and data off
        // sends (1, 0).
        dashCamClient.setDpRecording((audioRecordingMenu.isOnChecked() ? 1 : 0), (dataRecordingMenu.isOnChecked() ? 1 : 0), new HttpHelper.ResponseCallback() {
            @Override
            public void onError(String data) {
                Logger.debugTagged(tag, "setMode error : " + data, true);
                ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String data) {
                Logger.debugTagged(tag, data, true);
                // The camera is asked to persist its settings only after setDpRecording has
                // succeeded.
                dashCamClient.saveSettings(new HttpHelper.ResponseCallback() {
                    @Override
                    public void onError(String data) {
                        Logger.debugTagged(tag, "setMode error : " + data, true);
                        ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(String data) {
                        // The baseline moves to the row values only after both requests succeed.
                        // On any error isModified stays true, so the user can retry.
                        audioRecording = audioRecordingMenu.isOnChecked();
                        dataRecording = dataRecordingMenu.isOnChecked();
                        preferences.putValue("dp_audio_rec", (audioRecording));
                        preferences.putValue("dp_data_rec", (dataRecording));
                        updateApplyButton();
                        ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success)).show();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    public boolean isModified() {
        // True when either row differs from its baseline. For example, saved audio on with the
        // audio row unchecked gives true.
        return (audioRecording != audioRecordingMenu.isOnChecked()) || (dataRecording != dataRecordingMenu.isOnChecked());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMainActivity().setBackButtonVisible(false);
    }
}
