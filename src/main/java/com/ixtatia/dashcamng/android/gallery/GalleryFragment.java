/*
 * Shows recordings as four list pages and lets the user play, view, delete or download the checked
 * files. Two ViewPagers are kept in step: the indicator pager, with its dots and side labels,
 * moves the content pager, and the content pager's listener records currentChannel and refreshes
 * the labels. The FILE_TYPE_BB argument picks the mode. In black-box mode the action button
 * downloads through Downloader and MediaFileManager, holding Wi-Fi and screen-on and, outside page
 * 3, pausing recording behind a keep-alive poll; in the other mode it deletes through a confirm
 * dialog and DeleteTask. Both paths collect names in deletedPaths and end in refreshPages, and
 * results from the player (request 100) or photo viewer (200) can remove files the same way or
 * close the host activity.
 */
package com.ixtatia.dashcamng.android.gallery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.PlayPhotoActivity;
import com.ixtatia.dashcamng.android.activity.PlayerActivity;
import com.ixtatia.dashcamng.android.adapter.CategoryPagerAdapter;
import com.ixtatia.dashcamng.android.adapter.ViewerPagerAdapter;
import com.ixtatia.dashcamng.android.dialog.CustomDialog;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.Downloader;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.MediaFileManager;
import com.ixtatia.dashcamng.android.view.CustomCircleIndicator;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryFragment extends BaseFragment {
    private final String logTag = GalleryFragment.class.getSimpleName();

    private ButtonRow actionButton;
    private ButtonRow cancelButton;
    private CustomCircleIndicator pageIndicator;

    /**
     * Last status string from Downloader, used as the prefix of the progress text.
     */
    private String currentFileName;
    private ViewPager contentPager;
    private ViewPager mainViewPager;
    /**
     * Set just before the player or photo activity is launched; onActivityResult removes returned
     * deleted names from the lists only while this is set, then clears it.
     */
    private boolean pendingPlay = false;
    private CategoryPagerAdapter pagerAdapter;
    private RelativeLayout downloadLayout;
    private DaimlerTextView midChannelText, startChannelText, endChannelText;
    /**
     * Created empty in initLists; finishDeletion reads only its first entry.
     */
    private LinkedList<FileInfo> selectedItems;
    private Downloader downloadManager;
    private CustomDialog confirmDialog;
    /**
     * Names that the next refreshPages drops from the list pages. It is cleared at the start of
     * each delete or download, filled by DeleteTask, or replaced by the finished file list in
     * onComplete.
     */
    private List<String> deletedPaths;
    /**
     * Index of the current content page. Page 3 is handled apart from pages 0 to 2 in refresh,
     * download, delete and open.
     */
    private int currentChannel = 0;
    /**
     * Labels for the channel texts, indexed by page, so it needs an entry for every page index.
     */
    private String[] categories;
    private boolean isBlackBox = false;


    /**
     * Compared against resultCode in onActivityResult: RESULT_DELETED carries deleted names, and
     * RESULT_EXIT finishes the host activity.
     */
    public static int RESULT_DELETED = 500;
    public static int RESULT_EXIT = 600;


    /**
     * Registered on contentPager, so it fires on swipes and also when mainViewPager's listener
     * moves that pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            currentChannel = position;

            if(!isBlackBox)
            {
                getMainActivity().setToolbarTitle(getLocalizedString(R.string.title_video_device));
            }

            updateChannelLabels(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };
    private DaimlerTextView progressText;
    /**
     * Receives transfer events: onStatus stores the name that onProgress prints.
     */
    private Downloader.DownloadListener downloadCallback = new Downloader.DownloadListener() {

        @Override
        public void onProgress(int progress) {
            // For a status of "clip.mp4" at progress 42, this shows "clip.mp4 - 42%".
            if (progressText != null)
                progressText.setText(String.format(Locale.getDefault(), "%s - %d%%", currentFileName, progress));
        }

        @Override
        public void onStatus(String status) {
            currentFileName = status;
        }

        @Override
        public void onFinished(final List<String> files) {
            // The state taken in startDownload (screen-on flag, toolbar dim, stopped
            // recording, keep-alive runnable, Wi-Fi hold) is only given back once the transfer
            // completes, not when the download itself ends.
            MediaFileManager fileManager = new MediaFileManager();
            fileManager.transferDownloads(context, new MediaFileManager.SaveCompleteListener() {
                @Override
                public void onComplete() {
                    // The finished file names go into deletedPaths, so the refreshPages call below
                    // drops them from the list pages.
                    deletedPaths = files;
                    deleting = false;

                    dashCamClient.setRecording(true, null);

                    if(handler != null)
                    {
                        handler.removeCallbacks(keepAliveRunnable);
                    }

                    getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    getMainActivity().setToolbarDim(true);

                    if (isBlackBox) {
                        dashCamClient.setWifiHold(false, null);
                    }

                    if (downloadLayout.isShown()) {
                        downloadLayout.setVisibility(View.GONE);
                    }

                    refreshPages();
                    actionButton.setButtonEnabled(true);

                }
            });

        }
    };

    /**
     * Taps on the side labels move mainViewPager, whose listener then moves contentPager, while
     * the bounds checks read contentPager's index.
     */
    private View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {


                case R.id.text_channel_end:
                    Logger.debugTagged(logTag, "btn_next : " + contentPager.getCurrentItem(), true);
                    // Returns without paging when the next index would reach pagerAdapter.getCount().
                    if ((contentPager.getCurrentItem() + 1) >= pagerAdapter.getCount()) {

                        return;
                    }
                    mainViewPager.setCurrentItem(contentPager.getCurrentItem() + 1);
                    break;

                case R.id.text_channel_start:
                    Logger.debugTagged(logTag, "btn_prev : " + contentPager.getCurrentItem(), true);
                    // At index 0 there is no previous page, so the tap is ignored.
                    if (contentPager.getCurrentItem() <= 0) {

                        return;
                    }

                    mainViewPager.setCurrentItem(contentPager.getCurrentItem() - 1);

                    break;
            }
        }
    };

    private void stopDownload() {

        downloadManager.cancel();
    }

    /**
     * A single button serves both modes: it downloads in black-box mode and deletes otherwise.
     */
    private void onActionClicked() {

        if (isBlackBox) {
            startDownload();
        } else {
            onDeleteClicked();
        }
    }

    /**
     * Touch handler on mainViewPager. When the finger lifts, a hit on a side label is forwarded as
     * a click, or a hit on a dot selects that dot's index as the page. It returns false, so the
     * ViewPager still receives the event and swiping keeps working.
     */
    private boolean onIndicatorTouch(View v, MotionEvent event) {


        if (event.getAction() == MotionEvent.ACTION_UP) {
            int touchX = (int) event.getX();
            int touchY = (int) event.getRawY();


            if (AppUtils.isPointInView(startChannelText, touchX, touchY)) {
                // start
                startChannelText.performClick();
            } else if (AppUtils.isPointInView(endChannelText, touchX, touchY)) {
                // end
                endChannelText.performClick();
            } else {
                // check dot coordinates
                if (pageIndicator != null) {

                    // Dot i is taken to stand for page i, matching the four dots and four pages
                    // set up in initViews.
                    for (int i = 0; i < pageIndicator.getChildCount(); i++) {

                        View dot = pageIndicator.getChildAt(i);
                        if (AppUtils.isPointInView(dot, touchX, touchY)) {
                            mainViewPager.setCurrentItem(i);
                        }
                    }
                }
            }
        }


        return false;
    }

    /**
     * Callback for the indicator's selection listener; it goes through mainViewPager so that its
     * listener syncs the content pager.
     */
    private void selectPage(int position) {

        mainViewPager.setCurrentItem(position);
    }

    /**
     * Takes the page from currentChannel. No checked files (null or empty) shows the prompt, more
     * than 20 shows a toast, and otherwise the JSON play list and mode flag go to PlayerActivity
     * under request 100, with pendingPlay set.
     */
    private void startPlayerActivity(int position) {
        Logger.debugTagged(logTag, "call play : " + currentChannel, true);
        MediaListFragment fragment = (MediaListFragment) pagerAdapter.getItem(currentChannel);

        ArrayList<FileInfo> files = fragment.getCheckedFiles();

        Intent intent = new Intent(getActivity(), PlayerActivity.class);

        if (files == null || files.size() == 0) {
            showSelectFileDialog();
        } else {

            if (files.size() > 20) {
                ToastManager.create(getMainActivity(),
                        getLocalizedString(R.string.txt_maximum_select)).show();
            } else {

                intent.putExtra("PLAY_LIST", AppUtils.recordsToJson(files));
                intent.putExtra("FILE_TYPE_BB", isBlackBox);
                this.pendingPlay = true;
                startActivityForResult(intent, 100);
            }
        }


    }

    /**
     * Follows the player path but takes the page from contentPager's index and uses request 200.
     * Outside black-box mode, fillExifInfo writes EXIF fields into the same FileInfo objects that
     * are then serialized.
     */
    private void startPhotoActivity(int position) {
        MediaListFragment fragment = (MediaListFragment) pagerAdapter.getItem(contentPager.getCurrentItem());

        ArrayList<FileInfo> files = fragment.getCheckedFiles();


        Intent intent = new Intent(getActivity(), PlayPhotoActivity.class);

        if (files.size() == 0) {
            showSelectFileDialog();
        } else {

            if (files.size() > 20) {
                ToastManager.create(getMainActivity(),
                        getLocalizedString(R.string.txt_maximum_select)).show();
            } else {

                if (!isBlackBox) {

                    ArrayList<FileInfo> newFiles = new ArrayList<>(files.size());

                    for (FileInfo file : files) {
                        FileInfo updatedFile = fillExifInfo(file);
                        newFiles.add(updatedFile);
                    }
                }

                intent.putExtra("PLAY_LIST", AppUtils.recordsToJson(files));
                intent.putExtra("FILE_TYPE_BB", isBlackBox);
                this.pendingPlay = true;
                startActivityForResult(intent, 200);
            }
        }
    }

    /**
     * With four categories, position 0 leaves the start label empty and shows categories[1] at the
     * end, while position 3 leaves the end label empty. Position must be below categories.length.
     */
    private void updateChannelLabels(int position) {

        midChannelText.setText(categories[position]);
        startChannelText.setText(position > 0 ? categories[position - 1] : "");
        endChannelText.setText(position < (categories.length - 1) ? categories[position + 1] : "");
    }

    private void updateActionButtonText() {

        if (isBlackBox) {
            actionButton.setLabelText(getLocalizedString(R.string.recording_download));
        } else {
            actionButton.setLabelText(getLocalizedString(R.string.recording_delete));
        }
    }

    /**
     * Reuses the shared confirmDialog. Only the left button runs DeleteTask, which deletes off the
     * main thread.
     */
    private void showDeleteConfirm(final List<FileInfo> files) {


        confirmDialog.setMessage(getLocalizedString(R.string.dialog_delete_videos));
        confirmDialog.setLeftButton(true, getLocalizedString(R.string.recording_delete));
        confirmDialog.setRightButton(true, getLocalizedString(R.string.btn_cancel));
        confirmDialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();

                new DeleteTask(files).execute();
            }
        });

        confirmDialog.show();
    }

    /**
     * The listener is cleared so that a listener left by an earlier delete confirm cannot start
     * DeleteTask from this prompt; the right button is hidden.
     */
    private void showSelectFileDialog()
    {
        confirmDialog.setMessage(getLocalizedString(R.string.recording_select_file));
        confirmDialog.setLeftButton(true, getLocalizedString(R.string.btn_confirm));
        confirmDialog.setRightButton(false, getLocalizedString(R.string.btn_cancel));
        confirmDialog.setButtonListener(null);

        confirmDialog.show();
    }

    /**
     * Reads EXIF from the image and writes the results into the given FileInfo, which is also
     * returned. Any failure is printed, and the file is returned with whatever was set before the
     * failure.
     */
    private FileInfo fillExifInfo(FileInfo file) {
        ExifInterface exifInterface = null;
        try {

            try {

                // On Android Q and later the label is opened as a content Uri through the content
                // resolver; earlier versions read the url as a file path.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(
                            Uri.parse(file.getLabel()), "r")) {

                        if (pfd != null) {
                            exifInterface = new ExifInterface(pfd.getFileDescriptor());
                        }
                    }


                } else {

                    exifInterface = new ExifInterface(file.getUrl());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }


            if (exifInterface != null) {
                // Stores "width x length" as text (for example "1920x1080") through setTime.
                // Latitude goes through setSpeed and longitude through setGForce, each formatted
                // to six decimals.
                String imgSize = exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + "x" + exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);

                file.setTime(imgSize);

                final float[] latLong = new float[2];

                if (exifInterface.getLatLong(latLong)) {
                    file.setSpeed(AppUtils.formatSignedFloat(latLong[0], 6));
                    file.setGForce(AppUtils.formatSignedFloat(latLong[1], 6));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Reported by isDeleting; cleared in onComplete and finishDeletion.
     */
    boolean deleting = false;


    /**
     * Removes deletedPaths from the list fragments: only page 3 when it is current, otherwise
     * pages 0, 1 and 2 each receive the same names.
     */
    private void refreshPages() {

        if (currentChannel == 3) {

            MediaListFragment currentFragment = (MediaListFragment) pagerAdapter.getItem(3);
            currentFragment.removeFiles(deletedPaths);

        } else {

            for (int i = 0; i < 3; i++) {
                MediaListFragment fragment = (MediaListFragment) pagerAdapter.getItem(i);
                fragment.removeFiles(deletedPaths);
            }
        }
    }

    /**
     * Keeps only the entries whose isChecked is true. Clearing deletedPaths before the confirm
     * means DeleteTask starts from an empty list, so refreshPages removes only this batch.
     */
    private void onDeleteClicked() {

        MediaListFragment currentFragment = (MediaListFragment) pagerAdapter.getItem(contentPager.getCurrentItem());

        ArrayList<FileInfo> checked = new ArrayList<>();
        ArrayList<FileInfo> allChecked = currentFragment.getCheckedFiles();
        for (FileInfo f : allChecked) {
            if (f.isChecked()) {
                checked.add(f);
            }
        }
        if (checked.size() == 0)
            showSelectFileDialog();
        else {

            deletedPaths.clear();

            showDeleteConfirm(checked);
        }
    }

    /**
     * Validates the selection, takes the held state, builds the file list and starts Downloader.
     * The state is given back in onComplete.
     */
    private void startDownload() {
        progressText.setText("");

        MediaListFragment currentFragment = (MediaListFragment) pagerAdapter.getItem(contentPager.getCurrentItem());

        ArrayList<FileInfo> allChecked = currentFragment.getCheckedFiles();

        int checkCount = 0;

        for (int i = 0; i < allChecked.size(); i++) {

            FileInfo f = allChecked.get(i);

            if (f.isChecked()) {
                checkCount++;
            }
        }

        if (checkCount <= 0) {
            showSelectFileDialog();
            return;
        } else {

            // The limit counts every entry returned by getCheckedFiles. With 21 entries a toast
            // shows and the method returns before any state is taken.
            if (allChecked.size() > 20) {
                ToastManager.create(getMainActivity(),
                        getLocalizedString(R.string.txt_maximum_select)).show();
                return;
            } else {
                // The Wi-Fi hold and the screen-on flag are taken in both modes.
                dashCamClient.setWifiHold(true, null);
                getMainActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // In black-box mode outside channel 3, recording stops and the keep-alive
                // runnable starts 1000 ms later. onComplete restores both.
                if (isBlackBox && currentChannel != 3) {


                    dashCamClient.setRecording(false, null);

                    if(handler != null)
                    {
                        handler.removeCallbacks(keepAliveRunnable);
                        handler.postDelayed(keepAliveRunnable, 1000);
                    }
                }

                // Disabling the action button keeps a second download from starting; it is enabled
                // again in onComplete or onPause.
                getMainActivity().setToolbarDim(false);
                actionButton.setButtonEnabled(false);
            }
        }


        LinkedList<FileInfo> files = new LinkedList<>();

        // Cleared for this batch; onComplete later replaces the list with the finished file names.
        deletedPaths.clear();

        for (int i = 0; i < allChecked.size(); i++) {

            FileInfo f = allChecked.get(i);

            if (f.isChecked()) {

                files.add(allChecked.get(i));
                // On page 3, an entry with a location also queues a rear file. String.replace
                // changes every "F", so "clip_F.jpg" becomes "clip_R.jpg".
                if (currentChannel == 3) {
                    if (!TextUtils.isEmpty(allChecked.get(i).getLocation())) {
                        FileInfo rearFile = new FileInfo();
                        rearFile.setUrl(allChecked.get(i).getLocation());
                        rearFile.setName(allChecked.get(i).getName().replace("F", "R"));
                        files.add(rearFile);
                    }
                }
            }
        }

        downloadManager.startDownload(files, downloadCallback);

        // The progress panel is hidden again by onComplete, onPause or finishDeletion.
        downloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter is built for the current mode. An offscreen limit of 4 keeps pages up to four
     * away, so all four list pages stay loaded while switching.
     */
    private void initPager() {

        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), isBlackBox);

        pagerAdapter.notifyDataSetChanged();
        contentPager.setAdapter(pagerAdapter);
        contentPager.setOffscreenPageLimit(4);
        contentPager.addOnPageChangeListener(pageChangeListener);
    }

    private void initActionButtons() {

        cancelButton = new ButtonRow(rootView, R.id.btn_cancel);

        cancelButton.setIconVisible(false);
        cancelButton.setLabelText(getLocalizedString(R.string.btn_cancel));
        // The cancel button stops the running transfer through stopDownload.
        cancelButton.setClickCallback(() -> stopDownload());


        // delete, download button
        actionButton = new ButtonRow(rootView, R.id.btn_second);

        actionButton.setIconVisible(true);

        if (isBlackBox) {
            actionButton.setIconResource(R.drawable.selector_btn_download);
            actionButton.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text_common));
            actionButton.setLabelText(getString(R.string.recording_download));
        } else {
            actionButton.setIconResource(R.drawable.selector_btn_delete);

            actionButton.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text));
            actionButton.setLabelText(getString(R.string.recording_delete));
        }
        // Icon, label colour and label come from isBlackBox, so initViews reads the argument
        // before calling this.
        actionButton.setClickCallback(() -> onActionClicked());
    }

    private void initLists() {

        selectedItems = new LinkedList<>();

        deletedPaths = new ArrayList<>();
    }

    private void initViewPager() {

        Logger.errorIf("initViewPager", true);
        mainViewPager = rootView.findViewById(R.id.view_pager_empty);
        mainViewPager.setOnTouchListener((v, event) -> onIndicatorTouch(v, event));

        // Selecting a page here moves the dot and the content pager, which keeps the three in
        // step.
        mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                Logger.errorIf("onPageSelected : " + i, true);
                pageIndicator.selectDot(i);
                contentPager.setCurrentItem(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        pageIndicator = rootView.findViewById(R.id.indicator);
        pageIndicator.setItemMargin(AppUtils.dpToPx(getMainActivity(), 7));
        pageIndicator.setAnimDuration(300);

        // Four dots, matching the four pages given to ViewerPagerAdapter below.
        pageIndicator.setupDots(4, R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);
        pageIndicator.setIOnIndicatorSelectedListener(this::selectPage);

        mainViewPager.setAdapter(new ViewerPagerAdapter(getChildFragmentManager(), 4));
        mainViewPager.setCurrentItem(0);
    }


    /**
     * Leaving the screen cancels any running download, hides the progress panel and enables the
     * action button again.
     */
    @Override
    public void onPause() {

        super.onPause();
        Logger.debugIf("onPause", true);

        cancelDownload();
        downloadLayout.setVisibility(View.GONE);
        actionButton.setButtonEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait is forced on every resume.
        getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Logger.debugIf("onResume", true);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debugIf("onStop", true);
    }

    /**
     * Picks the viewer from currentChannel: page 3 opens the photo viewer and the other pages open
     * the player.
     */
    public void openRecording(int channel) {

        if (currentChannel == 3) {
            startPhotoActivity(channel);
        } else {
            startPlayerActivity(channel);
        }
    }

    /**
     * Creates deletedPaths and pagerAdapter, which the click handlers, refreshPages and DeleteTask
     * all use.
     */
    @Override
    protected void initActions() {
        initLists();
        initPager();
    }

    /**
     * Needs initViews to have run first, since it writes to actionButton and the channel labels.
     */
    @Override
    protected void initValues() {

        downloadManager = new Downloader(getMainActivity());

        categories = getMainActivity().getResources().getStringArray(R.array.category);

        updateActionButtonText();

        // The labels start at page 0, matching mainViewPager.setCurrentItem(0).
        updateChannelLabels(0);

    }

    @Override
    protected void initViews() {

        // The mode flag is read first, because the title, action button and download/delete paths
        // all depend on isBlackBox.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isBlackBox = bundle.getBoolean("FILE_TYPE_BB", false);
        }

        this.confirmDialog = new CustomDialog(getMainActivity());

        midChannelText = rootView.findViewById(R.id.text_channel_mid);
        startChannelText = rootView.findViewById(R.id.text_channel_start);
        endChannelText = rootView.findViewById(R.id.text_channel_end);

        startChannelText.setOnClickListener(channelClickListener);
        endChannelText.setOnClickListener(channelClickListener);

        contentPager = rootView.findViewById(R.id.view_pager_custom);

        downloadLayout = rootView.findViewById(R.id.layout_download);
        downloadLayout.setVisibility(View.GONE);
        progressText = rootView.findViewById(R.id.tv_update_progress_info);


        initViewPager();
        initActionButtons();


        AppUtils.applyTextGradient(true, startChannelText);
        AppUtils.applyTextGradient(false, endChannelText);


        getMainActivity().setToolbarTitle(getLocalizedString(isBlackBox ? R.string.title_video_dashcam : R.string.title_video_device));

        Logger.debugTagged(logTag, "isBlackBox : " + isBlackBox, true);


    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_gallery;
    }

    /**
     * A result code equal to RESULT_DELETED, for any request, carries "deleted_list" as a
     * JSON array of names. It is compared against resultCode, not requestCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debugTagged(logTag, "galleryFragment onActivityResult : " + requestCode + " // " + resultCode, true);
        if (resultCode == RESULT_DELETED) {
            if (data != null) {

                String deletedListJson = data.getStringExtra("deleted_list");
                Logger.debugTagged(logTag, "deletedListJson : " + deletedListJson, true);

                try {
                    JSONArray deletedJson = new JSONArray(deletedListJson);

                    List<String> fileNames = new ArrayList<>();
                    for (int i = 0; i < deletedJson.length(); i++) {

                        fileNames.add(deletedJson.getString(i));
                    }
                    // Removal follows refreshPages: page 3 alone when it is current, otherwise
                    // pages 0 to 2.
                    if (pendingPlay) {
                        if (currentChannel == 3) {

                            MediaListFragment f = (MediaListFragment) pagerAdapter.getItem(3);
                            f.removeFiles(fileNames);
                        } else {
                            for (int i = 0; i < 3; i++) {
                                MediaListFragment f = (MediaListFragment) pagerAdapter.getItem(i);
                                f.removeFiles(fileNames);
                            }
                        }

                    }

                    pendingPlay = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        } else if (requestCode == 100 || requestCode == 200) {
            // RESULT_EXIT from the player or photo viewer finishes the host activity.
            if (resultCode == RESULT_EXIT) {
                getMainActivity().finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog still showing when the fragment is destroyed.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
        }

        Logger.debugIf("onDestroy", true);
    }

    /**
     * Releases the held state much as onComplete does, but restores recording and the screen-on
     * flag only in black-box mode outside page 3. It then uses the first selectedItems entry to
     * clean up files.
     */
    public void finishDeletion() {
        deleting = false;

        getMainActivity().setToolbarDim(true);
        if (isBlackBox) {
            dashCamClient.setWifiHold(false, null);
        }
        if (downloadLayout.isShown()) {
            downloadLayout.setVisibility(View.GONE);
        }
        if (currentChannel == 3) {
            if (selectedItems.size() > 0) {
                String name = selectedItems.get(0).getName();
                if (name.contains("R")) {
                    // Swaps every "R" for "F", so "clip_R.mp4" deletes "clip_F.mp4" from the temp
                    // root.
                    File tempFile = new File(storage.getTempRoot(), name.replace("R", "F"));
                    tempFile.delete();
                }
            }

        }
        if (isBlackBox && currentChannel != 3) {
            dashCamClient.setRecording(true, null);

            if(handler != null)
            {
                handler.removeCallbacks(keepAliveRunnable);
            }


            getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (!selectedItems.isEmpty()) {
            // Both the rear and front names leave deletedPaths before the downloaded copy is
            // deleted and the pages are refreshed.
            deletedPaths.remove(selectedItems.get(0).getName());
            deletedPaths.remove(selectedItems.get(0).getName().replace("R", "F"));
            File downloadedFile = new File(storage.getPrivateCameraRoot(), selectedItems.get(0).getName());
            downloadedFile.delete();

            refreshPages();
        }
    }

    public void cancelDownload() {
        if (downloadManager != null)
            downloadManager.cancel();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Each run calls openRecPlayer on a new thread and reposts itself 1000 ms later, until
     * onComplete or finishDeletion removes it. A 30-second transfer gives about 30 calls.
     */
    private Runnable keepAliveRunnable = new Runnable() {

        @Override
        public void run() {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    dashCamClient.openRecPlayer();
                }
            }).start();

            handler.postDelayed(this, 1000);
        }
    };

    public boolean isDeleting() {
        return deleting;
    }

    /**
     * Deletes the given files off the main thread, then refreshes the pages on the main thread.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        private List<FileInfo> files;

        public DeleteTask(List<FileInfo> files) {
            this.files = files;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<String> uris = new ArrayList<>();

            for (FileInfo file : files) {
                uris.add(file.getLabel());

                // Names are added here on the background thread; onPostExecute reads them on the
                // main thread only after this method returns.
                deletedPaths.add(file.getName());

                // On page 3 the location Uri (the rear file) is deleted too.
                if (currentChannel == 3) {
                    if (!TextUtils.isEmpty(file.getLocation())) {
                        uris.add(file.getLocation());
                    }
                }
            }

            MediaFileManager fileManager = new MediaFileManager();
            fileManager.deleteFiles(getMainActivity(), uris);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            refreshPages();

            // Tells the adapter its data changed after the list fragments have dropped the deleted
            // names.
            pagerAdapter.notifyDataSetChanged();
        }
    }
}
