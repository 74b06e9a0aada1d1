/*
 * Drives the home screen. The live and recording buttons share a throttled click listener that
 * navigates to tabs 1 and 2. G-sensor and radar event counts are read from the dash cam client's
 * settings, and a tap sequence on the version icon opens screen 4. initActions refreshes the
 * counts and click listeners; it runs from the base class's view creation and again on every
 * onResume. Counts are shown only when the main activity reports the device ready; otherwise both
 * show the "none" text and are not clickable.
 */
package com.ixtatia.dashcamng.android.firmware;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.util.Logger;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

/**
 * Home view.
 */
public class HomeFragment extends BaseFragment {

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Static, so tap progress is shared by all instances of this fragment and survives recreating
     * it.
     */
    private static long lastTapTime;
    private static int tapCount = 0;

    private AppCompatImageButton liveButton, recordingButton;
    private int gShockCount = 0;
    private int radarCount = 0;
    private DaimlerTextView gShockCountView;
    private DaimlerTextView radarCountView;

    private void onVersionInfoTap(View view) {

        // Five taps within three seconds of the first tap open screen 4.
        if (((lastTapTime + 3000) > System.currentTimeMillis())) {
            // Trace: a tap after the window resets the count to 0 and starts the window; the next
            // three taps raise it to 1, 2, 3; a fifth tap sees 3, opens the screen and resets the
            // count. lastTapTime is not updated then, so the window still runs from the tap that
            // started it.
            if (tapCount >= 3) {
                getMainActivity().showFragmentForTab(4);
                tapCount = 0;
            } else {
                tapCount += 1;
            }
        } else {
            tapCount = 0;
            lastTapTime = System.currentTimeMillis();
        }
    }

    private void setupNavigationClicks () {
        // One listener serves both buttons and picks the target tab by the clicked view's id.
        ThrottledClickListener clickListener = new ThrottledClickListener(600) {
            @Override
            public void onThrottledClick(View v) {

                switch (v.getId()) {
                    case R.id.btn_home_live:
                        getMainActivity().navigateToTab(1);
                        break;
                    case R.id.btn_home_recording:
                        getMainActivity().navigateToTab(2);
                        break;
                    default:
                        break;
                }
            }
        };

        liveButton.setOnClickListener(clickListener);
        recordingButton.setOnClickListener(clickListener);
    }

    @Override
    protected int getLayoutResId() {
        Logger.debugTagged(TAG, "setView", false);
        return R.layout.fragment_home;
    }

    @Override
    protected void initViews() {
        Logger.debugTagged(TAG, "initView", false);
        liveButton = rootView.findViewById(R.id.btn_home_live);
        recordingButton = rootView.findViewById(R.id.btn_home_recording);
        rootView.findViewById(R.id.ic_home_version_info).setOnClickListener(this::onVersionInfoTap);
        gShockCountView = rootView.findViewById(R.id.tv_g_shock);
        radarCountView = rootView.findViewById(R.id.tv_radar);
    }

    @Override
    protected void initValues() {
        Logger.debugTagged(TAG, "initValue", false);
    }

    @Override
    protected void initActions() {
        Logger.debugTagged(TAG, "initAction", false);
        // Read again on each call, so every resume shows the current stored counts.
        gShockCount = dashCamClient.getSettings().getInt("gsensor_evt_count");
        radarCount = dashCamClient.getSettings().getInt("radar_evt_count");
        Logger.debugTagged(TAG, "gshock, radar cnt : " + gShockCount + " // " + radarCount, true);
        
        if (getMainActivity().getDeviceState().isReady()) {
            // Example: a count of 5 shows "5", while 0 or a negative value shows the localized
            // "none" string.
            gShockCountView.setText(gShockCount > 0 ? String.valueOf(gShockCount) : getLocalizedString(R.string.count_none));
            gShockCountView.setClickable(true);
            radarCountView.setText(radarCount > 0 ? String.valueOf(radarCount) : getLocalizedString(R.string.count_none));
            radarCountView.setClickable(true);
        } else {
            // Sets the string resource id directly instead of resolving it through the host
            // activity as the ready branch does.
            gShockCountView.setText(R.string.count_none);
            gShockCountView.setClickable(false);
            radarCountView.setText(R.string.count_none);
            radarCountView.setClickable(false);
        }
        
        setupNavigationClicks();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first display runs initActions twice, once from onCreateView and once here; each run
        // re-reads the counts and re-creates the click listener.
        initActions();
        Logger.debugTagged(TAG, "onResume", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.errorTagged(TAG, "onDestroy", false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.errorTagged(TAG, "onDestroyView", false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.errorTagged(TAG, "onDetach", false);
    }
}
