/*
 * Applies one fixed typeface to text. The font is loaded from the app's assets once, in the
 * constructor, and set on the paint both when text is measured and when it is drawn, so measured
 * widths and line heights match the glyphs drawn.
 */
package app.html;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text with a typeface from the assets' fonts/ folder.
 */
public final class CustomTypefaceSpan extends MetricAffectingSpan {
	private final Typeface typeface;

	/**
	 * The name is a file under fonts/, so "a.ttf" loads "fonts/a.ttf".
	 */
	public CustomTypefaceSpan(Context context, String name) {
		this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(typeface);
	}
}
