/*
 * Moves a drawing view's center on each axis from one position to another, in step with elapsed
 * time. On every frame each value is resolved to pixels, either as is or multiplied by the view's
 * or the drawer's size, and then interpolated linearly by the fraction of the duration that has
 * passed. The setters configure the axes and must be called before updateGraphics runs. Values
 * left at INVALID_VALUE turn an axis off.
 */
package com.symerel.photomoviecreator_core.engine.animation;

import com.symerel.photomoviecreator_core.engine.Drawer;

/*
 * Moves the drawing view: the values give the position of its center on one
 * axis, in pixels (ABSOLUTE) or as a part of the view size (RELATIVE_TO_SELF)
 * or of the drawer size (RELATIVE_TO_PARENT). An axis without values is not
 * touched.
 */
public class TranslateAnimation extends Animation {

	/**
	 * With no from value the axis is skipped. With a from value but no to value the axis stays at
	 * its from position.
	 */
	private float mFromXValue = INVALID_VALUE;
	private float mToXValue = INVALID_VALUE;
	private float mFromYValue = INVALID_VALUE;
	private float mToYValue = INVALID_VALUE;
	private int mFromXType = ABSOLUTE;
	private int mToXType = ABSOLUTE;
	private int mFromYType = ABSOLUTE;
	private int mToYType = ABSOLUTE;

	public void setFromXValue(float value, int type) {
		mFromXValue = value;
		mFromXType = type;
	}

	public void setToXValue(float value, int type) {
		mToXValue = value;
		mToXType = type;
	}

	public float getToXValue() {
		return mToXValue;
	}

	public void setFromYValue(float value, int type) {
		mFromYValue = value;
		mFromYType = type;
	}

	public void setToYValue(float value, int type) {
		mToYValue = value;
		mToYType = type;
	}

	public float getToYValue() {
		return mToYValue;
	}

	@Override
	public void updateGraphics(Drawer panel, long currentOffset) {
		// The fraction is currentOffset / mDuration, for example 250 / 1000 = 0.25, and it is 1
		// once the offset reaches the duration. With mDuration 0 the division is never reached.
		// mFinish is set only when the offset is strictly past the duration, so the frame at
		// exactly the duration is drawn before the animation finishes.
		float fraction = 1;
		if (currentOffset < mDuration) {
			fraction = (float) currentOffset / (float) mDuration;
		}
		if (currentOffset > mDuration) {
			mFinish = true;
		}

		if (mFromXValue != INVALID_VALUE) {
			// Sizes are resolved on every frame, so a change in the view's or the drawer's size is
			// followed.
			float from = resolve(mFromXValue, mFromXType, mDrawingView.getWidth(), panel.getWidth());
			float to = (mToXValue == INVALID_VALUE) ? from
					: resolve(mToXValue, mToXType, mDrawingView.getWidth(), panel.getWidth());
			// For example, a from value of 0.5 RELATIVE_TO_PARENT on an 800-wide drawer gives 400,
			// and a to value of 100 ABSOLUTE gives 100. At fraction 0.25 the x position is 400 +
			// (100 - 400) * 0.25 = 325.
			mCoordinates.setX(from + (to - from) * fraction, CENTER);
		}
		if (mFromYValue != INVALID_VALUE) {
			float from = resolve(mFromYValue, mFromYType, mDrawingView.getHeight(), panel.getHeight());
			float to = (mToYValue == INVALID_VALUE) ? from
					: resolve(mToYValue, mToYType, mDrawingView.getHeight(), panel.getHeight());
			mCoordinates.setY(from + (to - from) * fraction, CENTER);
		}
	}

	/**
	 * Any type other than the two relative ones is taken as pixels.
	 */
	private float resolve(float value, int type, int size, int parentSize) {
		if (type == RELATIVE_TO_SELF) {
			return value * size;
		} else if (type == RELATIVE_TO_PARENT) {
			return value * parentSize;
		}
		return value;
	}
}
