package com.ixtatia.dashcamng.android.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CategoryChooser extends LinearLayoutManager {

    private float scaleReduction;

    private boolean fadeEnabled;

    private float falloffRatio;

    private CategoryChooser.OnItemSelectedListener selectionListener;

    // Scales (and optionally fades) children down the farther they are from the horizontal center.
    private void applyScaleEffect() {
        // The center is half of m0(), and children farther out than falloffRatio times that value
        // all get the smallest scale.
        float chooserCenter = m0() / 2.0F;
        float maxDistance = chooserCenter * falloffRatio;
        for (int i = 0; i < I(); i++) {

            View child = H(i);
            float childCenter = (P(child) + S(child)) / 2.0F;
            float childDistanceFromCenter = Math.abs(chooserCenter - childCenter);

            // scale = 1 - scaleReduction * min(maxDistance, d) / maxDistance. With scaleReduction
            // 0.4 the center child gets 1.0 and far children get 0.6.
            float scale = -1 * scaleReduction
                    * Math.min(maxDistance,childDistanceFromCenter)
                    / maxDistance
                    + 1;

            child.setScaleX(scale);
            child.setScaleY(scale);
            // The alpha follows the same value as the scale, so far children also fade.
            if (fadeEnabled)
                child.setAlpha(scale);
        }
    }

    @Override
    public void V0(RecyclerView.v recycler, RecyclerView.a0 state) {
        super.V0(recycler, state);
        applyScaleEffect();
    }

    @Override
    public void c1(int state) {
        super.c1(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && selectionListener != null) {

            // Picks the child with the largest scaleY; on a tie the earlier index wins. The value
            // reported is the loop index i, and 0 when no child scales above 0.
            float maxScale = 0f;
            int minOffsetPos = 0;
            for (int i = 0; i < I(); i++) {
                if (maxScale < H(i).getScaleY()) {
                    maxScale = H(i).getScaleY();
                    minOffsetPos = i;
                }
            }

            selectionListener.onItemSelected(minOffsetPos);

        }
    }

    @Override
    public int t1(int dx, RecyclerView.v recycler, RecyclerView.a0 state) {
        int scrolled = 0;
        // When f2() is not 0, nothing scrolls and 0 is returned.
        if (f2() == 0) {
            scrolled = super.t1(dx, recycler, state);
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
