package com.symerel.photomoviecreator_core.engine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.animation.Animation;

/*
 * A photo (or fixed material) of the movie. The Decoder gives it a bitmap that
 * is already scaled to the drawer size.
 */
public class PhotoView extends DrawingView {

	public PhotoView(Bitmap bitmap) {
		mContent = bitmap;
	}

	@Override
	public boolean hasContent() {
		Bitmap bitmap = (Bitmap) mContent;
		return bitmap != null && !bitmap.isRecycled();
	}

	/*
	 * The bitmap belongs to the Decoder's cache (and may be shared with other
	 * photos), which recycles it, so only the reference is dropped.
	 */
	@Override
	public void recycle() {
		mContent = null;
	}

	@Override
	public int getWidth() {
		Bitmap bitmap = (Bitmap) mContent;
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		Bitmap bitmap = (Bitmap) mContent;
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	@Override
	public void draw(Canvas canvas, Animation.Coordinates coordinates,
			Paint paint, Drawer panel) {
		Bitmap bitmap = (Bitmap) mContent;
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, coordinates.getX() - bitmap.getWidth() / 2.0f,
				coordinates.getY() - bitmap.getHeight() / 2.0f, paint);
	}
}
