/*
 * Scales the view uniformly around its center coordinates, going linearly from a start factor to
 * an end factor over the animation's duration. Both factors default to 1, so an animation with
 * unset factors leaves the size unchanged.
 */
package com.symerel.photomoviecreator_core.engine.animation;

import com.symerel.photomoviecreator_core.engine.Drawer;

public class ScaleAnimation extends Animation {

	public ScaleAnimation() {
		super();
		mType = SCALE_TYPE;
	}

	private float mFromScale = 1;
	private float mToScale = 1;

	public void setFromScale(float valueProperty) {
		mFromScale = valueProperty;
	}

	public float getFromScale() {
		return mFromScale;
	}

	public void setToScale(float valueProperty) {
		mToScale = valueProperty;
	}

	public float getToScale() {
		return mToScale;
	}

	@Override
	public void updateGraphics(Drawer panel, long currentOffset) {
		// E.g. from 1 to 2 with duration 1000 and offset 250 gives 1.25; past the duration the end
		// scale is held and the animation is marked finished.
		float scale = mFromScale + (currentOffset * (mToScale - mFromScale))
				/ mDuration;
		if (currentOffset > mDuration) {
			scale = mToScale;
			mFinish = true;
		}
		mMatrix.setScale(scale, scale, mCoordinates.getX(), mCoordinates.getY());
	}
}
