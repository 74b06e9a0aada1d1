/*
 * A horizontal RecyclerView layout manager that shrinks each child, and optionally fades it, in
 * proportion to its distance from the center. The effect is reapplied after every layout pass and
 * every horizontal scroll step. When scrolling comes to rest, the listener receives the index of
 * the largest child among those currently attached.
 */
package com.ixtatia.dashcamng.android.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryChooser extends LinearLayoutManager {

    /**
     * The fraction of scale lost at or beyond maxDistance; a child exactly at the center keeps
     * scale 1.
     */
    private float scaleReduction;

    private boolean fadeEnabled;

    /**
     * Multiplies half the width to give the distance at which the smallest scale is reached.
     */
    private float falloffRatio = 1.0F;

    private CategoryChooser.OnItemSelectedListener selectionListener;

    // Scales (and optionally fades) children down the farther they are from the horizontal center.
    private void applyScaleEffect() {
        // The center is half of getWidth(), and children farther out than falloffRatio times that
        // value all get the smallest scale.
        float chooserCenter = getWidth() / 2.0F;
        float maxDistance = chooserCenter * falloffRatio;
        for (int i = 0; i < getChildCount(); i++) {

            View child = getChildAt(i);
            float childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0F;
            float childDistanceFromCenter = Math.abs(chooserCenter - childCenter);

            // Example: width 1000, falloffRatio 1 and scaleReduction 0.4 give a center of 500 and
            // a maxDistance of 500. A child centered at 750 gets scale 1 - 0.4 × 250 / 500 = 0.8.
            float scale = -1 * scaleReduction
                    * Math.min(maxDistance,childDistanceFromCenter)
                    / maxDistance
                    + 1;

            child.setScaleX(scale);
            child.setScaleY(scale);
            if (fadeEnabled)
                child.setAlpha(scale);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Scaling must follow the superclass layout, because it reads the child positions that
        // layout has just produced.
        applyScaleEffect();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && selectionListener != null) {

            // The comparison is strict, so among equally scaled children the first one wins. With
            // no children, 0 is passed.
            float maxScale = 0f;
            int minOffsetPos = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (maxScale < getChildAt(i).getScaleY()) {
                    maxScale = getChildAt(i).getScaleY();
                    minOffsetPos = i;
                }
            }

            // The value passed is the child's index among attached views, as found by the loop
            // above.
            selectionListener.onItemSelected(minOffsetPos);

        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = 0;
        // When getOrientation() is not HORIZONTAL, nothing scrolls and 0 is returned.
        if (getOrientation() == HORIZONTAL) {
            scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            applyScaleEffect();
        }

        return scrolled;

    }

    protected CategoryChooser() {
        super(null);
    }
    public interface OnItemSelectedListener {
        void onItemSelected(int adapterPosition);
    }
}
