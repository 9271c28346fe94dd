/*
 * Groups child animations so they run as one timeline on a shared view: add links each child to
 * the set's coordinates, paint and view, and gives rotate and scale children the set's shared
 * rotate or scale matrix. On each frame updateGraphics starts children whose start offset has
 * passed, advances them with offsets relative to their own start, and rebuilds the set's matrix as
 * rotation followed by scale. The set's duration grows to the latest end of any child added.
 */
package com.symerel.photomoviecreator_core.engine.animation;

import android.graphics.Matrix;

import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.view.DrawingView;

import java.util.ArrayList;

/*
 * A set of animations is a list of animation 
 *  
 */
public class AnimationSet extends Animation {
	private ArrayList<Animation> mAnimations = new ArrayList<Animation>();
	private Matrix mRotateMatrix = new Matrix();
	private Matrix mScaleMatrix = new Matrix();

	@Override
	public void setDrawingView(DrawingView drawingView) {
		super.setDrawingView(drawingView);
		for (int i = 0; i < mAnimations.size(); i++) {
			mAnimations.get(i).setDrawingView(drawingView);
		}
	}

	public ArrayList<Animation> getAnimations() {
		return mAnimations;
	}

	public void setAnimations(ArrayList<Animation> animations) {
		mAnimations = animations;
	}

	/**
	 * Extends the set's duration to the child's end, e.g. start 500 and duration 1000 give at
	 * least 1500; a child whose type is neither rotate nor scale keeps its own matrix, which is
	 * not composed into the set's matrix.
	 */
	public void add(Animation anim) {
		mAnimations.add(anim);
		if ((anim.getOffsetStart() + anim.getDuration()) > mDuration) {
			mDuration = anim.getOffsetStart() + anim.getDuration();
		}
		anim.mCoordinates = mCoordinates;
		if (anim.mType == ROTATE_TYPE) {
			anim.setMatrix(mRotateMatrix);
		} else if (anim.mType == SCALE_TYPE) {
			anim.setMatrix(mScaleMatrix);
		}
		anim.mDrawingView = mDrawingView;
		anim.mPaint = mPaint;

	}

	/**
	 * Past the duration the set is marked finished, but children are still advanced on this call.
	 */
	@Override
	public void updateGraphics(Drawer panel, long currentOffset) {
		if (currentOffset > mDuration) {
			mFinish = true;
			mIsReadyStart = false;
		}

		if (mDrawingView.hasContent()) {
			for (int i = 0; i < mAnimations.size(); i++) {
				Animation anim = mAnimations.get(i);
				checkStartAnimation(currentOffset, anim);
				if (anim.isRunning()) {
					if (!anim.mFinish) {
						mAnimations.get(i).updateGraphics(panel,
								currentOffset - anim.getOffsetStart());
					} else {
						anim.setRunning(false);
					}
				}
			}
			mMatrix.reset();
			mMatrix.postConcat(mRotateMatrix);
			mMatrix.postConcat(mScaleMatrix);
		}
	}

	/**
	 * Starts a child once its start offset has been reached, unless it is already running or
	 * finished.
	 */
	public void checkStartAnimation(long currentOffset, Animation anim) {
		if (!anim.mFinish && !anim.isRunning()
				&& anim.getOffsetStart() <= currentOffset) {
			anim.setRunning(true);
		}
	}

	@Override
	public void reset() {
		super.reset();
		mRotateMatrix.reset();
		mScaleMatrix.reset();
		for (int i = 0; i < mAnimations.size(); i++) {
			mAnimations.get(i).reset();
		}
	}

	/**
	 * Seeks only children that start before the target offset, passing the offset relative to each
	 * child's start; the others keep their current state.
	 */
	@Override
	public void seekToTimeOffset(long timeOffset, Drawer panel) {
		if (timeOffset >= 0 && timeOffset < mDuration) {
			mIsRunning = true;
			mIsReadyStart = true;
			for (int i = 0; i < mAnimations.size(); i++) {
				Animation anim = mAnimations.get(i);
				if (anim.getOffsetStart() < timeOffset) {
					anim.seekToTimeOffset(timeOffset - anim.getOffsetStart(),
							panel);
				}

			}
			mMatrix.reset();
			mMatrix.postConcat(mRotateMatrix);
			mMatrix.postConcat(mScaleMatrix);
		} else {
			mFinish = true;
		}
	}

	public Animation getLastAnimation() {
		if (mAnimations == null || mAnimations.size() == 0) {
			return null;
		}
		return mAnimations.get(mAnimations.size() - 1);
	}

	public int getNumberChild() {
		if (mAnimations == null) {
			return 0;
		}
		return mAnimations.size();
	}
}
