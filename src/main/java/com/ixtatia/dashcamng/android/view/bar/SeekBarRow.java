/*
 * Binds a settings row holding a title and a SeekBar and exposes its range, position and change
 * events. Values pass straight through to the SeekBar, so its rules hold: progress runs from 0, as
 * nothing here sets a minimum, up to the value given to setMax, and a max set below the current
 * progress pulls the progress down to it.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

public class SeekBarRow {

    private RelativeLayout container;
    private DaimlerTextView title;
    private SeekBar seekBar;

    public SeekBarRow(View parent, int layoutId) {
        container = parent.findViewById(layoutId);
        title = container.findViewById(R.id.tv_menu_title);
        ImageView volumeMuteIcon = container.findViewById(R.id.img_mute);
        ImageView volumeMaxIcon = container.findViewById(R.id.img_max);
        seekBar = container.findViewById(R.id.sb_volume);
        View dividerLine = container.findViewById(R.id.end_divide_line);
    }

    /**
     * Disabling blocks dragging and dims the row to half opacity.
     */
    public void setRowEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
        container.setEnabled(enabled);
        container.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setMax(int maxValue) {
        seekBar.setMax(maxValue);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setProgress(int value) {
        seekBar.setProgress(value);
    }

    public void setProgressListener(OnProgressListener listener) {
        // Replaces any earlier SeekBar listener; with a null listener, changes go unreported.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // No-op
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No-op
            }
        });
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }
}
