/*
 * Fades the paint alpha linearly from a start value to an end value over the animation's duration;
 * at the end it holds the end value and marks itself finished.
 */
package com.symerel.photomoviecreator_core.engine.animation;

import com.symerel.photomoviecreator_core.engine.Drawer;

public class FadeAnimation extends Animation {
	// alpha values, 0 to 255
	private int mFromAlpha;
	private int mToAlpha;

	/*
	 * Set from alpha
	 */
	public void setFromAlpha(float valueProperty) {
		// Values up to 1 are treated as fractions, e.g. 0.5 gives 127; larger values are used as 0
		// to 255 alpha directly.
		mFromAlpha = (int) (valueProperty <= 1 ? valueProperty * 255
				: valueProperty);
	}

	public int getFromAlpha() {
		return mFromAlpha;
	}

	/*
	 * Set to alpha
	 */
	public void setToAlpha(float valueProperty) {
		// Inputs above 1 are capped at 1, so any value over 1, such as 200, gives 255.
		mToAlpha = (int) ((valueProperty > 1 ? 1 : valueProperty) * 255);
	}

	public int getToAlpha() {
		return mToAlpha;
	}

	@Override
	public void updateGraphics(Drawer panel, long currentOffset) {
		if (mDuration != 0) {
			// Integer arithmetic truncates, e.g. from 0 to 255 with duration 1000 and offset 500
			// gives 127; a zero duration skips the update.
			int alpha = (int) (mFromAlpha + (mToAlpha - mFromAlpha)
					* currentOffset / mDuration);
			if (currentOffset > mDuration) {
				alpha = mToAlpha;
				mFinish = true;
			}
			mPaint.setAlpha(alpha);
		}

	}

}
