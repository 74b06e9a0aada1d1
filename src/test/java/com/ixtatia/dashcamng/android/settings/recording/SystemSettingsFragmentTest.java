/*
 * Tests the system settings screen: the values it first shows, the single request that saves
 * changes to the LED, dimming and volume, and the SD card format that runs only after confirmation
 * and leaves the app on the home screen, not ready. The last test shows that the stored country
 * value decides whether the security LED row or the GPS row is hidden.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.firmware.HomeFragment;

import java.util.List;

import org.junit.Test;

public class SystemSettingsFragmentTest extends CameraScreens {
    private SystemSettingsFragment system;

    private void openSystem() {
        system = open(SystemSettingsFragment.class, R.id.btn_setting, R.id.btn_system_setting);
    }

    @Test
    public void savesSystemSettings() {
        openSystem();
        assertEquals(str(R.string.system_gps), shown(system, R.id.menu_gps));
        assertTrue(((RadioButton) find(system, R.id.menu_security_led, R.id.rg_btn_on)).isChecked());
        assertEquals(str(R.string.system_led_dimming_auto), shown(system, R.id.menu_button_led_dimming));
        SeekBar volume = (SeekBar) find(system, R.id.menu_speaker_volume, R.id.sb_volume);
        // The volume bar starts at 3, the camera rule's value.
        assertEquals(3, volume.getProgress());
        View apply = button(system, R.id.btn_apply_system_setting);
        assertFalse(apply.isEnabled());

        tap(find(system, R.id.menu_security_led, R.id.rg_btn_off));
        pick(system, R.id.menu_button_led_dimming, R.id.recycler_view_button_led_dimming_menu, 2);
        // The seek bar is set directly rather than tapped, so no throttle idling happens before
        // apply.
        volume.setProgress(5);
        int from = mark();
        tap(apply);
        await(() -> prefs().getInt("speaker_volume") == 5);
        // position_system=1 goes out with the changed values, although the GPS menu was not
        // touched.
        assertEquals(List.of("/req-set.cgi?position_system=1&security_led=0&btn_led_dimming=2&speaker_volume=5",
                "/req-cmd.cgi?save_setting_param"), sentSince(from));
        assertFalse(prefs().getBoolean("security_led"));
        assertEquals(2, prefs().getInt("btn_led_dimming"));
        assertEquals(5, rule.camera.settings().get("speaker_volume"));
        assertFalse(apply.isEnabled());
    }

    @Test
    public void formatsSdCardAfterConfirmation() {
        openSystem();
        int from = mark();
        // The format row is a ButtonRow, so button() finds its button.
        tap(button(system, R.id.menu_format_sd_card));
        confirmDialog();
        await(() -> !ready());
        assertEquals(List.of("/req-cmd.cgi?sdcard_format"), sentSince(from));
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void countryHidesItsRow() {
        // With country 4 from the camera, the security LED row is hidden and GPS shown; with the
        // stored country set to 3 directly, the screen opened again shows the reverse.
        rule.camera.settings().put("country", 4);
        openSystem();
        assertEquals(View.GONE, system.requireView().findViewById(R.id.menu_security_led).getVisibility());
        assertEquals(View.VISIBLE, system.requireView().findViewById(R.id.menu_gps).getVisibility());
        app.getNavigator().popBackStack();
        prefs().putValue("country", 3);
        // The menu is already showing after the pop, so only the system row is tapped.
        system = open(SystemSettingsFragment.class, R.id.btn_system_setting);
        assertEquals(View.VISIBLE, system.requireView().findViewById(R.id.menu_security_led).getVisibility());
        assertEquals(View.GONE, system.requireView().findViewById(R.id.menu_gps).getVisibility());
    }
}
