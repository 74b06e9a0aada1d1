/*
 * Shows four overlay toggles (date/time, position, speed, speed unit), seeded from dashCamClient's
 * settings, and sends the edits to the camera when Apply is pressed. The saved state is held in
 * dateTimeEnabled, positionEnabled, speedEnabled and speedUnitMode, while the toggles hold the
 * edited state; hasPendingChanges compares the two to decide whether Apply is enabled. Speed and
 * unit are stored together as a single speed-unit mode. bindToggles decodes it into the two
 * toggles, and computeSpeedUnit encodes it again. Saving takes two requests, setOverlay then
 * saveSettings, and the saved fields and preferences change only after both succeed.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.RadioRow;

/**
 * Fragment for video overlay (date/time, position, speed, unit) settings.
 */
public class VideoOverlayFragment extends BaseFragment {
    private final String logTag = VideoOverlayFragment.class.getSimpleName();

    /**
     * Taken from dashCamClient in initValues. It is the source of the saved values and also where
     * they are written back after a successful save.
     */
    private SettingPreferences prefs;

    private RadioRow dateTimeToggle;
    private RadioRow positionToggle;
    private RadioRow speedToggle;
    private RadioRow unitToggle;
    private ButtonRow applyButton;
    private ProgressBar progressBar;

    private boolean dateTimeEnabled;
    private boolean positionEnabled;
    private boolean speedEnabled;
    /**
     * Saved speed-unit mode: 1 means speed on with the unit toggle checked, 2 speed on with it
     * unchecked, 0 speed off and checked, 3 speed off and unchecked.
     */
    private int speedUnitMode;
    /**
     * Follows the mode the toggles currently encode. It differs from speedUnitMode only while a
     * speed or unit change is pending.
     */
    private int pendingSpeedUnitMode;
    /**
     * Read with a default of -1 when absent. Only the value 3 changes behaviour: initValues hides
     * rows, and saveSettings sends -1 for position and speed.
     */
    private int countryCode;

    /**
     * getLayoutTransition returns null unless the container has a LayoutTransition, so each of
     * these four layouts must have one. Enabling CHANGING animates a container when its size
     * changes.
     */
    private void enableLayoutTransitions() {
        ((ViewGroup) rootView.findViewById(R.id.menu_date_time)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) rootView.findViewById(R.id.menu_position)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) rootView.findViewById(R.id.menu_speed)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        ((ViewGroup) rootView.findViewById(R.id.menu_unit)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
    }

    @Override
    protected void initValues() {
        prefs = dashCamClient.getSettings();

        dateTimeEnabled = prefs.getBoolean("ovl_date_time");
        positionEnabled = prefs.getBoolean("ovl_position");

        speedUnitMode = prefs.getInt("ovl_speed_unit");
        // Speed counts as on for modes 1 and 2. A stored 3, for example, gives speedEnabled false,
        // which also keeps the unit row disabled.
        speedEnabled = (1 == speedUnitMode || 2 == speedUnitMode);
        // Starting pending equal to saved means no speed or unit change is pending until a toggle
        // moves.
        pendingSpeedUnitMode = speedUnitMode;

        countryCode = prefs.getIntWithDefault("country", -1);
        Logger.debugTagged(logTag, "country Code : " + countryCode, true);

        if (3 == countryCode) {
            // Speed, unit and position overlays are hidden for country code 3
            rootView.findViewById(R.id.menu_speed).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_unit).setVisibility(View.GONE);
            rootView.findViewById(R.id.menu_position).setVisibility(View.GONE);
        }
    }

    /**
     * updateApplyButtonState runs after bindToggles, so hasPendingChanges sets Apply's final
     * state, replacing the value from setTogglesEnabled.
     */
    private void updateViews(boolean enabled) {
        bindToggles(enabled);
        updateApplyButtonState();
    }

    private void updateApplyButtonState() {
        // Null while initActions builds the toggles, because createApplyButton runs last; any
        // listener call made before then is skipped here.
        if (applyButton != null) {
            boolean changed = hasPendingChanges();
            applyButton.setButtonEnabled(changed);
        }
    }

    private void bindToggles(final boolean enabled) {
        dateTimeToggle.setChecked(dateTimeEnabled);
        positionToggle.setChecked(positionEnabled);
        speedToggle.setChecked(1 == speedUnitMode || 2 == speedUnitMode);
        // The unit toggle is checked for modes 1 and 0 whether or not speed is on. A mode of 0
        // still shows the unit checked while its row is disabled.
        unitToggle.setChecked(1 == speedUnitMode || 0 == speedUnitMode);
        setTogglesEnabled(enabled);
    }

    // Encodes the speed and unit toggles into a single speed-unit mode
    private int computeSpeedUnit() {
        // Trace: speed on with unit checked gives 1, speed on with unit unchecked gives 2, speed
        // off with unit checked gives 0, and both off gives 3. bindToggles decodes the same table.
        return speedToggle.isOnChecked()
                ? (unitToggle.isOnChecked() ? 1 : 2)
                : (unitToggle.isOnChecked() ? 0 : 3);
    }

    private void setTogglesEnabled(boolean enabled) {
        dateTimeToggle.setRowEnabled(enabled);
        positionToggle.setRowEnabled(enabled);
        speedToggle.setRowEnabled(enabled);
        // The unit row follows the saved speed state, so it stays greyed out when speed is off
        // even if the device is ready.
        unitToggle.setRowEnabled(enabled && speedEnabled);
        applyButton.setButtonEnabled(enabled);
    }

    private void createApplyButton() {
        applyButton = new ButtonRow(rootView, R.id.layout_apply_overlay_setting_button);
        applyButton.setLabelText(getLocalizedString(R.string.btn_apply));
        // Apply is the only path that sends anything; the toggles only change local state.
        applyButton.setClickCallback(this::saveSettings);
    }

    private void createDateTimeToggle() {
        dateTimeToggle = new RadioRow(rootView, R.id.menu_date_time, getContext());
        dateTimeToggle.setTitle(getLocalizedString(R.string.video_overlay_date_time));
        dateTimeToggle.setGroupId(R.id.toggle_overlay_date_time);
        dateTimeToggle.setCheckedListener(checked -> onDateTimeToggled(checked));
        dateTimeToggle.setChecked(dateTimeEnabled);
    }

    private void createPositionToggle() {
        positionToggle = new RadioRow(rootView, R.id.menu_position, getContext());
        positionToggle.setTitle(getLocalizedString(R.string.video_overlay_position));
        positionToggle.setGroupId(R.id.toggle_overlay_position);
        positionToggle.setCheckedListener(checked -> onPositionToggled(checked));
        positionToggle.setChecked(positionEnabled);
    }

    private void createSpeedToggle() {
        speedToggle = new RadioRow(rootView, R.id.menu_speed, getContext());
        speedToggle.setTitle(getLocalizedString(R.string.video_overlay_speed));
        speedToggle.setGroupId(R.id.toggle_overlay_speed);
        speedToggle.setCheckedListener(checked -> onSpeedToggled(checked));
        speedToggle.setChecked(1 == speedUnitMode || 2 == speedUnitMode);
    }

    private void createUnitToggle() {
        unitToggle = new RadioRow(rootView, R.id.menu_unit, getContext());
        unitToggle.setTitle(getLocalizedString(R.string.video_overlay_unit));
        unitToggle.setGroupId(R.id.toggle_overlay_unit);
        unitToggle.setLabels(
                getLocalizedString(R.string.txt_kmh),
                getLocalizedString(R.string.txt_mph)
        );
        unitToggle.setCheckedListener(checked -> onUnitToggled(checked));
        Logger.debug("speed unit : " + speedUnitMode);
        unitToggle.setChecked(1 == speedUnitMode || 0 == speedUnitMode);
        unitToggle.setRowEnabled(speedEnabled);
    }

    private void onDateTimeToggled(boolean checked) {
        updateApplyButtonState();
    }

    private void onPositionToggled(boolean checked) {
        updateApplyButtonState();
    }

    private void onSpeedToggled(boolean checked) {
        // unitToggle is null until createUnitToggle runs, and that happens after
        // createSpeedToggle, so the check skips the update in that window. Otherwise the unit row
        // follows the new speed state and the pending mode is recomputed from both toggles.
        if (null != unitToggle) {
            unitToggle.setRowEnabled(checked);
            pendingSpeedUnitMode = computeSpeedUnit();
            updateApplyButtonState();
        }
    }

    private void onUnitToggled(boolean checked) {
        pendingSpeedUnitMode = computeSpeedUnit();
        updateApplyButtonState();
    }

    @Override
    protected void initActions() {
        getMainActivity().setToolbarTitle(getLocalizedString(R.string.setting_btn_txt_video_overlay_title));
        createDateTimeToggle();
        createPositionToggle();
        createSpeedToggle();
        createUnitToggle();
        createApplyButton();
        // Every toggle is built before this call, so bindToggles can set each of them. Whether
        // they are enabled depends on the device being ready.
        updateViews(getMainActivity().getDeviceState().isReady());
    }

    @Override
    protected void initViews() {
        enableLayoutTransitions();
        progressBar = rootView.findViewById(R.id.progress);
        getMainActivity().setBackButtonVisible(true);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_overlay;
    }

    public void saveSettings() {
        // The spinner is hidden by each callback that ends the save: either error, or the final
        // success.
        progressBar.setVisibility(View.VISIBLE);
        // -1 is passed for values that are unchanged or not offered
        dashCamClient.setOverlay(
                dateTimeToggle.isOnChecked() == dateTimeEnabled ? -1 : (dateTimeToggle.isOnChecked() ? 1 : 0),
                (3 == countryCode || positionToggle.isOnChecked() == positionEnabled ? -1 : (positionToggle.isOnChecked() ? 1 : 0)),
                (3 == countryCode ? -1 : computeSpeedUnit()),
                new HttpHelper.ResponseCallback() {
                    @Override
                    public void onError(String errMsg) {
                        Logger.debugTagged(logTag, "setMode error : " + errMsg, true);
                        ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(String val) {
                        Logger.debugTagged(logTag, val, true);
                        // The saved fields change only after this second request succeeds. If it
                        // fails they keep their old values, so hasPendingChanges still reports
                        // changes and Apply stays enabled for a retry.
                        dashCamClient.saveSettings(new HttpHelper.ResponseCallback() {
                            @Override
                            public void onError(String errMsg) {
                                ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess(String val) {
                                // Copying the toggles into the saved fields makes
                                // hasPendingChanges false, so the updateApplyButtonState call
                                // below disables Apply.
                                dateTimeEnabled = dateTimeToggle.isOnChecked();
                                positionEnabled = positionToggle.isOnChecked();
                                speedUnitMode = computeSpeedUnit();
                                pendingSpeedUnitMode = speedUnitMode;
                                speedEnabled = speedToggle.isOnChecked();

                                prefs.putValue("ovl_date_time", dateTimeEnabled);
                                prefs.putValue("ovl_position", positionEnabled);
                                prefs.putValue("ovl_speed_unit", speedUnitMode);

                                updateApplyButtonState();
                                ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success)).show();
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Reports a change if any of the three checked toggles is still null, so a partly built screen
     * counts as changed. Otherwise it compares each saved field with its toggle, using
     * pendingSpeedUnitMode for the combined speed-unit value.
     */
    public boolean hasPendingChanges() {
        return null == dateTimeToggle || null == positionToggle || null == unitToggle || dateTimeEnabled != dateTimeToggle.isOnChecked()
                || positionEnabled != positionToggle.isOnChecked()
                || speedUnitMode != pendingSpeedUnitMode
                || speedEnabled != speedToggle.isOnChecked();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the back button shown in initViews.
        getMainActivity().setBackButtonVisible(false);
    }
}
