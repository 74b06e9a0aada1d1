/*
 * A row of dot ImageViews that marks one page or position as selected and reports dot taps to a
 * listener. setupDots must run before selectDot, because it creates the dots array and then
 * selects dot 0. Each dot carries a Boolean tag, stored under its own id, that records whether it
 * is currently shown as selected. selectDot uses that tag to revert only the dot that was selected
 * before.
 */
package com.ixtatia.dashcamng.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtatia.dashcamng.android.util.AppUtils;
import com.ixtatia.dashcamng.android.util.Logger;

import java.util.Arrays;

public class CustomCircleIndicator extends LinearLayout implements View.OnClickListener {
    private ImageView[] dots;
    private int verticalMargin = 8;
    private int itemMargin = 14;
    private int animDuration = 250;
    private int unselectedResId;
    private int selectedResId;
    private Context context;
    private OnIndicatorSelectedListener indicatorListener;

    public CustomCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Any earlier dots are removed first, so calling this method again rebuilds the row from
     * scratch. itemMargin and verticalMargin are read only here, so setItemMargin takes effect
     * only on the next call.
     */
    public void setupDots(int count, int resIdDefault, int resIdSelected) {
        removeAllViews();
        this.unselectedResId = resIdDefault;
        this.selectedResId = resIdSelected;
        dots = new ImageView[count];
        // Each dot is a fixed 12 dp square, converted to pixels for the current screen density.
        int dimepx = AppUtils.dpToPx(context, 12);
        LayoutParams params;

        for (int i = 0; i < count; i++) {
            this.dots[i] = new ImageView(context);
            params = new LayoutParams(dimepx, dimepx);
            params.topMargin = params.bottomMargin = verticalMargin;
            params.leftMargin = itemMargin;
            params.gravity = Gravity.CENTER;
            this.dots[i].setLayoutParams(params);
            this.dots[i].setImageResource(resIdDefault);
            // Dots start untagged as selected, so the first selectDot reverts none of them.
            this.dots[i].setTag(this.dots[i].getId(), false);
            this.dots[i].setOnClickListener(this);
            addView(this.dots[i]);
        }
        selectDot(0);
    }

    public void scaleDownView(View v, float fromXY, float toXY) {

        Animation scaleAnimation = new ScaleAnimation(
                fromXY, toXY,
                fromXY, toXY,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        // Fill-after keeps the end scale once the animation ends. With 1.0 to 1.0, as passed by
        // selectDot, the size stays the same.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(animDuration);
        v.startAnimation(scaleAnimation);
        v.setTag(v.getId(), false);
    }

    public void selectDot(int position) {
        // The dot at position gets the selected image. Any other dot still tagged as selected
        // reverts to the unselected image. An out-of-range position leaves no dot selected.
        for (int i = 0; i < this.dots.length; i++) {
            if(i == position) {
                this.dots[i].setImageResource(selectedResId);
                scaleUpView(this.dots[i], 1.0f, 1.0f);
            } else if((boolean) this.dots[i].getTag(this.dots[i].getId())) {
                this.dots[i].setImageResource(unselectedResId);
                scaleDownView(this.dots[i], 1.0f, 1.0f);
            }
        }
    }

    public void scaleUpView(View v, float fromXY, float toXY) {
        Animation scaleAnimation = new ScaleAnimation(
                fromXY, toXY,
                fromXY, toXY,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(animDuration);
        v.startAnimation(scaleAnimation);
        // Tagging true is what lets the next selectDot find and revert this dot.
        v.setTag(v.getId(), true);
    }


    @Override
    public void onClick(View v) {
        // The tapped view is located by identity in the dots array; a view not in the array gives
        // -1.
        int index = Arrays.asList(this.dots).indexOf(v);
        Logger.errorIf("indicator dot index : " + index, true);

        if(indicatorListener != null) {
            indicatorListener.onIndicatorSelected(index);
        }
    }

    /**
     * Only animations started after this call use the new duration.
     */
    public void setAnimDuration(int animsDuration) {
        this.animDuration = animsDuration;
    }


    public void setIOnIndicatorSelectedListener(OnIndicatorSelectedListener mIndicatorListener) {
        this.indicatorListener = mIndicatorListener;
    }

    public void setItemMargin(int itemMargin) {
        this.itemMargin = itemMargin;
    }

    public interface OnIndicatorSelectedListener {
        void onIndicatorSelected(int position);
    }
}
