/*
 * Tests the video overlay screen, where date/time, position, speed and unit are on/off choices.
 * Only the values that changed are sent, with unit off going out as ovl_speed_unit=2. The unit
 * choice is enabled only while speed is on, and a stored country of 3 hides the position, speed
 * and unit rows, so only the date can be sent.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.RadioButton;

import com.ixtatia.dashcamng.android.R;

import java.util.List;

import org.junit.Test;

public class VideoOverlayFragmentTest extends CameraScreens {
    private VideoOverlayFragment overlay;

    private RadioButton radio(int rowId, int buttonId) {
        return (RadioButton) find(overlay, rowId, buttonId);
    }

    @Test
    public void savesOverlayChoices() {
        overlay = open(VideoOverlayFragment.class, R.id.btn_setting, R.id.btn_video_overlay);
        // All four choices start on with the camera rule's values.
        for (int row : new int[] {R.id.menu_date_time, R.id.menu_position, R.id.menu_speed, R.id.menu_unit}) {
            assertTrue(radio(row, R.id.rg_btn_on).isChecked());
        }
        View apply = button(overlay, R.id.layout_apply_overlay_setting_button);
        assertFalse(apply.isEnabled());
        tap(radio(R.id.menu_date_time, R.id.rg_btn_off));
        tap(radio(R.id.menu_unit, R.id.rg_btn_off));
        int from = mark();
        tap(apply);
        // Turning the unit off stores and sends 2, not 0.
        await(() -> prefs().getInt("ovl_speed_unit") == 2);
        // Only the two changed values appear; position and speed stay out of the request.
        assertEquals(List.of("/req-set.cgi?ovl_date_time=0&ovl_speed_unit=2", "/req-cmd.cgi?save_setting_param"),
                sentSince(from));
        assertFalse(prefs().getBoolean("ovl_date_time"));
        assertTrue(prefs().getBoolean("ovl_position"));
        assertEquals(2, rule.camera.settings().get("ovl_speed_unit"));
        assertFalse(apply.isEnabled());
    }

    @Test
    public void unitFollowsSpeedAndCountry3HidesSpeedUnitPosition() {
        overlay = open(VideoOverlayFragment.class, R.id.btn_setting, R.id.btn_video_overlay);
        tap(radio(R.id.menu_speed, R.id.rg_btn_off));
        // With speed off, the unit choice cannot be changed; switching speed back on enables it
        // again.
        assertFalse(radio(R.id.menu_unit, R.id.rg_btn_off).isEnabled());
        tap(radio(R.id.menu_speed, R.id.rg_btn_on));
        assertTrue(radio(R.id.menu_unit, R.id.rg_btn_off).isEnabled());
        // Off then on again is no net change, so apply remains disabled.
        assertFalse(button(overlay, R.id.layout_apply_overlay_setting_button).isEnabled());

        app.getNavigator().popBackStack();
        // The stored country is changed directly and the screen opened again from the menu, so the
        // hidden rows follow that stored value.
        prefs().putValue("country", 3);
        overlay = open(VideoOverlayFragment.class, R.id.btn_video_overlay);
        for (int row : new int[] {R.id.menu_position, R.id.menu_speed, R.id.menu_unit}) {
            assertEquals(View.GONE, overlay.requireView().findViewById(row).getVisibility());
        }
        tap(radio(R.id.menu_date_time, R.id.rg_btn_off));
        int from = mark();
        tap(button(overlay, R.id.layout_apply_overlay_setting_button));
        // Waits for the set command and the save command together before reading the first one.
        await(() -> sentSince(from).size() == 2);
        assertEquals("/req-set.cgi?ovl_date_time=0", sentSince(from).get(0));
    }
}
