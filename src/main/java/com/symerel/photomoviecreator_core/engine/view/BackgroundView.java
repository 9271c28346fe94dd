/*
 * Fills the drawer's whole area with one colour and ignores the coordinates it is given. The
 * colour's alpha is scaled by the alpha of the paint passed in, so fading that paint fades the
 * background too.
 */
package com.symerel.photomoviecreator_core.engine.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.animation.Animation;

/*
 * The background of the movie: fills the whole frame with its colour.
 */
public class BackgroundView extends DrawingView {
	private Paint mFillPaint = new Paint();
	private int mColor = Color.BLACK;

	public void setColor(int color) {
		mColor = color;
	}

	@Override
	public boolean hasContent() {
		return true;
	}

	@Override
	public int getWidth() {
		// The view reports no size, because draw takes the fill rectangle from the drawer.
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public void draw(Canvas canvas, Animation.Coordinates coordinates,
			Paint paint, Drawer panel) {
		mFillPaint.setColor(mColor);
		// For example, colour alpha 255 with paint alpha 128 gives 255 * 128 / 255 = 128. The
		// integer division truncates.
		mFillPaint.setAlpha(Color.alpha(mColor) * paint.getAlpha() / 255);
		canvas.drawRect(0, 0, panel.getWidth(), panel.getHeight(), mFillPaint);
	}
}
