/*
 * Tests of HomeFragment, reached through MainActivityTest's helpers for starting MainActivity and
 * changing Wi-Fi. The shock label shows the camera's gsensor_evt_count only once AppState is
 * ready, shows "-" before connecting and after Wi-Fi drops, and the radar label stays "-". The
 * home buttons open live view and the recording menu, and five taps on the version icon open
 * FirmwareFragment.
 */
package com.ixtatia.dashcamng.android.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.activity.MainActivityTest;
import com.ixtatia.dashcamng.android.gallery.RecordingMenuFragment;
import com.ixtatia.dashcamng.android.live.UdpLiveFragment;
import com.ixtatia.dashcamng.android.session.AppState;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen at the root of MainActivity's stack.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Supplies the camera whose settings the tests change.
     */
    @Rule
    public CameraRule rule = new CameraRule();

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCamerasEventCountsOnlyWhileConnected() {
        // A count of 4 makes the connected label read "4" and not the "-" placeholder.
        rule.camera.settings().put("gsensor_evt_count", 4);
        MainActivityTest.joinCameraWifi();
        MainActivity main = MainActivityTest.start();
        // Before the app has connected, the label shows "-" even though the camera has a count.
        assertEquals("-", text(main, R.id.tv_g_shock));

        main.findViewById(R.id.btn_home).performClick();
        // The count only appears once AppState reports ready.
        Idle.until(() -> AppState.getInstance().isReady(), 10000);
        assertEquals("4", text(main, R.id.tv_g_shock));
        assertEquals("-", text(main, R.id.tv_radar));

        // When Wi-Fi is lost, the label goes back to "-".
        MainActivityTest.wifiChanged(false);
        assertEquals("-", text(main, R.id.tv_g_shock));
    }

    @Test
    public void buttonsOpenLiveAndRecordingAndFiveVersionTapsTheSoftwareScreen() {
        MainActivity main = MainActivityTest.start();

        main.findViewById(R.id.btn_home_live).performClick();
        Idle.until(() -> MainActivityTest.current(main) instanceof UdpLiveFragment, 10000);
        main.onBackPressed();
        // Lets the back navigation run on the looper clock before the next click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.btn_home_recording).performClick();
        // Opening the recording menu takes no waiting, unlike live view.
        assertTrue(MainActivityTest.current(main) instanceof RecordingMenuFragment);
        main.onBackPressed();

        assertTrue(MainActivityTest.current(main) instanceof HomeFragment);
        // Five taps on the version icon open the software screen.
        for (int tap = 0; tap < 5; tap++) {
            main.findViewById(R.id.ic_home_version_info).performClick();
        }
        assertTrue(MainActivityTest.current(main) instanceof FirmwareFragment);
    }
}
