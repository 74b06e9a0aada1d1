/*
 * Tests the settings menu: each of its five rows must open its own screen, and a factory reset
 * goes out only after the dialog is confirmed. A cancelled dialog sends nothing; a confirmed one
 * sends factory_setting, after which the app is no longer ready and the home screen shows the
 * reboot toast.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.*;

import android.app.Dialog;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.firmware.HomeFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsFragmentTest extends CameraScreens {
    @Test
    public void rowsOpenTheFiveSettingsScreens() {
        open(SettingsFragment.class, R.id.btn_setting);
        int[] rows = {R.id.btn_wifi_connection, R.id.btn_recording_mode, R.id.btn_system_setting,
                R.id.btn_video_overlay, R.id.btn_data_protection};
        List<Class<? extends Fragment>> screens = List.of(WifiFragment.class, RecordingModeFragment.class,
                SystemSettingsFragment.class, VideoOverlayFragment.class, DataProtectionFragment.class);
        for (int i = 0; i < rows.length; i++) {
            open(screens.get(i), rows[i]);
            // Popping returns to the menu, so the next row is tapped there; open compares against
            // the depth at each tap, so the repeated pushes and pops still check out.
            app.getNavigator().popBackStack();
        }
    }

    @Test
    public void factoryDefaultsAfterConfirmationOnly() {
        SettingsFragment menu = open(SettingsFragment.class, R.id.btn_setting);
        int from = mark();
        tap(button(menu, R.id.btn_factory_default));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The right button dismisses the dialog without sending anything, so sentSince later holds
        // only the command from the confirmed second try.
        tap(dialog.findViewById(R.id.btn_right));
        assertFalse(dialog.isShowing());
        tap(button(menu, R.id.btn_factory_default));
        confirmDialog();
        await(() -> !ready());
        assertEquals(List.of("/req-cmd.cgi?factory_setting"), sentSince(from));
        assertTrue(current() instanceof HomeFragment);
        assertEquals(str(R.string.save_success_reboot), lastToast());
    }
}
