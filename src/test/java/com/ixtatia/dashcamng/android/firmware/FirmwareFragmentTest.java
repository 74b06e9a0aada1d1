/*
 * Tests of the firmware update started from the software tab, built on CameraScreens helpers, with
 * a camera that reports firmware 1.04. In a successful run, the tab shows the versions, the
 * bundled MB_Dashcam.muf asset lands byte for byte in the camera's sd folder, try_fw_update is
 * set, recording stops, the Wi-Fi band is set to 1 and then to 0 and applied, and the screen
 * returns to HomeFragment. A refused upload, and leaving MainActivity during the upload, both end
 * in one ready_stop_fw_update and the failure dialog.
 */
package com.ixtatia.dashcamng.android.firmware;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.settings.recording.CameraScreens;
import com.ixtatia.dashcamng.android.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Inherits the camera rule, app, screen opening, tapping, waiting and the command log from
 * CameraScreens.
 */
public class FirmwareFragmentTest extends CameraScreens {
    /**
     * Set by startUpdate; the tests read its view.
     */
    private FirmwareFragment software;

    /**
     * Opens the software tab on a camera with firmware 1.04 and starts the update.
     */
    private void startUpdate() {
        // Set before the tab opens, so the tab reads 1.04.
        rule.camera.settings().put("fw_version", "1.04");
        software = open(FirmwareFragment.class, R.id.btn_software);
        tap(button(software, R.id.btn_firmware_update));
        confirmDialog();
    }

    /**
     * Commands after the two settings loads, without the keep-alives.
     */
    private List<String> commands() {
        // Skipping the first two sent commands and every command ending in view_rec_player leaves
        // only the update's own commands, in order.
        return sentSince(2).stream().filter(c -> !c.endsWith("view_rec_player")).collect(Collectors.toList());
    }

    @Test
    public void showsVersionsAndUploadsNewerFirmware() throws Exception {
        startUpdate();
        View root = software.requireView();
        // The labels carry a prefix, so only the version after the space is compared.
        assertTrue(text(root, R.id.tv_fw_ver).endsWith(" 1.04"));
        assertTrue(text(root, R.id.tv_micom_ver).endsWith(" 1.03"));
        assertTrue(text(root, R.id.tv_app_ver).endsWith(" " + AppUtils.getAppVersionName(app)));
        await(() -> AppState.getInstance().getState() == 2);
        // A keep-alive only goes out after looper time passes; the view_rec_player check further
        // down relies on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // time for a keep-alive
        await(() -> prefs().getBooleanWithDefault("try_fw_update", false));
        try (InputStream firmware = app.getAssets().open("MB_Dashcam.muf")) {
            assertArrayEquals(firmware.readAllBytes(),
                    Files.readAllBytes(new File(rule.folder.getRoot(), "sd/MB_Dashcam.muf").toPath()));
        }
        // On success, recording is stopped with no restart, and the band change ends with
        // apply_wifi_param.
        assertEquals(List.of("/req-cmd.cgi?stop_recording=0", "/req-set.cgi?wifi_ap_band=1",
                "/req-set.cgi?wifi_ap_band=0", "/req-cmd.cgi?apply_wifi_param"), commands());
        assertTrue(rule.camera.commands().contains("/req-cmd.cgi?view_rec_player"));
        assertFalse(ready());
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void failedUploadRestartsRecordingAndTellsTheUser() {
        // a folder of the firmware's name makes the camera refuse the upload
        new File(rule.folder.getRoot(), "sd/MB_Dashcam.muf").mkdirs();
        // The folder has to exist before the update starts, so that the upload finds it.
        startUpdate();
        await(() -> commands().contains("/req-cmd.cgi?ready_stop_fw_update"));
        // On failure, recording is restarted before the camera is told to stop the update.
        assertEquals(List.of("/req-cmd.cgi?stop_recording=0", "/req-cmd.cgi?start_recording",
                "/req-cmd.cgi?ready_stop_fw_update"), commands());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.txt_fw_faild), text(dialog.getWindow().getDecorView(), R.id.tv_message));
        // The preference stays unset, and the app is ready again for the camera.
        assertFalse(prefs().getBooleanWithDefault("try_fw_update", false));
        assertTrue(ready());
    }

    @Test
    public void leavingDuringTheUploadReportsTheFailureOnce() throws Exception {
        File sd = new File(rule.folder.getRoot(), "sd");
        for (int i = 0; i < 300; i++) {
            // The upload deletes these 300 files first. That takes long enough for the test to
            // pause the activity while the upload is still running.
            assertTrue(new File(sd, "OLD" + i + ".MUF").createNewFile()); // old images the upload deletes first
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // app now points at this activity, so startUpdate runs against the MainActivity that the
        // controller can pause.
        app = controller.get();
        startUpdate();
        // Fewer than 300 .MUF files left means deletion has begun, so the upload is running.
        await(() -> sd.list((dir, name) -> name.endsWith(".MUF")).length < 300);
        controller.pause();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so a marker task completes only after
        // everything queued before it. Two rounds drain first the upload, then the requests it
        // queued.
        for (int i = 0; i < 2; i++) { // the upload task, then the requests it queued
            AtomicBoolean done = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            await(done::get);
        }
        // The pause and the failed upload together must send the stop command exactly once.
        assertEquals(1, commands().stream().filter("/req-cmd.cgi?ready_stop_fw_update"::equals).count());
        assertEquals(str(R.string.txt_fw_faild), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_message));
    }
}
