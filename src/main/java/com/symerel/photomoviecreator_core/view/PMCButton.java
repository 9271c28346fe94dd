/*
 * A button whose text size is chosen in pixels so the label fits inside the button's padded width.
 * The size starts from the styled textSize, or 15 scaled by the application density when none is
 * set, and drops one pixel at a time while the measured text is still too wide. The fit runs after
 * every layout and every text change, and the constructor applies an equal density-scaled padding
 * of 5 on all four sides.
 */
package com.symerel.photomoviecreator_core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;

/**
 * Custom button that shrinks its text from the default size until it fits the button width
 */
public class PMCButton extends Button
{
	private final int mDefaultTextSize;

	private static final int DEFAULT_TEXT_SIZE = 15;
	private static final int BUTTON_PADDING = 5;
	
	public PMCButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray arr = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize });
		final int defaultSize = (int) (DEFAULT_TEXT_SIZE * PhotoMovieApplication.getDensity());
		// Index 0 is the only attribute requested, textSize; when the layout sets none, the
		// density-scaled default is used.
		mDefaultTextSize = arr.getDimensionPixelSize(0, defaultSize);
		
		final int padding = (int) (BUTTON_PADDING * PhotoMovieApplication.getDensity());
		
		setPadding(padding, padding, padding, padding);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		fontFit(getText());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		fontFit(text);
	}

	private void fontFit(CharSequence text)
	{
		// Before the first layout the width is 0, so fitting is skipped here and done later from
		// onLayout.
		if (TextUtils.isEmpty(text) || getWidth() <= 0)
		{
			return;
		}

		Paint p = new Paint();
		float fontSize = mDefaultTextSize;
		p.setTextSize(fontSize);

		float textSize = p.measureText(text.toString());
		
		// Leave some padding for the Button
		int totalWidth = getWidth() - getPaddingLeft() - getPaddingRight();

		// Shrinking continues while the text is as wide as the space or wider, and stops at 1. For
		// example, with 100 px of space and a 30 px font whose text measures 120 px, the size
		// drops until the measurement falls below 100.
		while (totalWidth <= textSize && fontSize > 1)
		{
			--fontSize;
			p.setTextSize(fontSize);
			textSize = p.measureText(text.toString());
		}
		
		setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}
}
