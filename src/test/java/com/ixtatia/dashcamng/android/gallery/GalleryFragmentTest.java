/*
 * Tests of GalleryFragment inside MainActivity. Camera files are written under the rule folder's
 * sd tree, and phone files go through TestMedia. open goes through the recordings menu and waits
 * for a page to fill. page finds a child MediaListFragment by its "category" argument. rows
 * flattens a page's expandable list into "date: name name | date: name", so a whole page can be
 * compared in one assertion. For camera files the tests show category 0 holding all videos, 1 the
 * DRIVING folder, 2 PARKING and 3 photos. Files already on the phone are left out of the camera
 * lists.
 */
package com.ixtatia.dashcamng.android.gallery;

import static android.os.Looper.getMainLooper;
import static com.ixtatia.dashcamng.android.TestMedia.tap;
import static com.ixtatia.dashcamng.android.TestMedia.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.TestMedia;
import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.util.StoragePaths;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    /**
     * Provides the folder holding the camera's sd tree and the camera's command log.
     */
    @Rule
    public CameraRule rule = new CameraRule();

    /**
     * main and gallery are set by open and used by every helper.
     */
    private MainActivity main;
    private GalleryFragment gallery;

    /**
     * Writes each name as 20000 zero bytes into the camera's sd tree; a name with a folder, such
     * as DRIVING/, lands in that folder.
     */
    private void sd(String... names) throws Exception {
        for (String name : names) {
            TestMedia.sd(rule.folder.getRoot(), name, new byte[20000]);
        }
    }

    /**
     * Opens the recordings tab, which connects to the camera, taps one of the menu's rows and
     * waits for a page to list files.
     */
    private void open(int row, int page) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_recording).performClick();
        // The recordings tab connects to the camera first, so the menu only appears after a wait.
        Idle.until(() -> main.getNavigator().getCurrentFragment() instanceof RecordingMenuFragment, 10000);
        tap(main.getNavigator().getCurrentFragment().getView().findViewById(row));
        // The cast relies on the tap opening the gallery at once.
        gallery = (GalleryFragment) main.getNavigator().getCurrentFragment();
        // Waits on the given page, since pages fill on their own.
        Idle.until(() -> !rows(page).isEmpty(), 10000);
    }

    /**
     * Looks up the child fragment whose "category" argument matches. A missing page fails the test
     * with an AssertionError instead of returning null.
     */
    private View page(int category) {
        for (Fragment fragment : gallery.getChildFragmentManager().getFragments()) {
            if (fragment instanceof MediaListFragment && fragment.getArguments().getInt("category") == category) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + category);
    }

    private ExpandableListView list(int category) {
        return page(category).findViewById(R.id.exp_list_view_items);
    }

    /**
     * A page's rows as "date: name name | date: name".
     */
    private String rows(int category) {
        // Before a list has loaded, its adapter can be null. The loop then yields "", which keeps
        // open's wait polling.
        ExpandableListAdapter adapter = list(category).getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
            text.append(group > 0 ? " | " : "").append(adapter.getGroup(group)).append(':');
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                text.append(' ').append(((FileInfo) adapter.getChild(group, child)).getName());
            }
        }
        return text.toString();
    }

    /**
     * Taps a part of a file's row, as the list builds it.
     */
    private void tapRow(int category, int group, int child, int part) {
        ExpandableListView list = list(category);
        // getChildView builds a new row view with the list as its parent, not the row on screen,
        // so the tap reaches the listeners the adapter sets on that row.
        tap(list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(part));
    }

    private void pull(int category) {
        View layout = page(category).findViewById(R.id.swipe_refresh);
        // Pointer down at y 10, then moves to 300 and 400, then up, all at x 50: a 390 px downward
        // drag that acts as a pull to refresh.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 50, step[1], 0));
        }
    }

    private void tapAction() {
        // The second bottom button holds the page's action: download on the camera lists, delete
        // on the phone lists.
        tap(gallery.getView().findViewById(R.id.btn_second).findViewById(R.id.btn_common));
    }

    @Test
    public void listsTheCameraFilesByDateNewestFirstAndPlaysThem() throws Exception {
        // Seven camera files across two dates, the two folders and the sd root.
        sd("DRIVING/20240101_120000E.mp4", "DRIVING/20240102_080000D.mp4", "PARKING/20240101_130000P.mp4",
                "PARKING/20240101_140000P.mp4", "20240101_120000F.jpg", "20240101_120000R.jpg", "20240102_090000F.jpg");
        // downloaded before: left out of the camera's lists
        TestMedia.add("20240101_140000P_P.mp4", new byte[10]);
        // The phone holds 20240101_140000P_P.mp4 and 20240102_090000F.jpg, so 20240101_140000P.mp4
        // and that photo are missing from the camera pages below.
        TestMedia.add("20240102_090000F.jpg", new byte[10]);
        // Page 3, the photos, is the page waited for.
        open(R.id.btn_recording_dashcam, 3);
        assertEquals("20240102: 20240102_080000D.mp4 | 20240101: 20240101_130000P.mp4 20240101_120000E.mp4", rows(0));
        assertEquals("20240102: 20240102_080000D.mp4 | 20240101: 20240101_120000E.mp4", rows(1));
        assertEquals("20240101: 20240101_130000P.mp4", rows(2));
        assertEquals("20240101: 20240101_120000F.jpg", rows(3));
        // The photo row named F carries the location of the R file.
        assertEquals("http://dashcam.example/sd/20240101_120000R.jpg",
                ((FileInfo) list(3).getExpandableListAdapter().getChild(0, 0)).getLocation());

        // Group 1, child 1 of page 0 is 20240101_120000E.mp4, since that group lists 130000P
        // before it.
        tapRow(0, 1, 1, R.id.ic_arrow);
        Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(player.getBooleanExtra("FILE_TYPE_BB", false));
        assertEquals("20240101_120000E.mp4", new JSONArray(player.getStringExtra("PLAY_LIST")).getJSONObject(0).getString("fileName"));
        // A RESULT_DELETED result whose deleted_list names the file removes it from the rows.
        shadowOf(main).receiveResult(player, GalleryFragment.RESULT_DELETED,
                new Intent().putExtra("deleted_list", "[\"20240101_120000E.mp4\"]"));
        assertEquals("20240102: 20240102_080000D.mp4", rows(1));

        sd("DRIVING/20240103_070000D.mp4");
        pull(1);
        // After the pull, the new file's date comes first as the newest group.
        Idle.until(() -> rows(1).startsWith("20240103: 20240103_070000D.mp4 | 20240102"), 10000);
        for (File file : new File(rule.folder.getRoot(), "sd/PARKING").listFiles()) {
            file.delete();
        }
        pull(2);
        // An empty folder shows the empty_list message and hides the list.
        Idle.until(() -> text(page(2), R.id.text_error).equals(main.getString(R.string.empty_list)), 10000);
        assertEquals(View.GONE, list(2).getVisibility());
        rule.camera.stop();
        // With the camera stopped, the refresh fails with the network message instead.
        pull(2);
        Idle.until(() -> text(page(2), R.id.text_error).equals(main.getString(R.string.txt_network_unstable)), 10000);
    }

    @Test
    public void downloadsCheckedCameraFilesIntoThePhoneGallery() throws Exception {
        TestMedia.install();
        sd("DRIVING/20240101_120000D.mp4", "PARKING/20240101_130000P.mp4", "DRIVING/20240102_080000E.mp4");
        open(R.id.btn_recording_dashcam, 2);
        // nothing checked: no download starts, and the screen may turn off
        tapAction();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Group 1 of page 0 is 20240101, holding 130000P and then 120000D, so both are checked.
        tapRow(0, 1, 0, R.id.row);
        tapRow(0, 1, 1, R.id.row);
        List<String> commands = rule.camera.commands();
        // Clearing the shared log leaves only the download's commands.
        commands.clear();

        tapAction();
        // a keep-alive tick during the transfer
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
        Idle.until(() -> commands.contains("/req-cmd.cgi?resume_wifi_timeout"), 20000);
        // The Wi-Fi timeout is held around the transfer, and recording stops and restarts within
        // it.
        assertEquals(List.of("/req-cmd.cgi?hold_wifi_timeout", "/req-cmd.cgi?stop_recording=0", "/req-cmd.cgi?start_recording",
                "/req-cmd.cgi?resume_wifi_timeout"), commands.stream().filter(command -> !command.endsWith("view_rec_player"))
                .collect(Collectors.toList()));
        assertTrue(commands.contains("/req-cmd.cgi?view_rec_player"));
        // The progress shows the last of the two files at 100%.
        assertEquals("1 / 2 - 100%", text(gallery.getView(), R.id.tv_update_progress_info));
        // The parking file is saved with a _P suffix, which matches how phone files are named in
        // the other tests.
        assertEquals(List.of("20240101_120000D.mp4", "20240101_130000P_P.mp4"), TestMedia.names());
        // The private camera folder is left empty after the download.
        assertEquals(0, new File(StoragePaths.getInstance(main).getPrivateCameraRoot()).list().length);
        // Downloaded files leave the camera lists: page 0 keeps only the unchecked file, and page
        // 2 becomes empty.
        assertEquals("20240102: 20240102_080000E.mp4", rows(0));
        assertEquals("", rows(2));
    }

    @Test
    public void listsACameraFileWhoseNameHoldsNoDate() throws Exception {
        // A camera file whose name has no date in the usual form.
        sd("DRIVING/REC_20240101_0800.mp4");
        open(R.id.btn_recording_dashcam, 0);
        ExpandableListView list = list(0);
        // That row's date text is empty.
        assertEquals("", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.tv_row_date));
    }

    @Test
    public void listsAndDeletesThePhoneFiles() throws Exception {
        // Three files already on the phone, one of them a parking file with the _P suffix.
        for (String name : new String[] {"20240101_120000D.mp4", "20240101_130000P_P.mp4", "20240102_080000E.mp4"}) {
            TestMedia.add(name, new byte[10]);
        }
        // Page 2 is the page waited for.
        open(R.id.btn_saved_video, 2);
        assertEquals("20240102: 20240102_080000E.mp4 | 20240101: 20240101_120000D.mp4", rows(1));
        assertEquals("20240101: 20240101_130000P_P.mp4", rows(2));
        // Group 1, child 0 of page 0 is 20240101_130000P_P.mp4, the file this test deletes.
        tapRow(0, 1, 0, R.id.row);

        tapAction();
        // Deleting asks first, and the test confirms the dialog with the delete-videos text.
        TestMedia.confirm(main.getString(R.string.dialog_delete_videos));
        Idle.until(() -> rows(0).equals("20240102: 20240102_080000E.mp4 | 20240101: 20240101_120000D.mp4"), 10000);
        // Afterwards the phone holds only the two remaining files.
        assertEquals(List.of("20240101_120000D.mp4", "20240102_080000E.mp4"), TestMedia.names());
    }
}
