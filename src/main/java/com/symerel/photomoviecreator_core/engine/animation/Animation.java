/*
 * Base class for timed effects on a shared DrawingView: each subclass turns an offset within its
 * own duration into paint or matrix changes in updateGraphics, and draw then renders the view
 * through that matrix and paint. Flags for running, ready-to-start and finished record where the
 * animation stands, and reset and seekToTimeOffset move it between those states. The inner
 * Coordinates class keeps the view's center point and remembers the first value set so that reset
 * can return to it.
 */
package com.symerel.photomoviecreator_core.engine.animation;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.view.DrawingView;

public abstract class Animation {
	public static final int ABSOLUTE = 0;
	public static final int RELATIVE_TO_SELF = 1;
	public static final int RELATIVE_TO_PARENT = 2;

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int CENTER = 2;
	public static final int LEFT = 3;
	public static final int RIGHT = 4;
	/**
	 * Marks an original coordinate that has not been recorded yet.
	 */
	protected static final float INVALID_VALUE = -2147483648;

	public static int ROTATE_TYPE = 1;
	public static int SCALE_TYPE = 2;
	public static int DEFAULT_TYPE = 0;
	protected DrawingView mDrawingView;
	protected long mReadyStart;

	private String mID;
	private String mTrackID;

	public String getID() {
		return mID;
	}

	public void setID(String iD) {
		mID = iD;
	}

	public String getTrackID() {
		return mTrackID;
	}

	public void setTrackID(String trackID) {
		mTrackID = trackID;
	}

	public long getReadyStart() {
		return mReadyStart;
	}

	public void setReadyStart(long readyStart) {
		this.mReadyStart = readyStart;
	}

	protected long mDuration = 0;
	protected boolean mIsRunning = false;
	protected boolean mIsReadyStart = false;

	public void setDrawingView(DrawingView drawingView) {
		this.mDrawingView = drawingView;
	}

	public boolean isIsBackGround() {
		return mIsBackGround;
	}

	private String mFixMaterial = null;
	protected boolean mIsBackGround = false;

	public void setIsBackGround(boolean isBackGround) {
		this.mIsBackGround = isBackGround;
	}

	public DrawingView getDrawingView() {
		return mDrawingView;
	}

	public boolean isFinish() {
		return mFinish;
	}

	public void setFinish(boolean finish) {
		this.mFinish = finish;
	}

	private String mNote = null;
	protected long mOffsetStart = 0;
	protected boolean mFinish = false;
	protected Coordinates mCoordinates = new Coordinates();
	protected android.graphics.Paint mPaint = new android.graphics.Paint();
	protected android.graphics.Matrix mMatrix = new android.graphics.Matrix();
	protected int mType = DEFAULT_TYPE;

	public void setDuration(long valueProperty) {
		this.mDuration = valueProperty;
	}

	public long getDuration() {
		return mDuration;
	}

	public Coordinates getCoordinates() {
		return mCoordinates;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public void setMatrix(Matrix matrix) {
		this.mMatrix = matrix;
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	public void setRunning(boolean isRunning) {
		this.mIsRunning = isRunning;
	}

	public void setOffsetStart(long duration) {
		mOffsetStart = duration;
	}

	public long getOffsetStart() {
		return mOffsetStart;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		mNote = note;
	}

	public String getFixMaterial() {
		return mFixMaterial;
	}

	public void setFixMaterial(String fixMaterial) {
		this.mFixMaterial = fixMaterial;
	}

	public abstract void updateGraphics(Drawer panel, long currentOffset);

	/**
	 * Replaces the canvas matrix with this animation's matrix only between save and restore, so
	 * later drawing on the canvas is not affected; nothing is drawn while the view has no content.
	 */
	public final void draw(Canvas canvas, Drawer panel) {
		if (mDrawingView.hasContent()) {
			canvas.save();
			canvas.setMatrix(mMatrix);
			mDrawingView.draw(canvas, mCoordinates, mPaint, panel);
			canvas.restore();
		}
	}

	/**
	 * Clears all state flags and moves the coordinates back to the first values passed to setX and
	 * setY.
	 */
	public void reset() {
		mFinish = false;
		mIsRunning = false;
		mIsReadyStart = false;
		mCoordinates.mX = mCoordinates.mOriginalX;
		mCoordinates.mY = mCoordinates.mOriginalY;
	}

	public void recycle() {
		if (mDrawingView!= null) {
			mDrawingView.recycle();
		}
	}

	/**
	 * Offsets inside [0, duration) mark the animation running and ready; any other offset,
	 * including one equal to the duration, marks it finished.
	 */
	public void seekToTimeOffset(long timeOffset, Drawer panel) {
		if (timeOffset >= 0 && timeOffset < mDuration) {
			mIsRunning = true;
			mIsReadyStart = true;
		} else {
			mFinish = true;
		}
	}

	public void setIsReadySart(boolean isReady) {
		this.mIsReadyStart = isReady;
	}

	public boolean isReadyStart() {
		return mIsReadyStart;
	}

	public boolean hasContent() {
		return mDrawingView.hasContent();
	}

	public void setContent(Object content) {
		mDrawingView.setContent(content);
	}

	public Object getContent() {
		return mDrawingView.getContent();
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	/*
	 * Center position of the drawing view; the align argument tells which
	 * edge the given value refers to.
	 */
	public class Coordinates {
		/**
		 * mDrawingView must be set before setX or setY, because alignment reads its width and
		 * height.
		 */
		private float mX = 0, mY = 0;
		private float mOriginalX = INVALID_VALUE;
		private float mOriginalY = INVALID_VALUE;

		public float getX() {
			return mX;
		}

		/**
		 * Converts an edge position to a center, e.g. x 10 with LEFT on a view 200 wide gives 110;
		 * the first value set becomes the original that reset returns to.
		 */
		public void setX(float x, int align) {
			mX = x;
			if (align == LEFT) {
				mX += mDrawingView.getWidth() / 2.0f;
			} else if (align == RIGHT) {
				mX -= mDrawingView.getWidth() / 2.0f;
			}
			if (mOriginalX == INVALID_VALUE) {
				mOriginalX = mX;
			}
		}

		public float getY() {
			return mY;
		}

		/**
		 * Converts a top or bottom edge to a center in the same way as setX.
		 */
		public void setY(float y, int align) {
			mY = y;
			if (align == TOP) {
				mY += mDrawingView.getHeight() / 2.0f;
			} else if (align == BOTTOM) {
				mY -= mDrawingView.getHeight() / 2.0f;
			}
			if (mOriginalY == INVALID_VALUE) {
				mOriginalY = mY;
			}

		}
	}
}
