/*
 * Menu with two rows, each opening GalleryFragment: the dashcam row opens it with FILE_TYPE_BB
 * true (download mode) and the saved-video row with false (delete mode). The dashcam row is
 * enabled only when the device state reports ready, read once while the views are built. Both rows
 * share one click listener throttled to 1000 ms.
 */
package com.ixtatia.dashcamng.android.gallery;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.fragment.BaseFragment;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.bar.TextRow;

public class RecordingMenuFragment extends BaseFragment {

    private TextRow savedVideoButton;
    private TextRow dashcamButton;

    @Override
    protected void initActions() {

        setupClicks();
    }

    @Override
    protected void initValues() {
    }

    @Override
    protected void initViews() {

        dashcamButton = new TextRow(rootView, R.id.btn_recording_dashcam);
        savedVideoButton = new TextRow(rootView, R.id.btn_saved_video);

        dashcamButton.setTitle(getLocalizedString(R.string.title_video_dashcam));
        savedVideoButton.setTitle(getLocalizedString(R.string.title_video_device));

        dashcamButton.setDescription(getLocalizedString(R.string.recording_dashcam_desc));
        savedVideoButton.setDescription(getLocalizedString(R.string.recording_device_desc));


        dashcamButton.setIconResource(R.drawable.ic_recordings_dashcam);
        savedVideoButton.setIconResource(R.drawable.ic_recordings_archive);

        updateDashcamRow();
    }

    /**
     * Availability is read when initViews runs.
     */
    private void updateDashcamRow()
    {
        boolean available = getMainActivity().getDeviceState().isReady();



        this.dashcamButton.setRowEnabled(available);



    }
    private void setupClicks() {

        // One listener serves both rows, so the 1000 ms throttle applies across them.
        ThrottledClickListener clickListener = new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {

                switch (v.getId()) {

                    case R.id.btn_recording_dashcam:
                    case R.id.btn_saved_video:
                        Fragment f = new GalleryFragment();

                        Bundle bundle = new Bundle();
                        // GalleryFragment reads this flag in initViews to choose its title, button
                        // and download or delete path.
                        bundle.putBoolean("FILE_TYPE_BB", v.getId() == R.id.btn_recording_dashcam);
                        f.setArguments(bundle);
                        navigator.showFragment(f);
                        break;

                }
            }
        };

        dashcamButton.getContainer().setOnClickListener(clickListener);
        savedVideoButton.getContainer().setOnClickListener(clickListener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_gallery_total;
    }
}
