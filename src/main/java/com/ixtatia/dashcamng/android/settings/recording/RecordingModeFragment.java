/*
 * Edits six recording options: driving mode, parking mode, channel, driving G-sensor level,
 * parking G-sensor level and radar level. loadSettings reads stored ints into fields that act as
 * the saved baseline, and the setup methods build dropdown rows from those fields. refreshMenus
 * and the enable helpers then apply dependency rules: race driving mode (index 1) fixes the
 * channel and turns the driving G-sensor off, and parking mode decides whether the parking
 * G-sensor and radar rows are usable. isModified compares the rows with the baseline to gate the
 * apply button. saveRecordingMode sends every value, asks the camera to save, then updates the
 * baseline and preferences, and leaves the screen with a reboot notice when driving mode or
 * channel changed.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.DropdownRow;

public class RecordingModeFragment extends BaseFragment {
    private final String tag = RecordingModeFragment.class.getSimpleName();
    /**
     * Saved baseline. drivingMode, parkingMode and channel are option indexes. drivingGsensorLevel
     * indexes a label array whose first entry is off. parkingGsensorLevel and radarLevel use 0 for
     * off and option index + 1 otherwise.
     */
    private int drivingMode;
    private int parkingMode;
    private int channel;
    private int drivingGsensorLevel;
    private int parkingGsensorLevel;
    private int radarLevel;
    /**
     * The option labels are kept as fields because onParkingModeChanged, onDrivingModeChanged and
     * refreshMenus pick values from them after setup.
     */
    private String[] drivingGsensorOptions;
    private String[] parkingGsensorOptions;
    private String[] radarOptions;
    private String[] channelOptions;
    private SettingPreferences preferences;
    private ProgressBar progressBar;
    private ButtonRow applyButton;
    private DropdownRow drivingModeMenu, parkingModeMenu, channelMenu, drivingGsensorMenu, parkingGsensorMenu, radarMenu;

    private void setupDrivingModeMenu() {
        String[] drivingModeOptions = new String[]{getLocalizedString(R.string.driving_mode_standard), getLocalizedString(R.string.driving_mode_race), getLocalizedString(R.string.driving_mode_only_gsensor)};
        drivingModeMenu = new DropdownRow(rootView, R.id.menu_driving_mode, getContext());
        drivingModeMenu.setTitle(getLocalizedString(R.string.recording_setting_driving));
        drivingModeMenu.setListId(R.id.recycler_view_driving_menu);
        drivingModeMenu.setDividerVisible(false);
        drivingModeMenu.setToggleListener();
        // The stored mode indexes the three labels directly, so it must be 0, 1 or 2.
        drivingModeMenu.setValue(drivingModeOptions[drivingMode]);
        drivingModeMenu.setOptions(getMainActivity(), drivingModeOptions, new DropdownRow.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                // Only index 1 counts as race mode. Choosing it forces the driving G-sensor to off
                // and the channel to the second option; any other choice restores the first
                // channel option and the fourth driving G-sensor label.
                onDrivingModeChanged(position == 1);
                updateApplyButton();
            }
        });
    }

    private void setupParkingModeMenu() {
        String[] parkingModeOptions = {getLocalizedString(R.string.setting_off), getLocalizedString(R.string.parking_mode_radar_gsensor), getLocalizedString(R.string.parking_mode_only_gsensor), getLocalizedString(R.string.parking_mode_motion_gsensor)};
        parkingModeMenu = new DropdownRow(rootView, R.id.menu_parking_mode, getContext());
        parkingModeMenu.setTitle(getLocalizedString(R.string.recording_setting_parking));
        parkingModeMenu.setListId(R.id.recycler_view_parking_menu);
        parkingModeMenu.setToggleListener();
        parkingModeMenu.setOptions(getMainActivity(), parkingModeOptions, new DropdownRow.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                onParkingModeChanged(position);
                updateApplyButton();
            }
        });
        // The stored parking mode must be 0 to 3, since it indexes the four labels. Unlike the
        // driving row, this value is set after the options.
        parkingModeMenu.setValue(parkingModeOptions[parkingMode]);
    }

    private void setupRadarMenu() {
        // The level 3 label is derived from the level 5 string
        radarOptions = new String[]{getLocalizedString(R.string.lv_01), getLocalizedString(R.string.lv_02), getLocalizedString(R.string.lv_05).replace("5", "3")};
        radarMenu = new DropdownRow(rootView, R.id.menu_radar, getContext());
        radarMenu.setTitle(getLocalizedString(R.string.recording_setting_radar));
        radarMenu.setListId(R.id.recycler_view_radar_menu);
        radarMenu.setToggleListener();
        radarMenu.setOptions(getMainActivity(), radarOptions, new DropdownRow.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                updateApplyButton();
            }
        });
        // Radar level 0 shows the off label, which is not one of the three options. Level n shows
        // option n-1, so level 2 shows the second option.
        radarMenu.setValue(radarLevel == 0 ? getLocalizedString(R.string.setting_off) : radarOptions[radarLevel - 1]);
    }

    private boolean isRecordingChanged() {
        // Used after a save to decide whether the reboot path is taken. Only driving mode and
        // channel count here; the other four options do not.
        return ((drivingMode != drivingModeMenu.getSelectedIndex()) || (channel != channelMenu.getSelectedIndex()));
    }

    private void enableLayoutTransitions() {
        // getLayoutTransition returns null for a view without a LayoutTransition. Each of these
        // views therefore needs one from the layout before CHANGING animations can be enabled on
        // it.
        ViewGroup root = rootView.findViewById(R.id.root_linear);
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ViewGroup menu = rootView.findViewById(R.id.menu_driving_mode);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_parking_mode);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_channel);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_driving_g_sensor);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_parking_g_sensor);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        menu = rootView.findViewById(R.id.menu_radar);
        menu.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    private void loadSettings() {
        // Builds its own SettingPreferences from the activity. The writes in saveRecordingMode go
        // to this same instance.
        preferences = new SettingPreferences(getMainActivity());
        drivingMode = preferences.getInt("rec_driving_mode");
        parkingMode = preferences.getInt("rec_parking_mode");
        // Race mode (1) overrides the stored channel with 1 and the driving G-sensor with 0,
        // matching what onDrivingModeChanged forces in the rows. Parking mode 0 zeroes the parking
        // G-sensor and radar levels, so the baseline agrees with the off labels those rows show.
        channel = (drivingMode == 1) ? 1 : preferences.getInt("rec_cam_channel");
        drivingGsensorLevel = (drivingMode == 1) ? 0 : preferences.getInt("rec_gsensor_lv_driving");
        parkingGsensorLevel = (parkingMode == 0) ? 0 : preferences.getInt("rec_gsensor_lv_parking");
        radarLevel = (parkingMode == 0) ? 0 : preferences.getInt("rec_radar_lv");

        preferences.getInt("default_rec_driving_mode");
        preferences.getInt("default_rec_parking_mode");
        preferences.getInt("default_rec_cam_channel");
        preferences.getInt("default_rec_gsensor_lv_driving");
        preferences.getInt("default_rec_gsensor_lv_parking");
        preferences.getInt("default_rec_radar_lv");
    }

    private void onParkingModeChanged(int position) {
        // Both rows are enabled first, and each case then narrows them. A position outside 0 to 3
        // leaves both rows enabled and their values unchanged.
        radarMenu.setRowEnabled(true);
        parkingGsensorMenu.setRowEnabled(true);

        switch (position) {
            case 0:
                radarMenu.setRowEnabled(false);
                radarMenu.setValue(getLocalizedString(R.string.setting_off));
                parkingGsensorMenu.setRowEnabled(false);
                parkingGsensorMenu.setValue(getLocalizedString(R.string.setting_off));
                break;
            case 1:
                radarMenu.setRowEnabled(true);
                // Position 1 resets radar to its second option (level 2) and the parking G-sensor
                // to its third option (level 3). Positions 2 and 3 turn radar off but still reset
                // the G-sensor to level 3.
                radarMenu.setValue(radarOptions[1]);
                parkingGsensorMenu.setRowEnabled(true);
                parkingGsensorMenu.setValue(parkingGsensorOptions[2]);
                break;
            case 2:
            case 3:
                radarMenu.setRowEnabled(false);
                radarMenu.setValue(getLocalizedString(R.string.setting_off));
                parkingGsensorMenu.setRowEnabled(true);
                parkingGsensorMenu.setValue(parkingGsensorOptions[2]);
                break;
        }
    }

    private void onDrivingModeChanged(boolean raceMode) {
        // Driving G-sensor label 0 is off and label 3 is the fourth level entry. Channel label 1
        // is the second channel option.
        drivingGsensorMenu.setValue(drivingGsensorOptions[raceMode ? 0 : 3]);
        drivingGsensorMenu.setRowEnabled(!raceMode);
        channelMenu.setValue(channelOptions[raceMode ? 1 : 0]);
        channelMenu.setRowEnabled(!raceMode);
    }

    private void refreshMenus() {
        // Rebuilds each row's value and enabled state from the baseline fields, using the same
        // 0-means-off mapping as the setup methods. For example, parkingGsensorLevel 4 shows
        // parkingGsensorOptions[3].
        drivingGsensorMenu.setValue(drivingGsensorOptions[drivingMode == 1 ? 0 : drivingGsensorLevel]);
        drivingGsensorMenu.setRowEnabled(drivingMode == 1);
        channelMenu.setValue(channelOptions[drivingMode == 1 ? 1 : channel]);
        channelMenu.setRowEnabled(drivingMode != 1);
        String parkingGsensorLevelText = parkingGsensorLevel == 0 ? getLocalizedString(R.string.setting_off) : parkingGsensorOptions[parkingGsensorLevel - 1];
        String radarLevelText = radarLevel == 0 ? getLocalizedString(R.string.setting_off) : radarOptions[radarLevel - 1];
        switch (parkingMode) {
            case 0:
                radarMenu.setRowEnabled(false);
                radarMenu.setValue(getLocalizedString(R.string.setting_off));
                parkingGsensorMenu.setRowEnabled(false);
                parkingGsensorMenu.setValue(getLocalizedString(R.string.setting_off));
                break;
            case 1:
                radarMenu.setRowEnabled(true);
                radarMenu.setValue(radarLevelText);
                parkingGsensorMenu.setRowEnabled(true);
                parkingGsensorMenu.setValue(parkingGsensorLevelText);
                break;
            case 2:
                radarMenu.setRowEnabled(false);
                radarMenu.setValue(getLocalizedString(R.string.setting_off));
                parkingGsensorMenu.setRowEnabled(true);
                parkingGsensorMenu.setValue(parkingGsensorLevelText);
                break;
            // Parking mode 3, and any value above it, keeps the values shown by the setup methods
            // and only enables both parking rows.
            default:
                radarMenu.setRowEnabled(true);
                parkingGsensorMenu.setRowEnabled(true);
                break;
        }
    }

    private void setControlsEnabled(boolean enable) {
        applyEnabledState(enable);
    }

    private void updateApplyButton() {
        if (applyButton != null) {
            // The button is enabled only when the device is ready and some row differs from the
            // baseline. applyButton is null while the rows before setupApplyButton are being
            // built.
            if (getMainActivity().getDeviceState().isReady()) {
                boolean modified = isModified();
                applyButton.setButtonEnabled(modified);
            } else {
                applyButton.setButtonEnabled(false);
            }
        }
    }

    private void updateMenusEnabled(boolean enabled) {
        if (enabled) {
            // Runs after setAllMenusEnabled(true) to switch dependent rows back off. Channel and
            // driving G-sensor follow the selected driving mode, while the parking rows follow the
            // saved parkingMode field, not the selected parking index. When enabled is false
            // nothing is changed, so every row stays off.
            channelMenu.setRowEnabled(drivingModeMenu.getSelectedIndex() != 1);
            drivingGsensorMenu.setRowEnabled(drivingModeMenu.getSelectedIndex() != 1);
            parkingGsensorMenu.setRowEnabled(parkingMode != 0);
            radarMenu.setRowEnabled(parkingMode == 1);
        }
    }

    private void applyEnabledState(boolean enabled) {
        // The order matters: first the blanket enable or disable, then the dependency rules, then
        // the button's modified check, which overrides the blanket button state.
        setAllMenusEnabled(enabled);
        updateMenusEnabled(enabled);
        updateApplyButton();
    }

    private void setAllMenusEnabled(boolean enabled) {
        channelMenu.setRowEnabled(enabled);
        drivingModeMenu.setRowEnabled(enabled);
        parkingModeMenu.setRowEnabled(enabled);
        drivingGsensorMenu.setRowEnabled(enabled);
        parkingGsensorMenu.setRowEnabled(enabled);
        radarMenu.setRowEnabled(enabled);
        applyButton.setButtonEnabled(enabled);
    }

    private void setupApplyButton() {
        applyButton = new ButtonRow(rootView, R.id.btn_apply_recording_mode_setting);
        applyButton.setLabelText(getLocalizedString(R.string.btn_apply));
        applyButton.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                saveRecordingMode();
            }
        });
    }

    private void setupChannelMenu() {
        channelOptions = new String[]{getLocalizedString(R.string.channel_front_front_and_rear), getLocalizedString(R.string.channel_front_only)};
        channelMenu = new DropdownRow(rootView, R.id.menu_channel, getContext());
        channelMenu.setTitle(getLocalizedString(R.string.recording_setting_channel));
        channelMenu.setListId(R.id.recycler_view_channel_menu);
        channelMenu.setToggleListener();
        channelMenu.setOptions(getMainActivity(), channelOptions, new DropdownRow.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                updateApplyButton();
            }
        });
        // The stored channel must be 0 or 1, since it indexes the two labels.
        channelMenu.setValue(channelOptions[channel]);
    }

    private void setupDrivingGsensorMenu() {
        drivingGsensorOptions = new String[]{getLocalizedString(R.string.setting_off), getLocalizedString(R.string.lv_01), getLocalizedString(R.string.lv_02), getLocalizedString(R.string.lv_03), getLocalizedString(R.string.lv_04), getLocalizedString(R.string.lv_05)};
        drivingGsensorMenu = new DropdownRow(rootView, R.id.menu_driving_g_sensor, getContext());
        drivingGsensorMenu.setTitle(getLocalizedString(R.string.recording_setting_driving_gsensor));
        drivingGsensorMenu.setListId(R.id.recycler_view_driving_g_sensor_menu);
        drivingGsensorMenu.setToggleListener();
        // The level indexes the six labels directly, so level 0 selects off.
        drivingGsensorMenu.setValue(drivingGsensorOptions[drivingGsensorLevel]);
        drivingGsensorMenu.setOptions(getMainActivity(), drivingGsensorOptions, new DropdownRow.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                updateApplyButton();
            }
        });
    }

    public void setupParkingGsensorMenu() {
        parkingGsensorOptions = new String[]{getLocalizedString(R.string.lv_01), getLocalizedString(R.string.lv_02), getLocalizedString(R.string.lv_03), getLocalizedString(R.string.lv_04), getLocalizedString(R.string.lv_05)};
        parkingGsensorMenu = new DropdownRow(rootView, R.id.menu_parking_g_sensor, getContext());
        parkingGsensorMenu.setTitle(getLocalizedString(R.string.recording_setting_parking_gsensor));
        parkingGsensorMenu.setListId(R.id.recycler_view_parking_g_sensor_menu);
        parkingGsensorMenu.setToggleListener();
        parkingGsensorMenu.setOptions(getMainActivity(), parkingGsensorOptions, new DropdownRow.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, String text) {
                updateApplyButton();
            }
        });
        // Level 0 has no entry among the five labels and shows off instead. Level n shows option
        // n-1.
        parkingGsensorMenu.setValue(parkingGsensorLevel == 0 ? getLocalizedString(R.string.setting_off) : parkingGsensorOptions[parkingGsensorLevel - 1]);
    }

    public boolean isModified() {
        Logger.debugTagged(tag, "mModeDriving : " + drivingMode + " // mDrivingModeMenu : " + drivingModeMenu.getSelectedIndex(), true);
        Logger.debugTagged(tag, "mModeParking : " + parkingMode + " // mParkingModeMenu : " + parkingModeMenu.getSelectedIndex(), true);
        Logger.debugTagged(tag, "mModeChannel : " + channel + " // mChannelMenu : " + channelMenu.getSelectedIndex(), true);
        Logger.debugTagged(tag, "mModeDrivingSensor : " + drivingGsensorLevel + " // mDrivingGsensorMenu : " + drivingGsensorMenu.getSelectedIndex(), true);
        Logger.debugTagged(tag, "mModeParkingSensor : " + parkingGsensorLevel + " // mParkingGsensorMenu : " + parkingGsensorMenu.getSelectedIndex() + "1", true);
        Logger.debugTagged(tag, "mModeRadar : " + radarLevel + " // mRadarMenu : " + radarMenu.getSelectedIndex() + "1", true);
        // The parking G-sensor and radar rows are mapped back to levels the same way as when
        // saving: the off label gives 0, otherwise selected index + 1. For example, radar showing
        // its third option gives 3. A difference in any one option makes the screen modified.
        return ((drivingMode != drivingModeMenu.getSelectedIndex()) || (parkingMode != parkingModeMenu.getSelectedIndex()) ||
                (channel != channelMenu.getSelectedIndex()) || (drivingGsensorLevel != drivingGsensorMenu.getSelectedIndex()) ||
                (parkingGsensorLevel != (parkingGsensorMenu.getSelectedValue().equals(getLocalizedString(R.string.setting_off)) ? 0 : (parkingGsensorMenu.getSelectedIndex()) + 1)) ||
                (radarLevel != (radarMenu.getSelectedValue().equals(getLocalizedString(R.string.setting_off)) ? 0 : (radarMenu.getSelectedIndex()) + 1)));
    }

    // Override methods
    @Override
    protected void initActions() {
        // Each setup reads the baseline fields that initValues loaded. refreshMenus then rewrites
        // values and enabled states according to the dependency rules.
        setupDrivingModeMenu();
        setupParkingModeMenu();
        setupChannelMenu();
        setupDrivingGsensorMenu();
        setupParkingGsensorMenu();
        setupRadarMenu();
        setupApplyButton();
        refreshMenus();

        // The controls stay disabled unless the device state reports ready.
        setControlsEnabled(getMainActivity().getDeviceState().isReady());
    }

    @Override
    protected void initValues() {
        // Must load before initActions builds the rows, because each setup indexes its option
        // array with these fields.
        loadSettings();
        // Toolbar
        getMainActivity().setToolbarTitle(getLocalizedString(R.string.setting_btn_txt_rec_mode_title));
    }

    @Override
    protected void initViews() {
        // Turns on CHANGING animations for the root container and for each dropdown row container.
        enableLayoutTransitions();
        progressBar = rootView.findViewById(R.id.progress);
        getMainActivity().setBackButtonVisible(true);
    }

    // Layout
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_mode;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMainActivity().setBackButtonVisible(false);
    }

    // Requests
    public void saveRecordingMode() {
        progressBar.setVisibility(View.VISIBLE);
        // Sends the six selected values in this order: driving mode, parking mode, channel,
        // driving G-sensor, parking G-sensor, radar. The last two are converted so the off label
        // becomes 0 and any other choice becomes index + 1.
        dashCamClient.setRecParams(drivingModeMenu.getSelectedIndex(), parkingModeMenu.getSelectedIndex(), channelMenu.getSelectedIndex(), drivingGsensorMenu.getSelectedIndex(), (parkingGsensorMenu.getSelectedValue().equals(getLocalizedString(R.string.setting_off)) ? 0 : (parkingGsensorMenu.getSelectedIndex()) + 1), (!radarMenu.getSelectedValue().equals(getLocalizedString(R.string.setting_off)) ? (radarMenu.getSelectedIndex()) + 1 : 0), new HttpHelper.ResponseCallback() {
            @Override
            public void onError(String data) {
                Logger.debugTagged(tag, "setMode error : " + data, true);
                ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String data) {
                Logger.debugTagged(tag, data, true);
                // Settings are saved on the camera only after setRecParams succeeds. An error in
                // either step hides the progress bar and leaves the baseline unchanged, so apply
                // stays enabled.
                dashCamClient.saveSettings(new HttpHelper.ResponseCallback() {
                    @Override
                    public void onError(String data) {
                        Logger.debugTagged(tag, "setMode error : " + data, true);
                        ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(String data) {
                        // Driving mode or channel changes require a reboot
                        boolean modified = isRecordingChanged();
                        // The baseline is overwritten only after isRecordingChanged has been
                        // evaluated above; evaluated afterwards, it would compare the rows with
                        // themselves and never take the reboot path.
                        drivingMode = drivingModeMenu.getSelectedIndex();
                        parkingMode = parkingModeMenu.getSelectedIndex();
                        channel = channelMenu.getSelectedIndex();
                        drivingGsensorLevel = drivingGsensorMenu.getSelectedIndex();
                        parkingGsensorLevel = parkingGsensorMenu.getSelectedValue().equals(getLocalizedString(R.string.setting_off)) ? 0 : (parkingGsensorMenu.getSelectedIndex()) + 1;
                        radarLevel = radarMenu.getSelectedValue().equals(getLocalizedString(R.string.setting_off)) ? 0 : (radarMenu.getSelectedIndex()) + 1;
                        preferences.putValue("rec_driving_mode", (drivingMode));
                        preferences.putValue("rec_parking_mode", (parkingMode));
                        preferences.putValue("rec_cam_channel", (channel));
                        preferences.putValue("rec_gsensor_lv_driving", (drivingGsensorLevel));
                        preferences.putValue("rec_gsensor_lv_parking", (parkingGsensorLevel));
                        preferences.putValue("rec_radar_lv", (radarLevel));
                        updateApplyButton();
                        progressBar.setVisibility(View.GONE);
                        // On the reboot path the Wi-Fi status is hidden and this screen is popped
                        // off the back stack. Otherwise the user stays here with the new baseline.
                        if (modified) {
                            ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success_reboot)).show();
                            getMainActivity().showWifiStatus(false);
                            navigator.popBackStack();
                        } else {
                            ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success)).show();
                        }
                    }
                });
            }
        });
    }
}
