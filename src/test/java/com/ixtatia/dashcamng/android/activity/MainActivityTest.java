/*
 * Tests MainActivity under Robolectric: tab navigation on its Navigator's fragment back stack,
 * back handling with a press-again-to-exit toast, and the camera connection that follows simulated
 * Wi-Fi changes. The public static helpers start the activity, make the phone join the camera's
 * access point and deliver Wi-Fi broadcasts and network callbacks, and other test classes can
 * reuse them. Camera traffic is checked through CameraRule's recorded command paths and the shared
 * AppState singleton, whose ready flag and status reflect the link.
 */
package com.ixtatia.dashcamng.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.firmware.FirmwareFragment;
import com.ixtatia.dashcamng.android.firmware.HomeFragment;
import com.ixtatia.dashcamng.android.gallery.RecordingMenuFragment;
import com.ixtatia.dashcamng.android.live.UdpLiveFragment;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.settings.recording.DataProtectionFragment;
import com.ixtatia.dashcamng.android.settings.recording.SettingsFragment;
import com.ixtatia.dashcamng.android.util.StoragePaths;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The main screen: tabs in one fragment stack, back handling, and the camera link that follows
 * the phone's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    public static MainActivity start() {
        return startController().get();
    }

    /**
     * setup() runs the activity through resume. The idle afterwards covers the delayed title
     * update and means the first click is not throttled away.
     */
    static ActivityController<MainActivity> startController() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Titles are set 10 ms late; clicks are throttled on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    public static Fragment current(MainActivity main) {
        // The Navigator's current fragment is the screen shown, which is what tab and back checks
        // compare against.
        return main.getNavigator().getCurrentFragment();
    }

    static void clickTab(MainActivity main, int id, Class<?> screen) {
        main.findViewById(id).performClick();
        // Tab switches can finish asynchronously, so this waits up to 10 s for the screen. The
        // one-second idle then settles the title and the click throttle before the next click.
        Idle.until(() -> screen.isInstance(current(main)), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void assertScreen(MainActivity main, Class<?> screen, String title, int selectedTab) {
        assertTrue(screen.isInstance(current(main)));
        // the stack adds each screen over the one beneath: all but the first cover it
        assertEquals(screen != HomeFragment.class, current(main).getView().getBackground() != null);
        assertEquals(title, ((TextView) main.findViewById(R.id.title)).getText().toString());
        // Exactly one tab may be selected; the Software screen keeps Live selected, as the
        // back-stack test shows.
        for (int tab : new int[] {R.id.btn_home, R.id.btn_live, R.id.btn_recording, R.id.btn_setting}) {
            assertEquals(tab == selectedTab, main.findViewById(tab).isSelected());
        }
    }

    /**
     * The phone is associated with the camera's access point.
     */
    public static void joinCameraWifi() {
        // The SSID is wrapped in quotes, the way Android reports it in WifiInfo.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setSSID("\"DashCam_0001\"");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    /**
     * The system's Wi-Fi broadcast; when connected, the system then offers the Wi-Fi network to
     * the callbacks the app has registered.
     */
    public static void wifiChanged(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Receivers get the broadcast only once the main looper is idled, so they see the state
        // change before any network callback is called.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
        if (connected) {
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callbacks are copied first so the loop stays valid if a callback registers or
            // unregisters one during onAvailable.
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
                callback.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
    }

    static int wifiIcon(MainActivity main) {
        // getCreatedFromResId gives the drawable's resource id, so the icon can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) main.findViewById(R.id.iv_wifi_status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsFollowTheStackAndBackPopsThenExitsOnASecondPress() {
        MainActivity main = start();
        assertScreen(main, HomeFragment.class, "Home", R.id.btn_home);

        // Home is the base, and each tab replaces the screen above it: Recordings then Settings
        // leaves a back stack of one.
        clickTab(main, R.id.btn_recording, RecordingMenuFragment.class);
        assertScreen(main, RecordingMenuFragment.class, "Recordings", R.id.btn_recording);
        clickTab(main, R.id.btn_setting, SettingsFragment.class);
        assertScreen(main, SettingsFragment.class, "Settings", R.id.btn_setting);
        assertEquals(1, main.getNavigator().getBackStackCount());

        // The Data protection sub-screen shows the title back button, and that button pops back to
        // Settings and hides itself.
        main.findViewById(R.id.btn_data_protection).performClick();
        assertTrue(current(main) instanceof DataProtectionFragment);
        assertTrue(main.findViewById(R.id.btn_title_back).isShown());
        main.findViewById(R.id.btn_title_back).performClick();
        assertTrue(current(main) instanceof SettingsFragment);
        assertFalse(main.findViewById(R.id.btn_title_back).isShown());

        // Software is pushed on top of Live instead of replacing it, giving a back stack of two
        // while the Live tab stays selected.
        clickTab(main, R.id.btn_live, UdpLiveFragment.class);
        assertScreen(main, UdpLiveFragment.class, "Live", R.id.btn_live);
        clickTab(main, R.id.btn_software, FirmwareFragment.class);
        assertScreen(main, FirmwareFragment.class, "Software", R.id.btn_live);
        assertEquals(2, main.getNavigator().getBackStackCount());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertScreen(main, UdpLiveFragment.class, "Live", R.id.btn_live);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertScreen(main, HomeFragment.class, "Home", R.id.btn_home);
        // At Home the first back press only shows the toast; the second finishes the activity.
        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void softwareTabTappedAgainKeepsOneFirmwareScreen() {
        MainActivity main = start();
        clickTab(main, R.id.btn_software, FirmwareFragment.class);
        // A second tap on Software must not push another firmware screen, so the back stack stays
        // at one.
        main.findViewById(R.id.btn_software).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, main.getNavigator().getBackStackCount());
    }

    @Test
    public void wifiConnectionReadiesTheCameraThenFetchesItsReportAndSendsTheTime() throws Exception {
        // The phone joins before the activity starts, so the first connection check sees the
        // camera's SSID.
        joinCameraWifi();
        MainActivity main = start();
        wifiChanged(true);

        // The set that carries the time is the last step waited for; the checks that follow all
        // rely on the steps before it having run.
        Idle.until(() -> rule.camera.commands().stream().anyMatch(c -> c.startsWith("/req-set.cgi?lang=")), 15000);
        assertTrue(AppState.getInstance().isReady());
        assertEquals(1, AppState.getInstance().getStatus());
        assertEquals(R.drawable.common_symbol_green, wifiIcon(main));
        String time = URLDecoder.decode(rule.camera.commands().stream().filter(c -> c.startsWith("/req-set.cgi?lang=")).findFirst().get(), StandardCharsets.UTF_8);
        // The regex's \1 back-reference requires the same timestamp in both lang and datetime,
        // with milliseconds and a signed four-digit offset.
        assertTrue(time, time.matches("/req-set.cgi\\?lang=(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z[+-]\\d{4})&datetime=\\1&userAgent=android"));
        assertTrue(rule.camera.commands().contains("/req-cmd.cgi?save_report"));
        File setup = new File(StoragePaths.getInstance(main).getReportRoot(), "setup.cfg");
        // Waiting for system_info2.txt gives the saved report time to land; setup.cfg in the
        // report root must then hold the camera's SSID line.
        Idle.until(() -> new File(setup.getParentFile(), "system_info2.txt").exists(), 10000);
        assertTrue(Files.readAllLines(setup.toPath()).contains("wifi_ap_ssid=DashCam_0001"));
    }

    @Test
    public void lostCameraWifiTurnsTheIconRedAndReturnsHome() {
        joinCameraWifi();
        MainActivity main = start();
        // Starting from Settings shows that losing the camera also clears the back stack.
        clickTab(main, R.id.btn_setting, SettingsFragment.class);
        assertTrue(AppState.getInstance().isReady());

        // The camera is stopped before the disconnect broadcast, so nothing answers the app
        // afterwards.
        rule.camera.stop();
        wifiChanged(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(AppState.getInstance().isReady());
        assertEquals(R.drawable.common_symbol_red, wifiIcon(main));
        assertEquals(0, main.getNavigator().getBackStackCount());
        assertScreen(main, HomeFragment.class, "Home", R.id.btn_home);
    }

    @Test
    public void cameraInSetupModeOpensTheInitialSetup() {
        // A camera answering mode=open makes the app start InitialSetupActivity for a result with
        // request code 100.
        rule.camera.settings().put("mode", "open");
        joinCameraWifi();
        MainActivity main = start();
        wifiChanged(true);

        Idle.until(() -> shadowOf(main).peekNextStartedActivity() != null, 15000);
        assertEquals(InitialSetupActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void olderCameraFirmwareShowsTheNoticeWhenTheCameraIsOutOfReach() {
        rule.camera.settings().put("fw_version", "1.04");
        ActivityController<MainActivity> controller = startController();
        SettingPreferences stored = new SettingPreferences(controller.get());
        // Waiting until 1.04 is stored means the version is known before the camera goes away.
        Idle.until(() -> "1.04".equals(stored.getString("fw_version")), 10000);

        rule.camera.stop();
        // Pausing and resuming with the camera out of reach makes the activity check again; the
        // notice has to come from the stored version.
        controller.pause().resume();

        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.txt_fw_noti), ((TextView) notice.findViewById(R.id.tv_message)).getText().toString());
    }
}
