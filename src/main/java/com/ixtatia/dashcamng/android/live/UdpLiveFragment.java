/*
 * Shows a dash camera's live UDP video in a fragment. A pager switches between the front and rear
 * channels, two buttons record an event or take a photo, and a double tap toggles full screen.
 * onResume starts InitTask, which after a short sleep calls restoreLiveView; that either
 * reconnects the stream view or shows the not-connected row. State messages from the stream view
 * arrive in handleStateMessage, which retries failed connections up to a limit and, on CONNECTED,
 * starts a keep-alive loop that fires once a second. The destroyed and paused flags stop delayed
 * callbacks and task results from acting after the fragment has paused or gone.
 */
package com.ixtatia.dashcamng.android.live;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.TutorialActivity;
import com.ixtatia.dashcamng.android.adapter.ViewerPagerAdapter;
import com.ixtatia.dashcamng.android.dialog.toast.ToastManager;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.network.HttpHelper;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.DoubleClickListener;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.ThreadSleeper;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.CustomCircleIndicator;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;
import com.ixtatia.dashcamng.android.view.bar.ButtonRow;
import com.ixtatia.dashcamng.android.view.mjpegplayer.LiveViewUDP;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class UdpLiveFragment extends BaseFragment {

    private final String tag = getClass().getSimpleName();
    private View viewLiveBox;

    /**
     * Set only in onConfigurationChanged: true in landscape, false in portrait. reconnectLiveView
     * and toggleOrientation read it to pick the display mode.
     */
    public boolean fullScreen = false;
    /**
     * Selects the channel passed to connect: true for pager page 0 (front), false for page 1.
     */
    private boolean isFront = true;
    private boolean paused = false;

    /**
     * Counts CONNECTION_ERROR reconnects in a row. CONNECTED resets it, it stops at 10, and
     * onDestroy sets it to 10 so no more retries start.
     */
    private int retryCount = 0;
    private CustomCircleIndicator indicator;

    private View liveHideView;
    private SettingPreferences preferences;
    private View dividerLive;

    private int screenWidth = 0;
    private int screenHeight = 0;

    private boolean destroyed =false;

    /**
     * Only the size is read: one empty entry per pager page and indicator dot, so it holds 1 or 2
     * entries after initValues.
     */
    private List<String> channels = new ArrayList<String>();

    /**
     * Written by HostLookupTask on a background thread. It stays null if the lookup fails or has
     * not finished when connect runs.
     */
    private String hostAddress;
    private View liveRoot;

    private ButtonRow notConnectedView;

    private ProgressBar liveProgress;

    private DaimlerTextView tvInfo;

    private DaimlerTextView textChannelMid;
    private DaimlerTextView textChannelStart;
    private DaimlerTextView textChannelEnd;
    private DaimlerTextView btnRecord;
    private DaimlerTextView btnTakePhoto;
    /**
     * Captured in initActions after adjustLiveBoxSize has sized the box, so returning to portrait
     * restores the computed size and not the layout's own.
     */
    private ViewGroup.LayoutParams liveBoxLayoutParams;
    private ViewPager viewPager;

    private LiveViewUDP udpLiveView;

    private InetAddress dashcamAddress;
    /**
     * Built lazily by initKeepAliveSocket, rebuilt after a failed send, and closed in onDestroy.
     */
    private DatagramSocket keepAliveSocket;
    private InitTask initTask;

    /**
     * Shared by the two channel labels and the two action buttons, and ignores repeat clicks
     * within 300 ms. Label clicks only move the pager; the stream switch happens in
     * onPageSelected.
     */
    private ThrottledClickListener channelClickListener = new ThrottledClickListener(300L) {
        @Override
        public void onThrottledClick(View v) {
            switch (v.getId()) {
                case R.id.text_channel_start: {
                    viewPager.setCurrentItem(0);
                    break;
                }
                case R.id.text_channel_end: {
                    viewPager.setCurrentItem(1);
                    break;
                }
                case R.id.btn_record: {
                    recordEvent();
                    break;
                }
                case R.id.btn_take_photo: {
                    // The button stays disabled until either takePhoto callback turns it back on,
                    // so a second request cannot start while one is pending.
                    setTakePhotoEnabled(false);
                    takePhoto();
                    break;
                }
            }
        }
    };

    private DoubleClickListener fullScreenClickListener = new DoubleClickListener() {
        @Override
        public void onDoubleClick(View view) {
            if (getMainActivity().getDeviceState().isReady()) {
                toggleOrientation();
            }
        }
    };
    /**
     * Kept in a field so onDestroy can remove this same instance from the view's queue.
     */
    private Runnable startLiveRunnable = () -> startLiveIfAlive();

    /**
     * Callback for the Handler made in reconnectLiveView. It returns true, meaning the message is
     * consumed, only once the fragment is destroyed; otherwise it returns false after updating the
     * UI.
     */
    private boolean handleStateMessage(Message msg) {
        Logger.debugTagged(tag, "mjpeg view state : " + msg.obj.toString(), true);
        if (destroyed) {
            return true;
        }

        switch (msg.obj.toString()) {
            case "CONNECTION_ERROR": {
                // After ten errors in a row retryCount is 10, so the eleventh error reconnects no
                // more, yet the progress bar is still shown through the fall-through.
                if (retryCount < 10 && !paused) {
                    retryCount++;
                    reconnectLiveView();
                }
            }
            // falls through: show the progress bar while reconnecting
            case "CONNECTION_PROGRESS": {
                liveProgress.setVisibility(View.VISIBLE);
                break;
            }
            case "CONNECTED": {
                retryCount = 0;
                liveProgress.setVisibility(View.GONE);
                // Channel switching stays off for 500 ms after the stream comes up.
                liveProgress.postDelayed(() -> enableChannels(), 500L);

                // The keep-alive loop starts only on CONNECTED while the device is connected.
                // startLiveStream and onPause remove it again, and a later CONNECTED replaces it.
                if(getMainActivity().getDeviceState().isReady()){
                    if (handler != null) {
                        handler.removeCallbacks(keepAliveRunnable);
                        handler.post(keepAliveRunnable);
                    }
                }

                break;
            }
            case "DISCONNECTED":
            case "STOPPING_PROGRESS": {
                liveProgress.setVisibility(View.GONE);
                break;
            }
        }
        return false;
    }

    private void startLiveIfAlive() {
        if (!destroyed) {
            startLiveStream(true);
        }
    }

    /**
     * true gives the connected layout (record, photo and divider shown; info text and
     * not-connected row hidden), and false gives the reverse.
     */
    private void setControlsVisible(boolean visible) {
        notConnectedView.setVisible(!visible);
        btnRecord.setVisibility(visible ? View.VISIBLE : View.GONE);
        btnTakePhoto.setVisibility(visible ? View.VISIBLE : View.GONE);
        tvInfo.setVisibility(!visible ? View.VISIBLE : View.GONE);
        dividerLive.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the current stream and looks the view up again from rootView. If udpLiveView was
     * already null, for example after onDestroy, it stays null and nothing connects. Each call
     * makes a new Handler bound to handleStateMessage.
     */
    private void reconnectLiveView() {
        setChannelsEnabled(false);

        if (udpLiveView != null) {
            udpLiveView.stopStream();
            udpLiveView = null;
            udpLiveView = rootView.findViewById(R.id.udp_live_view);
        }

        if (getMainActivity().getDeviceState().isReady()) {
            Handler handler = new Handler(this::handleStateMessage);

            if (udpLiveView != null) {
                udpLiveView.connect(isFront, handler, hostAddress);
                // 700 = full screen display mode, 500 = normal display mode
                udpLiveView.setDisplayMode(fullScreen ? 700 : 500);
            }
        }
    }

    /**
     * The box is the screen width less 15 dp on each side, at a 0.58 height ratio. Example: a 1080
     * px screen at 3x density gives a 45 px margin, width 1080 - 90 = 990, height (int) 574.2 =
     * 574.
     */
    private void adjustLiveBoxSize() {
        Point screenSize = getScreenSize(getMainActivity());
        int displayWidth = screenSize.x;

        ViewGroup.LayoutParams liveBoxLayoutParams = viewLiveBox.getLayoutParams();
        liveBoxLayoutParams.width = displayWidth - AppUtils.dpToPx(getMainActivity(), 15) * 2;
        liveBoxLayoutParams.height = (int) (liveBoxLayoutParams.width * 0.58);

        viewLiveBox.setLayoutParams(liveBoxLayoutParams);
    }

    private void takePhoto() {
        dashCamClient.takePhoto(new HttpHelper.ResponseCallback() {
            @Override
            public void onError(String errorMessage) {
                ToastManager.create(getMainActivity(), getLocalizedString(R.string.txt_network_unstable))
                        .show();
                setTakePhotoEnabled(true);
            }

            @Override
            public void onSuccess(String jsonResult) {
                Logger.debugTagged(tag, "takePhoto response : " + jsonResult, true);
                setTakePhotoEnabled(true);
            }
        });
    }

    /**
     * Turning channels off clears the label listeners and hides the pager, so no swipe or tap can
     * start another switch while a connection is being set up. The record and photo buttons keep
     * their listeners.
     */
    private void setChannelsEnabled(boolean enable) {
        indicator.setEnabled(enable);

        textChannelStart.setOnClickListener(enable ? channelClickListener : null);
        textChannelEnd.setOnClickListener(enable ? channelClickListener : null);
        viewPager.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the keep-alive ticks first, then asks the client to drop its socket and reconnects
     * only once that succeeds. On error it calls itself again with the same channel. Nothing
     * happens while the device is not ready.
     */
    private void startLiveStream(boolean isFront) {
        // Uses the handler field, which exists from construction, unlike the local Handler in
        // reconnectLiveView.
        handler.removeCallbacks(keepAliveRunnable);
        this.isFront = isFront;
        if (getMainActivity().getDeviceState().isReady()) {
            setChannelsEnabled(false);
            liveProgress.setVisibility(View.VISIBLE);
            dashCamClient.disconnectSocket(new HttpHelper.ResponseCallback() {
                @Override
                public void onError(String s) {
                    startLiveStream(isFront);
                }

                @Override
                public void onSuccess(String s) {
                    reconnectLiveView();
                }
            });
        }
    }

    private void recordEvent() {
        dashCamClient.recordEvent(new HttpHelper.ResponseCallback() {
            @Override
            public void onError(String errorMessage) {
                ToastManager.create(getMainActivity(), getLocalizedString(R.string.txt_network_unstable))
                        .show();
            }

            @Override
            public void onSuccess(String jsonResult) {
                Logger.debugTagged(tag, "eventRecording response : " + jsonResult, true);
            }
        });
    }

    /**
     * Returns the size of the default display in pixels, as read by Display.getSize.
     */
    private Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();

        display.getSize(screenSize);

        return screenSize;
    }

    /**
     * View.GONE is the landscape look (overlay hidden, plain black box); any other value brings
     * back the overlay and the framed background.
     */
    private void applyOrientationBackground(int visibility) {
        if (visibility == View.GONE) {
            liveHideView.setVisibility(View.GONE);
            viewLiveBox.setBackgroundColor(getMainActivity().getResources().getColor(R.color.black));
        } else {
            liveHideView.setVisibility(View.VISIBLE);

            viewLiveBox.setBackground(getMainActivity().getDrawable(R.drawable.bg_live));
        }
    }

    /**
     * The row opens the tutorial screen with the extra "tutorial" set to 1.
     */
    private void initNotConnectedView() {
        notConnectedView = new ButtonRow(rootView, R.id.btn_not_connected);
        notConnectedView.setLabelText(getLocalizedString(R.string.txt_connect_to_dashcam));
        notConnectedView.setClickCallback(new ButtonRow.OnClickCallback() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                intent.putExtra("tutorial", 1);
                startActivity(intent);
            }
        });
    }

    /**
     * Draws one dot per channel, so it needs channels to be filled by initValues first.
     */
    private void initIndicator() {
        indicator = rootView.findViewById(R.id.indicator);
        indicator.setItemMargin(AppUtils.dpToPx(getMainActivity(), 4));
        indicator.setAnimDuration(300);
        indicator.setupDots(channels.size(), R.drawable.common_symbol_white_2, R.drawable.common_symbol_white);
    }

    /**
     * Called from InitTask on resume. Channels stay disabled until a later CONNECTED message turns
     * them back on.
     */
    private void restoreLiveView() {
        setChannelsEnabled(false);

        boolean isConnected = getMainActivity().getDeviceState().isReady();
        if (isConnected) {
            reconnectLiveView();
        } else {
            if (udpLiveView != null) {
                udpLiveView.stopStream();
            }
            setControlsVisible(false);
        }
        Logger.debugIf("is Full screen : " + fullScreen + " isFront : " + isFront, true);
    }

    /**
     * Does nothing once a socket exists. A failed lookup or socket creation is only printed, which
     * leaves keepAliveSocket null; the 5 s timeout applies to receives on this socket.
     */
    private void initKeepAliveSocket() {
        try {
            if (keepAliveSocket == null) {
                dashcamAddress = InetAddress.getByName("dashcam.example");
                keepAliveSocket = new DatagramSocket();
                keepAliveSocket.setSoTimeout(5000);
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pager sits over the channel labels and drives the stream choice. Apart from page events,
     * startLiveRunnable starts the front stream 300 ms after setup, which depends on udpLiveView
     * already being found in initViews.
     */
    private void initViewPager() {
        Logger.errorIf("initViewPager", true);
        viewPager = rootView.findViewById(R.id.view_pager_empty);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                indicator.selectDot(position);
                // Page 0 means front, so each page change restarts the stream on the other
                // channel.
                startLiveStream((position == 0));

                Animation leftToRight;
                Animation rightToLeft;

                // The middle label shows the current channel; the side label names the other one,
                // and the side with no channel is blank.
                if(position == 0){
                    leftToRight = AnimationUtils.loadAnimation(context,R.anim.move_mid_from_left);
                    rightToLeft = AnimationUtils.loadAnimation(context,R.anim.move_right_from_mid);
                    textChannelStart.setText("");
                    textChannelMid.setText(R.string.txt_front_camera);
                    textChannelEnd.setText(R.string.txt_rear_camera);
                    textChannelMid.setAnimation(leftToRight);
                    textChannelEnd.setAnimation(rightToLeft);

                }else if(position == 1){
                    leftToRight = AnimationUtils.loadAnimation(context,R.anim.move_left_form_mid);
                    rightToLeft = AnimationUtils.loadAnimation(context,R.anim.move_mid_from_right);
                    textChannelStart.setText(R.string.txt_front_camera);
                    textChannelMid.setText(R.string.txt_rear_camera);
                    textChannelEnd.setText("");

                    textChannelStart.setAnimation(leftToRight);
                    textChannelMid.setAnimation(rightToLeft);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setOnTouchListener(this::onViewPagerTouch);
        viewPager.setAdapter(new ViewerPagerAdapter(getChildFragmentManager(), channels.size()));
        viewPager.setCurrentItem(0);

        udpLiveView.postDelayed(startLiveRunnable, 300L);
    }

    /**
     * Touches on the pager are mapped from their raw screen position onto the labels and indicator
     * dots below it. Dot 0 clicks the start label and any other dot the end label. It returns
     * false, so the pager still handles swipes.
     */
    private boolean onViewPagerTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            int touchX = (int) event.getRawX();
            int touchY = (int) event.getRawY();
            if (AppUtils.isPointInView(textChannelStart, touchX, touchY)) {
                textChannelStart.performClick();
            } else if (AppUtils.isPointInView(textChannelEnd, touchX, touchY)) {
                textChannelEnd.performClick();
            } else if(indicator != null && viewPager.getVisibility() == View.VISIBLE){

                for(int i = 0; i < indicator.getChildCount();i++){
                    if(AppUtils.isPointInView(indicator.getChildAt(i),touchX,touchY)){
                        if(i == 0){
                            textChannelStart.performClick();
                        }else{
                            textChannelEnd.performClick();
                        }
                    }
                }
            }
        }

        return false;
    }

    private void enableChannels() {
        setChannelsEnabled(true);
    }

    /**
     * paused blocks the reconnect path in handleStateMessage and the restore in InitTask.
     * disconnectSocket is sent with no callback, so its result is ignored.
     */
    @Override
    public void onPause() {
        Logger.debugTagged(tag,"UDPLiveFragment onPause",true);
        super.onPause();
        paused = true;

        if(handler != null){
            handler.removeCallbacks(keepAliveRunnable);
        }
        if (getMainActivity().getDeviceState().isReady()) {
            dashCamClient.disconnectSocket(null);
        }

        if (udpLiveView != null) {
            udpLiveView.stopStream();
        }
    }

    @Override
    public void onResume() {
        // The controls are set from the device state before InitTask runs. paused is cleared first
        // so the task's onPostExecute check passes.
        super.onResume();
        setControlsVisible(getMainActivity().getDeviceState().isReady());
        paused = false;

        initTask = new InitTask();
        initTask.execute();
    }

    /**
     * Created when the fragment is built, so keepAliveRunnable runs on that thread's looper.
     */
    private Handler handler = new Handler();
    // Sends a UDP keep-alive to the dashcam every second while the live view is connected
    private Runnable keepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick sends from a new thread, because network I/O must not run on the looper
            // thread. The runnable then posts itself again, so the loop goes on until
            // removeCallbacks.
            Thread keepAliveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendKeepAlive();
                    } catch (Exception socketException) {
                        socketException.printStackTrace();
                    }
                }
            });
            keepAliveThread.start();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * synchronized, so threads from overlapping ticks do not send on, close or replace the socket
     * at the same time.
     */
    public synchronized void sendKeepAlive() {
        initKeepAliveSocket();

        String data = "cmd=udp_keep_alive";
        // The command text is sent as one datagram to the resolved address on a fixed port; no
        // reply is read.
        DatagramPacket sendPacket = new DatagramPacket(data.getBytes(), data.getBytes().length, dashcamAddress, 9091);

        try {
            keepAliveSocket.send(sendPacket);
            Logger.debugTagged(tag, "send keepAlive : ", true);

        } catch (IOException e) {
            // On a send failure the socket is closed and rebuilt here, so the next tick uses a
            // fresh one.
            keepAliveSocket.close();
            keepAliveSocket = null;
            initKeepAliveSocket();
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void initActions() {
        // Sizing comes before liveBoxLayoutParams is captured at the end, and the indicator before
        // the pager, because onPageSelected calls indicator.selectDot.
        adjustLiveBoxSize();
        initIndicator();
        initViewPager();

        setControlsVisible(getMainActivity().getDeviceState().isReady());
        udpLiveView.setOnClickListener(fullScreenClickListener);
        liveBoxLayoutParams = viewLiveBox.getLayoutParams();
    }

    @Override
    protected void initValues() {
        preferences = dashCamClient.getSettings();
        // A channel setting of 0 gives two pages (front and rear). Any other value gives one page
        // and hides the end label, so textChannelEnd must already be found.
        int camChannel = preferences.getInt("rec_cam_channel");
        channels.clear();
        channels.add("");

        if (camChannel == 0) {
            channels.add("");
        }else{
            textChannelEnd.setVisibility(View.GONE);
        }


    }

    @Override
    protected void initViews() {
        // The host lookup starts only when the device is ready; otherwise hostAddress stays null.
        if (getMainActivity().getDeviceState().isReady()) {
            new HostLookupTask().execute();
        }
        viewLiveBox = rootView.findViewById(R.id.view_live_box);
        liveHideView = rootView.findViewById(R.id.live_hide_view);
        dividerLive = rootView.findViewById(R.id.divider_live);
        btnRecord = rootView.findViewById(R.id.btn_record);
        btnTakePhoto = rootView.findViewById(R.id.btn_take_photo);
        tvInfo = rootView.findViewById(R.id.tv_info);
        textChannelMid = rootView.findViewById(R.id.text_channel_mid);
        textChannelStart = rootView.findViewById(R.id.text_channel_start);
        textChannelEnd = rootView.findViewById(R.id.text_channel_end);
        liveRoot = rootView.findViewById(R.id.live_root);
        udpLiveView = rootView.findViewById(R.id.udp_live_view);
        liveProgress = rootView.findViewById(R.id.live_progress);


        btnRecord.setOnClickListener(channelClickListener);
        btnTakePhoto.setOnClickListener(channelClickListener);
        textChannelStart.setOnClickListener(channelClickListener);
        textChannelEnd.setOnClickListener(channelClickListener);

        // The start and end labels get the gradient with opposite flags.
        AppUtils.applyTextGradient(true,textChannelStart);
        AppUtils.applyTextGradient(false, textChannelEnd);
        initNotConnectedView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_udp_live;
    }

    /**
     * The display mode is the one of the state being entered. fullScreen itself changes only in
     * onConfigurationChanged.
     */
    public void toggleOrientation() {
        udpLiveView.setDisplayMode(fullScreen ? 500 : 700);
        getMainActivity().setFullscreen(!fullScreen);
    }

    public void setTakePhotoEnabled(boolean flag) {
        btnTakePhoto.setEnabled(flag);
        btnTakePhoto.setAlpha(flag ? 1f : 0.5f);
    }

    /**
     * Landscape stretches the box to fill its parent on black; portrait restores the saved size
     * and background. Any other orientation value changes nothing.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen = true;
            applyOrientationBackground(View.GONE);
            liveRoot.setBackgroundColor(getMainActivity().getResources().getColor(R.color.black));
            Logger.debugIf("screen Size : " + screenWidth + " // " + screenHeight, true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            viewLiveBox.setLayoutParams(params);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            fullScreen = false;
            liveRoot.setBackground(getMainActivity().getDrawable(R.drawable.common_main_bg));
            viewLiveBox.setLayoutParams(liveBoxLayoutParams);
            applyOrientationBackground(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Pending work is cancelled before destroyed is set, and retryCount is set to 10 so a late
        // error message cannot reconnect. Then the stream and socket are closed and full screen is
        // turned off.
        super.onDestroy();

        if (startLiveRunnable != null && udpLiveView != null) {
            udpLiveView.removeCallbacks(startLiveRunnable);
        }

        if(initTask != null){
            initTask.cancel(true);
        }

        destroyed = true;
        Logger.debugTagged(tag,"LiveView Fragment destroy",true);
        retryCount = 10;

        if (udpLiveView != null) {
            udpLiveView.stopStream();
        }

        udpLiveView = null;
        if (keepAliveSocket != null) {
            keepAliveSocket.close();
        }
        getMainActivity().setFullscreen(false);
    }

    /**
     * Resolves the camera host off the main thread and stores the numeric address in hostAddress;
     * there is no result step.
     */
    @SuppressLint("StaticFieldLeak")
    public class HostLookupTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            InetAddress address = null;
            try {
                address = InetAddress.getByName("dashcam.example");

                Logger.debugTagged("DashCamNg","host : " + address.getHostAddress(),true);
                hostAddress = address.getHostAddress();

            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
        }
    }
    /**
     * Sleeps 300 ms in the background, then restores the live view on the main thread. After
     * cancel(true) from onDestroy, AsyncTask calls onCancelled, not onPostExecute, so no restore
     * runs.
     */
    @SuppressLint("StaticFieldLeak")
    public class InitTask extends AsyncTask<String,Void,Void> {

        @Override
        protected Void doInBackground(String... params) {
            ThreadSleeper.sleep(300L);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Logger.debugTagged(tag, "initView : " +destroyed , true);
            // Also skipped if onPause came during the sleep, since restoring would restart a
            // stream that onPause just stopped.
            if (!destroyed && !paused) {
                restoreLiveView();
            }
        }
    }
}
