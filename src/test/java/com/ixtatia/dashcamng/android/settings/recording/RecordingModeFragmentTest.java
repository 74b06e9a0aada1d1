/*
 * Tests the recording mode screen: the values it shows from the camera rule's defaults, how the
 * driving and parking choices enable or disable the dependent menus, and what applying sends. A
 * channel change saves and restarts the camera, leaving the app not ready, back on the settings
 * menu with the reboot toast. A parking change saves without a restart, and the screen stays open
 * and ready. Both tests expect all six values in one req-set command, followed by
 * save_setting_param.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.*;

import com.ixtatia.dashcamng.android.R;

import java.util.List;

import org.junit.Test;

public class RecordingModeFragmentTest extends CameraScreens {
    private RecordingModeFragment mode;

    private void openMode() {
        mode = open(RecordingModeFragment.class, R.id.btn_setting, R.id.btn_recording_mode);
    }

    /**
     * The string resource id doubles as the message of the enabled check, so a failure names the
     * expected value.
     */
    private void assertMenu(int rowId, int text, boolean enabled) {
        assertEquals(str(text), shown(mode, rowId));
        assertEquals(str(text), enabled, find(mode, rowId, R.id.btn_current_item_value).isEnabled());
    }

    private void pick(int rowId, int listId, int index) {
        pick(mode, rowId, listId, index);
    }

    @Test
    public void channelChangeSavesAndRestartsCamera() {
        openMode();
        assertMenu(R.id.menu_driving_mode, R.string.driving_mode_standard, true);
        assertMenu(R.id.menu_parking_mode, R.string.parking_mode_radar_gsensor, true);
        assertMenu(R.id.menu_channel, R.string.channel_front_only, true);
        assertMenu(R.id.menu_driving_g_sensor, R.string.lv_03, true);
        assertMenu(R.id.menu_parking_g_sensor, R.string.lv_03, true);
        assertMenu(R.id.menu_radar, R.string.lv_01, true);
        // With nothing changed yet, the apply button stays disabled.
        assertFalse(button(mode, R.id.btn_apply_recording_mode_setting).isEnabled());

        // Index 0 of the channel list sends rec_cam_channel=0; parkingChangeSavesWithoutRestart
        // leaves the channel untouched, and its request carries 1.
        pick(R.id.menu_channel, R.id.recycler_view_channel_menu, 0);
        int from = mark();
        tap(button(mode, R.id.btn_apply_recording_mode_setting));
        // The restart shows up as AppState no longer being ready, so the command list is checked
        // only after that.
        await(() -> !ready());
        assertEquals(List.of("/req-set.cgi?rec_driving_mode=0&rec_parking_mode=1&rec_cam_channel=0"
                + "&rec_gsensor_lv_driving=3&rec_gsensor_lv_parking=3&rec_radar_lv=1",
                "/req-cmd.cgi?save_setting_param"), sentSince(from));
        assertEquals(0, prefs().getInt("rec_cam_channel"));
        assertEquals(0, rule.camera.settings().get("rec_cam_channel"));
        assertEquals(str(R.string.save_success_reboot), lastToast());
        assertTrue(current() instanceof SettingsFragment);
    }

    @Test
    public void menusFollowDrivingAndParkingMode() {
        openMode();
        // Driving mode index 1 disables the channel and driving sensitivity menus and shows the
        // sensitivity as off. Going back to index 0 re-enables them, with the channel shown as
        // front and rear rather than the earlier front only.
        pick(R.id.menu_driving_mode, R.id.recycler_view_driving_menu, 1);
        assertMenu(R.id.menu_channel, R.string.channel_front_only, false);
        assertMenu(R.id.menu_driving_g_sensor, R.string.setting_off, false);
        pick(R.id.menu_driving_mode, R.id.recycler_view_driving_menu, 0);
        assertMenu(R.id.menu_channel, R.string.channel_front_front_and_rear, true);
        assertMenu(R.id.menu_driving_g_sensor, R.string.lv_03, true);

        // Parking index 0 turns off both radar and parking sensitivity, index 1 enables both with
        // the radar at level 2, and index 3 turns off only the radar.
        pick(R.id.menu_parking_mode, R.id.recycler_view_parking_menu, 0);
        assertMenu(R.id.menu_radar, R.string.setting_off, false);
        assertMenu(R.id.menu_parking_g_sensor, R.string.setting_off, false);
        pick(R.id.menu_parking_mode, R.id.recycler_view_parking_menu, 1);
        assertMenu(R.id.menu_radar, R.string.lv_02, true);
        assertMenu(R.id.menu_parking_g_sensor, R.string.lv_03, true);
        pick(R.id.menu_parking_mode, R.id.recycler_view_parking_menu, 3);
        assertMenu(R.id.menu_radar, R.string.setting_off, false);
        assertMenu(R.id.menu_parking_g_sensor, R.string.lv_03, true);
    }

    @Test
    public void parkingChangeSavesWithoutRestart() {
        openMode();
        pick(R.id.menu_parking_mode, R.id.recycler_view_parking_menu, 2);
        int from = mark();
        tap(button(mode, R.id.btn_apply_recording_mode_setting));
        await(() -> prefs().getInt("rec_parking_mode") == 2);
        // the radar shows "off", which goes out as level 0
        assertEquals(List.of("/req-set.cgi?rec_driving_mode=0&rec_parking_mode=2&rec_cam_channel=1"
                + "&rec_gsensor_lv_driving=3&rec_gsensor_lv_parking=3&rec_radar_lv=0",
                "/req-cmd.cgi?save_setting_param"), sentSince(from));
        assertEquals(0, prefs().getInt("rec_radar_lv"));
        assertEquals(str(R.string.save_success), lastToast());
        // No restart here, so the app stays ready, the same screen object is still current and
        // apply is disabled again.
        assertTrue(ready());
        assertSame(mode, current());
        assertFalse(button(mode, R.id.btn_apply_recording_mode_setting).isEnabled());
    }
}
