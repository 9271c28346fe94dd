package com.symerel.photomoviecreator_core.engine.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.animation.Animation;

/*
 * An item of the movie (photo, text or background) that the Drawer draws on
 * the frame's canvas where and how its animations say.
 */
public abstract class DrawingView {
	// Set by the Decoder thread, read by the drawer thread
	protected volatile Object mContent;

	public void setContent(Object content) {
		mContent = content;
	}

	public Object getContent() {
		return mContent;
	}

	public boolean hasContent() {
		return mContent != null;
	}

	/*
	 * Releases what can be supplied again. Texts and colours are never
	 * supplied again, so by default nothing is released.
	 */
	public void recycle() {
	}

	/*
	 * Width of the content in pixels
	 */
	public abstract int getWidth();

	/*
	 * Height of the content in pixels
	 */
	public abstract int getHeight();

	/*
	 * Draws the content on the canvas (whose matrix is already set) with its
	 * center at the coordinates; the paint carries the alpha of the fades.
	 */
	public abstract void draw(Canvas canvas, Animation.Coordinates coordinates,
			Paint paint, Drawer panel);
}
