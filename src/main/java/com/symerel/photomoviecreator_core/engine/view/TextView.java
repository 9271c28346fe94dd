/*
 * Draws a string of the movie with its own anti-aliased paint, which the setters change before
 * drawing. Width and height come from that paint, and draw mixes the colour's own alpha with the
 * fade alpha of the paint the Drawer passes in.
 */
package com.symerel.photomoviecreator_core.engine.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.animation.Animation;

/*
 * A text of the movie (title or caption). The x coordinate is the anchor of
 * the alignment, the y coordinate is the top of the text line, whose height is
 * the text size.
 */
public class TextView extends DrawingView {
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mColor = Color.WHITE;

	public TextView(String text) {
		mContent = text;
		mTextPaint.setTextSize(PhotoMovieApplication.getDefaultMovieFontSize());
	}

	@Override
	public boolean hasContent() {
		return !TextUtils.isEmpty((String) mContent);
	}

	public void setFamily(String family) {
		mTextPaint.setTypeface(Typeface.create(family, Typeface.NORMAL));
	}

	public void setSize(int size) {
		mTextPaint.setTextSize(size);
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setAlign(Paint.Align align) {
		mTextPaint.setTextAlign(align);
	}

	@Override
	public int getWidth() {
		String text = (String) mContent;
		return text == null ? 0 : (int) mTextPaint.measureText(text);
	}

	@Override
	public int getHeight() {
		return (int) mTextPaint.getTextSize();
	}

	@Override
	public void draw(Canvas canvas, Animation.Coordinates coordinates,
			Paint paint, Drawer panel) {
		String text = (String) mContent;
		if (TextUtils.isEmpty(text)) {
			return;
		}
		mTextPaint.setColor(mColor);
		// setColor above also resets the alpha, so it must come first. The two alphas multiply in
		// integer maths: colour alpha 128 and fade alpha 128 give 128*128/255 = 64.
		mTextPaint.setAlpha(Color.alpha(mColor) * paint.getAlpha() / 255);
		// drawText wants the baseline, so the top y moves down by the text size less the descent.
		canvas.drawText(text, coordinates.getX(),
				coordinates.getY() + mTextPaint.getTextSize() - mTextPaint.descent(), mTextPaint);
	}
}
