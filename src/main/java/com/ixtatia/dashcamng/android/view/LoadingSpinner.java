/*
 * An image view that spins its drawable about its center for as long as the view is visible.
 * Spinning starts once inflation finishes and is restarted or stopped whenever the visibility
 * changes.
 */
package com.ixtatia.dashcamng.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.ixtatia.dashcamng.android.R;

public class LoadingSpinner extends AppCompatImageView {

    private int loadingResId = R.drawable.common_loading;

    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void startSpinning() {
        // Clearing first stops any current rotation, so a restart never layers a second animation
        // on top.
        clearAnimation();
        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // One full turn takes 1000 ms and repeats without end.
        rotate.setDuration(1000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        startAnimation(rotate);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The resource id is applied only here, after inflation.
        setImageResource(loadingResId);
        startSpinning();
    }

    /**
     * The id is only stored. Since it is read only in onFinishInflate, calling this after
     * inflation does not change the displayed image.
     */
    public void setImageResourceId(int resId) {
        loadingResId = resId;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Both INVISIBLE and GONE stop the rotation; VISIBLE restarts it from 0 degrees.
        if (visibility == View.VISIBLE) {
            startSpinning();
        } else {
            clearAnimation();
        }
    }
}
