/*
 * A WebView that notifies a listener when the user has scrolled to within a set number of pixels
 * of the content's bottom. The check runs on every scroll change, so the listener may be called
 * many times while the view stays near the bottom.
 */
package com.ixtatia.dashcamng.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class EulaWebView extends WebView {

    public interface OnScrollBottomListener {
        void onScrollBottom(View v);
    }

    /**
     * The listener stays null until it is set, and no bottom check runs while it is null.
     */
    public OnScrollBottomListener scrollListener = null;

    // this is the threshold in px that we use to determine when the bottom scrolling condition has met
    private int scrollThreshold = 0;

    public EulaWebView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EulaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollBottomListener(OnScrollBottomListener listener, int threshold) {
        scrollListener = listener;
        scrollThreshold = threshold;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (scrollListener != null) {
            int height = getHeight();
            int contentHeight = computeVerticalScrollRange();
            // Example: range 3000, height 1000, top offset 1950 and threshold 50 give 3000 - 2950
            // = 50. That is within the threshold, so the listener fires.
            if (contentHeight - (height + t) <= scrollThreshold) {
                scrollListener.onScrollBottom(this);
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
