/*
 * Builds the settings hub: five text rows that each open a sub-settings fragment through the
 * navigator, and a button row that asks for confirmation before requesting a factory reset of the
 * camera. initViews creates the dialog, the progress bar and every row from rootView. initActions
 * then sets the reset row from the device's ready state and attaches the navigation listener, so
 * it relies on those rows already existing. The reset path goes from the dialog to
 * dashCamClient.factoryReset. On error the row is restored; on success the screen is left.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.CustomDialog;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.TextRow;

/**
 * Fragment for Settings screen with navigation to sub-settings.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Created once in initViews and reused for each reset prompt; showFactoryResetConfirm
     * overwrites its message, buttons and listener on every call.
     */
    private CustomDialog confirmDialog;
    private ProgressBar progressBar;
    private ButtonRow factoryResetButton;
    private TextRow wifiButton;
    private TextRow recordingModeButton;
    private TextRow systemButton;
    private TextRow overlayButton;
    private TextRow dataProtectionButton;

    /**
     * Used both for the initial ready check and around the reset request, so all changes to the
     * row's enabled state pass through here.
     */
    private void setFactoryResetEnabled(boolean enabled) {
        factoryResetButton.setButtonEnabled(enabled);
    }

    /**
     * Left is Continue and starts the reset, while right is Cancel and only logs. Setting a new
     * listener each time replaces the one from the previous prompt.
     */
    private void showFactoryResetConfirm() {
        confirmDialog.setMessage(getLocalizedString(R.string.factory_default_message));
        confirmDialog.setLeftButton(true, getLocalizedString(R.string.txt_continue));
        confirmDialog.setRightButton(true, getLocalizedString(R.string.btn_cancel));
        confirmDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onRightClick() {
                super.onRightClick();
                Logger.debugIf("onnegative", true);
            }

            @Override
            public void onLeftClick() {
                super.onLeftClick();
                Logger.debugIf("onpositive", true);
                // Showing the spinner and disabling the row before the request stops a second
                // reset from being sent while the first is running. Only the error path undoes
                // both.
                progressBar.setVisibility(View.VISIBLE);
                setFactoryResetEnabled(false);
                dashCamClient.factoryReset(new HttpHelper.ResponseCallback() {
                    @Override
                    public void onError(String errMsg) {
                        // On failure the generic save-failed toast appears and the screen returns
                        // to its state before the click, so the reset can be tried again.
                        ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
                        progressBar.setVisibility(View.GONE);
                        setFactoryResetEnabled(true);
                    }

                    @Override
                    public void onSuccess(String val) {
                        // On success the button stays disabled and the progress bar stays visible.
                        // The device is marked not ready and the fragment stack is popped before
                        // the reboot notice is shown.
                        getMainActivity().showWifiStatus(false);
                        navigator.popIfUnlocked();
                        ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success_reboot)).show();
                    }
                });
            }
        });
        confirmDialog.show();
    }

    private void navigateTo(Fragment fragment) {
        navigator.showFragment(fragment);
    }

    private void createDataProtectionButton() {
        dataProtectionButton = new TextRow(rootView, R.id.btn_data_protection);
        dataProtectionButton.setTitle(getLocalizedString(R.string.setting_btn_txt_data_protection_title));
        dataProtectionButton.setDescription(getLocalizedString(R.string.setting_btn_txt_data_protection_desc));
        dataProtectionButton.setIconResource(R.drawable.setting_video_img);
    }

    private void createFactoryResetButton() {
        // Unlike the text rows, this row gets its own callback instead of the shared navigation
        // listener. It only opens the confirm dialog, and no request is made until Continue is
        // pressed.
        factoryResetButton = new ButtonRow(rootView, R.id.btn_factory_default);
        factoryResetButton.setLabelText(getLocalizedString(R.string.btn_txt_factory_defaults));
        factoryResetButton.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                showFactoryResetConfirm();
            }
        });
    }

    private void createRecordingModeButton() {
        recordingModeButton = new TextRow(rootView, R.id.btn_recording_mode);
        recordingModeButton.setTitle(getLocalizedString(R.string.setting_btn_txt_rec_mode_title));
        recordingModeButton.setDescription(getLocalizedString(R.string.setting_btn_txt_rec_mode_desc));
        recordingModeButton.setIconResource(R.drawable.setting_recording_img);
    }

    private void createSystemButton() {
        systemButton = new TextRow(rootView, R.id.btn_system_setting);
        systemButton.setTitle(getLocalizedString(R.string.setting_btn_txt_system_title));
        systemButton.setDescription(getLocalizedString(R.string.setting_btn_txt_system_desc));
        systemButton.setIconResource(R.drawable.setting_system_img);
    }

    private void createOverlayButton() {
        overlayButton = new TextRow(rootView, R.id.btn_video_overlay);
        overlayButton.setTitle(getLocalizedString(R.string.setting_btn_txt_video_overlay_title));
        overlayButton.setDescription(getLocalizedString(R.string.setting_btn_txt_video_overlay_desc));
        overlayButton.setIconResource(R.drawable.setting_video_img);
    }

    private void createWifiButton() {
        wifiButton = new TextRow(rootView, R.id.btn_wifi_connection);
        wifiButton.setTitle(getLocalizedString(R.string.setting_btn_txt_wifi_title));
        wifiButton.setDescription(getLocalizedString(R.string.setting_btn_txt_wifi_desc));
        wifiButton.setIconResource(R.drawable.setting_wifi_img);
    }

    private void bindNavigationClicks() {
        // One listener instance serves all five rows and picks the destination from the clicked
        // view's id, so the switch relies on each row's container carrying the id the row was
        // built with. Each click creates a new fragment; ids outside the five cases fall through
        // and do nothing.
        ThrottledClickListener navigationClick = new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_wifi_connection:
                        navigateTo(new WifiFragment());
                        break;
                    case R.id.btn_video_overlay:
                        navigateTo(new VideoOverlayFragment());
                        break;
                    case R.id.btn_system_setting:
                        navigateTo(new SystemSettingsFragment());
                        break;
                    case R.id.btn_data_protection:
                        navigateTo(new DataProtectionFragment());
                        break;
                    case R.id.btn_recording_mode:
                        navigateTo(new RecordingModeFragment());
                        break;
                    default:
                        break;
                }
            }
        };

        // These rows are assigned in initViews, so this must run after it, or getContainer would
        // be called on null.
        wifiButton.getContainer().setOnClickListener(navigationClick);
        recordingModeButton.getContainer().setOnClickListener(navigationClick);
        systemButton.getContainer().setOnClickListener(navigationClick);
        overlayButton.getContainer().setOnClickListener(navigationClick);
        dataProtectionButton.getContainer().setOnClickListener(navigationClick);
    }

    @Override
    protected void initValues() {
        // Nothing to load
    }

    @Override
    protected void initViews() {
        confirmDialog = new CustomDialog(getMainActivity());
        progressBar = rootView.findViewById(R.id.progress);
        createWifiButton();
        createRecordingModeButton();
        createSystemButton();
        createOverlayButton();
        createDataProtectionButton();
        createFactoryResetButton();
    }

    @Override
    protected void initActions() {
        // The reset row is enabled only when the device reports ready. If isReady returns false,
        // the sub-settings can still be opened but a reset cannot be requested.
        setFactoryResetEnabled(getMainActivity().getDeviceState().isReady());
        bindNavigationClicks();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_setting;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before initViews has created the dialog. Dismissing an
        // open dialog keeps it from outliving the fragment that owns its listener.
        if (null != confirmDialog && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
    }
}
