/*
 * Binds an on/off setting row built from two radio buttons in one RadioGroup, plus a title. The on
 * button holds the state: isOnChecked reads it, setChecked writes it, and the change listener
 * reports it. updateButtonColors restyles the group background and both button texts to match, and
 * runs from setChecked and from the group's change listener.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

public class RadioRow {

    private RelativeLayout container;
    private DaimlerTextView title;
    private RadioButton onButton;
    private RadioButton offButton;
    private RadioGroup radioGroup;
    private Context context;

    public RadioRow(View parent, int layoutId, Context ctx) {
        container = parent.findViewById(layoutId);
        title = container.findViewById(R.id.tv_menu_title);
        View dividerLine = container.findViewById(R.id.end_divide_line);
        onButton = container.findViewById(R.id.rg_btn_on);
        offButton = container.findViewById(R.id.rg_btn_off);
        radioGroup = container.findViewById(R.id.radio_group);
        context = ctx;
    }

    /**
     * With checked true the group gets setting_on_img, the on button text gets color_00adef and
     * the off button text white; false swaps the two text colours and uses setting_off_img.
     */
    private void updateButtonColors(boolean isChecked) {
        radioGroup.setBackground(isChecked
                ? context.getDrawable(R.drawable.setting_on_img)
                : context.getDrawable(R.drawable.setting_off_img));

        onButton.setTextColor(isChecked
                ? context.getResources().getColor(R.color.color_00adef)
                : context.getResources().getColor(R.color.btn_text_white));

        offButton.setTextColor(isChecked
                ? context.getResources().getColor(R.color.btn_text_white)
                : context.getResources().getColor(R.color.color_00adef));
    }

    /**
     * Dims the container and both buttons to half opacity when disabled.
     */
    public void setRowEnabled(boolean enabled) {
        onButton.setEnabled(enabled);
        offButton.setEnabled(enabled);
        container.setEnabled(enabled);

        container.setAlpha(enabled ? 1.0f : 0.5f);
        onButton.setAlpha(enabled ? 1.0f : 0.5f);
        offButton.setAlpha(enabled ? 1.0f : 0.5f);
    }

    public boolean isOnChecked() {
        return onButton.isChecked();
    }

    /**
     * Writes only the on button; checking it makes the RadioGroup uncheck the off button. The
     * colours are set directly here, so they match even when no change listener was given.
     */
    public void setChecked(boolean checked) {
        onButton.setChecked(checked);
        updateButtonColors(checked);
    }

    public void setCheckedListener(final OnCheckedListener listener) {
        // The handler ignores checkedId and reads the on button, so any change in the group is
        // reported as on or off. Colours are refreshed here only when a listener was given.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (listener != null) {
                listener.onChecked(onButton.isChecked());
                updateButtonColors(onButton.isChecked());
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setLabels(String onText, String offText) {
        onButton.setText(onText);
        offButton.setText(offText);
    }

    public void setGroupId(int id) {
        radioGroup.setId(id);
    }

    public interface OnCheckedListener {
        void onChecked(boolean isOnChecked);
    }
}
