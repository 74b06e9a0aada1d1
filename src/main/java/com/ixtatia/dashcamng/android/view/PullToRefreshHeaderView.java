/*
 * Builds the refresh header in code: a LinearLayout with 8 dp padding above and below, centring a
 * default ProgressBar 32 dp square. The dp values are converted to pixels for the screen density.
 */
package com.ixtatia.dashcamng.android.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ixtatia.dashcamng.android.util.AppUtils;

/**
 * Header that PullToRefreshLayout shows while pulling and refreshing: a centred spinner.
 */
public class PullToRefreshHeaderView extends LinearLayout {

    public PullToRefreshHeaderView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = AppUtils.dpToPx(context, 8);
        setPadding(0, padding, 0, padding);
        int size = AppUtils.dpToPx(context, 32);
        addView(new ProgressBar(context), new LayoutParams(size, size));
    }
}
