/*
 * Inflates a custom toast layout, writes the message into it and wraps it in a short-duration
 * Toast built on the application context; show and cancel forward to that Toast.
 */
package com.ixtatia.dashcamng.android.dialog.toast;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtatia.dashcamng.android.R;

public class ToastHelper {
    private Toast toast;

    public ToastHelper(Activity activity, String string) {
        buildView(activity, string);
    }

    private void buildView(Activity activity, String string) {
        // If the activity has a view with the toast_parent id, inflate attaches the layout to it
        // and returns that parent; otherwise it returns the inflated layout. The message view is
        // then looked up inside whichever view came back.
        View layout = activity.getLayoutInflater().inflate(
                R.layout.toast, activity.findViewById(R.id.toast_parent));
        TextView toastView = layout.findViewById(R.id.toast_message);
        toastView.setText(string);
        this.toast = new Toast(activity.getApplicationContext());
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.setView(layout);
    }

    public void cancel() {
        this.toast.cancel();
    }

    public void show() {
        this.toast.show();
    }
}
