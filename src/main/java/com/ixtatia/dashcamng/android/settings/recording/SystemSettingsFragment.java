/*
 * Shows the dash cam's system settings and lets the user edit them: position system, security LED,
 * button LED dimming and speaker volume, plus a confirmed SD card format. loadSettings reads the
 * stored values into the int and boolean fields, and the setup methods then use those fields as
 * indexes or initial states for their rows. So initValues must run before initActions. The fields
 * hold the last committed values, and hasChanges compares them with the controls so the apply
 * button is enabled only when something differs. Saving chains two device requests and updates the
 * fields and the preference store only after both succeed.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.dialog.CustomDialog;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.DropdownRow;
import com.ixtatia.dashcamng.android.view.bar.RadioRow;
import com.ixtatia.dashcamng.android.view.bar.SeekBarRow;

public class SystemSettingsFragment extends BaseFragment implements View.OnClickListener {
	private final String TAG = SystemSettingsFragment.class.getSimpleName();
	private ProgressBar progressBar;
	private CustomDialog confirmDialog;
	private SettingPreferences settingsStore;

	private ButtonRow applyButton;
	private DropdownRow ledDimmingMenu;
	private SeekBarRow speakerVolume;
	private String[] ledDimmingOptions;
	private DropdownRow gpsMenu;
	private String[] gpsOptions;
	private ButtonRow formatSdCardButton;
	private RadioRow toggleSecurityLed;
	/**
	 * Baseline values from the store. saveSettings replaces them after a successful commit, and
	 * hasChanges compares them against the live controls.
	 */
	private int positionSystem;
	private boolean securityLedEnabled;
	private int btnLedDimming;
	private int speakerVolumeLevel;
	/**
	 * Country code from the store, or -1 when it is absent. A value of 3 hides the GPS menu and a
	 * value of 4 hides the security LED row.
	 */
	private int country;

	/**
	 * Turns on CHANGING animations for each row container so a size change, such as a dropdown
	 * opening, is animated. Each container needs a LayoutTransition set in the layout, because
	 * getLayoutTransition returns null otherwise.
	 */
	private void enableLayoutTransitions() {
		ViewGroup gpsGroup = rootView.findViewById(R.id.menu_gps);
		gpsGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		ViewGroup secureLedGroup = rootView.findViewById(R.id.menu_security_led);
		secureLedGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		ViewGroup ledDimmGroup = rootView.findViewById(R.id.menu_button_led_dimming);
		ledDimmGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		ViewGroup speakerVolGroup = rootView.findViewById(R.id.menu_speaker_volume);
		speakerVolGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		ViewGroup formatCardGroup = rootView.findViewById(R.id.menu_format_sd_card);
		formatCardGroup.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
	}

	/**
	 * Must run before the setup methods, which index the option arrays with positionSystem and
	 * btnLedDimming.
	 */
	private void loadSettings() {
		settingsStore = this.dashCamClient.getSettings();

		positionSystem = settingsStore.getInt("position_system");
		securityLedEnabled = settingsStore.getBoolean("security_led");
		btnLedDimming = settingsStore.getInt("btn_led_dimming");
		speakerVolumeLevel = settingsStore.getInt("speaker_volume");
		settingsStore.getBoolean("dp_audio_rec");
		settingsStore.getBoolean("dp_data_rec");
		settingsStore.getInt("default_position_system");
		settingsStore.getBoolean("default_security_led");
		settingsStore.getInt("default_btn_led_dimming");
		settingsStore.getInt("default_speaker_volume");
		country = settingsStore.getIntWithDefault("country", -1);
		// The GPS row still gets built and its value set, but saveSettings sends -1 for the
		// position system in this case.
		if (3 == country)
			rootView.findViewById(R.id.menu_gps).setVisibility(View.GONE);
		if (4 == country)
			rootView.findViewById(R.id.menu_security_led).setVisibility(View.GONE);
	}

	/**
	 * Order matters here. setControlsEnabled turns the apply button on or off along with the other
	 * rows, and updateApplyButton then resets it from hasChanges, so right after setup the apply
	 * button reflects only whether anything has changed.
	 */
	private void applySettingsState(boolean enabled) {
		setControlsEnabled(enabled);
		updateApplyButton();
	}
	private void updateApplyButton() {
		// applyButton is created last in initActions. Calls that arrive before setupApplyButton
		// therefore find it null and do nothing.
		if (applyButton != null) {
			boolean enabled = this.hasChanges();
			applyButton.setButtonEnabled(enabled);
		}
	}

	/**
	 * Needs every row to exist. It is used to lock the screen while a format request runs and to
	 * unlock it on failure.
	 */
	private void setControlsEnabled(boolean value) {
		speakerVolume.setRowEnabled(value);
		ledDimmingMenu.setRowEnabled(value);
		gpsMenu.setRowEnabled(value);
		toggleSecurityLed.setRowEnabled(value);
		applyButton.setButtonEnabled(value);
		formatSdCardButton.setButtonEnabled(value);
	}

	/**
	 * The dialog instance is reused, so its message, buttons and listener are set again on each
	 * show. The left button continues with the format and the right one cancels.
	 */
	private void showFormatConfirmDialog() {
		confirmDialog.setMessage(getLocalizedString(R.string.dialog_sd_card_format));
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
				// Blocks further edits while the format request is in flight.
				progressBar.setVisibility(View.VISIBLE);
				setControlsEnabled(false);
				SystemSettingsFragment.this.dashCamClient.formatSdCard(new HttpHelper.ResponseCallback() {
					@Override
					public void onError(String error) {
						ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
						progressBar.setVisibility(View.GONE);
						setControlsEnabled(true);
					}

					// The device is marked disconnected and the fragment stack is popped. The
					// progress bar stays visible and the controls stay disabled.
					@Override
					public void onSuccess(String msg) {
						getMainActivity().showWifiStatus(false);
						navigator.popIfUnlocked();
						ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success_reboot)).show();
					}
				});
			}
		});
		confirmDialog.show();
	}

	private void setupApplyButton() {
		applyButton = new ButtonRow(rootView, R.id.btn_apply_system_setting);
		applyButton.setLabelText(getLocalizedString(R.string.btn_apply));
		applyButton.setClickCallback(new ButtonRow.OnClickCallback() {
			@Override
			public void onClick() {
				saveSettings();
			}
		});
	}

	private void setupLedDimmingMenu() {
		// The array position is the stored btn_led_dimming value, so stored 2 selects the bright
		// option. A stored value outside 0 to 2 would throw on the array lookup below.
		ledDimmingOptions = new String[] {
				getLocalizedString(R.string.system_led_dimming_auto),
				getLocalizedString(R.string.system_led_dimming_dark),
				getLocalizedString(R.string.system_led_dimming_bright)
		};
		ledDimmingMenu = new DropdownRow(rootView, R.id.menu_button_led_dimming, getContext());
		ledDimmingMenu.setTitle(getLocalizedString(R.string.system_btn_led_dimming));
		ledDimmingMenu.setListId(R.id.recycler_view_button_led_dimming_menu);
		ledDimmingMenu.setToggleListener();
		ledDimmingMenu.setOptions(getContext(), ledDimmingOptions, new DropdownRow.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int position, String option) {
				updateApplyButton();
			}
		});
		ledDimmingMenu.setValue(ledDimmingOptions[btnLedDimming]);
	}

	private void setupFormatButton() {
		formatSdCardButton = new ButtonRow(rootView, R.id.menu_format_sd_card);
		formatSdCardButton.setLabelText(getLocalizedString(R.string.system_format_sdcard));
		formatSdCardButton.setClickCallback(new ButtonRow.OnClickCallback() {
			@Override
			public void onClick() {
				showFormatConfirmDialog();
			}
		});
	}

	private void setupGpsMenu() {
		// The array position is the stored position_system value: 0 off, 1 GPS, 2 GLONASS, 3 both.
		// For example, stored 2 shows the GLONASS option.
		gpsOptions = new String[] {
				getLocalizedString(R.string.setting_off),
				getLocalizedString(R.string.system_gps),
				getLocalizedString(R.string.system_glonass),
				getLocalizedString(R.string.system_both)
		};
		gpsMenu = new DropdownRow(rootView, R.id.menu_gps, getContext());
		gpsMenu.setTitle(getLocalizedString(R.string.system_gps));
		gpsMenu.setListId(R.id.recycler_view_gps_menu);
		gpsMenu.setToggleListener();
		gpsMenu.setOptions(getContext(), gpsOptions, new DropdownRow.OnOptionSelectedListener() {
			@Override
			public void onOptionSelected(int position, String option) {
				updateApplyButton();
			}
		});
		gpsMenu.setValue(gpsOptions[positionSystem]);
	}

	private void setupSecurityLedToggle() {
		toggleSecurityLed = new RadioRow(rootView, R.id.menu_security_led, getContext());
		toggleSecurityLed.setTitle(getLocalizedString(R.string.system_security_led));
		toggleSecurityLed.setGroupId(R.id.toggle_security_led);
		toggleSecurityLed.setCheckedListener(new RadioRow.OnCheckedListener() {
			@Override
			public void onChecked(boolean isChecked) {
				updateApplyButton();
			}
		});
		toggleSecurityLed.setChecked(securityLedEnabled);
	}

	private void setupSpeakerVolume() {
		speakerVolume = new SeekBarRow(rootView, R.id.menu_speaker_volume);
		speakerVolume.setTitle(getLocalizedString(R.string.system_speaker));
		speakerVolume.setProgressListener(new SeekBarRow.OnProgressListener() {
			@Override
			public void onProgress(int progress) {
				updateApplyButton();
			}
		});
		// Limits the slider's maximum to 5, which bounds the volume level sent to the device.
		speakerVolume.setMax(5);
		speakerVolume.setProgress(speakerVolumeLevel);
	}

	@Override
	protected void initActions() {
		getMainActivity().setToolbarTitle(getLocalizedString(R.string.setting_btn_txt_system_title));
		setupGpsMenu();
		setupSecurityLedToggle();
		setupLedDimmingMenu();
		setupSpeakerVolume();
		setupFormatButton();
		setupApplyButton();
		// When the device is not ready, every row is disabled, and the apply button stays enabled
		// only if hasChanges is already true.
		applySettingsState(getMainActivity().getDeviceState().isReady());
	}

	@Override
	protected void initValues() {
		loadSettings();
	}

	@Override
	protected void initViews() {
		enableLayoutTransitions();
		// One dialog is created per view and dismissed in onDestroy if it is still showing.
		confirmDialog = new CustomDialog(getMainActivity());
		progressBar = rootView.findViewById(R.id.progress);
		getMainActivity().setBackButtonVisible(true);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_system;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_apply:
				saveSettings();
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the dialog if it is open so its window does not outlive the fragment.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}
	}

	/**
	 * Saving takes two requests: setDeviceSettings sends the values, then saveSettings applies
	 * them. The fields and stored preferences change only after the commit succeeds, so a failure
	 * at either step keeps hasChanges true and the apply button usable.
	 */
	public void saveSettings() {
		this.progressBar.setVisibility(View.VISIBLE);

		// -1 when the position system menu is hidden for this country
		int currentPositionSystem = (3 == country ? -1 : gpsMenu.getSelectedIndex());
		boolean securityLedOn = toggleSecurityLed.isOnChecked();
		int ledDimmingIndex = ledDimmingMenu.getSelectedIndex();
		int volume = speakerVolume.getProgress();

		// The security LED is sent as 1 for on and 0 for off. The other values are the selected
		// indexes and the slider progress.
		this.dashCamClient.setDeviceSettings(currentPositionSystem, (securityLedOn ? 1 : 0), ledDimmingIndex, volume, new HttpHelper.ResponseCallback() {
			@Override
			public void onError(String error) {
				Logger.debugTagged(TAG, "setWifi error : " + error, true);
				ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
				// The controls stay as the user left them, so hasChanges stays true and saving can
				// be retried.
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(String msg) {
				Logger.debugTagged(TAG, msg, true);
				SystemSettingsFragment.this.dashCamClient.saveSettings(new HttpHelper.ResponseCallback() {
					@Override
					public void onError(String error) {
						Logger.debugTagged(TAG, "setWifi error : " + error, true);
						ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_failed)).show();
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(String msg) {
						// The baseline is taken from the controls, not from the sent values. For
						// country 3, -1 was sent, but positionSystem still matches the hidden
						// menu's index, so hasChanges does not report a change there.
						positionSystem = gpsMenu.getSelectedIndex();
						btnLedDimming = ledDimmingMenu.getSelectedIndex();
						speakerVolumeLevel = speakerVolume.getProgress();
						securityLedEnabled = toggleSecurityLed.isOnChecked();
						settingsStore.putValue("position_system", positionSystem);
						settingsStore.putValue("security_led", securityLedEnabled);
						settingsStore.putValue("btn_led_dimming", btnLedDimming);
						settingsStore.putValue("speaker_volume", speakerVolumeLevel);
						// The fields now match the controls, so this normally disables the apply
						// button until the next edit.
						updateApplyButton();
						ToastManager.create(getMainActivity(), getLocalizedString(R.string.save_success)).show();
						progressBar.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Hides the back button that initViews showed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getMainActivity().setBackButtonVisible(false);
	}

	/**
	 * True when any control differs from its committed baseline. For example, stored volume 3 with
	 * the slider at 4 gives true. Every row must already exist when this is called.
	 */
	public boolean hasChanges() {
		return this.positionSystem != gpsMenu.getSelectedIndex()
				|| this.securityLedEnabled != toggleSecurityLed.isOnChecked()
				|| this.btnLedDimming != ledDimmingMenu.getSelectedIndex()
				|| this.speakerVolumeLevel != speakerVolume.getProgress();
	}
}
