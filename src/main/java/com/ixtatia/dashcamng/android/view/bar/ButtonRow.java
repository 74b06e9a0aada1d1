/*
 * Wraps one inflated button row, found by id under a parent view, and drives its inner button,
 * icon and label. The constructor looks up all four views once, so every later call works on those
 * cached references, and the row layout must contain the btn_text, btn_common and img_button
 * children. Enabled state is split between two views: the inner button takes enabled and
 * clickable, and the outer row takes enabled and the dimming alpha.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

public class ButtonRow {

    private RelativeLayout row;
    private ImageView icon;
    private DaimlerTextView label;
    private RelativeLayout button;

    public ButtonRow(View parent, int id) {
        row = parent.findViewById(id);
        label = row.findViewById(R.id.btn_text);
        button = row.findViewById(R.id.btn_common);
        icon = row.findViewById(R.id.img_button);
    }

    /**
     * Disabling also stops clicks on the inner button and fades the whole row to half opacity;
     * enabling restores full opacity.
     */
    public void setButtonEnabled(boolean enabled) {
        button.setEnabled(enabled);
        button.setClickable(enabled);
        row.setEnabled(enabled);
        row.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public void setIconVisible(boolean visible) {
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads only the inner button, which setButtonEnabled keeps in step with the row.
     */
    public boolean isButtonEnabled() {
        return button.isEnabled();
    }

    public void setClickCallback(final OnClickCallback callback) {
        // Replaces any earlier listener on the inner button, passing 300 to
        // ThrottledClickListener; a null callback leaves the button throttled but doing nothing.
        button.setOnClickListener(new ThrottledClickListener(300) {
            @Override
            public void onThrottledClick(View view) {
                if (callback != null) {
                    callback.onClick();
                }
            }
        });
    }

    public void setIconResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setLabelColor(ColorStateList colorStateList) {
        label.setTextColor(colorStateList);
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public void clearAnimation() {
        row.clearAnimation();
    }

    public interface OnClickCallback {
        void onClick();
    }

    public void setVisible(boolean visible) {
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
