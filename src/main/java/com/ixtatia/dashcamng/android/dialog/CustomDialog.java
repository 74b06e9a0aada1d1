/*
 * Builds a title-less, non-cancelable dialog with a transparent window background from one fixed
 * layout holding a message, a progress bar hidden at start and a row of left and right buttons.
 * Callers shape each use by toggling visibility of these views rather than swapping layouts.
 * Changing one button's visibility also changes the other button's background drawable. A single
 * ButtonListener receives both clicks, and the dialog dismisses itself after either.
 */
package com.ixtatia.dashcamng.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

/**
 * Custom Dialog with 2 buttons.
 * This dialog keeps same view layout by controlling visibility of buttons.
 */
public class CustomDialog extends Dialog {
    private LinearLayout layoutButton;
    DaimlerTextView tvMessage, leftButton, rightButton;
    ProgressBar progress;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears the window background so only the layout's own drawing shows around the content.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_dialog);
        // The back key and outside taps do not dismiss it; the button handlers call dismiss, and
        // callers can dismiss it directly.
        setCancelable(false);

        // Done after setContentView so the window spans the full screen width while its height
        // follows the content.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);

        tvMessage = findViewById(R.id.tv_message);
        leftButton = findViewById(R.id.btn_left);
        rightButton = findViewById(R.id.btn_right);
        progress = findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        layoutButton = findViewById(R.id.layout_buttons);
    }

    public void hideButtons() {
        layoutButton.setVisibility(View.GONE);
    }

    /**
     * Each call replaces both click listeners; with a null listener the buttons still dismiss the
     * dialog.
     */
    public void setButtonListener(final ButtonListener listener) {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onRightClick();
                dismiss();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onLeftClick();
                dismiss();
            }
        });
    }

    /**
     * Sets the left button's visibility and text but the right button's background: drawable 04
     * when both are shown, 05 when the right one stands alone. Text is left unchanged when hiding.
     */
    public void setLeftButton(boolean visible, String string) {
        if (visible) {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(R.drawable.selector_btn_popup_04);
            leftButton.setText(string);
        } else {
            leftButton.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.selector_btn_popup_05);
        }
    }

    public void setMessage(String string) {
        tvMessage.setText(string);
    }

    public void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Mirrors setLeftButton: sets the right button's visibility and text and the left button's
     * background, 03 when both are shown and 05 when the left one stands alone.
     */
    public void setRightButton(boolean visible, String string) {
        if (visible) {
            rightButton.setVisibility(View.VISIBLE);
            leftButton.setBackgroundResource(R.drawable.selector_btn_popup_03);
            rightButton.setText(string);
        } else {
            rightButton.setVisibility(View.GONE);
            leftButton.setBackgroundResource(R.drawable.selector_btn_popup_05);
        }
    }

    public void setMessageVisible(boolean visible) {
        tvMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showButtons() {
        layoutButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both callbacks do nothing by default, so a subclass overrides only the click it cares about.
     */
    public static abstract class ButtonListener {

        public void onRightClick() {
        }

        public void onLeftClick() {
        }
    }
}
