/*
 * After every layout, fits the text on one line. It shrinks the paint's size, starting from the
 * size read at construction, until the measured text fits the inner width or MIN_TEXT_SIZE pixels
 * is reached.
 */
package com.solnono.android.mobmon.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view that shrinks its text size, down to a minimum, until the text fits on one line of
 * its width.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE = 8;
	private float mMaxTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
	}

	private void resizeText(int width) {
		if (width <= 0 || getText().length() == 0)
			return;
		float size = mMaxTextSize;
		getPaint().setTextSize(size);
		// Trial sizes are set on the paint only, in 1 px steps. With a start of 30 px and text
		// that first fits at 27 px, the loop runs three times. At 8 px the loop stops even if the
		// text still overflows.
		while (size > MIN_TEXT_SIZE && getPaint().measureText(getText().toString()) > width) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		// Uses pixels, the same unit getTextSize returned for mMaxTextSize.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
