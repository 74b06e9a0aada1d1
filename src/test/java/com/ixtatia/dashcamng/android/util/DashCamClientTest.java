/*
 * Runs DashCamClient against the scripted camera of CameraRule and checks what lands in the
 * SETTING_PREFERENCES store and which command URLs the camera records. load turns the
 * callback-based loadSettings into a blocking call that returns the result. The set commands are
 * fired without callbacks, and their URLs are compared only after the camera has recorded as many
 * as expected. The client comes from getInstance for the test's application context.
 */
package com.ixtatia.dashcamng.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashCamClientTest {
    /**
     * The 0/1 values that loadSettings stores as booleans.
     */
    private static final List<String> FLAGS = List.of("exist_pincode", "activate_user", "dp_audio_rec",
            "dp_data_rec", "security_led", "ovl_date_time", "ovl_position");

    @Rule
    public CameraRule rule = new CameraRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private DashCamClient client;

    @Before
    public void setUp() {
        client = DashCamClient.getInstance(context);
    }

    private Map<String, ?> stored() {
        // Reads back the whole store, so any key the client writes beyond the expected ones makes
        // the map equality check fail.
        return context.getSharedPreferences("SETTING_PREFERENCES", Context.MODE_PRIVATE).getAll();
    }

    /**
     * Runs loadSettings and tells whether the callback said success.
     */
    private boolean load(boolean user) {
        // Starts as null so that the wait can tell no answer yet apart from either result; if no
        // callback comes, the unboxing in the return throws.
        AtomicReference<Boolean> result = new AtomicReference<>();
        client.loadSettings(user, new DashCamClient.ActionCallback() {
            @Override
            public void onSuccess() {
                result.set(true);
            }

            @Override
            public void onFailure() {
                result.set(false);
            }
        });
        Idle.until(() -> result.get() != null, 10000);
        return result.get();
    }

    /**
     * Every value of the camera lands in the settings store: flags as booleans, the password only
     * as its length in "a"s; the factory values go under "default_".
     */
    @Test
    public void loadSettingsStoresEveryValue() {
        Map<String, Object> camera = rule.camera.settings();
        camera.put("exist_pincode", 1);
        camera.put("dp_data_rec", 0);
        camera.put("country", 4);
        camera.put("wifi_ap_password", "Secret#123");
        camera.put("wifi_ap_band", 1);
        camera.put("rec_radar_lv", 3);
        camera.put("fw_version", "1.04");
        camera.put("radar_evt_count", 12);
        assertTrue(load(true));

        Map<String, Object> expected = new HashMap<>();
        // Flags are turned into booleans and every other camera value is expected unchanged.
        camera.forEach((key, value) -> expected.put(key, FLAGS.contains(key) ? value.equals(1) : value));
        expected.remove("wifi_ap_password");
        // Secret#123 has 10 characters, so it is stored as ten a's.
        expected.put("wifi_ap_password_length", "aaaaaaaaaa");
        assertEquals(expected, stored());

        // The camera now reports 1.06, yet after the user=false load default_fw_version holds 1.05
        // and fw_version keeps the 1.04 of the first load.
        camera.put("fw_version", "1.06");
        assertTrue(load(false));
        assertEquals("1.05", stored().get("default_fw_version"));
        assertEquals("1.04", stored().get("fw_version"));
        assertEquals(false, stored().get("exist_pincode"));
        assertEquals("aaaaaaaaaa", stored().get("default_wifi_ap_password"));
    }

    /**
     * A missing key fails and stores nothing; mode "diagnostics" fails but keeps the values.
     */
    @Test
    public void loadSettingsFailsOnMissingKeyOrDiagnostics() {
        // Without a required key the load fails before writing anything, so the store stays empty.
        rule.camera.settings().remove("bootloader_version");
        assertFalse(load(true));
        assertTrue(stored().isEmpty());

        rule.camera.settings().put("bootloader_version", "1.00");
        // With every key present again, mode diagnostics still reports failure, but only after the
        // values have been stored.
        rule.camera.settings().put("mode", "diagnostics");
        assertFalse(load(true));
        assertEquals("diagnostics", stored().get("mode"));
    }

    /**
     * Each set command's Params header: negative values left out (position_system sent as 0),
     * values URL-encoded, the SSID of setInitialWifi sent last, and a recording command only when
     * the state changes.
     */
    @Test
    public void setCommandsSendTheirParams() {
        // The leading -1 is left out, so only ovl_position=0 and ovl_speed_unit=2 are sent.
        client.setOverlay(-1, 0, 2, null);
        // Of six arguments only the 2 and the 3 are sent, as rec_driving_mode and
        // rec_gsensor_lv_driving.
        client.setRecParams(2, -1, -1, 3, -1, -1, null);
        // The SSID is the first argument but goes last in the header, after the password, the
        // language and the band.
        client.setInitialWifi("My Cam", "Ab cd&1!", 3, 1, null);
        client.setWifiAp("My Cam", "Pw&1 x", 1, null);
        // Here a -1 is not dropped: it goes out as position_system=0.
        client.setDeviceSettings(-1, 1, 2, 5, null);
        client.setDpRecording(1, 0, null);
        client.setWifiApBand(0, null);
        // The first true matches the camera's state and sends nothing; false then sends
        // stop_recording=0, the repeated false sends nothing, and the last true sends
        // start_recording.
        client.setRecording(true, null);
        client.setRecording(false, null);
        client.setRecording(false, null);
        client.setRecording(true, null);
        // One timestamp string goes out as both lang and datetime, with : and + percent-encoded,
        // and userAgent=android is added.
        client.setLanguage("2025-01-01T12:00:00.000Z+0900", null);
        List<String> expected = List.of(
                "/req-set.cgi?ovl_position=0&ovl_speed_unit=2",
                "/req-set.cgi?rec_driving_mode=2&rec_gsensor_lv_driving=3",
                "/req-set.cgi?stage1_new_wifi_password=Ab+cd%261%21&language=3&wifi_ap_band=1&wifi_ap_ssid=My+Cam",
                "/req-set.cgi?wifi_ap_ssid=My+Cam&wifi_ap_password=Pw%261+x&wifi_ap_band=1",
                "/req-set.cgi?position_system=0&security_led=1&btn_led_dimming=2&speaker_volume=5",
                "/req-set.cgi?dp_audio_rec=1&dp_data_rec=0",
                "/req-set.cgi?wifi_ap_band=0",
                "/req-cmd.cgi?stop_recording=0",
                "/req-cmd.cgi?start_recording",
                "/req-set.cgi?lang=2025-01-01T12%3A00%3A00.000Z%2B0900"
                        + "&datetime=2025-01-01T12%3A00%3A00.000Z%2B0900&userAgent=android");
        // Comparing the full list also checks that the commands arrive in the order they were
        // called.
        Idle.until(() -> rule.camera.commands().size() >= expected.size(), 10000);
        assertEquals(expected, rule.camera.commands());
    }
}
