/*
 * Wires a row of two text buttons to one listener that learns which side was pressed. The
 * constructor caches both labels and both buttons from the row found by id. setButtonListener
 * installs a throttled click handler on each side, passing 300 to ThrottledClickListener, and
 * reports true for the left button and false for the right.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.view.View;
import android.widget.RelativeLayout;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

public class DualButtonRow {

    private View row;
    private DaimlerTextView leftText, rightText;
    private RelativeLayout leftButton, rightButton;

    public DualButtonRow(View parent, int id) {
        row = parent.findViewById(id);
        leftText = row.findViewById(R.id.btn_left_text);
        rightText = row.findViewById(R.id.btn_right_text);
        leftButton = row.findViewById(R.id.btn_left);
        rightButton = row.findViewById(R.id.btn_right);
    }

    /**
     * Each call replaces both handlers. The listener is captured here, so a null listener leaves
     * both buttons throttled but silent.
     */
    public void setButtonListener(OnButtonSelectedListener listener) {
        leftButton.setOnClickListener(new ThrottledClickListener(300){
                    @Override
                    public void onThrottledClick(View view) {
                        if (listener != null) listener.onButtonSelected(true);

                    }

                }
        );
        rightButton.setOnClickListener(new ThrottledClickListener(300){
                    @Override
                    public void onThrottledClick(View view) {
                        if (listener != null) listener.onButtonSelected(false);

                    }

                }
        );
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public interface OnButtonSelectedListener {
        void onButtonSelected(boolean isLeft);
    }
}
