/*
 * Runs the app's main screen: a bottom tab bar and toolbar around a fragment container managed by
 * a FragmentStack, with a Wi-Fi icon that mirrors the shared AppState singleton. A
 * WifiStateReceiver is registered in onStart and unregistered in onStop. On a connection it
 * requests a Wi-Fi network and queries the camera; if the state is not ready it starts
 * ReconnectTask, which shows a progress dialog, waits, reloads settings, marks the link ready and
 * runs checkStatus. checkStatus and navigateToTab branch on the stored "mode" preference to launch
 * initial setup, suppress dialogs, or continue with logs, clock sync, firmware prompts and tab
 * switching. The canShowDialog flag decides whether the post-reconnect warning appears.
 */
package com.ixtatia.dashcamng.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.base.BaseActivity;
import com.ixtatia.dashcamng.android.dialog.CustomDialog;
import com.ixtatia.dashcamng.android.firmware.FirmwareFragment;
import com.ixtatia.dashcamng.android.firmware.HomeFragment;
import com.ixtatia.dashcamng.android.gallery.GalleryFragment;
import com.ixtatia.dashcamng.android.gallery.RecordingMenuFragment;
import com.ixtatia.dashcamng.android.live.UdpLiveFragment;
import com.ixtatia.dashcamng.android.navigation.FragmentStack;
import com.ixtatia.dashcamng.android.settings.recording.SettingsFragment;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.network.LogSender;
import com.ixtatia.dashcamng.android.network.NetworkHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.receiver.NoOpReceiver;
import com.ixtatia.dashcamng.android.receiver.WifiStateReceiver;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.ThreadSleeper;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag comes from the runtime class's simple name, so a subclass would log under its own
     * name.
     */
    private final String tag = getClass().getSimpleName();

    /**
     * One dialog serves two messages: ReconnectTask's button-less reconnect text and the
     * confirm-only warning from showWarningDialog. Both paths recreate it when it is null.
     */
    private CustomDialog warningDialog;
    /**
     * Only built lazily in showFirmwareSuccess; onCreate does not create it.
     */
    private CustomDialog firmwareSuccessDialog;
    private CustomDialog firmwareNoticeDialog;
    private WifiManager wifiManager;

    private HomeFragment homeFragment;
    private SettingsFragment settingFragment;
    private FirmwareFragment softwareFragment;
    private RecordingMenuFragment recordingFragment;
    private FragmentStack fragmentNavigator;

    private View toolbar;
    private View navigation;

    /**
     * Created once and reused; registerWifiReceiver replaces its listener on every onStart before
     * registering it again.
     */
    private WifiStateReceiver wifiReceiver;
    private NoOpReceiver usbStatusReceiver;
    private DaimlerTextView titleView;
    private ImageView infoIcon;
    private ImageButton backButton;
    private ImageView wifiStatusIcon;
    /**
     * At most one reconnect is in flight: startReconnect cancels any previous task before storing
     * a new one, and onDestroy cancels it.
     */
    private ReconnectTask reconnectTask;

    private SettingPreferences preferences;

    /**
     * True after onCreate and onStart; false after onPause, onStop and resetDialogState. A
     * successful reconnect shows the warning dialog only while it is true.
     */
    private boolean canShowDialog = true;
    /**
     * Static, so it is shared by every instance and survives activity recreation within the
     * process. Two back presses on the home fragment within 2000 ms exit.
     */
    private static long lastBackPressTime;
    private ImageButton homeButton, liveButton, recordingButton, settingButton, softwareButton;
    /**
     * Index last passed to highlightTab (0–3 from the fragment listener); showFragmentForTab
     * compares against it so reselecting the current tab does nothing.
     */
    private int currentTab = 0;
    /**
     * Access-point SSID cached from preferences after a successful settings load; connectToWifi
     * falls back to it when the system reports no usable SSID. Until then it is empty.
     */
    private String wifiSsid = "";
    private View toolbarDim;
    private FrameLayout frameContainer;

    private boolean softwareChecked = false;
    /**
     * Set from the "software" intent extra; while true, the firmware fragment is shown once at the
     * next opportunity and the flag is then cleared.
     */
    private boolean goSoftware = false;
    /**
     * lifecycle
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getDeviceState is safe to call this early because its posted icon refresh checks
        // wifiStatusIcon for null.
        super.onCreate(savedInstanceState);
        Logger.debugTagged(tag, getDeviceState().getStatus() + " status ", true);
        setContentView(R.layout.activity_main);

        if (getIntent() != null) {
            // A launch intent carrying "software"=true asks to open the firmware screen once the
            // camera has been checked.
            goSoftware = getIntent().getBooleanExtra("software", false);
            Logger.debug("goSoftware : " + goSoftware);
        }

        // set up core helper
        warningDialog = new CustomDialog(this);
        firmwareNoticeDialog = new CustomDialog(this);

        // views
        homeButton = findViewById(R.id.btn_home);
        liveButton = findViewById(R.id.btn_live);
        recordingButton = findViewById(R.id.btn_recording);
        settingButton = findViewById(R.id.btn_setting);
        softwareButton = findViewById(R.id.btn_software);
        toolbarDim = findViewById(R.id.toolbar_dim);

        titleView = findViewById(R.id.title);
        ImageButton homeIcon = findViewById(R.id.ic_home);
        backButton = findViewById(R.id.btn_title_back);

        // Hidden until a fragment calls setBackButtonVisible; INVISIBLE keeps its layout space so
        // the title does not shift.
        backButton.setVisibility(View.INVISIBLE);

        wifiStatusIcon = findViewById(R.id.iv_wifi_status);

        infoIcon = findViewById(R.id.iv_info);
        toolbar = findViewById(R.id.toolbar);
        navigation = findViewById(R.id.navigation);

        frameContainer = findViewById(R.id.frame_container);
        // Every clickable view shares this activity as its listener; onClick dispatches by view
        // id.
        backButton.setOnClickListener(this);
        wifiStatusIcon.setOnClickListener(this);
        infoIcon.setOnClickListener(this);

        homeButton.setOnClickListener(this);
        liveButton.setOnClickListener(this);
        recordingButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        softwareButton.setOnClickListener(this);

        canShowDialog = true;

        // initFragments must run after the views are found, because it calls highlightTab and
        // setToolbarTitle on them. initHelpers creates the preferences and WifiManager that the
        // receiver callbacks and checkStatus read later.
        initFragments();
        initHelpers();
        initPlaceholder();
    }

    @Override
    protected void onDestroy() {
        Logger.debugTagged(tag, "onDestroy", true);
        super.onDestroy();

        // Resets the shared singleton so a later instance starts as disconnected, then stops any
        // pending reconnect so its callbacks do not touch this finished activity.
        getDeviceState().setReady(false);
        getDeviceState().setState((byte) 0);
        cancelReconnect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        canShowDialog = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.errorIf("onResume!", true);
        // Requests a Wi-Fi transport with no listener. The settings load below runs checkStatus
        // only when it fails; success does nothing here.
        NetworkHelper.create(this).requestNetwork(NetworkCapabilities.TRANSPORT_WIFI, null);

        DashCamClient.getInstance(this).loadSettings(true, new DashCamClient.ActionCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                checkStatus();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.debugTagged(tag, "onStart", true);
        canShowDialog = true;

        // Each start leaves fullscreen, forcing portrait if landscape had been requested.
        setFullscreen(false);
        NetworkHelper.create(this).requestNetwork(NetworkCapabilities.TRANSPORT_WIFI, null);
        // Receivers are registered here and unregistered in onStop, so connection broadcasts
        // arrive only while the activity is started.
        registerWifiReceiver();
        registerUsbReceiver();
        // Unlocked pop ,after register
        if (null != fragmentNavigator) {
            // Pairs with lockPop in onStop: clearFragmentStack checks isPopUnlocked, so it does
            // nothing while the activity is stopped.
            fragmentNavigator.unlockPop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (null != fragmentNavigator) {
            fragmentNavigator.lockPop();
        }

        Logger.errorTagged(tag, "onStop!", true);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it per receiver lets the USB receiver still be removed and the flag
        // below still be cleared.
        try {
            unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            Logger.errorTagged(tag, "ActionReceiver IllegalArgumentException e : " + e.toString(), true);
        } catch (Exception e) {
            Logger.errorTagged(tag, "Exception e : " + e.toString(), true);
        }

        try {
            unregisterReceiver(usbStatusReceiver);
        } catch (IllegalArgumentException e) {
            Logger.errorTagged(tag, "UsbStatusReceiver IllegalArgumentException e : " + e.toString(), true);
        } catch (Exception e) {
            Logger.errorTagged(tag, "Exception e : " + e.toString(), true);
        }

        canShowDialog = false;

        if (getDeviceState().getStatus() == 0) {
            Logger.debugIf("App will init again when start", true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Logger.debugTagged(tag, "config : " + config.toString(), true);

        // Landscape hides the toolbar and navigation bar and drops the container's bottom margin;
        // portrait restores both. Other orientation values change nothing.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar.setVisibility(View.GONE);
            setToolbarMargin(false);

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbar.setVisibility(View.VISIBLE);
            setToolbarMargin(true);
        }
    }

    /**
     * platform and android callbacks
     **/

    private void registerWifiReceiver() {
        if (null == wifiReceiver) {
            wifiReceiver = new WifiStateReceiver();
        }

        // The listener is replaced on each registration. onReady, logged as network off, stops
        // firmware UI updates and turns the icon red. onConnected and onConnectedOther both
        // request a Wi-Fi network first, then query the SSID or reload settings respectively.
        // onDisconnected tears the UI down on the main thread.
        wifiReceiver.setListener(new WifiStateReceiver.Listener() {
            @Override
            public void onReady() {
                Logger.errorIf("onNetworkOff", true);
                if (null != softwareFragment) {
                    softwareFragment.stopUpdateUi();
                }

                showWifiStatus(false);
            }

            @Override
            public void onConnected() {
                Logger.errorIf("onCheckWifiStatus", true);

                NetworkHelper.create(MainActivity.this).requestNetwork(NetworkCapabilities.TRANSPORT_WIFI, new NetworkHelper.NetworkListener() {
                    @Override
                    public void onNetworkAvailable() {
                        fetchWifiApSsid();
                    }
                });
            }

            @Override
            public void onConnectedOther() {
                NetworkHelper.create(MainActivity.this).requestNetwork(NetworkCapabilities.TRANSPORT_WIFI, new NetworkHelper.NetworkListener() {
                    @Override
                    public void onNetworkAvailable() {
                        loadDeviceSettings();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                Logger.errorIf("onNotConnected", true);
                Logger.debugTagged(tag, "registerActionReceiver : " + canShowDialog, false);
                notifyNotConnected();
            }

            // On error, a link that was ready is marked down, dialogs are suppressed and the stack
            // is cleared. On success, a link that is not ready starts a reconnect; one already
            // ready opens the pending firmware screen unless it is already on top.
            private void fetchWifiApSsid() {
                DashCamClient.getInstance(MainActivity.this).getWifiApSsid(new HttpHelper.ResponseCallback() {
                    @Override
                    public void onError(String message) {
                        if (getDeviceState().isReady()) {
                            resetDialogState();
                            clearFragmentStack();
                        }
                    }

                    @Override
                    public void onSuccess(String value) {
                        if (!getDeviceState().isReady()) {
                            connectToWifi();
                        } else {
                            if (goSoftware && !(fragmentNavigator.getCurrentFragment() instanceof FirmwareFragment)) {
                                fragmentNavigator.showFragment(softwareFragment);
                                goSoftware = false;
                            }
                        }
                    }
                });
            }

            // On success the cached SSID is refreshed before connectToWifi, so the fallback there
            // uses the latest value. A failure while ready takes the same teardown path as a
            // failed SSID query.
            private void loadDeviceSettings() {
                DashCamClient.getInstance(MainActivity.this).loadSettings(true, new DashCamClient.ActionCallback() {
                    @Override
                    public void onSuccess() {
                        wifiSsid = preferences.getString("wifi_ap_ssid");
                        if (!getDeviceState().isReady()) {
                            connectToWifi();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (getDeviceState().isReady()) {
                            resetDialogState();
                            clearFragmentStack();
                        }
                    }
                });
            }

        });

        // Only network state change broadcasts are delivered to the Wi-Fi receiver.
        IntentFilter actionFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, actionFilter);
    }

    private void registerUsbReceiver() {
        if (null == usbStatusReceiver) {
            usbStatusReceiver = new NoOpReceiver();
        }

        // The listener is rebuilt on every registration, like the Wi-Fi receiver's.
        usbStatusReceiver.setListener(new MainActivityCallback(this));

        IntentFilter usbFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
        registerReceiver(usbStatusReceiver, usbFilter);
    }

    /**
     * class internals
     **/

    private void finishApp() {
        Logger.debugIf("finishApp", true);
        // Clears the status byte before finishing so a later launch sees a disconnected state.
        getDeviceState().setStatus((byte) 0);
        finish();
    }

    /**
     * network operations
     **/

    private void connectToWifi() {
        // Lazily refetched in case initHelpers got null; the application context is used for the
        // system service.
        if (wifiManager == null) {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        }

        // Reconnects only when Wi-Fi is enabled and the link speed is positive; any other case
        // just turns the icon red.
        boolean status = wifiManager != null && wifiManager.isWifiEnabled();

        if (status) {
            int linkSpeed = wifiManager.getConnectionInfo().getLinkSpeed();
            Logger.debugTagged(tag, "linkSpeed : " + linkSpeed, true);

            if (linkSpeed > 0) {
                // Strips the quotes the platform puts around the SSID, so "\"MyCam\"" becomes
                // MyCam.
                String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");

                // The empty string, "0x" and "<unknown ssid>" count as unreadable, so the cached
                // camera SSID is used instead; that cache is empty until a settings load succeeds.
                if (ssid.equals("") || ssid.equals("0x") || ssid.equals("<unknown ssid>")) {
                    ssid = wifiSsid;
                }

                startReconnect(ssid);
            } else {
                showWifiStatus(false);
            }
        } else {
            showWifiStatus(false);
        }
    }

    private void startReconnect(String ssid) {
        // Cancelling first keeps a single task, so two quick connection broadcasts do not stack
        // two reconnect dialogs.
        cancelReconnectTask();

        reconnectTask = new ReconnectTask(ssid);
        reconnectTask.execute();
    }

    private void cancelReconnect() {
        cancelReconnectTask();
    }

    private void cancelReconnectTask() {
        if (null != reconnectTask) {
            if (!reconnectTask.isCancelled()) {
                // cancel(true) may interrupt the one-second sleep. The reference is dropped
                // afterwards so isCancelled is never checked on a stale task.
                reconnectTask.cancel(true);
            }

            reconnectTask = null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ReconnectTask extends AsyncTask<Void, Void, Byte> {
        private String ssid;

        private ReconnectTask(String ssid) {
            if (null != ssid) {
                this.ssid = ssid;
            } else {
                // Only used when startReconnect is given null; this value is taken raw, without
                // the quote stripping done in connectToWifi.
                this.ssid = wifiManager.getConnectionInfo().getSSID();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A finishing activity cannot show a dialog, so the reference is dropped
                    // instead and later paths rebuild it.
                    if (!isFinishing()) {
                        if (null == warningDialog) {
                            warningDialog = new CustomDialog(MainActivity.this);
                        }

                        // Progress text is the reconnect string followed by the SSID. Buttons are
                        // hidden so the user cannot dismiss it; the settings callbacks in
                        // onPostExecute dismiss it.
                        warningDialog.setMessage(getString(R.string.dialog_reconnect) + " " + ssid);
                        warningDialog.hideButtons();
                        warningDialog.show();
                    } else {
                        warningDialog = null;
                    }
                }
            });
        }

        @Override
        protected Byte doInBackground(Void... voids) {
            // Waits one second off the main thread before the settings reload, then reports 0 as
            // the result.
            ThreadSleeper.sleep(1000);
            return 0;
        }

        @Override
        protected void onPostExecute(Byte result) {
            super.onPostExecute(result);

            // A nonzero result marks the link down, suppresses dialogs if they are already
            // disallowed, and skips the settings reload.
            if (result != 0) {
                showWifiStatus(false);
                if (!canShowDialog) {
                    resetDialogState();
                }

                return;
            }

            // Success order: stop firmware UI updates, mark ready (green), pop back to home,
            // dismiss the progress dialog, show the warning if allowed, then run checkStatus.
            // Failure dismisses the dialog, turns the icon red and clears the stack.
            DashCamClient.getInstance(MainActivity.this).loadSettings(true, new DashCamClient.ActionCallback() {

                @Override
                public void onSuccess() {

                    if (softwareFragment != null) {
                        softwareFragment.stopUpdateUi();
                    }

                    showWifiStatus(true);
                    clearFragmentStack();

                    Logger.debugTagged(tag, "onSuccess!", true);

                    if (null != warningDialog) {
                        warningDialog.dismiss();
                    }

                    if (canShowDialog) {
                        showWarningDialog();
                    }

                    checkStatus();
                }

                @Override
                public void onFailure() {
                    Logger.debugTagged(tag, "onError!", true);

                    if (null != warningDialog) {
                        warningDialog.dismiss();
                    }

                    showWifiStatus(false);
                    clearFragmentStack();
                }

            });

        }
    }

    /**
     * ui feedback
     **/

    private void initFragments() {

        // The four animation resources are passed as the stack's transition animations;
        // frame_container hosts every fragment.
        fragmentNavigator = new FragmentStack(getSupportFragmentManager(), R.id.frame_container,
                R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_right, R.anim.slide_out_right);

        homeFragment = new HomeFragment();
        settingFragment = new SettingsFragment();
        softwareFragment = new FirmwareFragment();
        recordingFragment = new RecordingMenuFragment();

        // Home is the root entry; popAll in clearFragmentStack returns to it.
        fragmentNavigator.navigateTo(homeFragment);
        highlightTab(0);
        setToolbarTitle(getString(R.string.title_home));

        // On each top-of-stack change this maps the fragment type to a title, a tab highlight and
        // whether the bottom navigation is shown. Live, recording and settings highlight tabs 1–3
        // and keep the navigation; gallery, firmware and unknown fragments hide it and keep the
        // current highlight. A null or empty title leaves the previous one.
        fragmentNavigator.setListener(new FragmentStack.FragmentStackListener() {
            @Override
            public void onFragmentChanged(Fragment currentFragment) {

                if (currentFragment instanceof HomeFragment) {
                    updateToolbar(getString(R.string.title_home), true, true, true);
                    highlightTab(0);
                } else if (currentFragment instanceof UdpLiveFragment) {
                    updateToolbar(getString(R.string.title_live), true, true, true);
                    highlightTab(1);
                } else if (currentFragment instanceof RecordingMenuFragment) {
                    updateToolbar(getString(R.string.title_recording), true, true, true);
                    highlightTab(2);
                } else if (currentFragment instanceof SettingsFragment) {
                    updateToolbar(getString(R.string.title_setting), true, true, true);
                    highlightTab(3);
                } else if (currentFragment instanceof GalleryFragment) {
                    updateToolbar(null, false, true, false);
                    // The gallery's onResume is called directly so it refreshes whenever it
                    // returns to the top of the stack.
                    currentFragment.onResume();
                } else if (currentFragment instanceof FirmwareFragment) {
                    updateToolbar(getString(R.string.software), false, true, false);
                } else {
                    updateToolbar(null, false, true, false);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                // Hides any open soft keyboard after each change, but only when some view holds
                // focus.
                if (getCurrentFocus() != null && imm != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    private void initHelpers() {
        preferences = new SettingPreferences(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    private void initPlaceholder() {
    }

    public void showWifiStatus(boolean status) {
        // runOnUiThread runs immediately on the main thread and posts otherwise, so callbacks from
        // any thread can call this.
        runOnUiThread(() -> setWifiStatus(status));
    }

    /**
     * Leaves fullscreen, turns the icon red and pops to home; dialogs are further suppressed only
     * if they were already disallowed.
     */
    private void handleNotConnected() {
        setFullscreen(false);
        showWifiStatus(false);
        clearFragmentStack();
        Logger.debugTagged(tag, "canShowDialog " + canShowDialog, true);

        if (!canShowDialog) {
            resetDialogState();
        }
    }

    private void setWifiStatus(boolean isReady) {
        // The icon colour, status byte (1 ready, 0 not) and ready flag are updated together.
        // homeFragment.onResume is then called directly so it redraws for the new state.
        wifiStatusIcon.setImageResource(isReady ? R.drawable.common_symbol_green : R.drawable.common_symbol_red);
        getDeviceState().setStatus(isReady ? (byte) 1 : (byte) 0);
        getDeviceState().setReady(isReady);

        if (null != homeFragment) {
            homeFragment.onResume();
        }
    }

    private void notifyNotConnected() {
        runOnUiThread(() -> handleNotConnected());
    }

    private void resetDialogState() {
        showWifiStatus(false);
        // Suppresses the post-reconnect warning until the next onStart sets the flag back to true.
        canShowDialog = false;
    }

    private void updateToolbar(String title, boolean showBack, boolean showIcon, boolean showToolbar) {
        if (!TextUtils.isEmpty(title)) {
            setToolbarTitle(title);
        }

        // showBack is not applied here; the info icon follows showIcon, and showToolbar toggles
        // the navigation bar together with the container's bottom margin.
        infoIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
        setToolbarMargin(showToolbar);
    }

    private void highlightTab(int tab) {
        // All four buttons are cleared first so exactly one stays selected for indices 0–3. Any
        // other index selects none but is still stored in currentTab; the software button is never
        // selected here.
        homeButton.setSelected(false);
        liveButton.setSelected(false);
        recordingButton.setSelected(false);
        settingButton.setSelected(false);

        switch (tab) {
            case 0:
                homeButton.setSelected(true);
                break;

            case 1:
                liveButton.setSelected(true);
                break;

            case 2:
                recordingButton.setSelected(true);
                break;

            case 3:
                settingButton.setSelected(true);
                break;
        }

        currentTab = tab;
    }

    private void showWarningDialog() {
        // On confirm, the shared state byte is reset. If any update is available the firmware
        // screen opens; otherwise an open firmware notice is closed and the success dialog may
        // appear. checkFirmwareUpdate reads try_fw_update before it is cleared below, so one set
        // flag shows the success dialog at most once.
        if ("normal".equals(preferences.getString("mode"))) {//warning dialog for normal mode only
            if (null == warningDialog) {
                warningDialog = new CustomDialog(this);
            }

            warningDialog.setMessage(getString(R.string.dialog_warning));
            warningDialog.showButtons();
            warningDialog.setLeftButton(true, getString(R.string.btn_confirm));
            warningDialog.setRightButton(false, "");
            warningDialog.setButtonListener(new CustomDialog.ButtonListener() {
                @Override
                public void onLeftClick() {
                    super.onLeftClick();
                    warningDialog.dismiss();

                    getDeviceState().setState((byte) 0);

                    if (AppUtils.hasAnyUpdateAvailable(preferences)) {
                        fragmentNavigator.showFragment(softwareFragment);

                    } else {
                        if (null != firmwareNoticeDialog && firmwareNoticeDialog.isShowing()) {
                            firmwareNoticeDialog.dismiss();
                        }

                        checkFirmwareUpdate();
                    }

                    preferences.putValue("try_fw_update", false);
                }
            });
            warningDialog.show();
        }
    }

    private void onInfoClicked() {
        // Delegates to the base activity's legal-info screen.
        showLegalInfo();
    }

    private void setToolbarMargin(boolean show) {
        if (show) {
            // INVISIBLE rather than GONE keeps the bar's layout slot; the content margin is what
            // actually changes.
            navigation.setVisibility(View.VISIBLE);
        } else {
            navigation.setVisibility(View.INVISIBLE);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameContainer.getLayoutParams();
        // A 52 dp bottom margin, converted to pixels by AppUtils.dpToPx, stops content from
        // sitting under the navigation bar; zero lets it fill the screen.
        params.setMargins(0, 0, 0, show ? AppUtils.dpToPx(this, 52) : 0);
        frameContainer.setLayoutParams(params);

    }

    /**
     * The same dialog is reused and reconfigured each time, with one confirm button that dismisses
     * it.
     */
    private void showFirmwareNotice() {
        if (null == firmwareNoticeDialog) {
            firmwareNoticeDialog = new CustomDialog(this);
        }

        firmwareNoticeDialog.setMessage(getString(R.string.txt_fw_noti));
        firmwareNoticeDialog.showButtons();
        firmwareNoticeDialog.setLeftButton(true, getString(R.string.btn_confirm));
        firmwareNoticeDialog.setRightButton(false, "");

        firmwareNoticeDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                firmwareNoticeDialog.dismiss();
            }
        });
        firmwareNoticeDialog.show();
    }

    private void showFirmwareSuccess() {
        if (null == firmwareSuccessDialog) {
            firmwareSuccessDialog = new CustomDialog(this);
        }

        firmwareSuccessDialog.setMessage(getString(R.string.txt_fw_success));
        firmwareSuccessDialog.showButtons();
        firmwareSuccessDialog.setLeftButton(true, getString(R.string.btn_confirm));
        firmwareSuccessDialog.setRightButton(false, "");
        // The listener only runs the base handler, so dismissal is whatever CustomDialog does by
        // default.
        firmwareSuccessDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
            }
        });
        firmwareSuccessDialog.show();

    }

    /*
     * Public Fun
     */

    public void checkStatus() {

        // Cases: "open" while ready pops to home and launches setup with request code 100, handled
        // in onActivityResult. "diagnostics" suppresses dialogs in any state. Otherwise a ready
        // link downloads logs and syncs the clock. A link that is not ready opens a pending
        // firmware screen, or shows the firmware notice when an update exists, softwareChecked is
        // false and firmware is not already on top.
        String mode = preferences.getString("mode");

        Logger.debugTagged(tag, "check Status : " + mode, true);

        if ("open".equals(mode) && getDeviceState().isReady()) {
            clearFragmentStack();
            Intent initialIntent = new Intent(this, InitialSetupActivity.class);
            startActivityForResult(initialIntent, 100);//COMPLETE SET UP
            return;

        } else if ("diagnostics".equals(mode)) {
            resetDialogState();
            return;
        }
        if (getDeviceState().isReady()) {
            // The logs are fetched through the shared camera client; the third argument is passed
            // as null.
            LogSender logSender = new LogSender(this, DashCamClient.getInstance(this), null);
            logSender.downloadLogs();
            syncCurrentTime();
        } else {
            if (goSoftware) {
                Logger.debug("new FirmwareAvailable");
                fragmentNavigator.showFragment(softwareFragment);
                goSoftware = false;
            } else {
                Logger.debug("no FirmwareAvailable : " + softwareChecked);
                if (!softwareChecked && AppUtils.hasAnyUpdateAvailable(preferences)) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("software", true);
                    if (!(fragmentNavigator.getCurrentFragment() instanceof FirmwareFragment)) {
                        showFirmwareNotice();
                    }
                }
            }
        }
    }

    /**
     * Returns the shared singleton, and as a side effect posts a UI task that recolours the icon
     * and rewrites the status byte from the ready flag (1 or 0). Every call queues one such task.
     */
    public AppState getDeviceState() {

        final AppState appState = AppState.getInstance();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wifiStatusIcon != null) {
                    wifiStatusIcon.setImageResource(appState.isReady() ? R.drawable.common_symbol_green : R.drawable.common_symbol_red);
                    appState.setStatus(appState.isReady() ? (byte) 1 : (byte) 0);
                }
            }
        });

        return appState;
    }

    public FragmentStack getNavigator() {
        return fragmentNavigator;
    }

    public void clearFragmentStack() {
        // Does nothing while pop is locked between onStop and onStart. Otherwise the top entry is
        // popped, then the stack back to home.
        if (null != fragmentNavigator && fragmentNavigator.isPopUnlocked()) {
            fragmentNavigator.popIfUnlocked();
            fragmentNavigator.popAll();
        }
    }

    public void setBackButtonVisible(boolean isVisible) {
        if (backButton != null) {
            backButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Example: on tab 2, tapping live sees currentTab 2 ≠ 1, pops the recording fragment and shows
     * a new UdpLiveFragment without animation; the listener then highlights tab 1. Tab 0 only
     * clears the stack back to home.
     */
    public void showFragmentForTab(int tabIndex) {
        Logger.debugTagged(tag, "current tag : " + currentTab + " // " + tabIndex, true);

        switch (tabIndex) {
            case 0:

                if (currentTab != 0) {
                    clearFragmentStack();
                }

                break;

            case 1:
                if (currentTab == 1) {
                    break;
                }
                fragmentNavigator.popIfUnlocked();
                // Live gets a fresh fragment each time, while recording and settings reuse their
                // single instances.
                fragmentNavigator.showFragmentAnimated(new UdpLiveFragment(), 0, 0);

                break;

            case 2:
                if (currentTab == 2) {
                    break;
                }
                fragmentNavigator.popIfUnlocked();
                fragmentNavigator.showFragmentAnimated(recordingFragment, 0, 0);

                break;

            case 3:
                if (currentTab == 3) {
                    break;
                }
                fragmentNavigator.popIfUnlocked();
                fragmentNavigator.showFragmentAnimated(settingFragment, 0, 0);
                break;

            case 4:
                // Firmware is pushed on top without popping first, and only when it is not already
                // showing.
                if (!(fragmentNavigator.getCurrentFragment() instanceof FirmwareFragment)) {
                    fragmentNavigator.showFragment(softwareFragment);
                }
                break;

            case 9:
                // Index 9 behaves like the live tab.
                if (currentTab == 9)
                    break;
                fragmentNavigator.popIfUnlocked();
                fragmentNavigator.showFragmentAnimated(new UdpLiveFragment(), 0, 0);
                break;

            default:
                break;
        }
    }

    public void setToolbarTitle(final String title) {
        // When the title changes, the text is first replaced by blank padding and the Wi-Fi icon
        // hidden. The real title and the icon return 10 ms later on the view's message queue; an
        // equal title does nothing.
        if (!titleView.getText().toString().equals(title)) {
            wifiStatusIcon.setVisibility(View.GONE);
            titleView.setText("                                                                                               ");
            titleView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(title);
                    wifiStatusIcon.setVisibility(View.VISIBLE);
                }
            }, 10);

        }
    }

    public void setToolbarDim(boolean isHide) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true hides the dim overlay and false shows it; the change always runs on the
                // main thread.
                toolbarDim.setVisibility(isHide ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            // Orientation flips only from the exact opposite fixed value, so an unspecified
            // orientation is left alone while the fullscreen flag still changes.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debugIf("activity result : " + requestCode + " // " + resultCode, true);

        // Request 100 is the initial setup: result code 1090 exits the app, RESULT_OK suppresses
        // dialogs and marks the link down, any other result does nothing. Request 3001 only logs
        // the returned data when present.
        if (requestCode == 100) {

            if (resultCode == 1090) {
                finishApp();

            } else if (resultCode == RESULT_OK) {
                resetDialogState();
            }

        } else if (requestCode == 3001 && null != data) {

            Logger.debug("activity result data : " + data.getData());
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only leaves fullscreen and returns to portrait; it never navigates.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setFullscreen(false);
            return;
        }

        if (fragmentNavigator.getCurrentFragment() instanceof HomeFragment) {
            // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500 ms
            // sees 12000 > 11500 and exits. The time is stored on both paths.
            if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                finishApp();

            } else {
                Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
            }

            lastBackPressTime = System.currentTimeMillis();

        } else if (fragmentNavigator.getCurrentFragment() instanceof GalleryFragment) {

            // While the gallery is deleting, back ends deletion mode instead of leaving the
            // gallery.
            if (((GalleryFragment) fragmentNavigator.getCurrentFragment()).isDeleting()) {
                ((GalleryFragment) fragmentNavigator.getCurrentFragment()).finishDeletion();
            } else {
                handleBack();
            }
        } else {
            handleBack();
        }
    }

    private void handleBack() {
        // With an empty back stack, back exits the app through finishApp, which also clears the
        // status byte.
        if (fragmentNavigator.getBackStackCount() > 0) {
            fragmentNavigator.popBackStack();

        } else {
            finishApp();
        }
    }

    @Override
    public void onClick(View view) {
        // Tab buttons map to indices 0–4 through navigateToTab; the title back button reuses
        // onBackPressed.
        switch (view.getId()) {
            case R.id.btn_home:
                navigateToTab(0);
                break;

            case R.id.btn_live:
                navigateToTab(1);
                break;

            case R.id.btn_recording:
                navigateToTab(2);
                break;

            case R.id.btn_setting:
                navigateToTab(3);
                break;

            case R.id.btn_software:
                navigateToTab(4);
                break;

            case R.id.btn_title_back:
                onBackPressed();
                break;

            case R.id.iv_info:
                onInfoClicked();
                break;
        }
    }

    public void navigateToTab(final int tabId) {
        // When the link is not ready, settings are reloaded before switching. On success, "open"
        // mode launches setup and does not switch tabs; "diagnostics" suppresses dialogs and
        // switches; any other mode marks ready and switches. A failed reload still switches tabs.
        if (!getDeviceState().isReady()) {
            NetworkHelper.create(this).requestNetwork(NetworkCapabilities.TRANSPORT_WIFI, null);
            DashCamClient.getInstance(this).loadSettings(true, new DashCamClient.ActionCallback() {
                @Override
                public void onSuccess() {
                    String mode = preferences.getString("mode");
                    Logger.debugTagged(tag, "check Status : " + mode, true);

                    showWifiStatus(true);
                    if ("open".equals(mode) && getDeviceState().isReady()) {
                        clearFragmentStack();
                        Intent initialIntent = new Intent(MainActivity.this, InitialSetupActivity.class);
                        startActivityForResult(initialIntent, 100);//COMPLETE SET UP
                        resetDialogState();
                        return;

                    } else {
                        if ("diagnostics".equals(mode)) {
                            resetDialogState();

                        } else {
                            showWifiStatus(true);
                        }

                        showFragmentForTab(tabId);
                    }
                }

                @Override
                public void onFailure() {
                    showFragmentForTab(tabId);
                }
            });
        } else {
            showFragmentForTab(tabId);
        }
    }

    private void checkFirmwareUpdate() {
        // The flag defaults to false, so the success dialog appears only after try_fw_update has
        // been stored as true.
        if (preferences.getBooleanWithDefault("try_fw_update", false)) {
            showFirmwareSuccess();
        }
    }

    private void syncCurrentTime() {
        // Locale.US keeps the digits ASCII. The pattern writes local time, a literal Z, then the
        // numeric zone offset such as +0900.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z", Locale.US);
        String currentDateandTime = sdf.format(new Date());
        DashCamClient dashCamClient = DashCamClient.getInstance(this);
        // The formatted time is sent through setLanguage with no callback, so its result is not
        // observed.
        dashCamClient.setLanguage(currentDateandTime, null);

        Logger.debugTagged(tag, "currentTime : " + currentDateandTime, true);
    }
}
