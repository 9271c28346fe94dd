/*
 * Hard-cache entry that pairs a list position with its bitmap, which may be null.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.graphics.Bitmap;

public class BitmapValue {
	public int pos;
	public Bitmap bitmap = null;
}
