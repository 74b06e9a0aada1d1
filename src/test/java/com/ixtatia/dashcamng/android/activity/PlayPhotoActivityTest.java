/*
 * Tests PlayPhotoActivity, the photo viewer, started with a JSON play list in PLAY_LIST and
 * FILE_TYPE_BB telling camera photos from phone photos. view() builds the play list. For camera
 * photos it puts a photo that is not on the camera's SD card in front, so the viewer's
 * missing-file path runs. TestMedia supplies JPEGs on the fake SD card or in the phone's media
 * store, taps views, confirms dialogs and lists the phone's stored names. What the viewer removed
 * comes back as a JSON array in the result's deleted_list extra.
 */
package com.ixtatia.dashcamng.android.activity;

import static com.ixtatia.dashcamng.android.TestMedia.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.CameraRule;
import com.ixtatia.dashcamng.android.Idle;
import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.TestMedia;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.AppUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PlayPhotoActivityTest {
    /**
     * Base URL of the fake camera's SD card; file names are appended to it.
     */
    private static final String SD = "http://dashcam.example/sd/";

    @Rule
    public CameraRule rule = new CameraRule();

    private ActivityController<PlayPhotoActivity> controller;
    private PlayPhotoActivity viewer;

    /**
     * Starts the viewer with the play list the gallery's photo page builds: the front photo with
     * the rear one's URL or content URI as its location.
     */
    private void view(boolean camera, String name, String url, String label, String rear) {
        FileInfo photo = new FileInfo();
        photo.setName(name);
        photo.setUrl(url);
        photo.setLabel(label);
        // The rear photo travels in the location field: an SD URL for camera photos, a content URI
        // for phone photos.
        photo.setLocation(rear);
        photo.setTime("64x48");
        // This photo never exists on the SD card, so opening it runs the missing-file handling.
        FileInfo gone = new FileInfo();
        gone.setName("20240102_090000F.jpg");
        gone.setUrl(SD + gone.getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayPhotoActivity.class)
                .putExtra("PLAY_LIST", AppUtils.recordsToJson(camera ? List.of(gone, photo) : List.of(photo)))
                .putExtra("FILE_TYPE_BB", camera);
        controller = Robolectric.buildActivity(PlayPhotoActivity.class, intent).setup();
        viewer = controller.get();
    }

    private String text(int id) {
        return TestMedia.text(viewer.getWindow().getDecorView(), id);
    }

    private View bottom() {
        return viewer.findViewById(R.id.btn_bottom).findViewById(R.id.btn_common);
    }

    /**
     * Width of the photo shown on the pager.
     */
    private int shownWidth() {
        ViewGroup pager = viewer.findViewById(R.id.photo_view_pager);
        // The ViewPager keeps neighbouring pages as children, so this returns the first loaded
        // bitmap's width, or 0 while none is loaded. The width tells the 64-pixel front photo from
        // the 32-pixel rear one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.img_photo);
            if (image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
            }
        }
        return 0;
    }

    @Test
    public void showsDownloadsAndSwitchesTheCameraPhotos() throws Exception {
        TestMedia.install();
        // A ready AppState lets the viewer talk to the camera.
        AppState.getInstance().setReady(true);
        File front = TestMedia.sd(rule.folder.getRoot(), "20240101_120000F.jpg", TestMedia.jpeg(64, 48));
        TestMedia.sd(rule.folder.getRoot(), "20240101_120000R.jpg", TestMedia.jpeg(32, 24));
        ExifInterface exif = new ExifInterface(front.getPath());
        // The EXIF position 48°30'N, 9°15'E must show as +48.500000 and +9.250000, since 30/60 =
        // 0.5 and 15/60 = 0.25.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "9/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        view(true, "20240101_120000F.jpg", SD + "20240101_120000F.jpg", null, SD + "20240101_120000R.jpg");

        // the second page's photo, shown, is gone from the camera
        ((ViewPager) viewer.findViewById(R.id.photo_view_pager)).setCurrentItem(1);
        // Showing the missing photo brings up the file-deleted dialog, which the test confirms.
        TestMedia.confirm(viewer.getString(R.string.dialog_file_has_been_deleted));
        controller.pause().resume();
        // After pause and resume the missing photo has left the list, so the pager reads "1 / 1".
        Idle.until(() -> text(R.id.tv_page).equals("1 / 1") && text(R.id.tv_photo_gps_longitude).endsWith("+9.250000"), 10000);
        assertEquals("Date: 01/01/2024", text(R.id.tv_photo_date));
        assertEquals("Time: 12:00:00 PM", text(R.id.tv_photo_time));
        assertEquals("Size: 64x48", text(R.id.tv_photo_image_size));
        assertEquals("Latitude: +48.500000", text(R.id.tv_photo_gps_latitude));
        Idle.until(() -> shownWidth() == 64, 10000);

        tap(viewer.findViewById(R.id.btn_front_rear));
        assertEquals("Name: 20240101_120000R.jpg", text(R.id.tv_photo_name));
        Idle.until(() -> shownWidth() == 32, 10000);

        List<String> commands = rule.camera.commands();
        commands.clear();
        // For a camera photo the bottom button copies the front and the rear photo to the phone,
        // between hold_wifi_timeout and resume_wifi_timeout, and is then disabled.
        tap(bottom());
        Idle.until(() -> commands.size() == 2 && !bottom().isEnabled(), 10000);
        assertEquals(List.of("/req-cmd.cgi?hold_wifi_timeout", "/req-cmd.cgi?resume_wifi_timeout"), commands);
        assertEquals(List.of("20240101_120000F.jpg", "20240101_120000R.jpg"), TestMedia.names());

        viewer.onBackPressed();
        // The result lists the front photo and the missing one; a Set is used because the order in
        // the array is not fixed.
        JSONArray deleted = new JSONArray(shadowOf(viewer).getResultIntent().getStringExtra("deleted_list"));
        assertEquals(Set.of("20240101_120000F.jpg", "20240102_090000F.jpg"), Set.of(deleted.getString(0), deleted.getString(1)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void deletesThePhonePhotoWithItsRearPhoto() throws Exception {
        // For a phone photo the URL is null, and label and location hold the content URIs of the
        // front and the rear image.
        view(false, "20240101_120000F.jpg", null, TestMedia.add("20240101_120000F.jpg", TestMedia.jpeg(64, 48)),
                TestMedia.add("20240101_120000R.jpg", TestMedia.jpeg(32, 24)));
        assertEquals("Size: 64x48", text(R.id.tv_photo_image_size));
        Idle.until(() -> shownWidth() == 64, 10000);

        tap(bottom());
        // Deleting asks for confirmation; both images then leave the media store, but the result
        // lists only the front name.
        TestMedia.confirm(viewer.getString(R.string.dialog_delete_video));
        Idle.until(viewer::isFinishing, 10000);
        assertEquals(List.of(), TestMedia.names());
        assertEquals("[\"20240101_120000F.jpg\"]", shadowOf(viewer).getResultIntent().getStringExtra("deleted_list"));
    }
}
