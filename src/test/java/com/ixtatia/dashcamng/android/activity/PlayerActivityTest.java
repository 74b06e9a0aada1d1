/*
 * Tests PlayerActivity, the video player, started with the gallery's JSON play list in PLAY_LIST
 * and FILE_TYPE_BB telling camera files from phone files. play() builds the list, sets how long
 * each fake media file lasts and gives the player its surface by hand. The camera test walks
 * through pause, seek, next, previous, channel and full screen, then moves the clock on so
 * playback runs on to the next file. It checks the recording stop and start commands the camera
 * receives. Deletions come back in the result's deleted_list extra with
 * GalleryFragment.RESULT_DELETED.
 */
package com.ixtatia.dashcamng.android.activity;

import static android.os.Looper.getMainLooper;
import static com.ixtatia.dashcamng.android.TestMedia.tap;
import static com.ixtatia.dashcamng.android.TestMedia.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.TestMedia;
import com.ixtatia.dashcamng.android.gallery.GalleryFragment;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.AppUtils;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public CameraRule rule = new CameraRule();

    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    private static FileInfo file(String name, String url, String label) {
        FileInfo file = new FileInfo();
        file.setName(name);
        file.setUrl(url);
        file.setLabel(label);
        return file;
    }

    private static FileInfo camera(String name) {
        // Camera files are served from the DRIVING folder of the fake camera's SD card.
        return file(name, "http://dashcam.example/sd/DRIVING/" + name, null);
    }

    /**
     * Starts the player with the play list the gallery builds and gives it its surface.
     */
    private void play(boolean camera, FileInfo... files) {
        // Every source lasts 10000 ms, which is why the total reads 00:00:10 and 11 s of clock
        // ends a file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("PLAY_LIST", AppUtils.recordsToJson(List.of(files))).putExtra("FILE_TYPE_BB", camera);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        SurfaceView surface = player.findViewById(R.id.surface_view);
        // The fake SurfaceView never creates a surface on its own, so each registered callback is
        // told of one and the player can start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    private MediaPlayer mediaPlayer() {
        // mediaPlayer is private, so TestMedia.field reads it by reflection.
        return (MediaPlayer) TestMedia.field(player, "mediaPlayer");
    }

    private void awaitPlaying(String name) {
        // A file counts as playing only when its name is shown and the MediaPlayer reports it is
        // playing.
        Idle.until(() -> text(player.getWindow().getDecorView(), R.id.tv_file_name).equals(name)
                && mediaPlayer().isPlaying(), 10000);
    }

    private View view(int id) {
        View view = player.findViewById(id);
        // btn_bottom is an included layout whose inner btn_common is the clickable view.
        return id == R.id.btn_bottom ? view.findViewById(R.id.btn_common) : view;
    }

    private String deletedList() {
        return shadowOf(player).getResultIntent().getStringExtra("deleted_list");
    }

    @Test
    public void playsTheCameraFilesInTurnWithItsControls() throws Exception {
        TestMedia.install();
        AppState.getInstance().setReady(true);
        for (String name : new String[] {"20240101_120000D.mp4", "20240101_120100E.mp4"}) {
            TestMedia.sd(rule.folder.getRoot(), "DRIVING/" + name, new byte[20000]);
        }
        // the gallery's order is reversed; the last file is not on the camera
        play(true, camera("20240101_120200E.mp4"), camera("20240101_120100E.mp4"), camera("20240101_120000D.mp4"));
        awaitPlaying("20240101_120000D.mp4");
        View root = player.getWindow().getDecorView();
        assertEquals("00:00:10", text(root, R.id.tv_total_time));

        tap(view(R.id.btn_play_pause));
        assertFalse(mediaPlayer().isPlaying());
        tap(view(R.id.btn_play_pause));
        SeekBar bar = player.findViewById(R.id.main_duration);
        // setProgress alone does not call the listener, so onStopTrackingTouch is called directly.
        // With 10000 ms total, progress 50 seeks to 5000 ms.
        bar.setProgress(50);
        player.seekListener.onStopTrackingTouch(bar);
        shadowOf(getMainLooper()).idle();
        assertEquals(5000, mediaPlayer().getCurrentPosition());
        tap(view(R.id.btn_next));
        awaitPlaying("20240101_120100E.mp4");
        tap(view(R.id.btn_prev));
        awaitPlaying("20240101_120000D.mp4");
        tap(view(R.id.text_channel_end));
        assertEquals(player.getString(R.string.txt_rear_camera), text(root, R.id.text_channel_mid));
        tap(view(R.id.btn_full_screen));
        assertEquals(View.GONE, view(R.id.toolbar).getVisibility());
        tap(view(R.id.btn_normal_screen));
        assertEquals(View.VISIBLE, view(R.id.toolbar).getVisibility());

        // Eleven seconds pass the 10 s end of 120000D, so playback goes on to 120100E.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        awaitPlaying("20240101_120100E.mp4");
        // The next file, 120200E, is not on the camera: the player reports it deleted and goes
        // back to 120100E.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestMedia.confirm(player.getString(R.string.dialog_file_has_been_deleted));
        awaitPlaying("20240101_120100E.mp4");
        // For a camera file the bottom button copies the file to the phone, ends with
        // resume_wifi_timeout, and is then disabled.
        tap(view(R.id.btn_bottom));
        Idle.until(() -> rule.camera.commands().contains("/req-cmd.cgi?resume_wifi_timeout"), 10000);
        assertFalse(view(R.id.btn_bottom).isEnabled());
        assertEquals(List.of("20240101_120100E.mp4"), TestMedia.names());

        player.onBackPressed();
        controller.pause();
        assertEquals(GalleryFragment.RESULT_DELETED, shadowOf(player).getResultCode());
        JSONArray deleted = new JSONArray(deletedList());
        assertEquals(Set.of("20240101_120200E.mp4", "20240101_120100E.mp4"), Set.of(deleted.getString(0), deleted.getString(1)));
        Idle.until(() -> rule.camera.commands().contains("/req-cmd.cgi?start_recording"), 10000);
        // stop_recording=0 comes when the player opens and start_recording after the pause;
        // view_rec_player is filtered out of the order check and only has to be sent at all.
        assertEquals(List.of("/req-cmd.cgi?stop_recording=0", "/req-cmd.cgi?hold_wifi_timeout",
                "/req-cmd.cgi?resume_wifi_timeout", "/req-cmd.cgi?start_recording"), rule.camera.commands().stream()
                .filter(command -> !command.endsWith("view_rec_player")).collect(Collectors.toList()));
        assertTrue(rule.camera.commands().contains("/req-cmd.cgi?view_rec_player"));
    }

    @Test
    public void retriesTheFileShownAfterASystemError() throws Exception {
        // Two phone files, given newest first, so the older 120000D plays first.
        play(false, file("20240101_120100D.mp4", null, TestMedia.add("20240101_120100D.mp4", new byte[100])),
                file("20240101_120000D.mp4", null, TestMedia.add("20240101_120000D.mp4", new byte[100])));
        awaitPlaying("20240101_120000D.mp4");
        // After a MEDIA_ERROR_SYSTEM error the same file must play again, with no move to the next
        // entry.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM);
        awaitPlaying("20240101_120000D.mp4");
    }

    @Test
    public void deletesThePhoneFileShown() throws Exception {
        play(false, file("20240101_120000D.mp4", null, TestMedia.add("20240101_120000D.mp4", new byte[100])));
        awaitPlaying("20240101_120000D.mp4");
        tap(view(R.id.btn_bottom));
        // For a phone file the bottom button asks to confirm, then deletes the file and finishes
        // with that file's name in deleted_list.
        TestMedia.confirm(player.getString(R.string.dialog_delete_video));

        Idle.until(player::isFinishing, 10000);
        assertEquals(List.of(), TestMedia.names());
        assertEquals("[\"20240101_120000D.mp4\"]", deletedList());
    }
}
