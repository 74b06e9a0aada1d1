/*
 * Robolectric tests of the live tab, driven through MainActivity and the camera rule, which serves
 * SD card files and records every command the app sends. Each test calls openLiveTab, which builds
 * the activity, clicks the live button and waits until the navigator shows a UdpLiveFragment. The
 * live view draws nothing under Robolectric, so the tests read its private stream state by
 * reflection through TestMedia.field. All waiting polls a condition with Idle.until rather than
 * sleeping. The tests cover streaming and commands, the double-tap display mode across a pause and
 * resume, and the tutorial offered when no camera answers.
 */
package com.ixtatia.dashcamng.android.live;

import static android.os.Looper.getMainLooper;
import static com.ixtatia.dashcamng.android.TestMedia.tap;
import static com.ixtatia.dashcamng.android.TestMedia.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.TestMedia;
import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.activity.TutorialActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UdpLiveFragmentTest {
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * Both fields are null until openLiveTab runs; the controller is kept so a test can pause and
     * resume this same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private View openLiveTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        main.findViewById(R.id.btn_live).performClick();
        // The click is not assumed to have swapped the fragment by the time performClick returns,
        // so this polls for up to 10 s.
        Idle.until(() -> main.getNavigator().getCurrentFragment() instanceof UdpLiveFragment, 10000);
        return main.getNavigator().getCurrentFragment().getView();
    }

    /**
     * Width of the last frame the live view decoded; Robolectric's surface draws nothing.
     */
    private static int frameWidth(View live) {
        // streamThread is null until the stream starts, so the width reads as 0 and a check such
        // as == 64 keeps polling instead of throwing.
        Object stream = TestMedia.field(live, "streamThread");
        return stream == null ? 0 : (Integer) TestMedia.field(stream, "frameWidth");
    }

    /**
     * Counts exact matches, because keep-alives repeat and contains would only show that one was
     * sent.
     */
    private static long count(List<String> commands, String command) {
        return commands.stream().filter(command::equals).count();
    }

    @Test
    public void showsTheFrontAndRearStreamsAndSendsCommands() throws Exception {
        // The front and rear images differ in width (64 against 32), so the width of the decoded
        // frame shows which channel is streaming.
        TestMedia.sd(rule.folder.getRoot(), "20240101_120000F.jpg", TestMedia.jpeg(64, 48));
        TestMedia.sd(rule.folder.getRoot(), "20240101_120000R.jpg", TestMedia.jpeg(32, 24));
        rule.camera.settings().put("rec_cam_channel", 0);
        List<String> commands = rule.camera.commands();
        View root = openLiveTab();
        View live = root.findViewById(R.id.udp_live_view);

        // The front frame, the live=0 channel command and the socket disconnect must all have
        // happened before the keep-alive count is taken.
        Idle.until(() -> frameWidth(live) == 64 && commands.contains("live=0")
                && commands.contains("/?cmd=cmd_disconnect_socket"), 10000);
        // From this baseline the main looper is advanced 200 ms at a time until at least three
        // more keep-alives have gone out, so they must keep repeating as looper time passes.
        long keepAlives = count(commands, "cmd=udp_keep_alive");
        Idle.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return count(commands, "cmd=udp_keep_alive") >= keepAlives + 3;
        }, 10000);

        // The two asserts below read private fields of the labels' translate animations to check
        // the direction each label slides.
        tap(root.findViewById(R.id.text_channel_end));
        // the front label moves out to the left, the rear one in from the right
        assertEquals(-1f, TestMedia.field(root.findViewById(R.id.text_channel_start).getAnimation(), "mToXValue"));
        assertEquals(1f, TestMedia.field(root.findViewById(R.id.text_channel_mid).getAnimation(), "mFromXValue"));
        // A frame 32 wide together with live=1 shows that the rear stream is now being decoded.
        Idle.until(() -> frameWidth(live) == 32 && commands.contains("live=1"), 10000);
        assertEquals(main.getString(R.string.txt_rear_camera), text(root, R.id.text_channel_mid));

        View photo = root.findViewById(R.id.btn_take_photo);
        tap(photo);
        // Also waiting for the button to be enabled again matters, because tap asserts that a view
        // is enabled before clicking it.
        Idle.until(() -> commands.contains("/req-cmd.cgi?photo_shot") && photo.isEnabled(), 10000);
        tap(root.findViewById(R.id.btn_record));
        Idle.until(() -> commands.contains("/req-cmd.cgi?event_trigger"), 10000);

        // Once the camera is stopped, a photo request must still re-enable the button and end in
        // the network-unstable toast.
        rule.camera.stop();
        tap(photo);
        Idle.until(() -> ShadowToast.getLatestToast() != null && photo.isEnabled(), 10000);
        assertEquals(main.getString(R.string.txt_network_unstable), text(ShadowToast.getLatestToast().getView(), R.id.toast_message));
    }

    @Test
    public void doubleTapSwitchesTheStreamToFullScreen() {
        View live = openLiveTab().findViewById(R.id.udp_live_view);
        // displayMode lives on the stream thread, so the test cannot read it until that thread
        // exists.
        Idle.until(() -> TestMedia.field(live, "streamThread") != null, 10000);
        // tap idles the looper before its click and performClick follows at once, so the two
        // clicks count as a double tap.
        tap(live);
        live.performClick();
        assertEquals(700, TestMedia.field(TestMedia.field(live, "streamThread"), "displayMode"));

        // back on the screen, before the stream has started again
        controller.pause().resume();
        live.performClick();
        live.performClick();
    }

    @Test
    public void offersTheTutorialWhenNotConnected() {
        // The camera is stopped before the activity starts, so the tab opens in its not-connected
        // state with the photo button gone.
        rule.camera.stop();
        View root = openLiveTab();
        assertEquals(View.GONE, root.findViewById(R.id.btn_take_photo).getVisibility());
        tap(root.findViewById(R.id.btn_not_connected).findViewById(R.id.btn_common));

        // getNextStartedActivity removes the intent it returns; an extra of 1 differs from the
        // default 0 that an absent extra would give.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("tutorial", 0));
    }
}
