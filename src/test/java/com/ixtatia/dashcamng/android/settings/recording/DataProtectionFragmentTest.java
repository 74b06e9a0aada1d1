/*
 * Tests the data protection screen, which shows audio and data recording as on/off toggles and
 * sends both in one request. The first test changes the camera's audio value after the settings
 * have loaded, so the screen must show the value it fetches on opening. It then checks the saved
 * request, the stored preferences and the apply button going back to disabled. The second test
 * changes data recording at the camera and checks that a pause and resume brings the change onto
 * the open screen.
 */
package com.ixtatia.dashcamng.android.settings.recording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DataProtectionFragmentTest extends CameraScreens {
    @Test
    public void showsCameraAudioSettingAndSavesBothToggles() {
        // Set to 0 before the settings tab loads, then to 1 afterwards, so a checked "on" can only
        // come from the screen's own fetch.
        rule.camera.settings().put("dp_audio_rec", 0);
        open(SettingsFragment.class, R.id.btn_setting);
        rule.camera.settings().put("dp_audio_rec", 1); // switched on at the camera after the app loaded
        DataProtectionFragment screen = open(DataProtectionFragment.class, R.id.btn_data_protection);
        // opening fetches the value twice (initActions, then onResume); both answers must be in
        // before the taps, as the last answer sets the toggle
        AtomicBoolean fetched = new AtomicBoolean();
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only after
        // the tasks queued ahead of it. Idling the main looper then delivers their results to the
        // screen.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
        await(fetched::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) find(screen, R.id.menu_audio_recording, R.id.rg_btn_on)).isChecked());
        assertTrue(prefs().getBoolean("dp_audio_rec"));
        assertTrue(((RadioButton) find(screen, R.id.menu_data_recording, R.id.rg_btn_on)).isChecked());
        View apply = button(screen, R.id.btn_apply_data_protection);
        // The apply button stays disabled until something on the screen is changed.
        assertFalse(apply.isEnabled());

        tap(find(screen, R.id.menu_audio_recording, R.id.rg_btn_off));
        tap(find(screen, R.id.menu_data_recording, R.id.rg_btn_off));
        int from = mark();
        tap(apply);
        // The preference is written after the camera answers, so waiting on it ensures both
        // commands have been recorded.
        await(() -> !prefs().getBoolean("dp_data_rec"));
        assertEquals(List.of("/req-set.cgi?dp_audio_rec=0&dp_data_rec=0", "/req-cmd.cgi?save_setting_param"),
                sentSince(from));
        assertFalse(prefs().getBoolean("dp_audio_rec"));
        assertEquals(0, rule.camera.settings().get("dp_data_rec"));
        assertFalse(apply.isEnabled());
    }

    @Test
    public void returningToTheScreenShowsDataRecordingChangedAtTheCamera() {
        // The controller is built here and assigned to app, so open reuses this activity and the
        // test keeps the handle it needs to pause and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        DataProtectionFragment screen = open(DataProtectionFragment.class, R.id.btn_setting, R.id.btn_data_protection);
        rule.camera.settings().put("dp_data_rec", 0);
        controller.pause().resume(); // the activity reloads the settings, the screen its values
        // The reload is asynchronous, so the test polls. The apply button stays disabled because
        // the new value came from the camera, not from the user.
        await(() -> !((RadioButton) find(screen, R.id.menu_data_recording, R.id.rg_btn_on)).isChecked());
        assertFalse(button(screen, R.id.btn_apply_data_protection).isEnabled());
    }
}
