/*
 * Binds a settings row with a title, a description and an icon, looked up once inside the
 * container with the given id. Enabling changes only the container's enabled flag and dims it to
 * half opacity when off; the child views keep their own state.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtatia.dashcamng.android.R;

public class TextRow {

    private RelativeLayout container;
    private TextView title;
    private TextView description;
    private ImageView icon;

    public TextRow(View parent, int layoutId) {
        container = parent.findViewById(layoutId);
        title = container.findViewById(R.id.txt_title);
        description = container.findViewById(R.id.txt_desc);
        icon = container.findViewById(R.id.img_setting_icon);
    }

    public void setRowEnabled(boolean enabled) {
        container.setEnabled(enabled);
        container.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * Returns the cached container view itself, so changes made by callers apply to the live row.
     */
    public RelativeLayout getContainer() {
        return container;
    }

    public void setDescription(String desc) {
        description.setText(desc);
    }

    public void setIconResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
