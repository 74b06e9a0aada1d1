/*
 * Turns a downward drag on a scrolled-to-top child into a refresh. onInterceptTouchEvent watches
 * touches headed for the child and claims the gesture once a pull passes the touch slop.
 * onTouchEvent then moves the child and shows the header, and on release either starts the refresh
 * or snaps back. The refreshing flag blocks new pulls until the owner calls finishRefresh, and
 * canPull consults the optional RefreshCheckHandler before each pull.
 */
package com.ixtatia.dashcamng.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.Logger;

/**
 * Holds one scrolling child (the media list) and a header view. Pulling down while the child is at
 * its top moves the child down by half the drag; releasing past the threshold shows the header,
 * keeps the child below it and calls the listener once. finishRefresh puts everything back.
 */
public class PullToRefreshLayout extends FrameLayout {

    public static final String TAG = "PullToRefreshLayout";

    /** Pull distance (after the half-drag resistance) that triggers a refresh. */
    private static final int REFRESH_THRESHOLD_DP = 64;

    private View headerView;
    private OnRefreshListener refreshListener;
    private RefreshCheckHandler refreshCheckHandler;
    /**
     * Stays true from startRefresh until finishRefresh; while it is set, canPull refuses every new
     * pull.
     */
    private boolean refreshing = false;
    /**
     * Shared by both touch methods. Once onInterceptTouchEvent sets it, that method returns true
     * and the rest of the gesture comes to onTouchEvent.
     */
    private boolean dragging = false;
    /**
     * Y of the last ACTION_DOWN; every pull distance is measured from it.
     */
    private float downY;
    private int touchSlop;
    /**
     * In pixels: 64 dp is 128 px on a screen of density 2.
     */
    private int refreshThreshold;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface RefreshCheckHandler {
        boolean isRefreshable();
    }

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshThreshold = AppUtils.dpToPx(context, REFRESH_THRESHOLD_DP);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setRefreshCheckHandler(RefreshCheckHandler handler) {
        this.refreshCheckHandler = handler;
    }

    /**
     * Replaces the header. It sits at the top, hidden until a pull starts.
     */
    public void setCustomHeadview(View header) {
        // The old header is removed first, so only one header is ever a child.
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        headerView.setVisibility(View.GONE);
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Leaves the refreshing state: hides the header and moves the list back to the top.
     */
    public void finishRefresh() {
        refreshing = false;
        dragging = false;
        resetViews();
    }

    /** The first child that is not the header, i.e. the list. */
    private View getContentView() {
        // Children are searched in order, so this works whether the header was added before or
        // after the list. Returns null when the header is the only child.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView) {
                return child;
            }
        }
        return null;
    }

    /**
     * A pull may start only when enabled, not already refreshing, the list is at its top and the
     * handler (if any) allows it.
     */
    private boolean canPull() {
        if (!isEnabled() || refreshing) {
            return false;
        }
        View content = getContentView();
        // canScrollVertically(-1) is true while the list can still scroll up, that is, while it is
        // not at its top.
        if (content != null && content.canScrollVertically(-1)) {
            return false;
        }
        return refreshCheckHandler == null || refreshCheckHandler.isRefreshable();
    }

    private void resetViews() {
        View content = getContentView();
        if (content != null) {
            content.setTranslationY(0);
        }
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    private void startRefresh() {
        refreshing = true;
        View content = getContentView();
        if (content != null && headerView != null) {
            // The list is parked exactly the header's height down, so the spinner shows above it
            // until finishRefresh.
            content.setTranslationY(headerView.getHeight());
        }
        Logger.debugTagged(TAG, "refresh", true);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && canPull()) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true takes the gesture from the child, which receives ACTION_CANCEL; later
        // events go to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Half the downward distance, never negative. Example: with a 128 px threshold, a 200 px
        // drag gives 100 and snaps back, while a 300 px drag gives 150 and refreshes.
        float pull = Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch (e.g. the list is hidden).
                downY = ev.getY();
                // Returning false here means no further events of this gesture arrive.
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && ev.getY() - downY > touchSlop && canPull()) {
                    dragging = true;
                }
                if (dragging) {
                    View content = getContentView();
                    if (content != null) {
                        // Capped at the threshold, so the list stops following the finger once a
                        // release would refresh.
                        content.setTranslationY(Math.min(pull, refreshThreshold));
                    }
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true keeps move events coming even before the slop is passed.
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    // pull was computed from the ACTION_UP position, so the finger's final point
                    // decides whether a refresh starts.
                    if (pull >= refreshThreshold) {
                        startRefresh();
                    } else {
                        resetViews();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    resetViews();
                }
                return true;
        }
        // Other actions, such as extra pointers, are consumed only during a drag.
        return dragging;
    }
}
