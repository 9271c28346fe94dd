/*
 * Decodes image files from the app's assets into bitmaps on a background thread, up to a fixed
 * number of frames, and notifies a listener after each successful decode. Callers queue asset
 * paths with updateItems, then execute starts a worker that repeatedly takes the first queued path
 * not yet in the hard cache, decodes it or restores it from the soft cache, and reports it. The
 * volatile stop and pause flags end or hold that loop. removeAllBitmapsFromCache demotes decoded
 * bitmaps to soft references, while releaseMemory recycles every bitmap and discards both caches.
 */
package com.symerel.photomoviecreator_core.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FrameDecoder {
	private final static String TAG = "FrameDecoder";
	private Context mContext;
	private ArrayList<String> mItems;
	/**
	 * Starts true so that the first call to execute launches a worker.
	 */
	private volatile boolean mIsStop = true;
	private volatile boolean mIsPausing = false;
	/**
	 * Decoded bitmaps keyed by asset path; the worker writes it while holding this map's lock, and
	 * getBitmap reads only from here.
	 */
	private HashMap<String, Bitmap> mHardBitmapCache = null;
	/**
	 * Holds bitmaps demoted by removeAllBitmapsFromCache; createBitmap moves them back into the
	 * hard cache if the garbage collector has not cleared them.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = null;
	/**
	 * When the hard cache reaches this size, the worker stops itself, and execute starts no
	 * thread.
	 */
	private int mMaxNumberFrames = 0;

	private FrameDecoderListener mCommunicator;

	public FrameDecoder(Context c, FrameDecoderListener communicator, int maxNumberFrames) {
		mContext = c;
		mCommunicator = communicator;
		mHardBitmapCache = new HashMap<String, Bitmap>();
		mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		mMaxNumberFrames = maxNumberFrames;
		mItems = new ArrayList<String>();
	}

	private void resetItems() {
		Log.v(TAG, "resetItems");
		if (null != mItems) {
			synchronized (mItems) {
				mItems.clear();
			}
		}
	}

	/**
	 * A null or empty list is ignored entirely, so reset is skipped too. Paths already in the hard
	 * cache are not queued, but repeats within the queue are not filtered.
	 */
	public void updateItems(ArrayList<String> items, boolean reset) {
		Log.v(TAG, "updateItems");
		if (null != items && items.size() != 0 && null != mItems) {
			if (reset) {
				resetItems();
			}
			synchronized (mItems) {
				for (int i = 0; i < items.size(); i++) {
					String path = items.get(i);
					if (!TextUtils.isEmpty(path) && !mHardBitmapCache.containsKey(path)) {
						mItems.add(path);
					}
				}
			}
		}
	}

	public void setPause(boolean pause) {
		Log.v(TAG, "setPause : isPause = " + pause);
		mIsPausing = pause;
	}

	public final void setStop(boolean stop) {
		Log.v(TAG, "setStop : isStop = " + stop);
		mIsStop = stop;
	}

	public final boolean isStop() {
		Log.v(TAG, "isStop");
		return mIsStop;
	}

	public final boolean isPause() {
		Log.v(TAG, "isPause");
		return mIsPausing;
	}

	/**
	 * Returns null for a frame not yet decoded, and for every key after releaseMemory has dropped
	 * the cache.
	 */
	public Bitmap getBitmap(String key) {
		Log.v(TAG, "getBitmap : key = " + key);
		return null == mHardBitmapCache ? null : mHardBitmapCache.get(key);
	}

	public void execute() {
		Log.v(TAG, "execute");
		// Clearing the flag before starting the thread means a second call while a worker runs
		// does nothing.
		if (mIsStop) {
			mIsStop = false;
			if (null != mHardBitmapCache && mHardBitmapCache.size() != mMaxNumberFrames) {
				Thread decodeThread = new Thread("Decode Frame") {
					@Override
					public void run() {
						Log.v(TAG, "decodeThread run");
						Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
						String path = null;
						if (null != mItems) {
							synchronized (mItems) {
								path = findFrameToDecode();
								Log.v(TAG, "findFrameToDecode path = " + path);
							}
						}
						while (!mIsStop) {
							// While paused, the loop keeps re-checking the flags without decoding.
							if (mIsPausing) {
								continue;
							}

							HashMap<String, Bitmap> hardCache = mHardBitmapCache;
							// The current path is already decoded, so another path is chosen
							// before trying again.
							if (null == hardCache || hardCache.containsKey(path)) {
								if (null != mItems) {
									synchronized (mItems) {
										path = findFrameToDecode();
									}
								}
								continue;
							}

							if (!TextUtils.isEmpty(path)) {
								if (createBitmap(path)) {
									if (!mIsStop) {
										onProgressUpdate(path);
									}
								} else if (null != mItems) {
									synchronized (mItems) {
										mItems.remove(path);
									}
								}
							}

							hardCache = mHardBitmapCache;
							// After the flag is set, the continue falls back to the loop test,
							// which then exits.
							if (null != hardCache && hardCache.size() == mMaxNumberFrames) {
								mIsStop = true;
								continue;
							}

							if (null != mItems) {
								synchronized (mItems) {
									path = findFrameToDecode();
								}
							}
						}
					}

					void onProgressUpdate(String item) {
						if (!TextUtils.isEmpty(item)) {
							mCommunicator.onFinishDecodeFrame(new String[] { item });
						}
					};
				};
				decodeThread.start();
			}
		}
	}

	/**
	 * Returns the first queued path missing from the hard cache, or the last path checked if all
	 * are cached. For example, with queue [a, b] and a cached, it returns b; with both cached, it
	 * still returns b, and the worker's containsKey check skips it. Returns null when the queue is
	 * empty.
	 */
	protected final String findFrameToDecode() {
		if (null != mItems && mItems.size() != 0) {
			String path = null;
			HashMap<String, Bitmap> hardCache = mHardBitmapCache;
			synchronized (mItems) {
				for (int i = 0; i < mItems.size(); i++) {
					try {
						path = mItems.get(i);
					} catch (NullPointerException e) {
						CommonUtils.logError(TAG, "The data is clean.");
					}
					if (!TextUtils.isEmpty(path) && null != hardCache && !hardCache.containsKey(path)) {
						break;
					}
				}
			}
			return path;
		}
		return null;
	}

	private boolean createBitmap(String path) {
		boolean ret = false;
		Log.v(TAG, "createBitmap : path = " + path);
		if (null != mHardBitmapCache) {
			try {
				HashMap<String, Bitmap> hardCache = mHardBitmapCache;
				if (null == hardCache) {
					return ret;
				}
				synchronized (hardCache) {
					// Checked again under the lock because releaseMemory may have nulled the
					// caches since the first check.
					if (null == mHardBitmapCache || null == mSoftBitmapCache) {
						return ret;
					}
					SoftReference<Bitmap> bitmapRef = mSoftBitmapCache.get(path);
					if (null != bitmapRef) {
						// The entry is removed even when its bitmap was already collected, and in
						// that case the code falls through to decode from assets.
						mSoftBitmapCache.remove(path);
						if (null != bitmapRef && null != bitmapRef.get()) {
							mHardBitmapCache.put(path, bitmapRef.get());
							return true;
						}
					}
					Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(mContext.getAssets().open(path)),
							null, null);
					mHardBitmapCache.put(path, bitmap);
				}
				ret = true;
			} catch (OutOfMemoryError e) {
				CommonUtils.logError(TAG, "[createBitmap] out off memory when decode thumb frame.");
			} catch (IOException e) {
			}
		}
		return ret;
	}

	public void removeAllBitmapsFromCache() {
		if (mHardBitmapCache != null) {
			synchronized (mHardBitmapCache) {
				Set<Map.Entry<String, Bitmap>> cache = mHardBitmapCache.entrySet();
				for (Map.Entry<String, Bitmap> entry : cache) {
					String key = entry.getKey();
					Bitmap bitmap = entry.getValue();
					mSoftBitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
				}
				// With the hard cache empty, a later execute can decode the same paths again or
				// restore them from soft references.
				mHardBitmapCache.clear();
			}
			CommonUtils.logError(TAG, "[removeAllBitmapsFromCache]" + "- HarCache size = " + mHardBitmapCache.size()
					+ "SoftCache size = " + mSoftBitmapCache.size());
		}
	}

	public void releaseMemory() {
		// Stopping first ends the worker loop. Afterwards both caches are null, so getBitmap
		// returns null, createBitmap returns false and execute starts no thread.
		mIsStop = true;
		if (mHardBitmapCache != null) {
			synchronized (mHardBitmapCache) {
				Set<Map.Entry<String, Bitmap>> hardSet = mHardBitmapCache.entrySet();
				if (null != hardSet && hardSet.size() > 0) {
					Bitmap bitmap = null;
					for (Map.Entry<String, Bitmap> entry : hardSet) {
						bitmap = entry.getValue();
						if (null != bitmap) {
							bitmap.recycle();
						}
					}
				}
				mHardBitmapCache.clear();
				if (mSoftBitmapCache != null) {
					Set<Map.Entry<String, SoftReference<Bitmap>>> softSet = mSoftBitmapCache.entrySet();
					if (null != softSet && softSet.size() > 0) {
						Bitmap bitmap = null;
						SoftReference<Bitmap> softRef = null;
						for (Map.Entry<String, SoftReference<Bitmap>> entry : softSet) {
							softRef = entry.getValue();
							if (null != softRef) {
								bitmap = softRef.get();
								if (null != bitmap) {
									bitmap.recycle();
								}
							}
						}
					}
					mSoftBitmapCache.clear();
					mSoftBitmapCache = null;
				}
				mHardBitmapCache = null;
			}
		}
	}
}
