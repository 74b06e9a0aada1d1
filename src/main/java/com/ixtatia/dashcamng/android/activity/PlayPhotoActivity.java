/*
 * Shows a swipeable pager of photos passed in as a JSON list in the launching intent, with date,
 * time, name, size and GPS text for the current page. For camera-side files the bottom button
 * downloads the photo; for others it deletes the stored copies named by their content URIs.
 * onCreate binds views, reads the extras, parses the list, builds the adapter and applies the
 * orientation; each page change goes through updatePageInfo, which fills the text and, for camera
 * files, starts a PhotoDownloadTask that caches the image and then reads its EXIF data. Deleted or
 * downloaded names collect in deletedFiles, which onBackPressed returns to the caller, and Wi-Fi
 * broadcasts can close the screen.
 */
package com.ixtatia.dashcamng.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.adapter.PhotoPagerAdapter;
import com.ixtatia.dashcamng.android.base.BaseActivity;
import com.ixtatia.dashcamng.android.dialog.CustomDialog;
import com.ixtatia.dashcamng.android.gallery.GalleryFragment;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.network.NetworkHelper;
import com.ixtatia.dashcamng.android.receiver.NoOpReceiver;
import com.ixtatia.dashcamng.android.receiver.WifiStateReceiver;
import com.ixtatia.dashcamng.android.session.AppState;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.DashCamClient;
import com.ixtatia.dashcamng.android.util.DateFormats;
import com.ixtatia.dashcamng.android.util.Downloader;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.MediaFileManager;
import com.ixtatia.dashcamng.android.util.StoragePaths;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.TitleBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the pager, the info panel, the download overlay and the two receivers; all of it runs on
 * the UI thread except the background halves of the two AsyncTasks.
 */
public class PlayPhotoActivity extends BaseActivity {

    private final String TAG = PlayPhotoActivity.class.getSimpleName();

    private CustomDialog deleteDialog;
    private AppCompatImageButton btnFrontRear;
    private RelativeLayout photoHideView;
    private DaimlerTextView tvPhotoDate;
    private DaimlerTextView tvPhotoTime;
    private DaimlerTextView tvPhotoName;
    private DaimlerTextView tvPhotoImageSize;
    private DaimlerTextView tvPhotoGpsLatitude;
    private DaimlerTextView tvPhotoGpsLongitude;
    private ViewPager photoViewPager;
    private DaimlerTextView tvPage;
    /**
     * Index of the shown page: set from the "index" extra, on page selection and in removePage,
     * and read by onResume and the delayed refresh in setupViewPager.
     */
    private int currentIndex = 0;
    private PhotoPagerAdapter photoAdapter;
    private ArrayList<FileInfo> photoList;
    private RelativeLayout.LayoutParams photoBoxLayoutParams;
    private RelativeLayout viewPhotoBox;
    private WifiStateReceiver wifiReceiver;
    private DashCamClient deviceController;

    private ImageView wifiStatusIcon;

    private TitleBar toolbar;
    private View rootView;

    /**
     * Names removed or downloaded during this visit; a set, so adding the same name twice keeps
     * one entry. onBackPressed returns it to the caller, and updatePageInfo disables the download
     * button for names already in it.
     */
    private HashSet<String> deletedFiles;

    /**
     * True when the FILE_TYPE_BB extra is set; the bottom button then downloads instead of
     * deleting, and size and GPS come from a downloaded copy's EXIF data rather than from the JSON
     * fields.
     */
    private boolean isBbFile = false;

    private ButtonRow bottomButton;
    private NoOpReceiver usbReceiver;

    private RelativeLayout layoutDownload;
    private DaimlerTextView tvUpdateProgress;

    /**
     * Set when a download starts and cleared only in the transfer callback of onFinished; while
     * true, back cancels the download instead of leaving.
     */
    private boolean isDownloading = false;

    /**
     * Taps closer together than 500 ms are dropped. The front/rear case flips the enabled flag of
     * the current adapter item, which selects the F or R form of the shown name.
     */
    private  ThrottledClickListener clickListener = new ThrottledClickListener(500L) {
        @Override
        public void onThrottledClick(View v) {
            switch (v.getId()) {
                case R.id.btn_front_rear:
                    updateFrontRear(!photoAdapter.getFileInfo(photoViewPager.getCurrentItem()).getEnabled());
                    break;
                case R.id.iv_info:
                    showLegalInfo();
                    break;
            }
        }
    };

    private Downloader downloader;
    private StoragePaths storage;

    private Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onProgress(final int progress) {
            if (tvUpdateProgress != null) {
                // Shows the value with a literal percent sign, e.g. 42 becomes "42%".
                tvUpdateProgress.setText(String.format("%s%%", progress));
            }
        }

        @Override
        public void onStatus(String status) {

        }

        @Override
        public void onFinished(final List<String> fileNames) {
            Logger.debug("onDownloadComplete");
            // The UI is reset only after MediaFileManager has moved the downloaded files, so the
            // Wi-Fi hold, the flag and the overlay stay in place until then.
            new MediaFileManager().transferDownloads(PlayPhotoActivity.this, new MediaFileManager.SaveCompleteListener() {
                @Override
                public void onComplete() {
                    // Releases the Wi-Fi hold taken in downloadCurrentPhoto.
                    deviceController.setWifiHold(false, null);
                    isDownloading = false;
                    layoutDownload.setVisibility(View.GONE);
                    bottomButton.setButtonEnabled(false);
                    // With at least one file returned, the button stays disabled and the first
                    // returned name is recorded so updatePageInfo keeps it disabled for that page;
                    // with no names the button is re-enabled for another attempt.
                    if (fileNames != null && fileNames.size() > 0) {
                        deletedFiles.add(fileNames.get(0));
                    } else {
                        bottomButton.setButtonEnabled(true);
                    }
                    layoutDownload.setVisibility(View.GONE);
                }
            });

        }
    };

    /**
     * Parses the PLAY_LIST extra into photoList. Each key is optional and becomes null when
     * absent, and several go into setters of other names: imageSize is read back through getTime,
     * latitude through getSpeed, longitude through getGForce, contentUri through getLabel and
     * imageRearContentUri through getLocation; fileImageRearUrl goes into setFolder and is not
     * read in this class.
     */
    private void loadPlayList() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String jsonData = extras.getString("PLAY_LIST");
            try {
                JSONArray jsonArray = new JSONArray(jsonData);
                // photoList exists only when extras are present; if parsing fails part way, it
                // keeps the items added before the failing one, and without extras it stays null
                // when handed to PhotoPagerAdapter.
                photoList = new ArrayList<>(jsonArray.length());
                Logger.debugTagged(TAG, "jsonArraySize : " + jsonArray.length(), true);
                Logger.debugTagged(TAG, "jsonArray : " + jsonArray.toString(), true);
                for (int i = 0; i < jsonArray.length(); i++) {
                    FileInfo info = new FileInfo();
                    JSONObject object = jsonArray.getJSONObject(i);

                    Logger.debugTagged(TAG, object.toString(), true);
                    info.setUrl(object.has("fileUrl") ? object.getString("fileUrl") : null);
                    info.setFolder(object.has("fileImageRearUrl") ? object.getString("fileImageRearUrl") : null);
                    info.setName(object.has("fileName") ? object.getString("fileName") : null);
                    info.setFileType(FileInfo.FileType.FILE_TYPE_PHOTO);
                    info.setEventType(object.has("recMode") ? object.getString("recMode") : null);
                    info.setTime(object.has("imageSize") ? object.getString("imageSize") : null);
                    info.setSpeed(object.has("latitude") ? object.getString("latitude") : null);
                    info.setGForce(object.has("longitude") ? object.getString("longitude") : null);
                    info.setLabel(object.has("contentUri") ? object.getString("contentUri") : null);
                    info.setLocation(object.has("imageRearContentUri") ? object.getString("imageRearContentUri") : null);

                    photoList.add(info);
                }
                // After reversing, page 0 is the last element of the JSON array, and the "index"
                // extra counts in this reversed order.
                Collections.reverse(photoList);
                Logger.debugTagged(TAG, AppUtils.recordsToJson(this.photoList), true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setPhotoHideVisibility(int visibility) {
        photoHideView.setVisibility(visibility);
    }

    /**
     * Downloads the current page and, when it has one, its rear image. The button is disabled and
     * isDownloading set before the downloader starts, so a second tap or a back press during the
     * download does not start another one.
     */
    private void downloadCurrentPhoto() {
        deviceController.setWifiHold(true, null);
        tvUpdateProgress.setText("");
        bottomButton.setButtonEnabled(false);
        isDownloading =true;
        FileInfo firstFile = photoAdapter.getFileInfo(photoViewPager.getCurrentItem());

        ArrayList<FileInfo> downloads = new ArrayList<>();
        downloads.add(firstFile);

        // getLocation holds the JSON's imageRearContentUri; when present, a second item uses it as
        // the URL and takes the first name with every F turned into R, e.g. "A_F.jpg" becomes
        // "A_R.jpg".
        if (firstFile.getLocation() != null) {
            FileInfo secondFile = new FileInfo();
            secondFile.setUrl(firstFile.getLocation());
            secondFile.setName(firstFile.getName().replace("F", "R"));
            downloads.add(secondFile);
        }

        downloader.startDownload(downloads, downloadListener);
        layoutDownload.setVisibility(View.VISIBLE);
    }

    private void stopDownload() {
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * Binds photoList to the pager; when the adapter reports a page's image as missing,
     * showDeletedDialog offers to drop that page.
     */
    private void setupViewPager() {
        photoAdapter = new PhotoPagerAdapter(this, this.photoList);
        photoAdapter.setDownloadListener(new PhotoPagerAdapter.DownloadListener() {
            @Override
            public void onPhotoNotFound(int position) {
                showDeletedDialog(position);
            }
        });
        photoViewPager.setAdapter(photoAdapter);
        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updatePageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Draws the page info for currentIndex again after 200 ms, in addition to the call made in
        // onResume.
        photoViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePageInfo(currentIndex);
            }
        }, 200);
    }

    /**
     * Sets up the bottom button for three cases: camera file while not connected (connect label,
     * no icon), camera file while connected (download) and other files (delete). The label is
     * chosen once here, but the click handler re-reads AppState on each tap, so a camera file
     * downloads once the connection is ready even if the label still asks to connect; while not
     * ready it opens TutorialActivity with tutorial set to 1.
     */
    private void setupBottomButton() {
        bottomButton = new ButtonRow(rootView, R.id.btn_bottom);

        if (isBbFile) {
            if (!AppState.getInstance().isReady()) {
                bottomButton.setIconVisible(false);
                bottomButton.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text_common));
                bottomButton.setLabelText(getString(R.string.txt_connect_to_dashcam));
            } else {
                bottomButton.setIconVisible(true);
                bottomButton.setIconResource(R.drawable.selector_btn_download);
                bottomButton.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text_common));
                bottomButton.setLabelText(getString(R.string.recording_download));
            }
        } else {
            bottomButton.setIconVisible(true);
            bottomButton.setIconResource(R.drawable.selector_btn_delete);
            bottomButton.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text));
            bottomButton.setLabelText(getString(R.string.recording_delete));
        }

        bottomButton.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                if (isBbFile) {
                    if (AppState.getInstance().isReady()) {
                        downloadCurrentPhoto();
                    } else {
                        Intent intent = new Intent(PlayPhotoActivity.this, TutorialActivity.class);
                        intent.putExtra("tutorial", 1);
                        startActivity(intent);
                    }
                } else {
                    onDeleteClicked();
                }
            }
        });
    }

    /**
     * Cancel on the download overlay hides it, cancels the downloader and returns orientation
     * control to the sensor.
     */
    private void setupCancelButton() {
        final ButtonRow btnCancel = new ButtonRow(rootView, R.id.btn_cancel);
        btnCancel.setIconVisible(false);
        btnCancel.setLabelText(getString(R.string.btn_cancel));
        btnCancel.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                if (layoutDownload.isShown()) {
                    layoutDownload.setVisibility(View.GONE);
                }
                stopDownload();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
    }

    /**
     * The info icon of the title bar does nothing; back goes through onBackPressed so deletions
     * are still reported.
     */
    private void setupToolbar() {
        toolbar = new TitleBar(rootView, R.id.toolbar);
        toolbar.showDetailMode(this, new TitleBar.TitleBarListener() {
            @Override
            public void onInfoClick() {

            }

            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
    }

    /**
     * Needs the layout set by onCreate and must run before readIntentExtras, which uses
     * btnFrontRear and viewPhotoBox.
     */
    private void bindViews() {
        deleteDialog = new CustomDialog(this);
        viewPhotoBox = findViewById(R.id.view_photo_box);
        photoHideView = findViewById(R.id.photo_hide_view);
        tvPhotoDate = findViewById(R.id.tv_photo_date);
        tvPhotoTime = findViewById(R.id.tv_photo_time);
        tvPhotoName = findViewById(R.id.tv_photo_name);
        tvPhotoImageSize = findViewById(R.id.tv_photo_image_size);
        tvPhotoGpsLatitude = findViewById(R.id.tv_photo_gps_latitude);
        tvPhotoGpsLongitude = findViewById(R.id.tv_photo_gps_longitude);
        photoViewPager = findViewById(R.id.photo_view_pager);
        tvPage = findViewById(R.id.tv_page);
        findViewById(R.id.photo_root);
        btnFrontRear = findViewById(R.id.btn_front_rear);
        wifiStatusIcon = findViewById(R.id.iv_wifi_status);
        // Keeps one page on each side of the current one alive.
        photoViewPager.setOffscreenPageLimit(1);

        View infoView = findViewById(R.id.iv_info);
        infoView.setOnClickListener(clickListener);

        layoutDownload = findViewById(R.id.layout_download);
        layoutDownload.setVisibility(View.GONE);
        tvUpdateProgress = findViewById(R.id.tv_update_progress_info);
        setupCancelButton();
        // Replaces the portrait lock set at the start of onCreate, so the screen can rotate once
        // the views are bound.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Reads the copy saved by PhotoDownloadTask under the temp root. If the file cannot be opened,
     * the size shows "Error" and both coordinates 0; an image without GPS tags also shows 0 for
     * both.
     */
    private void loadExifInfo(String fileName) {
        try {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(storage.getTempRoot() + fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String imageSize = "Error";
            float lat = 0;
            float lon = 0;

            if (exifInterface != null) {
                // Width and height tags are joined with x, e.g. 1920 and 1080 give "1920x1080"; a
                // missing tag prints as null on its side.
                imageSize = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + "x" + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
                float[] latLong = new float[2];
                boolean hasLatLong = exifInterface.getLatLong(latLong);
                if (hasLatLong) {
                    lat = latLong[0];
                    lon = latLong[1];
                }
            }
            Logger.debugTagged("DashCamNg", "imageSize : " + imageSize, true);
            Logger.debugTagged("DashCamNg","lat : " + lat, true);
            Logger.debugTagged("DashCamNg", "lon : " + lon, true);
            tvPhotoImageSize.setText(String.format("%s%s", getString(R.string.photo_size), imageSize));
            // Coordinates are printed with six decimals and a sign by AppUtils.formatSignedFloat.
            tvPhotoGpsLatitude.setText(String.format("%s%s", getString(R.string.photo_latitude), AppUtils.formatSignedFloat(lat, 6)));
            tvPhotoGpsLongitude.setText(String.format("%s%s", getString(R.string.photo_longitude), AppUtils.formatSignedFloat(lon, 6)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to network state broadcasts by closing the screen in some states. onReady and
     * onDisconnected finish while AppState is ready; onConnectedOther asks for a Wi-Fi network and
     * then reloads the camera settings. The receiver object is reused if present, but it gets a
     * fresh listener each time.
     */
    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        wifiReceiver.setListener(new WifiStateReceiver.Listener() {

            // After the reload, success finishes when AppState is not ready, and failure finishes
            // when it is ready and the list holds camera files.
            private void loadSettingsThenFinish() {
                DashCamClient.getInstance(PlayPhotoActivity.this).loadSettings(true, new DashCamClient.ActionCallback() {
                    @Override
                    public void onSuccess() {
                        if (!AppState.getInstance().isReady()) {
                            finish();
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (AppState.getInstance().isReady() && isBbFile) {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onReady() {
                Logger.errorIf("onNetworkOff", true);
                if (AppState.getInstance().isReady()) {
                    finish();
                }
            }

            @Override
            public void onConnected() {
                Logger.errorIf("onCheckWifiStatus", true);
            }

            @Override
            public void onConnectedOther() {
                Logger.errorIf("onCheckSsid", true);
                NetworkHelper.create(PlayPhotoActivity.this).requestNetwork(ConnectivityManager.TYPE_WIFI, () -> loadSettingsThenFinish());
            }

            @Override
            public void onDisconnected() {
                Logger.errorIf("onNotConnected", true);
                if (AppState.getInstance().isReady()) {
                    finish();
                }
            }

        });
        // register the receiver
        final IntentFilter intentFilter = new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // onResume calls this only while wifiReceiver is null, and onDestroy unregisters it and
        // sets it back to null, so it is registered at most once at a time.
        registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * Listens for the USB state broadcast; since usbReceiver is never reset, onResume registers it
     * once per activity instance.
     */
    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoOpReceiver();
        }
        usbReceiver.setListener(new PlayPhotoActivityCallback(this));
        final IntentFilter intentFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
        registerReceiver(usbReceiver, intentFilter);
    }

    /**
     * Detaches the adapter while the item is removed, then reattaches it and moves to a surviving
     * page. The following page takes the index when one exists, otherwise the previous one: with 5
     * pages, removing index 2 shows index 2 (the old fourth page), removing index 4 shows index 3.
     * Removing the only page leaves through onBackPressed, which also reports deletedFiles.
     */
    private void removePage(int index) {
        Logger.debugTagged(TAG, "delete page : " + index, true);
        int targetIndex;
        photoViewPager.setAdapter(null);
        if (photoAdapter.getCount() > 1) {
            // count - 1 > index means a page exists after the removed one.
            if ((photoAdapter.getCount() - 1) > index) {
                targetIndex = index;
            } else {
                targetIndex = index - 1;
            }
            photoAdapter.removeItem(index);
            photoAdapter.notifyDataSetChanged();
            photoViewPager.setAdapter(photoAdapter);
            photoViewPager.setCurrentItem(targetIndex);
            currentIndex = targetIndex;
            updatePageInfo(targetIndex);
        } else {
            onBackPressed();
        }
    }

    /**
     * Green icon when AppState reports ready, red otherwise; refreshed on each resume.
     */
    private void updateWifiStatus() {
        if (AppState.getInstance().isReady()) {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_green);
        } else {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_red);
        }
    }

    /**
     * Fills the info panel for a page. Date and time come from the first 15 characters of the name
     * parsed as yyyyMMdd_HHmmss; if they do not parse, the ParseException skips everything after
     * it, so size, GPS, the front/rear button and the download button keep their previous state.
     */
    private void updatePageInfo(int index) {
        FileInfo photoInfo = photoAdapter.getFileInfo(index);
        // Page numbers are shown 1-based: index 0 of 7 shows "1 / 7".
        tvPage.setText(String.format("%d / %d", index + 1, photoAdapter.getCount()));
        try {
            Date date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).parse(photoInfo.getName().substring(0, 15));
            final DateFormat dateFormat = DateFormats.getDateFormat(this, 1);
            final DateFormat timeFormat = DateFormats.getDateFormat(this, 2);
            String mDate = dateFormat.format(date);
            String mTime = timeFormat.format(date);
            tvPhotoDate.setText(String.format("%s%s", getString(R.string.photo_date_format), mDate));
            tvPhotoTime.setText(String.format("%s%s", getString(R.string.photo_time_format), mTime));
            // Enabled shows the name with every R turned into F, otherwise every F turned into R.
            tvPhotoName.setText(String.format("%s%s", getString(R.string.photo_name), photoInfo.getEnabled() ?
                    photoInfo.getName().replace("R", "F") :
                    photoInfo.getName().replace("F", "R")));

            if (isBbFile) {
              // Camera files start a new task on every call; it returns at once when the file is
              // already cached and then reads its EXIF data.
              new PhotoDownloadTask(photoInfo.getName()).execute(photoInfo.getUrl());
            } else {
                // Other files show the JSON imageSize, latitude and longitude strings kept in the
                // time, speed and gForce fields.
                tvPhotoImageSize.setText(String.format("%s%s", getString(R.string.photo_size), photoInfo.getTime()));
                tvPhotoGpsLatitude.setText(String.format("%s%s", getString(R.string.photo_latitude), photoInfo.getSpeed()));
                tvPhotoGpsLongitude.setText(String.format("%s%s", getString(R.string.photo_longitude), photoInfo.getGForce()));
            }

            // The front/rear toggle appears only when the item has a rear content URI.
            if (TextUtils.isEmpty(photoInfo.getLocation())) {
                btnFrontRear.setVisibility(View.GONE);
            } else {
                btnFrontRear.setVisibility(View.VISIBLE);
                btnFrontRear.setImageResource(photoInfo.getEnabled() ? R.drawable.video_car2 : R.drawable.video_car1);
            }

            if (isBbFile) {
                if (AppState.getInstance().isReady()) {
                    // Only while connected: a name already in deletedFiles keeps download
                    // disabled. When not connected the button is left alone because a tap then
                    // opens the tutorial.
                    bottomButton.setButtonEnabled(!deletedFiles.contains(photoInfo.getName()));
                }
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Full-screen photo: hides the status bar, the info panel and the toolbar, and stretches the
     * box over the parent on black.
     */
    private void setLandscapeMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setPhotoHideVisibility(View.GONE);
        toolbar.setVisible(false);
        viewPhotoBox.setBackgroundColor(getResources().getColor(R.color.black));
        viewPhotoBox.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Restores the layout params captured in readIntentExtras before either mode ran, so the box
     * returns to its layout-file size.
     */
    private void setPortraitMode() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setPhotoHideVisibility(View.VISIBLE);
        toolbar.setVisible(true);
        viewPhotoBox.setBackground(getDrawable(R.drawable.bg_live));
        viewPhotoBox.setLayoutParams(photoBoxLayoutParams);
    }

    /**
     * Orientations other than landscape and portrait leave the layout as it is.
     */
    private void applyOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeMode();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitMode();
        }
    }

    private void onDeleteClicked() {
        showDeleteDialog(photoAdapter.getFileInfo(photoViewPager.getCurrentItem()), photoViewPager.getCurrentItem());
    }

    /**
     * deleteDialog is shared with showDeletedDialog, so each show resets the message, buttons and
     * listener. The left button confirms and starts FileDeleteTask with the position taken when
     * the dialog opened.
     */
    private void showDeleteDialog(final FileInfo photo, final int position) {
        deleteDialog.setMessage(getString(R.string.dialog_delete_video));
        deleteDialog.setLeftButton(true, getString(R.string.recording_delete));
        deleteDialog.setRightButton(true, getString(R.string.btn_cancel));
        deleteDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                new FileDeleteTask(photo, position).execute();
            }
        });
        deleteDialog.show();
    }

    private void showDeletedDialog(final int position) {
        deleteDialog.setMessage(getString(R.string.dialog_file_has_been_deleted));
        deleteDialog.setLeftButton(true, getString(R.string.btn_confirm));
        // The second button is hidden here, leaving confirm as the only choice.
        deleteDialog.setRightButton(false, getString(R.string.btn_confirm));
        deleteDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                // The name is recorded before the page is removed, so the caller drops this file
                // too.
                FileInfo photo = photoAdapter.getFileInfo(position);
                deletedFiles.add(photo.getName());
                removePage(position);
                super.onLeftClick();
            }
        });
        deleteDialog.show();
    }

    /**
     * Must run after bindViews: it wires the front/rear listener and captures the box's original
     * params. isBbFile must be read before setupBottomButton picks the button mode, and
     * loadPlayList must fill photoList before setupViewPager builds the adapter.
     */
    protected void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isBbFile = extras.getBoolean("FILE_TYPE_BB", false);
            currentIndex = extras.getInt("index", 0);
        }

        btnFrontRear.setOnClickListener(clickListener);
        photoBoxLayoutParams = (RelativeLayout.LayoutParams) viewPhotoBox.getLayoutParams();

        setupBottomButton();
        loadPlayList();
    }

    /**
     * Stores the flag on the current adapter item and redraws only the icon and the shown name.
     */
    void updateFrontRear(boolean enabled) {
        photoAdapter.setItemEnabled(photoViewPager.getCurrentItem(), enabled);
        btnFrontRear.setImageResource(enabled ? R.drawable.video_car2 : R.drawable.video_car1);
        FileInfo photoInfo = photoAdapter.getFileInfo(photoViewPager.getCurrentItem());
        tvPhotoName.setText(String.format("%s%s", getString(R.string.photo_name), enabled ?
                photoInfo.getName().replace("R", "F") :
                photoInfo.getName().replace("F", "R")));
    }

    @Override
    public void onBackPressed() {
        // While a download runs, back only cancels it and the screen stays; the flag is cleared
        // only by the download's completion transfer.
        if (this.isDownloading) {
            stopDownload();
        } else {
            // Deleted names go back as a JSON array string under deleted_list with RESULT_DELETED;
            // with none, no result is set.
            if (deletedFiles.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("deleted_list", new JSONArray(this.deletedFiles).toString());
                setResult(GalleryFragment.RESULT_DELETED, intent);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debugTagged(TAG, "onConfigurationChanged", true);
        int orientation = newConfig.orientation;
        // Switches layouts on rotation; an undefined orientation changes nothing.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                setLandscapeMode();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setPortraitMode();
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
        }
    }

    /**
     * Order matters: the downloader, storage, client, root view and deletedFiles must exist before
     * the setup steps, and views must be bound before extras are read and the pager is built. The
     * portrait lock here is lifted by bindViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_play_photo);
        downloader = new Downloader(this);
        storage = StoragePaths.getInstance(this);
        deviceController = DashCamClient.getInstance(this);
        rootView = findViewById(android.R.id.content).getRootView();
        // Created before any callback that adds names to it.
        deletedFiles = new HashSet<>();

        setupToolbar();
        bindViews();
        readIntentExtras();
        setupViewPager();

        applyOrientation();
    }

    @Override
    public void onDestroy() {
        Logger.debugTagged(TAG, "onDestroy", true);
        super.onDestroy();
        // Unregisters only receivers that were registered in onResume.
        if (wifiReceiver != null)
        unregisterReceiver(wifiReceiver);

        if (usbReceiver != null)
            unregisterReceiver(usbReceiver);

        // Resetting lets a later onResume register a new Wi-Fi receiver.
        wifiReceiver = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debugIf("onPause", true);
        // Leaving the screen cancels any running download.
        stopDownload();
        // For non-camera files the delete button is re-enabled so it works on return.
        if (!isBbFile) {
            bottomButton.setButtonEnabled(true);
        }
    }

    @Override
    public void onResume() {
        // Refreshes the Wi-Fi icon and the current page each time; receivers are registered only
        // when not yet present.
        super.onResume();
        Logger.debugTagged(TAG, "resume", true);
        updateWifiStatus();
        updatePageInfo(currentIndex);
        if (wifiReceiver == null) {
            registerWifiReceiver();
        }

        if (usbReceiver == null) {
            registerUsbReceiver();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the display on while visible; cleared in onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTimeCheck();
    }

    @Override
    public void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopTimeCheck();

    }

    /**
     * Fetches one image into the temp root under its own name, skipping the network when that file
     * exists, then shows its EXIF data. The Boolean result is not read: onPostExecute loads EXIF
     * either way, and when no file was saved the size normally shows "Error".
     */
    private class PhotoDownloadTask extends AsyncTask<String, Void, Boolean> {

        String fileName;
        public PhotoDownloadTask(String fileName) {
            super();
            this.fileName = fileName;
        }

        protected Boolean doInBackground(String... urls) {
            File cacheDir = new File(storage.getTempRoot());
            // mkdir creates only the last folder level of the temp root.
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }

            File saveFile = new File(storage.getTempRoot(), fileName);
            // An existing file of that name is used as is, without a size check.
            if (saveFile.exists()) {
                Logger.debugTagged("DashCamNg", "Downloaded file exist.", true);
                return true;
            } else {
                Logger.debugTagged("DashCamNg", "Downloaded file does not exist. download start ", true);
            }

            HttpURLConnection urlConnection = null;
            InputStream in = null;
            OutputStream out = null;
            try {
                URL url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting times out after 2 s, each read after 20 s.
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                in = urlConnection.getInputStream();
                // An I/O error while saving deletes the partial file and reports failure
                try {
                    out = new FileOutputStream(saveFile);

                    byte data[] = new byte[1024];
                    int count;
                    // Copies in 1 KB chunks until read returns -1.
                    while ((count = in.read(data)) > 0) {
                        out.write(data, 0, count);
                    }
                } catch (IOException e) {
                    Logger.errorIf("IOException e : " + e.toString(), true);
                    // Deleting the partial file keeps the existence check above from using it next
                    // time.
                    saveFile.delete();
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (null != in) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null != out) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The size keeps the previous page's value until EXIF replaces it; only an empty size
            // shows Loading, while both coordinates always do.
            if (TextUtils.isEmpty(tvPhotoImageSize.getText())) {
                tvPhotoImageSize.setText(String.format("%sLoading...", getString(R.string.photo_size)));
            }
            tvPhotoGpsLatitude.setText(String.format("%sLoading...", getString(R.string.photo_latitude)));
            tvPhotoGpsLongitude.setText(String.format("%sLoading...", getString(R.string.photo_longitude)));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so loadExifInfo may set the text views directly.
            loadExifInfo(fileName);
        }
    }

    /**
     * Deletes a photo's stored copies through MediaFileManager off the UI thread, then removes its
     * page on the UI thread.
     */
    public class FileDeleteTask extends AsyncTask<Void, Void, Void> {

        private final FileInfo photo;
        private final int position;

        public FileDeleteTask(FileInfo photo, int position) {
            this.photo = photo;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<String> files = new ArrayList<>();
            // URIs come from contentUri and, only when that is set, imageRearContentUri; without
            // contentUri nothing is deleted, yet the name is still recorded and the page removed.
            if (!TextUtils.isEmpty(photo.getLabel())) {
                files.add(photo.getLabel());

                if (photo.getLocation() != null) {
                    files.add(photo.getLocation());
                }
            }
            // deletedFiles is a plain HashSet read on the UI thread, so the add is posted there
            // instead of made from the background thread.
            runOnUiThread(() -> deletedFiles.add(photo.getName()));
            new MediaFileManager().deleteFiles(PlayPhotoActivity.this, files);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Uses the position captured when the dialog opened.
            removePage(position);
        }
    }
}
