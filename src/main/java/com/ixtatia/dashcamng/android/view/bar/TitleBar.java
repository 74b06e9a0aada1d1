/*
 * Drives a title bar that switches between two layouts: detail mode with a back button, a title
 * and an info icon, and logo mode with a logo, an info icon and a transparent background. Both
 * mode calls store the given listener in one shared field, and the click handlers read that field
 * at click time, so the latest mode call decides which listener is told. Pressing info first asks
 * the hosting MainActivity to show legal information, then tells the listener.
 */
package com.ixtatia.dashcamng.android.view.bar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.activity.MainActivity;
import com.ixtatia.dashcamng.android.util.ThrottledClickListener;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

public class TitleBar {

    private RelativeLayout container;
    private AppCompatImageButton backButton;
    private AppCompatImageButton homeButton;
    private AppCompatImageButton logoButton;
    private DaimlerTextView titleText;
    private ImageView wifiIcon;
    private ImageView infoIcon;
    private TitleBarListener listener;

    public TitleBar(View parent, int layoutId) {
        container = parent.findViewById(layoutId);
        backButton = container.findViewById(R.id.btn_title_back);
        homeButton = container.findViewById(R.id.ic_home);
        logoButton = container.findViewById(R.id.ic_logo);
        titleText = container.findViewById(R.id.title);
        wifiIcon = container.findViewById(R.id.iv_wifi_status);
        infoIcon = container.findViewById(R.id.iv_info);
    }

    /**
     * Does nothing when the context is not a MainActivity, for example a wrapped context; the
     * click handlers still call the listener.
     */
    private void showLegalInfo(Context context) {
        if (context instanceof MainActivity) {
            ((MainActivity) context).showLegalInfo();
        }
    }

    /**
     * The title view is made visible before setTitle runs, so once setTitle's delay ends the wifi
     * icon is shown too. The back and info clicks here go through plain listeners with no
     * throttling.
     */
    public void showDetailMode(Context context, TitleBarListener listener) {
        backButton.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.GONE);
        logoButton.setVisibility(View.GONE);
        titleText.setVisibility(View.VISIBLE);
        setTitle(context.getString(R.string.title_details));
        infoIcon.setVisibility(View.VISIBLE);

        this.listener = listener;

        // Reads the field, not the parameter, so a later showLogoMode call with another listener
        // redirects this handler too.
        backButton.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onBackClick();
            }
        });

        infoIcon.setOnClickListener(v -> {
            showLegalInfo(context);
            if (this.listener != null) {
                this.listener.onInfoClick();
            }
        });
    }

    public void setTitle(String title) {
        // Blanks the title and hides the wifi icon, then restores both after 10 ms on the view's
        // queue. Calls close together keep their order, so the last title wins. After the delay
        // the wifi icon follows the title's visibility, so logo mode keeps it hidden.
        titleText.setText("                                                                                               ");
        wifiIcon.setVisibility(View.GONE);

        titleText.postDelayed(() -> {
            titleText.setText(title);
            wifiIcon.setVisibility(titleText.getVisibility());
        }, 10);
    }

    /**
     * Unlike detail mode, info clicks here go through ThrottledClickListener with 500, and the
     * back button stays hidden.
     */
    public void showLogoMode(Context context, TitleBarListener listener) {
        container.setBackgroundColor(Color.TRANSPARENT);
        backButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        logoButton.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        wifiIcon.setVisibility(View.GONE);
        infoIcon.setVisibility(View.VISIBLE);

        this.listener = listener;

        // The home button reports onBackClick, the same callback as detail mode's back button.
        homeButton.setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onBackClick();
            }
        });

        // showLegalInfo runs before the listener's onInfoClick.
        infoIcon.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onThrottledClick(View view) {
                showLegalInfo(context);
                if (TitleBar.this.listener != null) {
                    TitleBar.this.listener.onInfoClick();
                }
            }
        });
    }

    /**
     * Hides the whole container with GONE, so it takes no layout space, while each child keeps the
     * visibility its mode gave it.
     */
    public void setVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface TitleBarListener {
        void onInfoClick();
        void onBackClick();
    }
}
