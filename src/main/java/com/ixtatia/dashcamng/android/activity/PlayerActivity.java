package com.ixtatia.dashcamng.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.adapter.ViewerPagerAdapter;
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
import com.ixtatia.dashcamng.android.util.DoubleClickListener;
import com.ixtatia.dashcamng.android.util.Downloader;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.MediaFileManager;
import com.ixtatia.dashcamng.android.util.StoragePaths;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.CustomCircleIndicator;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.bar.TitleBar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen video player screen. It registers itself as the completion, error, info and prepared
 * listener of its own MediaPlayer, so every player event comes back to the methods of this class.
 */
public class PlayerActivity
        extends BaseActivity
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Parsed against the first 15 characters of a file name in showFileInfo; the pattern is itself
     * 15 characters long, so the substring and the pattern line up exactly.
     */
    private static final String DATE_FORMAT_FILE_NAME = "yyyyMMdd_HHmmss";
    /**
     * Hours, minutes and seconds, each padded to at least two digits, as filled in by timeUpdater.
     */
    private static final String TIME_FORMAT = "%02d:%02d:%02d";
    /**
     * A single player made in initMediaPlayer and reused for every file through reset(); onDestroy
     * releases it and sets it to null, which is what stops a still-posted timeUpdater.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Built from the PLAY_LIST extra in readIntentExtras; current_index points into it, and
     * DeleteTask and showDeletedDialog remove entries from it.
     */
    private ArrayList<FileInfo> videoList;
    private TitleBar toolbarController;
    /**
     * Position in videoList of the file being played. playNext and goPrevious move it by one
     * within bounds, onCompletion advances it, and deletions clamp it to the new last index.
     */
    private int current_index;
    private CustomCircleIndicator pageIndicator;
    private View rootLayout;
    private View rootView;
    private View channelChooser;
    private ViewPager viewPager;
    private LinearLayout progressLayout;
    private RelativeLayout overlayLayout;
    private RelativeLayout videoBox;
    private RelativeLayout videoInfoLayout;
    private RelativeLayout portraitOverlay;
    private RelativeLayout portraitInfoOverlay;
    private RelativeLayout downloadLayout;
    /**
     * The running auto-hide timer for the overlay, or null once cancelHideTimer has run.
     */
    private CountDownTimer hideOverlayTimer;
    private ImageView playPauseButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView fullScreenButton;
    private ImageView normalScreenButton;
    private ImageView channelToggleButton;
    private ImageView wifiStatusIcon;
    private DaimlerTextView fileNameText;
    private DaimlerTextView dateTimeText;
    private DaimlerTextView fullFileNameText;
    private DaimlerTextView fullDateTimeText;
    private DaimlerTextView gpsText;
    private DaimlerTextView updateProgressText;
    private DaimlerTextView updateText;
    private DaimlerTextView startChannelText;
    private DaimlerTextView midChannelText;
    private DaimlerTextView endChannelText;
    private DaimlerTextView currentTimeText;
    private DaimlerTextView totalTimeText;
    private DaimlerTextView portraitCurrentTimeText;
    private DaimlerTextView portraitTotalTimeText;
    private SeekBar durationSeekBar;
    private SeekBar overlaySeekBar;
    private SeekBar portraitSeekBar;
    private FrameLayout buttonArea;
    private DaimlerTextView infoText;
    private ButtonRow bottomBar;
    private Downloader downloader;
    private CustomDialog dialog;
    private WifiStateReceiver wifiReceiver;
    private NoOpReceiver usbReceiver;
    /**
     * Counts reloads caused by MEDIA_ERROR_SYSTEM for the current file. onError retries while it
     * is below 3 and shows the corrupted state after that; onPrepared sets it back to zero.
     */
    private int errorRetryCount = 0;
    /*
     * Debugging Tag for the application
     */
    private final String tag = PlayerActivity.class.getSimpleName();
    /**
     * Flipped by toggleControls; true while the pager, channel chooser, info and button area are
     * hidden.
     */
    public boolean controlsHidden = false;
    /**
     * True from startDownload until the transfer of the downloaded file completes; while set,
     * onBackPressed and onPause cancel the download instead of going on.
     */
    boolean downloading = false;
    /**
     * Position in milliseconds that onPrepared seeks to after the next prepare; zero means start
     * from the beginning. pausePlayback and the audio-not-playing reload in onInfo store it, and
     * every new file sets it back to zero.
     */
    int savedPosition = 0;
    /**
     * Names of files removed from the list or downloaded during this session. As a set each name
     * appears once, and onBackPressed returns the set as a JSON array under "deleted_list" when it
     * is not empty.
     */
    private HashSet<String> downloadedNames;
    /**
     * Reloads done on MEDIA_INFO_AUDIO_NOT_PLAYING. The check in onInfo allows values 0, 1 and 2,
     * so at most three reloads happen before the event is ignored; onPrepared sets it back to
     * zero.
     */
    int bufferRetryCount = 0;
    /**
     * Camera client used for the wifi hold while downloading, the recording switch in onResume and
     * onPause, and the repeated openRecPlayer call made by pollRunnable.
     */
    protected DashCamClient deviceController;
    /// this handler will be used to update time text
    private Handler timeHandler = new Handler();
    /**
     * 0 is the portrait layout, 1 the full-screen mode entered from the full-screen button, 2 the
     * landscape layout entered on rotation. updateDownloadButton, toggleOverlay, onPrepared and
     * the error recovery in playNext and goPrevious branch on it.
     */
    private int screenMode = 0;
    /**
     * Index of the media track and pager page in use. It is set to 0 for each new file and to the
     * page position in selectTrack.
     */
    private int currentTrack;
    /**
     * Set in onPrepared to true when getTrackInfo reports exactly two tracks. When true, the
     * second channel, its label and the toggle button are hidden and only one indicator dot is
     * shown.
     */
    private boolean singleTrack = true;
    /**
     * From the FILE_TYPE_BB extra. When true, a URL is played after an existence check and the
     * bottom button downloads; otherwise a local file is played and the bottom button deletes.
     */
    private boolean isBlackBox = false;
    /**
     * True until the first surfaceCreated, so the first file is loaded only once a display exists
     * for the player.
     */
    private boolean pendingLoad = true;
    /**
     * Files downloaded in this session; updateDownloadButton disables the button when the current
     * file is among them.
     */
    private List<FileInfo> downloadedFiles = new ArrayList<>();
    /**
     * Set when a file is shown as unplayable. While true, play/pause taps are ignored; playNext
     * and goPrevious restore the hidden views and clear it, and onCompletion clears it without
     * moving on.
     */
    private boolean errorState = false;
    /**
     * Mirrors the last setLoadingState call. togglePlayPause and pausePlayback treat a buffering
     * player as playing, because isPlaying() may be false then.
     */
    private boolean buffering = false;
    /**
     * Refreshes the time texts and all three seek bars while posted on timeHandler.
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // Once onDestroy has nulled the player, the else branch removes the posts and the
            // chain ends.
            if (mediaPlayer != null) {
                Logger.debugTagged(tag, mediaPlayer.getCurrentPosition() + " : TIME", true);
                int currentPosition = mediaPlayer.getCurrentPosition();
                // Example: a position of 125,400 ms gives 0 hours, 2 minutes and 125 − 120 = 5
                // seconds, shown as "00:02:05".
                currentTimeText.setText(String.format(Locale.getDefault(), TIME_FORMAT, TimeUnit.MILLISECONDS.toHours(currentPosition),
                        TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                        TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
                                        currentPosition))));
                portraitCurrentTimeText.setText(String.format(Locale.getDefault(), TIME_FORMAT, TimeUnit.MILLISECONDS.toHours(currentPosition),
                        TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                        TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(
                                        currentPosition))));
                // Position as a percentage of the duration, truncated by the cast: 15,000 ms into
                // a 60,000 ms file gives 25, set on all three bars so whichever is visible agrees.
                float current = (float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration() * 100;
                overlaySeekBar.setProgress((int) current);
                portraitSeekBar.setProgress((int) current);
                durationSeekBar.setProgress((int) current);
                // Reposts itself every 800 ms; only stopTimeUpdates or a null player ends the
                // chain.
                timeHandler.postDelayed(this, 800);
            } else {
                Logger.debugTagged(tag, "media player is null", true);
                timeHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * Shared by the three seek bars. Any progress change is copied to the other two bars, and only
     * the release of a drag moves the player.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            durationSeekBar.setProgress(seekBar.getProgress());
            overlaySeekBar.setProgress(seekBar.getProgress());
            portraitSeekBar.setProgress(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer != null) {
                // The duration is divided by 100 before multiplying, in integer maths: a 61,500 ms
                // file gives 615 ms per step, so a bar at 40 seeks to 24,600 ms.
                mediaPlayer.seekTo((mediaPlayer.getDuration() / 100) * seekBar.getProgress());
            }
        }
    };
    /**
     * One listener for the playback buttons, the surface, the root view and the channel labels,
     * built with a 200 ms argument and dispatching on the view id.
     */
    ThrottledClickListener clickListener = new ThrottledClickListener(200L) {
        @Override
        public void onThrottledClick(View view) {
            switch (view.getId()) {
                case R.id.btn_prev:
                    goPrevious();
                    break;
                case R.id.btn_next:
                    playNext();
                    break;
                case R.id.root_view:
                case R.id.surface_view:
                    Logger.errorIf("surface_view clicked!", true);
                    toggleOverlay();
                    break;
                case R.id.btn_play_pause:
                    // A file shown as unplayable has no prepared player, so play/pause taps are
                    // dropped until navigation clears errorState.
                    if (errorState) {
                        return;
                    }
                    togglePlayPause();
                    break;
                case R.id.btn_full_screen:
                    enterFullScreen();
                    break;
                case R.id.btn_normal_screen:
                    enterPortraitLayout();
                    break;
                case R.id.text_channel_start:
                    // Changing the pager page fires onPageSelected, which calls selectTrack, so
                    // these labels switch the track through the pager.
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.text_channel_end:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.btn_channel_toggle:
                    toggleChannel();
                    break;
            }
        }
    };

    /**
     * Used by the buffering events in onInfo and by pausePlayback. It also records the state in
     * buffering, which togglePlayPause, pausePlayback and onPause read.
     */
    private void setLoadingState(boolean loading) {

        // Buffering state only. Unlike setLoading, this keeps the pager
        // and the bottom bar as they are.
        buffering = loading;
        progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        setControlsEnabled(!loading);
    }

    /**
     * Prev is usable only when not on the first file and next only when not on the last: with
     * three files and current_index 2, next stays unclickable and dimmed to 0.5 even when enabled
     * is true.
     */
    private void setControlsEnabled(boolean enabled) {

        playPauseButton.setClickable(enabled);
        fullScreenButton.setClickable(enabled);
        prevButton.setClickable(enabled && current_index != 0);
        nextButton.setClickable(enabled && current_index < videoList.size() - 1);
        videoBox.setClickable(enabled);
        durationSeekBar.setEnabled(enabled);
        overlaySeekBar.setEnabled(enabled);
        portraitSeekBar.setEnabled(enabled);
        durationSeekBar.setAlpha(enabled ? 1f : 0.5f);
        overlaySeekBar.setAlpha(enabled ? 1f : 0.5f);
        portraitSeekBar.setAlpha(enabled ? 1f : 0.5f);
        playPauseButton.setAlpha(enabled ? 1f : 0.5f);
        fullScreenButton.setAlpha(enabled ? 1f : 0.5f);
        prevButton.setAlpha((enabled && current_index != 0) ? 1f : 0.5f);
        nextButton.setAlpha((enabled && (current_index < videoList.size() - 1)) ? 1f : 0.5f);
        videoBox.setAlpha(enabled ? 1f : 0.5f);

    }

    /**
     * Green when AppState reports ready, red otherwise; it is refreshed only in onResume.
     */
    private void updateWifiStatus() {
        if (AppState.getInstance().isReady()) {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_green);
        } else {
            wifiStatusIcon.setImageResource(R.drawable.common_symbol_red);
        }
    }

    /**
     * Camera files are given the URL string. Local files on Android Q and above go through a
     * read-only file descriptor from the content resolver, which try-with-resources closes once
     * setDataSource has returned. Older versions are given the string. prepareAsync returns at
     * once and playback continues in onPrepared; an IOException from any of these steps shows the
     * error screen instead.
     */
    private void prepareVideo(Uri uri) {
        try {
            if (isBlackBox) {
                mediaPlayer.setDataSource(uri.toString());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // local content URIs are opened through a file descriptor on Android Q and above
                try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
                    if (pfd != null) {
                        mediaPlayer.setDataSource(pfd.getFileDescriptor());
                    }
                }
            } else {
                mediaPlayer.setDataSource(uri.toString());
            }

            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            showError();
            Logger.debug("setDataSource error : " + e.getMessage());
        }
    }

    /**
     * The display name goes through trimFileName, while the date is parsed from the untrimmed
     * name. If parsing fails the stack trace is printed and both date texts keep their previous
     * value.
     */
    private void showFileInfo(FileInfo fileInfo) {
        String name = trimFileName(fileInfo.getName());
        fileNameText.setText(name);
        fullFileNameText.setText(name);
        // Gps Chip
        gpsText.setText(fileInfo.getSpeed() + " " + fileInfo.getGForce());
        try {
            Date date = new SimpleDateFormat(DATE_FORMAT_FILE_NAME, Locale.getDefault()).parse(fileInfo.getName().substring(0, 15));
            String dateString = DateFormats.getDateFormat(this, 3).format(date);

            dateTimeText.setText(dateString);
            fullDateTimeText.setText(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Full loading state used around each file load: the pager and bottom bar are hidden, the
     * progress layout is shown and the controls are disabled. onPrepared and the error paths call
     * it with false.
     */
    private void setLoading(boolean isLoading) {
        Logger.debugTagged(tag, "setLoading : " + isLoading, true);
        viewPager.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        progressLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        bottomBar.setVisible(!isLoading);
        setControlsEnabled(!isLoading);
    }

    /**
     * The channel labels and seek bars get their listeners in initLayout; the root view gets
     * clickListener only in full-screen mode.
     */
    private void bindClickListeners() {
        surfaceView.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                if (view.getId() == R.id.surface_view) {
                    toggleControls();
                }
            }
        });
        surfaceView.setOnClickListener(clickListener);
        playPauseButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        fullScreenButton.setOnClickListener(clickListener);
        channelToggleButton.setOnClickListener(clickListener);
        normalScreenButton.setOnClickListener(clickListener);
    }

    /**
     * The first refresh comes 200 ms after the call, and timeUpdater then repeats itself every 800
     * ms.
     */
    private void startTimeUpdates() {

        Logger.debugIf("start update time", true);
        timeHandler.postDelayed(timeUpdater, 200);
    }

    /**
     * Removing the pending post ends the self-posting chain, because timeUpdater reposts only when
     * it runs.
     */
    private void stopTimeUpdates() {
        Logger.debugIf("stop update time", true);
        timeHandler.removeCallbacks(timeUpdater);
    }

    /**
     * Switches the pager between page 0 and page 1 without animation. onPageSelected then calls
     * selectTrack, which updates currentTrack. The icon is set to video_car1 on the move to page 1
     * and to video_car2 on the move back to page 0.
     */
    private void toggleChannel() {
        if (currentTrack == 0) {
            channelToggleButton.setImageResource(R.drawable.video_car1);
            viewPager.setCurrentItem(1, false);

        } else {
            channelToggleButton.setImageResource(R.drawable.video_car2);
            viewPager.setCurrentItem(0, false);

        }

    }

    /**
     * Shown when the data source cannot be set. setLoading(false) makes the pager visible, so the
     * pager is hidden again after that call; errorState makes the play/pause button ignore taps.
     */
    private void showError() {
        infoText.setText(getText(R.string.corrupted_file));
        infoText.setVisibility(View.VISIBLE);
        bottomBar.setVisible(false);
        errorState = true;
        setLoading(false);
        channelChooser.setVisibility(View.INVISIBLE);
        pageIndicator.setVisibility(View.INVISIBLE);
        viewPager.setVisibility(View.INVISIBLE);
        videoInfoLayout.setVisibility(View.INVISIBLE);
        channelToggleButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Cancels and forgets the auto-hide timer; any exception from cancel is only logged, and the
     * field is nulled either way.
     */
    private void cancelHideTimer() {
        if (hideOverlayTimer != null) {
            try {
                hideOverlayTimer.cancel();
            } catch (Exception e) {
                Logger.errorIf("Exception e : " + e.toString(), true);
            }
            hideOverlayTimer = null;
        }

    }

    /**
     * Enabled only in portrait mode (screenMode 0) and only when the current file is not in
     * downloadedFiles; in modes 1 and 2, or after a download, it stays disabled.
     */
    private void updateDownloadButton() {
        if (!(downloadedFiles.contains(videoList.get(current_index)) ||
                screenMode != 0)) {
            bottomBar.setButtonEnabled(true);
        } else {
            bottomBar.setButtonEnabled(false);
        }
    }

    /**
     * The dialog instance is shared, so its message, buttons and listener are replaced each time.
     * The left button deletes the current file through DeleteTask.
     */
    private void showDeleteDialog() {
        dialog.setMessage(getString(R.string.dialog_delete_video));
        dialog.setLeftButton(true, getString(R.string.recording_delete));
        dialog.setRightButton(true, getString(R.string.btn_cancel));
        dialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                super.onLeftClick();
                FileInfo fileInfo = videoList.get(current_index);
                new DeleteTask(fileInfo).execute();
            }
        });
        dialog.show();
    }

    /**
     * The index is fixed when the dialog is set up. On confirm that entry is removed and its name
     * recorded. With three files and index 2 removed, size becomes 2, and 1 < 2 moves
     * current_index to 1 before playCurrent; an empty list leaves the activity instead.
     */
    private void showDeletedDialog(final int index) {
        dialog.setMessage(getString(R.string.dialog_file_has_been_deleted));
        dialog.setLeftButton(true, getString(R.string.btn_confirm));
        dialog.setRightButton(false, getString(R.string.btn_confirm));
        dialog.setButtonListener(new CustomDialog.ButtonListener() {
            @Override
            public void onLeftClick() {
                FileInfo fileInfo = videoList.get(index);
                downloadedNames.add(fileInfo.getName());
                videoList.remove(index);
                int size = videoList.size();
                if (size > 0) {
                    if (--size < current_index) {
                        current_index = size;
                    }
                    playCurrent();
                } else {
                    onBackPressed();
                }
                super.onLeftClick();
            }
        });
        // The dialog is shown only if it is not already on screen, so a second corrupted report
        // does not stack another show call.
        if (!dialog.isShowing()) {
            dialog.show();
        }

    }

    /**
     * Used when a camera file fails the existence check or error retries are used up. The times
     * and bars go to zero, play/pause is dimmed, and the deleted-file dialog opens, which removes
     * the entry on confirm. errorState is set last, after the setLoading and setLoadingState
     * calls.
     */
    private void showCorruptedState() {
        setLoading(false);
        progressLayout.setVisibility(View.VISIBLE);
        infoText.setText(getText(R.string.corrupted_file));
        infoText.setVisibility(View.VISIBLE);
        playPauseButton.setClickable(false);
        playPauseButton.setAlpha(0.5f);
        totalTimeText.setText(AppUtils.formatDuration(0));
        portraitTotalTimeText.setText(AppUtils.formatDuration(0));
        durationSeekBar.setProgress(0);
        overlaySeekBar.setProgress(0);
        portraitSeekBar.setProgress(0);
        showDeletedDialog(current_index);
        bottomBar.setVisible(false);
        setLoadingState(false);
        errorState = true;
    }

    /**
     * Runs on the VideoLoadTask background thread. Only a 200 response to the HEAD request counts
     * as present; any other code, including a redirect, or any exception gives false.
     */
    private boolean checkFileExists(String fileUrl) {
        try {
            // This is a static setting, so it applies to every HttpURLConnection made in the
            // process after this call, not only to this request.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(fileUrl).openConnection();
            con.setRequestMethod("HEAD");
            Logger.debug("file exists check response " + con.getResponseCode());
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Layout for landscape (screenMode 2), entered from onConfigurationChanged. The video box
     * first gets a centred 210 dp height, but a match-parent size replaces it a few steps later,
     * so the video fills the screen. The overlay info is pinned to the bottom with 30 dp side
     * margins.
     */
    private void enterLandscapeLayout() {

        screenMode = 2;
        rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
        toolbarController.setVisible(false);
        buttonArea.setVisibility(View.GONE);
        videoInfoLayout.setVisibility(View.GONE);
        pageIndicator.setVisibility(View.GONE);
        channelChooser.setVisibility(View.GONE);
        portraitOverlay.setVisibility(View.VISIBLE);
        rootLayout.setOnClickListener(null);
        videoBox.setBackground(null);
        fullScreenButton.setVisibility(View.GONE);
        overlaySeekBar.setVisibility(View.GONE);
        currentTimeText.setVisibility(View.GONE);
        totalTimeText.setVisibility(View.GONE);
        fullFileNameText.setVisibility(View.GONE);
        fullDateTimeText.setVisibility(View.GONE);
        normalScreenButton.setVisibility(View.VISIBLE);
        durationSeekBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams fullPortraitParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 210));
        fullPortraitParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoBox.setLayoutParams(fullPortraitParam);
        videoBox.setBackground(null);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayLayout.setLayoutParams(p);

        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoBox.setLayoutParams(p);
        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The channel toggle appears only when the file has more than the two tracks that mark
        // singleTrack.
        channelToggleButton.setVisibility(singleTrack ? View.INVISIBLE : View.VISIBLE);
        channelToggleButton.setImageResource(currentTrack == 0 ? R.drawable.video_car2 : R.drawable.video_car1);
        p.bottomMargin = 0;
        p.leftMargin = AppUtils.dpToPx(this, 30);
        p.rightMargin = AppUtils.dpToPx(this, 30);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        portraitInfoOverlay.setLayoutParams(p);
    }

    /**
     * Full-screen mode (screenMode 1) entered from the button. The orientation is handed to the
     * sensor, so rotating the device then brings onConfigurationChanged. The video is a centred
     * 210 dp box on black, and the root view gets clickListener so a tap toggles the overlay.
     */
    private void enterFullScreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        screenMode = 1;
        rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
        durationSeekBar.setVisibility(View.GONE);
        buttonArea.setVisibility(View.GONE);
        videoInfoLayout.setVisibility(View.GONE);
        pageIndicator.setVisibility(View.GONE);
        channelChooser.setVisibility(View.GONE);
        toolbarController.setVisible(false);

        RelativeLayout.LayoutParams fullPortraitParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 210));
        fullPortraitParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoBox.setLayoutParams(fullPortraitParam);
        videoBox.setBackground(null);
        rootLayout.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayLayout.setLayoutParams(p);
        fullScreenButton.setVisibility(View.GONE);
        overlaySeekBar.setVisibility(View.GONE);
        currentTimeText.setVisibility(View.GONE);
        totalTimeText.setVisibility(View.GONE);
        normalScreenButton.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.GONE);
        fullFileNameText.setVisibility(View.VISIBLE);
        fullDateTimeText.setVisibility(View.VISIBLE);
        portraitOverlay.setVisibility(View.VISIBLE);

        p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Puts the file name and date block 48 dp above the normal-screen button.
        p.bottomMargin = AppUtils.dpToPx(this, 48);
        p.addRule(RelativeLayout.ABOVE, R.id.btn_normal_screen);
        portraitInfoOverlay.setLayoutParams(p);
        channelToggleButton.setVisibility(!singleTrack ? View.VISIBLE : View.INVISIBLE);
        endChannelText.setVisibility(!singleTrack ? View.VISIBLE : View.GONE);
        channelToggleButton.setImageResource(currentTrack == 0 ? R.drawable.video_car2 : R.drawable.video_car1);
    }

    /**
     * Names with more than two underscore-separated parts lose the two characters before the first
     * '.', and any "_P" is then removed. Example: "cam_01_F.mp4" splits into three parts, the '.'
     * is at index 8, and substring(0, 6) plus ".mp4" gives "cam_01.mp4". "clip_P.mp4" has only two
     * parts and becomes "clip.mp4".
     */
    private String trimFileName(String name) {
        String newFileName;
        if (name.split("_").length > 2) {
            int index = name.indexOf(".");
            newFileName = name.substring(0, index - 2);
            newFileName += name.substring(index, name.length());
        } else {
            newFileName = name;
        }
        return newFileName.replace("_P", "");
    }

    /**
     * Called from onPageSelected. The UI and position go back to zero and currentTrack is
     * recorded. The player switches track only if it is playing; otherwise the start branch of
     * togglePlayPause selects currentTrack when playback resumes.
     */
    private void selectTrack(int position) {
        Logger.debugIf("getFrontRearVideo", true);
        resetPlaybackUi();
        mediaPlayer.seekTo(0);
        currentTrack = position;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.selectTrack(position);
                playPauseButton.setImageResource(mediaPlayer.isPlaying() ? R.drawable.video_stop_img : R.drawable.video_play_img);
            }
        }
        Logger.debugIf("isPlaying : " + mediaPlayer.isPlaying(), true);
    }

    /**
     * Each PLAY_LIST object supplies fileUrl, fileName, contentUri (stored as the label) and
     * recMode, with null, "unknownFile", null and "Driving" when a key is absent. On a
     * JSONException the stack trace is printed: if the array itself cannot be parsed videoList
     * stays unset, and if a later item fails the list keeps the items read so far, unreversed.
     */
    private void readIntentExtras() {
        // Get extra data included in the Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isBlackBox = extras.getBoolean("FILE_TYPE_BB", false);
            current_index = extras.getInt("index", 0);
            String videoArray = extras.getString("PLAY_LIST");
            // convert to ArrayList:
            try {
                JSONArray obj = new JSONArray(videoArray);
                videoList = new ArrayList<>(obj.length());
                for (int i = 0; i < obj.length(); i++) {
                    FileInfo fileInfo = new FileInfo();
                    JSONObject jsonObject = obj.getJSONObject(i);
                    Logger.debugTagged(tag, jsonObject.toString(), true);
                    fileInfo.setUrl(jsonObject.has("fileUrl") ? jsonObject.getString("fileUrl") : null);
                    fileInfo.setName(jsonObject.has("fileName") ? jsonObject.getString("fileName") : "unknownFile");
                    fileInfo.setLabel(jsonObject.has("contentUri") ? jsonObject.getString("contentUri") : null);
                    fileInfo.setFileType(FileInfo.FileType.FILE_TYPE_VIDEO);
                    fileInfo.setEventType(jsonObject.has("recMode") ? jsonObject.getString("recMode") : "Driving");
                    videoList.add(fileInfo);
                }
                // the list arrives in reverse order
                Collections.reverse(videoList);
                Logger.debugTagged(tag, AppUtils.recordsToJson(videoList), true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the file at current_index from the beginning on the first track. The player is
     * stopped if needed and reset before the existence check and prepare in VideoLoadTask.
     * Exceptions are only logged, which leaves the loading state on screen.
     */
    private void playCurrent() {
        savedPosition = 0;
        currentTrack = 0;
        infoText.setVisibility(View.GONE);
        setLoading(true);
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            Uri uri = buildUri(videoList.get(current_index));
            new VideoLoadTask(uri).execute();
        } catch (Exception e) {
            Logger.errorIf("Exception : " + e.toString(), true);
        }
    }

    /**
     * On Android Q and above local files are played from the content URI stored as the label,
     * matching the file-descriptor path in prepareVideo. Camera files, and local files on older
     * versions, use the URL.
     */
    private Uri buildUri(FileInfo fileInfo) {
        String uriString;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !isBlackBox) {
            uriString = fileInfo.getLabel();
        } else {
            uriString = fileInfo.getUrl();
        }
        Logger.debug("URI : " + uriString);
        return Uri.parse(uriString);
    }

    /**
     * Same load sequence as playCurrent, but it first moves current_index back by one; goPrevious
     * makes sure the index is above zero before calling it.
     */
    private void playPrevious() {
        currentTrack = 0;
        savedPosition = 0;
        Logger.debugIf("setBtnPrevious", true);
        infoText.setVisibility(View.GONE);
        setLoading(true);
        current_index--;
        Logger.debugIf("isPlaying : " + mediaPlayer.isPlaying(), true);
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            Uri uri = buildUri(videoList.get(current_index));
            new VideoLoadTask(uri).execute();
            Logger.debugTagged(tag, "uri path : " + uri.toString(), true);
        } catch (Exception e) {
            Logger.errorTagged(tag, "Exception : " + e.toString(), true);
        }
    }

    /**
     * Applies one visibility to the channel chooser, indicator, pager, info block and button area,
     * as used by toggleControls.
     */
    private void setOverlayVisibility(int visibility) {
        channelChooser.setVisibility(visibility);
        pageIndicator.setVisibility(visibility);
        viewPager.setVisibility(visibility);
        videoInfoLayout.setVisibility(visibility);
        buttonArea.setVisibility(visibility);
    }

    /**
     * The camera is asked to hold wifi for the download, and onComplete in downloadListener
     * releases the hold. Only the current file is passed to the downloader, and the button stays
     * disabled while it runs.
     */
    private void startDownload() {
        deviceController.setWifiHold(true, null);
        updateProgressText.setText("");
        bottomBar.setButtonEnabled(false);
        downloading = true;
        // get current file info

        FileInfo fileInfo = videoList.get(current_index);

        if (updateText != null) {
            updateText.setText(getString(R.string.recording_downloading));
        }

        ArrayList<FileInfo> files = new ArrayList<>();
        files.add(fileInfo);

        downloader.startDownload(files, downloadListener);
        downloadLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the progress panel and asks the downloader to stop.
     */
    private void cancelDownload() {
        if (downloadLayout.isShown()) {
            downloadLayout.setVisibility(View.GONE);
        }
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /**
     * Camera files get a download button and local files a delete button. Either click first calls
     * pausePlayback, which resets the player and sets pendingReload, so the next play reloads the
     * file from savedPosition.
     */
    private void initDownloadButton() {
        this.bottomBar = new ButtonRow(rootView, R.id.btn_bottom);
        bottomBar.setIconVisible(true);
        if (isBlackBox) {
            bottomBar.setIconResource(R.drawable.selector_btn_download);
            bottomBar.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text_common));
            bottomBar.setLabelText(getString(R.string.recording_download));
        } else {
            bottomBar.setIconResource(R.drawable.selector_btn_delete);
            bottomBar.setLabelColor(getResources().getColorStateList(R.color.selector_btn_text));
            bottomBar.setLabelText(getString(R.string.recording_delete));
        }

        bottomBar.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                pausePlayback();
                if (isBlackBox) {
                    if (!downloadLayout.isShown()) {
                        downloadLayout.setVisibility(View.VISIBLE);
                    }
                    startDownload();
                } else {
                    showDeleteDialog();
                }
            }
        });
    }

    /**
     * The cancel button inside the download panel; it is not kept in a field because only its
     * callback is needed.
     */
    private void initCancelButton() {
        ButtonRow cancelButton = new ButtonRow(rootView, R.id.btn_cancel);
        cancelButton.setIconVisible(false);
        cancelButton.setLabelText(getString(R.string.btn_cancel));
        cancelButton.setClickCallback(this::cancelDownload);
    }

    /**
     * Must run after setContentView and readIntentExtras, because the surface callback reads
     * videoList and current_index. The player is made before the callback is added, so it exists
     * when surfaceCreated fires.
     */
    private void initLayout() {
        Logger.debugIf("initLayout", true);

        rootLayout = findViewById(R.id.root_view);
        surfaceView = findViewById(R.id.surface_view);
        midChannelText = findViewById(R.id.text_channel_mid);
        startChannelText = findViewById(R.id.text_channel_start);
        endChannelText = findViewById(R.id.text_channel_end);
        infoText = findViewById(R.id.tv_info);
        wifiStatusIcon = findViewById(R.id.iv_wifi_status);
        channelChooser = findViewById(R.id.chooser_channel);
        progressLayout = findViewById(R.id.progress_layout);
        videoBox = findViewById(R.id.view_video_box);
        overlayLayout = findViewById(R.id.view_video_overlay);
        overlayLayout.setVisibility(View.GONE);
        playPauseButton = findViewById(R.id.btn_play_pause);
        prevButton = findViewById(R.id.btn_prev);
        nextButton = findViewById(R.id.btn_next);
        fullScreenButton = findViewById(R.id.btn_full_screen);
        durationSeekBar = findViewById(R.id.main_duration);
        overlaySeekBar = findViewById(R.id.sb_volume);
        currentTimeText = findViewById(R.id.tv_current_duration);
        totalTimeText = findViewById(R.id.tv_total_time);
        fileNameText = findViewById(R.id.tv_file_name);
        dateTimeText = findViewById(R.id.tv_date_time);
        gpsText = findViewById(R.id.tv_gps);
        fullFileNameText = findViewById(R.id.tv_full_file_name);
        fullDateTimeText = findViewById(R.id.tv_full_date_time);
        videoInfoLayout = findViewById(R.id.view_video_info);
        buttonArea = findViewById(R.id.layout_button_area);
        portraitOverlay = findViewById(R.id.view_video_overlay_full_portrait);
        portraitOverlay.setVisibility(View.GONE);
        portraitSeekBar = findViewById(R.id.sb_volume_full_portrait);
        portraitCurrentTimeText = findViewById(R.id.tv_current_duration_full_portrait);
        portraitTotalTimeText = findViewById(R.id.tv_total_time_full_portrait);
        normalScreenButton = findViewById(R.id.btn_normal_screen);
        channelToggleButton = findViewById(R.id.btn_channel_toggle);
        portraitInfoOverlay = findViewById(R.id.view_video_overlay_full_portrait_info);
        downloadLayout = findViewById(R.id.layout_download);
        downloadLayout.setVisibility(View.GONE);
        updateText = findViewById(R.id.tv_update);


        AppUtils.applyTextGradient(true, startChannelText);
        AppUtils.applyTextGradient(false, endChannelText);

        // mediaPlayer setup
        initMediaPlayer();
        surfaceHolder = surfaceView.getHolder();
        // The display is attached each time a surface is created, but a file is loaded only on the
        // first creation, while pendingLoad is still true.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                Logger.debugIf("surfaceCreated : 1", true);
                mediaPlayer.setDisplay(surfaceHolder);
                if (pendingLoad) {
                    try {
                        mediaPlayer.reset();
                        Uri uri = buildUri(videoList.get(current_index));
                        Logger.debugTagged(tag, "url : " + uri.toString(), true);
                        new VideoLoadTask(uri).execute();
                    } catch (Exception e) {
                        Logger.debug("MediaPlayer Error " + e.getMessage());
                        e.printStackTrace();
                    }
                    pendingLoad = false;
                }

            }


            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }


            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

                Logger.debugIf("surfaceDestroyed : ", true);
            }
        });

        durationSeekBar.setOnSeekBarChangeListener(seekListener);
        overlaySeekBar.setOnSeekBarChangeListener(seekListener);
        portraitSeekBar.setOnSeekBarChangeListener(seekListener);
        startChannelText.setOnClickListener(clickListener);
        endChannelText.setOnClickListener(clickListener);


        // ...... View pager settings ......
        initViewPager();

    }

    private void initMediaPlayer() {
        Logger.debugIf("initMediaPlayer", true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    private void initToolbar() {
        // Toolbar Settings
        toolbarController = new TitleBar(rootView, R.id.toolbar);
        toolbarController.showDetailMode(this, new TitleBar.TitleBarListener() {
            @Override
            public void onInfoClick() {
                showLegalInfo();
            }

            @Override
            public void onBackClick() {
                PlayerActivity.this.onBackPressed();
            }
        });
    }

    /**
     * The pager has two pages, one per channel. A page change selects the matching track and
     * slides the channel labels. The touch listener forwards taps on a label or an indicator dot
     * to that label or page, and it returns false so the pager still receives the touch.
     */
    private void initViewPager() {
        Logger.errorIf("initViewPager", true);
        viewPager = findViewById(R.id.view_pager_empty);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                pageIndicator.selectDot(position);
                selectTrack(position);
                Animation fadeIn;
                Animation fadeOut;
                switch (position) {
                    case 0:
                        fadeIn = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.move_mid_from_left);
                        fadeOut = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.move_right_from_mid);
                        startChannelText.setText("");
                        midChannelText.setText(R.string.txt_front_camera);
                        endChannelText.setText(R.string.txt_rear_camera);
                        midChannelText.setAnimation(fadeIn);
                        endChannelText.setAnimation(fadeOut);
                        break;
                    case 1:
                        fadeIn = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.move_left_form_mid);
                        fadeOut = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.move_mid_from_right);
                        startChannelText.setText(R.string.txt_front_camera);
                        midChannelText.setText(R.string.txt_rear_camera);
                        endChannelText.setText("");

                        midChannelText.setAnimation(fadeOut);
                        startChannelText.setAnimation(fadeIn);
                        break;
                }


                updateDownloadButton();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX(), y = (int) event.getRawY();
                    if (AppUtils.isPointInView(startChannelText, x, y)) {
                        startChannelText.performClick();
                    } else if (AppUtils.isPointInView(endChannelText, x, y)) {
                        endChannelText.performClick();
                    } else if (pageIndicator != null && pageIndicator.isEnabled()) {
                        for (int i = 0; i < pageIndicator.getChildCount(); i++) {
                            if (AppUtils.isPointInView(pageIndicator.getChildAt(i), x, y)) {
                                viewPager.setCurrentItem(i);
                            }
                        }
                    }
                } else {
                    return false;
                }
                return false;
            }
        });

        pageIndicator = findViewById(R.id.indicator);
        pageIndicator.setItemMargin(AppUtils.dpToPx(this, 7));
        pageIndicator.setAnimDuration(300);
        pageIndicator.setupDots(2,
                R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);
        // Two pages to match the two dots. The indicator stays hidden until onPrepared or the
        // portrait layout shows it.
        viewPager.setAdapter(new ViewerPagerAdapter(getSupportFragmentManager(), 2));
        pageIndicator.setVisibility(View.GONE);
    }

    /**
     * Portrait layout (screenMode 0) with the orientation locked. The video box is 191 dp high
     * below the toolbar with 56 dp top and 15 dp side margins. The overlay gets the same layout
     * params so it lies exactly over the video.
     */
    private void enterPortraitLayout() {
        screenMode = 0;
        updateDownloadButton();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        rootLayout.setBackground(getDrawable(R.drawable.common_main_bg));
        durationSeekBar.setVisibility(View.GONE);
        toolbarController.setVisible(true);
        rootLayout.setOnClickListener(null);
        buttonArea.setVisibility(View.VISIBLE);
        videoInfoLayout.setVisibility(View.VISIBLE);
        pageIndicator.setVisibility(View.VISIBLE);
        channelChooser.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams portraitPlayerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 191));
        portraitPlayerParams.topMargin = AppUtils.dpToPx(this, 56);
        portraitPlayerParams.leftMargin = AppUtils.dpToPx(this, 15);
        portraitPlayerParams.rightMargin = AppUtils.dpToPx(this, 15);
        portraitPlayerParams.addRule(RelativeLayout.BELOW, R.id.toolbar);
        videoBox.setLayoutParams(portraitPlayerParams);
        videoBox.setBackground(getDrawable(R.drawable.bg_live));
        overlayLayout.setLayoutParams(portraitPlayerParams);
        fullScreenButton.setVisibility(View.VISIBLE);
        overlaySeekBar.setVisibility(View.VISIBLE);
        currentTimeText.setVisibility(View.VISIBLE);
        totalTimeText.setVisibility(View.VISIBLE);
        normalScreenButton.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.VISIBLE);
        portraitOverlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = AppUtils.dpToPx(this, 48);
        p.addRule(RelativeLayout.ABOVE, R.id.btn_normal_screen);
        portraitInfoOverlay.setLayoutParams(p);
    }

    /**
     * Stops and resets the player instead of pausing it, keeping the position in savedPosition and
     * setting pendingReload. The next play in togglePlayPause then reloads the file, and
     * onPrepared seeks back. The player is touched only when it is playing or buffering, but the
     * time updates stop in every case.
     */
    private void pausePlayback() {
        if (mediaPlayer.isPlaying() || buffering) {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            mediaPlayer.reset();
            pendingReload = true;
            setLoadingState(false);
            playPauseButton.setImageResource(R.drawable.video_play_img);
        }
        stopTimeUpdates();
    }

    /**
     * The overlay and the thin duration bar take turns on screen. Showing the overlay starts a 3
     * second timer that hides it again; portraitOverlay follows the overlay only outside portrait
     * mode.
     */
    private void toggleOverlay() {
        Logger.errorIf("clicked!!!", true);
        if (overlayLayout.isShown()) {
            cancelHideTimer();
            overlayLayout.setVisibility(View.GONE);
            if (screenMode != 0) {
                portraitOverlay.setVisibility(View.GONE);
            }
            durationSeekBar.setVisibility(View.VISIBLE);
        } else {
            overlayLayout.setVisibility(View.VISIBLE);
            if (screenMode != 0) {
                portraitOverlay.setVisibility(View.VISIBLE);
            }
            durationSeekBar.setVisibility(View.GONE);
            startHideTimer();
        }
    }

    /**
     * Sets the times and all three bars to zero and the button to its play image, before a track
     * switch.
     */
    private void resetPlaybackUi() {
        Logger.debugIf("refreshData", true);
        currentTimeText.setText("00:00:00");
        portraitCurrentTimeText.setText("00:00:00");
        overlaySeekBar.setProgress(0);
        portraitSeekBar.setProgress(0);
        durationSeekBar.setProgress(0);
        playPauseButton.setImageResource(R.drawable.video_play_img);
    }

    /**
     * Listens for wifi network state broadcasts. Ready and disconnected events close the player
     * when AppState reports ready. A connection to another network requests the wifi network and
     * reloads the camera settings. After that a success closes the player when AppState is not
     * ready, and a failure closes it when AppState is ready and the files come from the camera.
     */
    private void registerWifiReceiver() {
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        wifiReceiver.setListener(new WifiStateReceiver.Listener() {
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
                NetworkHelper.create(PlayerActivity.this)
                        .requestNetwork(ConnectivityManager.TYPE_WIFI, () -> checkSettings());
            }

            @Override
            public void onDisconnected() {
                Logger.errorIf("onNotConnected", true);
                if (AppState.getInstance().isReady()) {
                    finish();
                }
            }

            private void checkSettings() {
                DashCamClient.getInstance(PlayerActivity.this)
                        .loadSettings(true, new DashCamClient.ActionCallback() {
                            @Override
                            public void onSuccess() {
                                if (!AppState.getInstance().isReady()) {
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure() {
                                if (AppState.getInstance().isReady() && isBlackBox) {
                                    finish();
                                }
                            }
                        });
            }
        });
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Listens for the USB state broadcast with a PlayerActivityCallback made from this activity as
     * its listener.
     */
    private void registerUsbReceiver() {
        if (usbReceiver == null) {
            usbReceiver = new NoOpReceiver();
        }
        usbReceiver.setListener(new PlayerActivityCallback(this));
        registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
    }

    private void togglePlayPause() {
        // buffering is true while the player buffers (setLoadingState(true)). A tap during buffering
        // therefore takes the pause branch even though isPlaying() is false.
        if (!(mediaPlayer.isPlaying() || buffering)) {
            playPauseButton.setImageResource(R.drawable.video_stop_img);

            // Set by pausePlayback, which reset the player, so the file must be prepared again;
            // onPrepared then restores savedPosition and starts playback itself.
            if (pendingReload) {
                setLoading(true);
                FileInfo fileInfo = videoList.get(current_index);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                Uri uri = buildUri(fileInfo);
                new VideoLoadTask(uri).execute();
                pendingReload = false;
            } else {
                // The track is reselected before start so a channel chosen while paused takes
                // effect.
                mediaPlayer.selectTrack(currentTrack);
                mediaPlayer.start();
                // Stopping first keeps at most one timeUpdater chain posted on timeHandler.
                stopTimeUpdates();
                startTimeUpdates();
            }
        } else {
            playPauseButton.setImageResource(R.drawable.video_play_img);
            mediaPlayer.pause();
            Logger.debugTagged(tag, "resumePause : " + isBlackBox, true);
            stopTimeUpdates();
        }
    }

    /**
     * Does nothing on the first file. After an error it restores the views hidden by showError:
     * the full set in portrait, and only the channel toggle in the other modes. It then clears
     * errorState and loads the previous file.
     */
    void goPrevious() {
        if (current_index > 0) {
            stopTimeUpdates();

            if (errorState) {
                switch (screenMode) {
                    case 0:
                        bottomBar.setVisible(true);
                        channelChooser.setVisibility(View.VISIBLE);
                        pageIndicator.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        videoInfoLayout.setVisibility(View.VISIBLE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                    case 2:
                        bottomBar.setVisible(false);
                        channelChooser.setVisibility(View.GONE);
                        pageIndicator.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        videoInfoLayout.setVisibility(View.GONE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;

                }
                errorState = false;
            }
            playPrevious();
        }
    }

    /**
     * Flips controlsHidden and applies VISIBLE or GONE to the overlay views accordingly.
     */
    public void toggleControls() {
        int visibility = View.VISIBLE;
        if (controlsHidden) {
            controlsHidden = false;
        } else {
            controlsHidden = true;
            visibility = View.GONE;
        }
        setOverlayVisibility(visibility);
    }

    /**
     * A 3000 ms timer with a 3000 ms interval, so the only effect is onFinish after 3 seconds. The
     * field holds only the newest timer, and only that one can be cancelled by cancelHideTimer.
     */
    public void startHideTimer() {

        hideOverlayTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                PlayerActivity.this.overlayLayout.setVisibility(View.GONE);
                if (screenMode != 0) {
                    PlayerActivity.this.portraitOverlay.setVisibility(View.GONE);
                }
                PlayerActivity.this.durationSeekBar.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Checked in order: full-screen mode returns to portrait, a running download is cancelled, and
     * otherwise the activity closes. When any file was deleted or downloaded, it first sets
     * RESULT_DELETED with the names as a JSON array.
     */
    @Override
    public void onBackPressed() {
        if (screenMode == 1) {
            enterPortraitLayout();
        } else if (downloading) {
            cancelDownload();
        } else {
            if (downloadedNames.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("deleted_list", new JSONArray(downloadedNames).toString());
                setResult(GalleryFragment.RESULT_DELETED, intent);
            }
            super.onBackPressed();
        }
    }

    /**
     * If the file was marked as unplayable, the flag is only cleared here and the list does not
     * advance. Otherwise the next file loads, or on the last file the current time is set to the
     * full duration and the button to play. All bars go to 100 in both non-error cases.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        Logger.debugTagged(tag, "onCompletion : ", true);
        stopTimeUpdates();
        if (errorState) {
            errorState = false;
        } else {
            if (current_index < videoList.size() - 1) {
                current_index++;
                playCurrent();
            } else {
                currentTimeText.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
                portraitCurrentTimeText.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
                playPauseButton.setImageResource(R.drawable.video_play_img);
            }
            overlaySeekBar.setProgress(100);
            portraitSeekBar.setProgress(100);
            durationSeekBar.setProgress(100);
        }
    }

    /**
     * Restarts the overlay hide timer on every rotation. Landscape enters layout 2 with the
     * fullscreen window flag. Portrait clears the flag and goes back to full-screen mode when
     * coming from layout 2, or to the portrait layout otherwise.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        cancelHideTimer();
        startHideTimer();
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.errorIf("onConfigurationChanged :: ORIENTATION_LANDSCAPE ", true);
                enterLandscapeLayout();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (screenMode == 2) {
                    enterFullScreen();
                } else {
                    enterPortraitLayout();
                }

                break;
        }
    }

    /**
     * Order matters: the intent extras are read before initLayout, whose surface callback uses
     * videoList, and before initDownloadButton, which reads isBlackBox. The loading state stays on
     * until onPrepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.errorIf("onCreate >>>>>> ", true);
        setContentView(R.layout.activity_player);
        dialog = new CustomDialog(this);
        downloader = new Downloader(this);
        StoragePaths.getInstance(this);
        deviceController = DashCamClient.getInstance(this);
        rootView = findViewById(android.R.id.content).getRootView();
        updateProgressText = findViewById(R.id.tv_update_progress_info);
        downloadedNames = new HashSet<>();

        // Get extra data included in the Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isBlackBox = extras.getBoolean("FILE_TYPE_BB", false);
        }
        // get extras
        readIntentExtras();
        initLayout();
        initToolbar();
        initDownloadButton();
        initCancelButton();
        setLoading(true);
        bindClickListeners();


    }

    /**
     * Stops the camera polling, unregisters both receivers and releases the player. Nulling the
     * player makes any timeUpdater still posted end its chain; the hide timer is cancelled last.
     */
    @Override
    public void onDestroy() {
        Logger.errorIf("onDestroy", true);
        super.onDestroy();
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
        }
        wifiReceiver = null;
        stopTimeUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        cancelHideTimer();
    }

    /**
     * Only errors whose extra is MEDIA_ERROR_SYSTEM are acted on. The first three reset the player
     * and prepare the same file again; the fourth shows the corrupted state and returns false, so
     * onCompletion runs, finds errorState set, clears it and stays on the file. Other errors
     * return true and are left alone.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Logger.debugIf("mMediaPlayer Error : " + what + " / " + extra, true);
        if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            if (errorRetryCount < 3) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                prepareVideo(buildUri(videoList.get(current_index)));
                errorRetryCount++;
                // Handled, or onCompletion would move on to the next file.
                return true;
            } else {
                showCorruptedState();
                return false;
            }
        }

        return true;
    }

    /**
     * Buffering start and end switch setLoadingState. When audio is not playing, the file is
     * reloaded from its current position while bufferRetryCount is at most 2, giving three reloads
     * before the event is ignored.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

        Logger.debugIf("mediaplayer status : " + what + " :: " + extra, true);
        Logger.debugTagged(tag, "current position : " + mediaPlayer.getCurrentPosition(), true);
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                setLoadingState(true);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                setLoadingState(false);
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                return true;
            case MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING:

                if (bufferRetryCount <= 2) {
                    setLoadingState(true);
                    stopTimeUpdates();
                    bufferRetryCount++;
                    savedPosition = mediaPlayer.getCurrentPosition();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    Uri uri = buildUri(videoList.get(current_index));
                    new VideoLoadTask(uri).execute();
                }

                return false;
        }


        return false;
    }

    /**
     * A playing file is paused through togglePlayPause, and a buffering one is reset through
     * pausePlayback so it reloads later. For camera files, recording is switched back on and
     * polling stops; a running download is cancelled.
     */
    @Override
    public void onPause() {
        Logger.debugIf("onPause", true);
        super.onPause();
        if (mediaPlayer.isPlaying()) {
            togglePlayPause();
        } else if (buffering) {

            pausePlayback();
        }
        if (isBlackBox) {

            deviceController.setRecording(true, null);
            if (pollHandler != null) {
                pollHandler.removeCallbacks(pollRunnable);
            }
        }
        if (downloading) {
            cancelDownload();
        }
    }

    /**
     * Runs after prepareAsync succeeds. The retry counters go back to zero, singleTrack and the
     * indicator dots are set from the track count, and playback starts on currentTrack. The player
     * then seeks to any savedPosition, for example 24,600 ms after a pause, and the time updates
     * start. The final switch shows the pager and dots only in portrait mode and only for files
     * with more than two tracks.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.debugIf(mediaPlayer.getTrackInfo().length + " : mediaPlayer", true);
        bufferRetryCount = 0;
        errorRetryCount = 0;
        singleTrack = (mediaPlayer.getTrackInfo().length == 2);
        if (singleTrack) {
            currentTrack = 0;
        }
        if (pageIndicator != null)
            pageIndicator.setupDots(singleTrack ? 1 : 2, currentTrack == 0 ? R.drawable.common_symbol_white_2 : R.drawable.common_symbol_white, currentTrack == 0 ? R.drawable.common_symbol_white : R.drawable.common_symbol_white_2);

        updateDownloadButton();
        playPauseButton.setImageResource(R.drawable.video_stop_img);
        totalTimeText.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
        portraitTotalTimeText.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
        showFileInfo(videoList.get(current_index));
        mediaPlayer.start();
        mediaPlayer.selectTrack(currentTrack);

        for (MediaPlayer.TrackInfo tracks : mediaPlayer.getTrackInfo()) {
            Logger.debugTagged("DashCamNg", "Track Info " + tracks.toString(), true);
        }
        viewPager.setCurrentItem(currentTrack);
        if (savedPosition > 0) {
            mediaPlayer.seekTo(savedPosition);
        }

        setLoading(false);
        startTimeUpdates();
        if (singleTrack) {
            viewPager.setCurrentItem(0);
        }
        channelToggleButton.setImageResource(currentTrack == 0 ? R.drawable.video_car2 : R.drawable.video_car1);
        endChannelText.setEnabled(true);
        startChannelText.setEnabled(true);
        endChannelText.setClickable(true);
        startChannelText.setClickable(true);

        switch (screenMode) {
            case 0:
                viewPager.setVisibility(singleTrack ? View.GONE : View.VISIBLE);
                viewPager.setEnabled(!singleTrack);
                pageIndicator.setVisibility(View.VISIBLE);
                endChannelText.setVisibility(singleTrack ? View.GONE : View.VISIBLE);

                break;
            case 1:
            case 2:
                channelToggleButton.setVisibility(singleTrack ? View.GONE : View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
                endChannelText.setVisibility(singleTrack ? View.GONE : View.VISIBLE);
                break;

        }

    }

    /**
     * Each receiver is registered only while its field is null. For camera files, recording is
     * switched off and the polling chain is restarted one second out; it is removed first so only
     * one chain is posted.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debugIf("onResume", true);
        updateWifiStatus();
        if (wifiReceiver == null) {
            registerWifiReceiver();
        }
        if (usbReceiver == null) {
            registerUsbReceiver();
        }
        if (isBlackBox) {
            deviceController.setRecording(false, null);
            if (pollHandler != null) {
                pollHandler.removeCallbacks(pollRunnable);
                pollHandler.postDelayed(pollRunnable, 1000);
            }
        }
    }

    /**
     * Keeps the screen on while the player is visible; onStop clears the flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTimeCheck();
    }

    /**
     * Pauses without resetting, so the prepared file can resume from the same point, and stops the
     * time updates.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.debugIf("onStop", true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopTimeUpdates();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.video_play_img);
                mediaPlayer.pause();
            }
        }
        stopTimeCheck();

    }

    /**
     * Mirrors goPrevious: it does nothing on the last file, otherwise moves current_index forward,
     * restores the views hidden by an error and loads the file.
     */
    void playNext() {
        if (current_index < videoList.size() - 1) {
            stopTimeUpdates();
            ++current_index;
            if (errorState) {
                switch (screenMode) {
                    case 0:
                        bottomBar.setVisible(true);
                        channelChooser.setVisibility(View.VISIBLE);
                        pageIndicator.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        videoInfoLayout.setVisibility(View.VISIBLE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                    case 2:
                        bottomBar.setVisible(false);
                        channelChooser.setVisibility(View.GONE);
                        pageIndicator.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        videoInfoLayout.setVisibility(View.GONE);
                        channelToggleButton.setVisibility(View.VISIBLE);
                        break;

                }
                errorState = false;
            }
            playCurrent();
        }
    }

    /**
     * Deletes one local file by the content URI stored as its label. The deletion runs on a
     * background thread, and the list update happens back on the main thread.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Void> {
        private FileInfo file;

        public DeleteTask(FileInfo fileInfo) {
            file = fileInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<String> fileList = new ArrayList<>();
            fileList.add(file.getLabel());
            new MediaFileManager().deleteFiles(PlayerActivity.this, fileList);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // file is the same instance taken from videoList when the dialog was confirmed. The
            // index is then clamped as in showDeletedDialog: deleting the last of three files
            // moves current_index from 2 to 1, and an empty list leaves the activity.
            videoList.remove(file);
            downloadedNames.add(file.getName());
            int size = videoList.size();
            if (size > 0) {
                if (--size < current_index) {
                    current_index = size;
                }
                playCurrent();
            } else {
                onBackPressed();
            }
        }
    }

    /**
     * Checks a camera URL with checkFileExists off the main thread; local files are taken as
     * present. onPostExecute runs on the main thread and either prepares the player or shows the
     * corrupted state.
     */
    public class VideoLoadTask extends AsyncTask<Void, Void, Boolean> {

        private Uri uri;

        public VideoLoadTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (isBlackBox) {
                return checkFileExists(uri.toString());
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (aBoolean) {
                prepareVideo(uri);
            } else {
                showCorruptedState();
            }

        }
    }

    /**
     * Drives pollRunnable on the activity's thread; onResume starts it for camera files, and
     * onPause and onDestroy remove it.
     */
    private Handler pollHandler = new Handler();
    /**
     * True after pausePlayback has reset the player; cleared when togglePlayPause starts the
     * reload.
     */
    private boolean pendingReload;
    /**
     * Once a second starts a new thread for openRecPlayer, so the camera call stays off the main
     * thread, then reposts itself until its posts are removed.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceController.openRecPlayer();
                }
            }).start();
            pollHandler.postDelayed(this, 1000);
        }
    };

    private Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
        @Override
        public void onStatus(String status) {

        }

        @Override
        public void onProgress(int progress) {
            if (updateProgressText != null) {
                // Shows the number followed by a percent sign, e.g. 42 becomes "42%".
                updateProgressText.setText(String.format("%s%%", progress));
            }
        }

        @Override
        public void onFinished(final List<String> finishedNames) {
            // Once the transfer finishes, the wifi hold is released and the panel hidden. The
            // first finished name and the file now at current_index are recorded, which keeps the
            // download button disabled; with no finished names, the button is enabled again for a
            // retry.
            new MediaFileManager().transferDownloads(PlayerActivity.this, new MediaFileManager.SaveCompleteListener() {
                @Override
                public void onComplete() {

                    deviceController.setWifiHold(false, null);
                    downloading = false;
                    downloadLayout.setVisibility(View.GONE);
                    bottomBar.setButtonEnabled(false);
                    if (finishedNames != null && finishedNames.size() > 0) {
                        downloadedNames.add(finishedNames.get(0));
                        downloadedFiles.add(videoList.get(current_index));
                        updateDownloadButton();
                    } else {
                        bottomBar.setButtonEnabled(true);
                    }
                    downloadLayout.setVisibility(View.GONE);
                }
            });
        }
    };

}
