/*
 * A text view that loads its typeface from bundled font assets. It chooses the font by an integer
 * style attribute read from the layout, which defaults to 2. The font is applied once, in the
 * constructor.
 */
package com.ixtatia.dashcamng.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixtatia.dashcamng.android.ThemeAttrs;

public class DaimlerTextView extends AppCompatTextView {

    private int fontStyle = 2;

    @SuppressLint("CustomViewStyleable")
    public DaimlerTextView (Context context, AttributeSet attrs) {
        super(context, attrs);

        // The style is read from index 0 of ThemeAttrs.attrs. The TypedArray is recycled right
        // after, so it must not be used later.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ThemeAttrs.attrs);
        fontStyle = typedArray.getInteger(0, 2);
        typedArray.recycle();

        applyFont();
    }

    private void applyFont() {
        // In the layout editor the asset font is not loaded, and the default typeface stays.
        if (!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), getFontPath());
            setTypeface(tf);
        }
    }

    private String getFontPath() {
        String fontPath;
        // Styles 0 and 3 have their own font files. Style 2 and any other value fall back to the
        // same default file.
        switch (fontStyle) {
            case 0:
                fontPath = "fonts/C063006T.TTF";
                break;
            case 3:
                fontPath = "fonts/MBCorpoATitleCond-Regular-Web.ttf";
                break;
            case 2:
            default:
                fontPath = "fonts/C063003T.TTF";
        }
        return fontPath;
    }
}
