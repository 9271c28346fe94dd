/*
 * Rotates the view linearly between two angles over the animation's duration, around a pivot given
 * as fractions of the view's width and height. The rotation is written into the animation's
 * matrix, which an AnimationSet shares among all of its rotate children.
 */
package com.symerel.photomoviecreator_core.engine.animation;

import com.symerel.photomoviecreator_core.engine.Drawer;

public class RotateAnimation extends Animation {

	public RotateAnimation() {
		super();
		mType = ROTATE_TYPE;
	}

	private float mFromDegress;
	private float mToDegrees;
	private float mAnchorX = 0.5f;
	private float mAnchorY = 0.5f;

	public float getToDegrees() {
		return mToDegrees;
	}

	public void setToDegrees(float valueProperty) {
		mToDegrees = valueProperty;
	}

	public void setFromDegrees(float valueProperty) {
		mFromDegress = valueProperty;
	}

	public float getFromDegrees() {
		return mFromDegress;
	}

	public float getAnchorX() {
		return mAnchorX;
	}

	public void setAnchorX(float valueProperty) {
		mAnchorX = valueProperty;
	}

	public float getAnchorY() {
		return mAnchorY;
	}

	public void setAnchorY(float valueProperty) {
		mAnchorY = valueProperty;
	}

	@Override
	public void updateGraphics(Drawer panel, long currentOffset) {

		// Linear interpolation in float; past the duration the angle is held at the end value and
		// the animation is marked finished.
		float degree = mFromDegress
				+ (mToDegrees - mFromDegress)
				* ((float) currentOffset / (float) mDuration);
		if (currentOffset > mDuration) {
			degree = mToDegrees;
			mFinish = true;
		}

		// Converts the fractional anchor to a point from the view's center coordinates, e.g.
		// anchor 0.5 on a view 200 wide centered at 300 gives 300.
		float anchorX = mAnchorX * mDrawingView.getWidth()
				+ mCoordinates.getX() - mDrawingView.getWidth() / 2.0f;
		float anchorY = mAnchorY * mDrawingView.getHeight()
				+ mCoordinates.getY() - mDrawingView.getHeight() / 2.0f;
		mMatrix.setRotate(degree, anchorX, anchorY);

	}

}
