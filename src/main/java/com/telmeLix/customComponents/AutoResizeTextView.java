/*
 * Fits the text to the view's box at layout time. The constructor remembers the layout's text size
 * as the upper bound, and every text change requests a new layout. onLayout then measures the text
 * with a StaticLayout at falling pixel sizes until both its height and its line count fit, and
 * applies that size.
 */
package com.telmeLix.customComponents;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the size set in the layout down to a minimum, until it
 * fits inside the view.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Lower bound in sp; it is converted to pixels on every layout, so it follows the user's font
     * scale.
     */
    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * Upper bound in pixels, read after the super constructor has applied the layout's textSize.
     */
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The new text starts again from the full size at the next layout.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Compound padding covers the padding plus any compound drawables, so the text is fitted
        // to the space actually left for it.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // An unmeasured view or empty text leaves the current size as it is.
        if (width <= 0 || height <= 0 || getText().length() == 0) {
            return;
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // A copy of the paint, so trial sizes never change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            if (layout.getHeight() <= height && layout.getLineCount() <= getMaxLines()) {
                break;
            }
            // One pixel per try. With a maximum of 48px and a minimum of 8sp at density 2 (16px),
            // the sizes tried are 48, 47 and so on down to 17. A step can fall below a fractional
            // minimum, which the clamp below lifts back. A maximum already at or under the minimum
            // skips the loop, so the minimum is used.
            size -= 1;
        }
        // TextView ignores a size equal to the current one, so this does not lay out again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
    }
}
