/*
 * Runs a background thread that loads the image for each slideshow animation and hands it to that
 * animation. Each pass, it finds the first animation that is ready, unfinished and without
 * content. It then loads either the user photo from disk or a fixed material from the app assets,
 * scales it to the output resolution and stores it in a small cache before setting it as the
 * animation's content. The animation, path, photo-index and status lists come from the caller and
 * are shared with it. setItem must supply the photo data before photos are decoded; setPause
 * blocks the loop, and setStop ends it.
 */
package com.symerel.photomoviecreator_core.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.DatabaseMoviePhotoData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({ "deprecation", "static-access" })
public class Decoder extends Thread {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String TAG = "Decoder";
	// Upper bound on cached bitmaps; once it is reached, cacheBitmap must evict one entry before a
	// new bitmap can be stored.
	private static int MAX_SIZE_OF_CACHE = 9;

	private int mResolutionX;
	private int mResolutionY;
	private Context mContext;
	private ArrayList<Animation> mAnims = null;
	private ArrayList<String> mLocalPaths;
	// One entry per animation position, giving the photo index into mStatus and mLocalPaths; the
	// value -3 marks a fixed-material position, and other negative values are skipped.
	private ArrayList<Integer> mPhotosIndex;
	private DatabaseMoviePhotoData mPhotos;
	// Per-photo flag; a photo is decoded only while its flag is true.
	private ArrayList<Boolean> mStatus;
	// Reused for every photo decode; only inSampleSize is changed between decodes.
	private BitmapFactory.Options mOptions = new BitmapFactory.Options();
	private boolean mIsStop = false;
	private boolean mIsPause = false;
	private boolean mIsInitDefaultBitmap = false;
	// Cache keyed by animation position as text for photos, or by asset file name for fixed
	// materials, so one material is shared by every position that uses it.
	private HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	private Bitmap mDefaultBitmap = null;
	// Set when a fixed material could not be cached; the photo branch of run reacts to it by
	// freeing an unused bitmap.
	private boolean mIsOutOffCache = false;
	private EngineListener mCommunicator;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Decoder(Context context, ArrayList<Animation> anims,
			ArrayList<String> localPaths, ArrayList<Integer> photosIndex,
			ArrayList<Boolean> status, int resolutionX, int resolutionY,
			EngineListener communicator) {
		mContext = context;
		mAnims = anims;
		mLocalPaths = localPaths;
		mPhotosIndex = photosIndex;
		mStatus = status;
		mResolutionX = resolutionX;
		mResolutionY = resolutionY;

		// The placeholder keeps its aspect ratio and fills the output width; with a 1280 output
		// width and a 640x480 resource, the rate is 2.0 and the result is 1280x960.
		mDefaultBitmap = ImageUtils.getBitmapFromResource(
				mContext.getResources(), R.drawable.noimage);
		if (mDefaultBitmap != null) {
			int bitmapWidth = mDefaultBitmap.getWidth();
			int bitmapHeigh = mDefaultBitmap.getHeight();
			float scaleRate = (float) mResolutionX / (float) bitmapWidth;
			mDefaultBitmap = Bitmap.createScaledBitmap(mDefaultBitmap, mResolutionX,
					(int) ((float)bitmapHeigh * scaleRate), true);
		}
		mCommunicator = communicator;
	}

	@Override
	public void run() {

		// With no animations or statuses there is nothing to decode, so the thread marks itself
		// stopped and ends at once.
		if (mAnims == null || mAnims.size() == 0 || mStatus == null
				|| mStatus.size() == 0) {
			mIsStop = true;
			return;
		}

		while (!mIsStop) {

			// Blocks here while paused until setPause(false) calls notify; an interrupt is only
			// logged, and the loop then continues.
			synchronized (this) {
				try {
					if (mIsPause) {
						wait();
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			int i = findPositionToDecode();

			// Checked again after the search so that a stop requested meanwhile ends the thread
			// before any list is read.
			if (mIsStop)
				return;

			if (i >= 0) {
				Bitmap bitmap = null;
				
				Animation anim = mAnims.get(i);
				if (TextUtils.isEmpty(anim.getFixMaterial())) {
					if (mPhotosIndex == null || mPhotosIndex.size() == 0) {
						// Leaves the loop, which ends the thread, since a photo position cannot be
						// resolved without the index list.
						break;
					}
					int index = mPhotosIndex.get(i);
					if (index >= 0 && index < mStatus.size()
							&& mStatus.get(index) == true) {

						// An empty path clears the photo's status flag, so that photo is not tried
						// again and gets the placeholder this time.
						if (index < mLocalPaths.size()
								&& TextUtils.isEmpty(mLocalPaths.get(index))) {
							mStatus.set(index, false);
							bitmap = mDefaultBitmap;
						} else if (index < mLocalPaths.size()
								&& !CommonUtils.isValidLocalPath(mLocalPaths
										.get(index))) {
							bitmap = mDefaultBitmap;
							mStatus.set(index, true);
						} else {
							// The cache key is the animation position, not the photo index, so one
							// photo used at two positions is decoded twice.
							String key = String.valueOf(i);
							if (mBitmaps != null && mBitmaps.containsKey(key)) {
								bitmap = mBitmaps.get(key);
							} else if (index < mLocalPaths.size()) {
								bitmap = createBitmapToPlay(
										mLocalPaths.get(index), i, index, key);
								if (mIsOutOffCache) {
									recycleBitmapsNotUsed();
									mIsOutOffCache = false;
								}
							}
						}
						// A finished animation gets no content, even if a bitmap was just decoded
						// and cached for it.
						if (!anim.isFinish()) {
							// Set default bitmap if the photo is not ready
							if (bitmap == null && anim.isRunning()) {
								bitmap = mDefaultBitmap;
							}
							if (bitmap != null) {
								anim.setContent(bitmap);
							}
						}
					}
				} else {
					CommonUtils.logInfo(TAG, "This is fix material");
					String fileName = anim.getFixMaterial();
					if (mBitmaps.containsKey(fileName)) {
						bitmap = mBitmaps.get(fileName);
					} else {
						// Uses the file name as the cache key, matching the lookup above.
						bitmap = createFixmaterial(fileName, i, fileName);
					}
					if (!anim.isFinish()) {
						if (bitmap == null) {
							bitmap = mDefaultBitmap;
						}
						anim.setContent(bitmap);
					}
				}
			}
		}
	}

	// Decodes an asset from the FixMaterial folder and stretches it to exactly the output
	// resolution without keeping its aspect ratio. If the cache refuses it, the bitmap is
	// recycled, the out-of-cache flag is set and null is returned, so run falls back to the
	// placeholder.
	private Bitmap createFixmaterial(String fileName, int position, String key) {
		Bitmap bitmap = null;
		if (mIsStop)
			return null;
		try {
			InputStream inputStream = mContext.getAssets().open(
					"FixMaterial/" + fileName);
			try {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				// The finally block closes the stream even when decoding throws.
				inputStream.close();
			}
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, mResolutionX,
						mResolutionY, false);
				if (bitmap != null) {
					if (!cacheBitmap(bitmap, position, key)) {
						bitmap.recycle();
						bitmap = null;
						mIsOutOffCache = true;
					}
				}
			}
		} catch (IOException e) {
			CommonUtils.logError(TAG,
					"Error when reading fixed material from application resource");
		} catch (OutOfMemoryError e) {
			// After running out of memory, frees one bitmap that is no longer needed so a later
			// pass can try again.
			recycleBitmapsNotUsed();
			CommonUtils.logError(TAG,
					"Out off memory when decode fixed material");
		}
		return bitmap;
	}

	// Decodes a photo from disk with a sample size computed for a 1024 by 1024 bound, rotates it,
	// scales it to the output size and caches it. A missing file yields the placeholder instead.
	private Bitmap createBitmapToPlay(String localPath, int position,
			int index, String key) {
		Bitmap bitmap = null;

		if (mAnims == null || mIsStop)
			return null;

		File file = new File(localPath);
		if (!file.exists()) {
			bitmap = mDefaultBitmap;
		} else {
			mOptions.inSampleSize = ImageUtils.computeSampleSize(localPath,
					1024, 1024);

			try {
				System.currentTimeMillis();
				bitmap = BitmapFactory.decodeFile(localPath, mOptions);

				int orientationTemp=0;
				// Reads through mPhotos, so setItem must have been called before any photo
				// position is decoded.
				String localPathTemp = mPhotos.getLocalContent(index);
				if (localPathTemp != null && PhotoMovieApplication.mPiCsService != null) {
					orientationTemp = PhotoMovieApplication.mPiCsService
							.getPhotoOrientationByLocalPath(localPathTemp);
				}
				int orientation = mPhotos.getOrientation(index);
				
				// The orientation from the photo service replaces the stored one only when the
				// service reports portrait.
				if(orientationTemp==Constants.ORIENTATION_PORTRAIT)
					orientation=orientationTemp;

				// The orientation value is used directly as the rotation angle in degrees;
				// landscape images are not rotated.
				if (bitmap != null && orientation != Constants.ORIENTATION_LANSCAPE) {
					Matrix mtx = new Matrix();
					mtx.postRotate(orientation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), mtx, true);
				}
				if (bitmap != null) {
					// Portrait photos and photos that are not 4:3 are fitted by whichever side the
					// branch below picks; a 4:3 photo in any other orientation fills the output
					// width.
					if (orientation == Constants.ORIENTATION_PORTRAIT
							|| !ImageUtils.is43Ratio(bitmap.getWidth(),
									bitmap.getHeight())

					) {
						int bitmapWidth = bitmap.getWidth();
						int bitmapHeigh = bitmap.getHeight();
						if (bitmapWidth > bitmapHeigh) {
							if (ImageUtils.is169Ratio(bitmap.getWidth(),
									bitmap.getHeight())) {
								float scaleRate = (float) mResolutionX
										/ (float) bitmapWidth;
								// For 16:9 images the height gets 30 extra pixels; a 1920x1080
								// photo at 1280 output width scales by 0.667 to 720, giving
								// 1280x750.
								bitmap = Bitmap.createScaledBitmap(bitmap,
										mResolutionX, (int) ((float) bitmapHeigh * scaleRate) + 30,
										true);
							} else {
								float scaleRate = (float) mResolutionX
										/ (float) bitmapWidth;
								bitmap = Bitmap.createScaledBitmap(bitmap,
										mResolutionX, (int) ((float) bitmapHeigh * scaleRate),
										true);
							}
						} else if (bitmapWidth > bitmapHeigh) {
							bitmap = Bitmap.createScaledBitmap(bitmap,
									mResolutionY,mResolutionY, true);
						} else {
							// Taller-than-wide images fill the output height; a 1536x2048 photo at
							// 720 output height scales by 0.3516 to 540x720.
							float scaleRate = (float) mResolutionY
									/ (float) bitmapHeigh;
							bitmap = Bitmap.createScaledBitmap(bitmap,
									(int) ((float) bitmapWidth * scaleRate),
									mResolutionY, true);
						}
					} else {
						int bitmapWidth = bitmap.getWidth();
						int bitmapHeigh = bitmap.getHeight();
						float scaleRate = (float) mResolutionX
								/ (float) bitmapWidth;
						bitmap = Bitmap.createScaledBitmap(bitmap, mResolutionX,
								(int) ((float)bitmapHeigh * scaleRate), true);

					}
					// The first photo decoded is copied once and replaces the placeholder resource
					// for all later fallbacks.
					if (!mIsInitDefaultBitmap) {
						mDefaultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888,true);
						mIsInitDefaultBitmap = true;
					}
				}
				cacheBitmap(bitmap, position, key);
				System.gc();
				Runtime.getRuntime().gc();
			} catch (OutOfMemoryError e) {
				CommonUtils.logError(TAG,
						"Out off memory when decode photo");
				recycleBitmapsNotUsed();
			}
		}
		return bitmap;
	}

	// Frees at most one cached bitmap: the first position, in order, whose animation is finished
	// or not ready to start. Photo and fixed-material positions are both checked, and the listener
	// is told before the entry is removed.
	private void recycleBitmapsNotUsed() {
		
		if(mIsStop)
			return;
		
		for (int i = 0; i < mPhotosIndex.size(); i++) {
			int index = mPhotosIndex.get(i);
			if (index >= 0 || index == -3) {
				Animation anim = mAnims.get(i);
				String key = String.valueOf(i);
				if (index == -3)
					key = anim.getFixMaterial();
				if (mIsStop) return;
				if (mBitmaps.containsKey(key) && (anim.isFinish() || !anim.isReadyStart())) {
					Bitmap temBitmap = mBitmaps.get(key);
					if (temBitmap != null) {
						temBitmap.recycle();
					}
					mCommunicator.releaseBitmap(key);
					mBitmaps.remove(key);
					CommonUtils.logDebug(TAG,"[recycleBitmapsNotUsed] release bitmap = " + key);
					break;
				}
			}
		}
	}

	/**
	 * Set Object variable to <code>true</code>, the thread will be stop
	 */
	public final void setStop(boolean stop) {
		// Checked at the top of each pass of the loop and inside the decode and cache helpers.
		mIsStop = stop;
	}

	/**
	 * Release the heap memory immediately
	 */
	public final void releaseMemory() {
		// These lists are shared with the caller, so clearing them here empties them for the
		// caller too; the placeholder bitmap is left alone.
		if (mLocalPaths != null) {
			mLocalPaths.clear();
		}
		if (mStatus != null) {
			mStatus.clear();
		}
		if (mPhotosIndex != null) {
			mPhotosIndex.clear();
		}
		if (mAnims != null && mAnims.size() > 0) {
			for (int i = 0; i < mAnims.size(); i++) {
				mAnims.set(i, null);
			}
			mAnims.clear();
		}
		if (mBitmaps != null) {
			for (Map.Entry<String, Bitmap> entry : mBitmaps.entrySet()) {
				Bitmap bitmap = entry.getValue();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			mBitmaps.clear();
		}
		mOptions = null;
	}

	// Stores a bitmap under the key and reports whether it was stored. Below the limit it is
	// always stored; an existing key is overwritten. When the cache is full, one entry whose
	// animation is finished or not ready is evicted first, searching positions before this one
	// from the start and then positions after it from the end. With nine entries at position 5,
	// positions 0 to 4 are tried, then the last position down to 6. If no entry can be evicted,
	// nothing is stored and false is returned.
	private boolean cacheBitmap(Bitmap bitmap, int position, String key) {
		boolean result = false;
		if (mIsStop)
			return false;
		if (mBitmaps.size() < MAX_SIZE_OF_CACHE) {
			result = true;
		} else {
			for (int i = 0; i < position; i++) {
				int index = mPhotosIndex.get(i);
				if (index >= 0 || index == -3) {
					Animation anim = mAnims.get(i);
					String tempkey = String.valueOf(i);
					if (index == -3)
						tempkey = anim.getFixMaterial();
					if (mBitmaps.containsKey(tempkey)
							&& (anim.isFinish() || !anim.isReadyStart())) {
						Bitmap temBitmap = mBitmaps.get(tempkey);
						if (temBitmap != null) {
							temBitmap.recycle();
						}
						mCommunicator.releaseBitmap(tempkey);
						mBitmaps.remove(tempkey);
						result = true;
						CommonUtils.logError(TAG,
								"[cacheBitmap]: release bitmap in pos "
										+ tempkey);
						break;
					}
				}
			}
			if (!result) {
				for (int i = mPhotosIndex.size() - 1; i > position; i--) {
					int index = mPhotosIndex.get(i);
					if (index >= 0 || index == -3) {
						Animation anim = mAnims.get(i);
						String tempkey = String.valueOf(i);
						if (index == -3)
							tempkey = anim.getFixMaterial();
						if (mBitmaps.containsKey(tempkey)
								&& (anim.isFinish() || !anim.isReadyStart())) {
							Bitmap temBitmap = mBitmaps.get(tempkey);
							if (temBitmap != null) {
								temBitmap.recycle();
							}
							mCommunicator.releaseBitmap(tempkey);
							mBitmaps.remove(tempkey);
							result = true;
							CommonUtils.logError(TAG,
									"[cacheBitmap]: release bitmap in pos "
											+ tempkey);
							break;
						}
					}
				}
			}
		}

		if (result) {
			mBitmaps.put(key, bitmap);
			CommonUtils.logDebug(TAG, "cache bitmap: " + key);
			CommonUtils.logDebug(TAG, "cache size = " + mBitmaps.size());
			CommonUtils.logInfo(TAG, "**********************************");
		}
		return result;
	}

	/**
	 * Release all resources
	 */
	public final void recycle() {
		// Unlike releaseMemory, this also recycles the placeholder, but only when the cache map is
		// present.
		if (mBitmaps != null) {
			Set<Map.Entry<String, Bitmap>> hardSet = mBitmaps.entrySet();
			for (Map.Entry<String, Bitmap> entry : hardSet) {
				Bitmap bitmap = entry.getValue();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			mBitmaps.clear();
			if (mDefaultBitmap != null) {
				mDefaultBitmap.recycle();
				mDefaultBitmap = null;
			}
		}
	}

	public void setFirstVisiblePos(int firstVisibleItem) {
	}

	/**
	 * Return the position of the first animation that is ready to start,
	 * not finished and still has no content, or -1 if there is none
	 * 
	 * @return
	 */
	private int findPositionToDecode() {
		// Returns the first position that is unfinished, ready to start and without content, or
		// -1.
		if (mPhotosIndex == null)
			return -1;

		// Check all items is decoded
		boolean decodedAll = true;
		// The first pass checks that some photo or fixed-material position still lacks content, so
		// the search can stop early when everything is loaded.
		for (int i = 0; i < mPhotosIndex.size(); i++) {
			if (mPhotosIndex == null || mPhotosIndex.size() <= i) {
				return -1;
			}
			int index = mPhotosIndex.get(i);
			if ((index >= 0 || index == -3) && mAnims != null
					&& mAnims.size() > i) {
				Animation anim = mAnims.get(i);
				if (anim != null && !anim.hasContent()) {
					decodedAll = false;
					break;
				}
			}
		}
		if (decodedAll)
			return -1;

		if (mPhotosIndex == null)
			return -1;

		for (int i = 0; i < mPhotosIndex.size(); i++) {
			if (mPhotosIndex == null || mPhotosIndex.size() <= i) {
				return -1;
			}
			int index = mPhotosIndex.get(i);
			if ((index >= 0 || index == -3) && mAnims != null
					&& mAnims.size() > i) {
				Animation anim = mAnims.get(i);
				if (anim == null) {
					continue;
				}
				if (anim != null && !anim.isFinish() && anim.isReadyStart()) {
					if (!anim.hasContent()) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	// The key matches the photo cache keys only when the argument is an animation position; unlike
	// eviction, this does not notify the listener.
	public void releaseBitmap(Integer photoIndex) {
		if (mBitmaps.get(String.valueOf(photoIndex)) != null) {
			CommonUtils.logDebug(TAG,
					"[releaseBitmap]: Photo is finished and should be released bitmap = "
							+ photoIndex);
			mBitmaps.get(String.valueOf(photoIndex)).recycle();
			mBitmaps.remove(String.valueOf(photoIndex));
		}
	}
	
	public void restart() {
		
	}
	
	public void setItem(DatabaseMoviePhotoData mItems) {
		this.mPhotos = mItems;
	}

	// Synchronized on this thread object, so notify wakes the wait in run.
	public synchronized void setPause(boolean isPause) {
		mIsPause = isPause;
		if (!mIsPause) {
			notify();
		}
	}

}
