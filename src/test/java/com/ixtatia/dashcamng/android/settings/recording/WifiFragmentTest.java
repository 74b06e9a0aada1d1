/*
 * Drives the Wi-Fi access point screen through the shared camera-screen helpers: each test first
 * calls openWifi, edits the SSID and password fields, and then checks the commands the scripted
 * camera got, the stored preferences, the toast and the screen that follows. The tests with a
 * running camera wait until the camera's values have been loaded into the fields before they type
 * anything. openWifi must run before any other helper here, because message and every check read
 * the fields it sets.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.TutorialActivity;
import com.ixtatia.dashcamng.android.firmware.HomeFragment;

import java.util.List;

import org.junit.Test;

public class WifiFragmentTest extends CameraScreens {
    private WifiFragment wifi;
    private EditText ssid;
    private EditText password;

    /**
     * Reaches WifiFragment through btn_setting and then btn_wifi_connection, and keeps the
     * fragment and its two input fields for the checks.
     */
    private void openWifi() {
        wifi = open(WifiFragment.class, R.id.btn_setting, R.id.btn_wifi_connection);
        ssid = wifi.requireView().findViewById(R.id.et_ssid);
        password = wifi.requireView().findViewById(R.id.et_votmdnjem);
    }

    /**
     * The message below a field, or null while it is hidden.
     */
    private String message(int id) {
        View view = wifi.requireView().findViewById(id);
        // Reading the text only while the view is VISIBLE lets a null in the case table stand for
        // no message at all.
        return view.getVisibility() == View.VISIBLE ? text(wifi.requireView(), id) : null;
    }

    @Test
    public void savesNewAccessPointAndRestartsCamera() {
        openWifi();
        // Waits for the camera's current password to arrive in the field, so the edits below come
        // after the load and are not overwritten by it.
        await(() -> password.getText().toString().equals("Dashcam123"));
        assertEquals("DashCam_0001", ssid.getText().toString());
        assertEquals(str(R.string.band_speed_01), shown(wifi, R.id.menu_band_speed));
        // While the loaded values are untouched, apply stays disabled.
        assertFalse(button(wifi, R.id.btn_apply_wifi_setting).isEnabled());
        ssid.setText("My Cam");
        password.setText("Abcdefgh1!x");
        // Picks the second entry of the band list, which goes out as wifi_ap_band=1.
        pick(wifi, R.id.menu_band_speed, R.id.recycler_view, 1);
        // Taking the mark just before the tap limits sentSince to what the apply sends, so the
        // commands the screen sent while loading are left out.
        int from = mark();
        tap(button(wifi, R.id.btn_apply_wifi_setting));
        // ready() turning false is the sign that the camera went down after the apply command.
        await(() -> !ready());
        // Form encoding turns the space into + and ! into %21, and the set command must come
        // before apply_wifi_param.
        assertEquals(List.of("/req-set.cgi?wifi_ap_ssid=My+Cam&wifi_ap_password=Abcdefgh1%21x&wifi_ap_band=1",
                "/req-cmd.cgi?apply_wifi_param"), sentSince(from));
        assertEquals("My Cam", prefs().getString("wifi_ap_ssid"));
        // The password itself is not stored, only one a per character: the 11 characters of
        // Abcdefgh1!x give 11 a's.
        assertEquals("aaaaaaaaaaa", prefs().getString("wifi_ap_password_length"));
        assertEquals(1, prefs().getInt("wifi_ap_band"));
        assertEquals(str(R.string.save_success_reboot), lastToast());
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void inputRulesShowTheirMessages() {
        openWifi();
        await(() -> password.length() > 0);
        // An empty SSID fails its length rule, a 9-character password is too short while 10 pass,
        // and all lowercase letters are refused where the same text with a capital passes.
        String[][] cases = { // SSID, password, SSID message, password message
                {"", "Abcdefgh1!", str(R.string.wrong_ssid_length), null},
                {"Cam", "Abcdefg1!", null, str(R.string.wrong_password_length)},
                {"Cam", "abcdefgh1!", null, str(R.string.password_invalid)},
                {"Cam", "Abcdefgh1!", null, null}};
        for (String[] c : cases) {
            ssid.setText(c[0]);
            password.setText(c[1]);
            assertEquals(c[2], message(R.id.tv_ssid_validation));
            assertEquals(c[3], message(R.id.tv_votmdnjem_validation));
            // Apply is enabled only when neither field shows a message.
            assertEquals(c[2] == null && c[3] == null, button(wifi, R.id.btn_apply_wifi_setting).isEnabled());
        }
        // spaces stay out of the password only, characters not listed are dropped, lengths are capped
        ssid.setText("My Cam&\"");
        password.setText("Abc def&gh1!");
        // Worked case: from My Cam&" the & and " are dropped but the space stays, leaving six
        // characters.
        assertEquals("My Cam", ssid.getText().toString());
        assertEquals("Abcdefgh1!", password.getText().toString());
        ssid.setText("123456789012345678901234567890");
        password.setText("Abcdefgh1!Abcdefgh1!Abcde");
        // A 30-character SSID is cut to 27, and a 25-character password to 20.
        assertEquals(27, ssid.length());
        assertEquals(20, password.length());
    }

    @Test
    public void refusedSaveKeepsOldValues() {
        openWifi();
        await(() -> password.length() > 0);
        rule.camera.settings().remove("wifi_ap_band"); // the camera now refuses the set command
        password.setText("Abcdefgh1!");
        tap(button(wifi, R.id.btn_apply_wifi_setting));
        // The SSID field becoming enabled again marks the end of the refused save.
        await(ssid::isEnabled);
        assertEquals(str(R.string.save_failed), lastToast());
        // Because the set command failed, the apply command is never sent and the camera stays
        // ready.
        assertFalse(rule.camera.commands().contains("/req-cmd.cgi?apply_wifi_param"));
        assertEquals("aaaaaaaaaa", prefs().getString("wifi_ap_password_length"));
        assertTrue(ready());
    }

    @Test
    public void withoutCameraApplyOpensTheTutorial() {
        rule.camera.stop();
        openWifi();
        // With no camera, the fields stay disabled and the apply button shows the connect prompt
        // instead.
        assertFalse(ssid.isEnabled());
        assertEquals(str(R.string.txt_connect_to_dashcam),
                text(wifi.requireView().findViewById(R.id.btn_apply_wifi_setting), R.id.btn_text));
        tap(button(wifi, R.id.btn_apply_wifi_setting));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        // The default of 0 in getIntExtra makes a missing extra fail the check instead of passing
        // by chance.
        assertEquals(1, intent.getIntExtra("tutorial", 0));
    }
}
