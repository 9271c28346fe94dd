/*
 * Abstract AsyncTask that walks the positions of a ListData in the background. For each position
 * not yet done it fetches the photo through the subclass's loadPhoto, stores the local path and a
 * done flag in the parallel lists mLocalPaths and mStatus, and publishes the position to the
 * listener on the UI thread. Subclasses choose the next position in findPositionToLoad by setting
 * mCurrentPos, where -1 means none is left, and they supply URLs and loading. resetStatus and
 * updateLocalPaths rebuild the flags and paths. Bitmaps are cached by position, can be demoted to
 * soft references, and are recycled by releaseMemory.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Downloader extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG_LOG = "Downloader";

	protected ListData mItems;
	protected boolean mIsFinish = false;
	protected boolean mIsStop = false;
	/**
	 * Position being processed; findPositionToLoad moves it, and -1 means nothing is left.
	 */
	protected int mCurrentPos = 0;
	protected boolean mContinueInspect = true;

	protected int mFirstVisiblePos = 0;
	protected int mLastVisiblePos = 0;

	protected DownloadListener mCommunicator;
	protected ImageOptions mOptions;
	/**
	 * While set, the loop sleeps 100 ms per check instead of loading.
	 */
	public volatile boolean mIsPause = false;
	protected Context mContext;
	// key of the list that the downloader runs for
	protected int mListKey;
	protected ArrayList<String> mLocalPaths;
	/**
	 * Entry i is true when position i needs no download; it is indexed like mLocalPaths and the
	 * list items.
	 */
	protected ArrayList<Boolean> mStatus;
	protected Bitmap mBitmap;

	protected int mHardCacheCapacity = 30;

	/**
	 * Gets one "1" per item in the first constructor.
	 */
	protected ArrayList<String> mDowloadPublicThumbnailStatus = new ArrayList<String>();
	// in-memory bitmap caches
	protected HashMap<Integer, BitmapValue> mHardBitmapCache = new HashMap<Integer, BitmapValue>();
	protected ConcurrentHashMap<Integer, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
	/**
	 * Static, so all instances share it; it is set by the second constructor and read by
	 * doInBackground for URL items.
	 */
	private static ConnectivityManager mConnectivityManager;

	public Downloader(Context context, DownloadListener communicator, ListData items, int aListKey, int capacity) {
		mContext = context;
		mItems = items;
		mOptions = new ImageOptions();
		mListKey = aListKey;
		mCommunicator = communicator;

		for (int i = 0; i < mItems.getNumberItems(); i++) {
			mDowloadPublicThumbnailStatus.add("1");
		}
		mHardCacheCapacity = capacity;

		try {
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknow_photo);
		} catch (OutOfMemoryError e) {
			CommonUtils.logError(TAG_LOG, "[Downloader] OutOfMemoryError");
		}
	}

	/**
	 * Stores the caller's path and status lists themselves, so the results written by
	 * doInBackground and cleared by releaseMemory are seen by the caller.
	 */
	public Downloader(Context context, ListData myListData, ArrayList<String> localPathBuff, ArrayList<Boolean> status,
			DownloadListener communicator) {
		mItems = myListData;
		mContext = context;
		mLocalPaths = localPathBuff;
		mStatus = status;
		mCommunicator = communicator;
		mOptions = new ImageOptions();

		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknow_photo);
		} catch (OutOfMemoryError e) {
			CommonUtils.logError(TAG_LOG, "[Downloader] OutOfMemoryError");
		}
	}

	public final void setCommunicator(DownloadListener listener) {
		mCommunicator = listener;
	}

	public final boolean isFinish() {
		return mIsFinish;
	}

	public void setStop(boolean stop) {
		mIsStop = stop;
	}

	public final boolean isStop() {
		return mIsStop;
	}

	public final void setFirstVisiblePos(int pos) {
		mFirstVisiblePos = pos;
	}

	public final void setLastVisiblePos(int pos) {
		mLastVisiblePos = pos;
	}

	public final void setVisiblePos(int firstVisiblePos, int lastVisiblePos) {
		mFirstVisiblePos = firstVisiblePos;
		mLastVisiblePos = lastVisiblePos;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs on the UI thread and forwards positions, or the -5 code, to the listener.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mCommunicator != null) {
			mCommunicator.onFinishDownload(values);
		}
	}

	/**
	 * Returns false only when there are no items or mCurrentPos is already past the end; otherwise
	 * it returns true, even if nothing was loaded.
	 */
	@Override
	protected Boolean doInBackground(Void... voids) {
		if (null == mItems || mItems.getNumberItems() <= mCurrentPos) {
			return false;
		}

		findPositionToLoad();

		// -1 from the first search marks the task finished and stopped, so the loop never runs.
		if (mCurrentPos == -1) {
			mIsFinish = true;
			mIsStop = true;
		}
		// The loop ends on stop, on an out-of-range index or on a position already done, so
		// findPositionToLoad must leave mCurrentPos on an undone position for work to continue.
		while (!mIsStop && null != mItems && mCurrentPos <= mItems.getNumberItems() - 1 && mCurrentPos >= 0
				&& isNeedToDownload(mCurrentPos)) {
			if (!isNeedToDownload(mCurrentPos) || mIsPause) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				continue;
			}

			try {
				String url = getUrl(mCurrentPos);

				// If url is empty -> nothing to load
				if (TextUtils.isEmpty(url)) {
					// resetStatus later treats this empty path as not downloaded and sets the flag
					// back to false.
					mStatus.set(mCurrentPos, true);
					mLocalPaths.set(mCurrentPos, "");
				} else {
					boolean isUrl = CommonUtils.isValidURL(url);
					NetworkInfo networkInfo = null;
					// Only real URLs need the network; other strings go straight to loadPhoto.
					if (isUrl) {
						networkInfo = mConnectivityManager.getActiveNetworkInfo();
						if (networkInfo == null) {
							pauseDownloader();
							// Check the network
							mLocalPaths.set(mCurrentPos, "PHOTO_NO_NETWORK_CONNECT");
							// Publishes -5 instead of a position right after writing the
							// no-network marker.
							publishProgress(new Integer[] { -5 });
						}
					}

					// Without a network the position is marked done with the marker path and
					// nothing is loaded; because the path is non-empty, resetStatus keeps it done.
					if (isUrl && networkInfo == null) {
						pauseDownloader();
						mStatus.set(mCurrentPos, true);
						// Notify adapter the mCurrentPos position have loaded
						publishProgress(new Integer[] { mCurrentPos });
					} else {
						String localPath = loadPhoto(url);
						pauseDownloader();
						mStatus.set(mCurrentPos, true);
						// Notify adapter the mCurrentPos position have loaded
						CommonUtils.logError(TAG_LOG, "[Downloader] notify pos = " + mCurrentPos);
						mLocalPaths.set(mCurrentPos, localPath);

						publishProgress(new Integer[] { mCurrentPos });
					}
				}

			} catch (ConnectException e) {
				CommonUtils.logError(TAG_LOG, "Request timeout: can't download image");
				// A timeout is recorded as done with a marker path, so the loop moves on rather
				// than retrying.
				mStatus.set(mCurrentPos, true);
				mLocalPaths.set(mCurrentPos, "downloadimagetimeout");
				pauseDownloader();
				publishProgress(new Integer[] { mCurrentPos });
			}
			findPositionToLoad();
		}
		return true;
	}

	/**
	 * Empty hook that runs after each processed position.
	 */
	protected void pauseDownloader() {
	}

	protected abstract void findPositionToLoad();

	/**
	 * mStatus must be at least as long as the item count, since the loop bounds check uses the
	 * item count only.
	 */
	private boolean isNeedToDownload(int positon) {
		return !mStatus.get(positon);
	}

	public abstract String getUrl(int position);

	public abstract String getLocalContent(int pos);

	protected abstract String loadPhoto(String url) throws ConnectException;

	/**
	 * Recomputes every local path from ImageUtils; a URL with no public level tries "public" first
	 * and then "private". Flags are only ever set to true here, never cleared, e.g. a path that is
	 * now found marks its position done, while one not found keeps its old flag.
	 */
	public void updateLocalPaths() {
		if (null != mLocalPaths) {
			for (int i = 0; i < mLocalPaths.size(); i++) {
				String url = getUrl(i);
				String localPathContent;
				if (CommonUtils.isValidURL(url)) {
					if (TextUtils.isEmpty(mItems.getPublicLevel(i))) {
						mOptions.setPulicLevel("public");
						localPathContent = ImageUtils.getLocalPath(mContext, url, mOptions);
						if (TextUtils.isEmpty(localPathContent)) {
							mOptions.setPulicLevel("private");
							localPathContent = ImageUtils.getLocalPath(mContext, url, mOptions);
						}
					} else {
						mOptions.setPulicLevel(mItems.getPublicLevel(i));
						localPathContent = ImageUtils.getLocalPath(mContext, url, mOptions);
					}
				} else {
					mOptions.setPulicLevel("public");
					localPathContent = ImageUtils.getLocalPath(mContext, url, mOptions);
				}
				mLocalPaths.set(i, localPathContent);
				if (!TextUtils.isEmpty(localPathContent)) {
					mStatus.set(i, true);
				}
			}
		}
	}

	/**
	 * Derives each flag from its path: non-empty means done, so after this only positions with
	 * empty paths are loaded.
	 */
	public final void resetStatus() {
		for (int i = 0; i < mStatus.size(); i++) {
			// If the localPath is emty -> mean need to download
			boolean downloaded = !TextUtils.isEmpty(mLocalPaths.get(i));
			mStatus.set(i, downloaded);
		}
	}

	/**
	 * Drops the listener, clears and nulls the caller's lists, recycles the cached bitmaps and
	 * nulls the soft cache; mBitmap is recycled only when the hard cache is not null.
	 */
	public void releaseMemory() {
		mCommunicator = null;
		if (mStatus != null) {
			mStatus.clear();
			mStatus = null;
		}
		if (mLocalPaths != null) {
			mLocalPaths.clear();
			mLocalPaths = null;
		}
		if (mOptions != null) {
			mOptions = null;
		}

		if (mHardBitmapCache != null) {
			synchronized (mHardBitmapCache) {
				Set<Map.Entry<Integer, BitmapValue>> hardSet = mHardBitmapCache.entrySet();
				if (null != hardSet && hardSet.size() > 0) {
					BitmapValue bitmapValue = null;
					Bitmap bitmap = null;

					// Keys are collected and removed after the loop, because removing entries
					// while iterating entrySet would throw ConcurrentModificationException.
					ArrayList<Integer> removeItem = new ArrayList<Integer>();

					for (Map.Entry<Integer, BitmapValue> entry : hardSet) {
						bitmapValue = entry.getValue();
						if (null != bitmapValue) {
							if (null != bitmapValue.bitmap) {
								CommonUtils.logDebug(TAG_LOG, "Release bitmap = " + bitmapValue.bitmap);
								bitmap = bitmapValue.bitmap;
								bitmap.recycle();
								bitmapValue.bitmap = null;
							}
							removeItem.add(entry.getKey());
						}
					}

					for (Integer k : removeItem) {
						mHardBitmapCache.remove(k);
					}
				}

				if (mSoftBitmapCache != null) {
					Set<Map.Entry<Integer, SoftReference<Bitmap>>> softSet = mSoftBitmapCache.entrySet();
					if (null != softSet && softSet.size() > 0) {
						Bitmap bitmap = null;
						SoftReference<Bitmap> softRef = null;
						for (Map.Entry<Integer, SoftReference<Bitmap>> entry : softSet) {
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
			}

			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
		}
	}

	/**
	 * Demotes each cached bitmap to a soft reference, except the shared mBitmap, whose entry is
	 * removed without being kept; entries whose bitmap is already null stay in the hard cache.
	 */
	public void moveAllBitmapsFromHardToSoftCache() {
		Bitmap bitmap = null;
		if (mHardBitmapCache != null) {
			synchronized (mHardBitmapCache) {
				Set<Map.Entry<Integer, BitmapValue>> hardSet = mHardBitmapCache.entrySet();
				if (null != hardSet && hardSet.size() > 0) {
					BitmapValue bitmapValue = null;
					ArrayList<Integer> removeKeys = new ArrayList<Integer>();
					for (Map.Entry<Integer, BitmapValue> entry : hardSet) {
						bitmapValue = entry.getValue();
						if (null != bitmapValue) {
							if (null != bitmapValue.bitmap) {
								bitmap = bitmapValue.bitmap;
								if (null != bitmap && bitmap != mBitmap) {
									mSoftBitmapCache.put(entry.getKey(), new SoftReference<Bitmap>(bitmap));
									bitmapValue.bitmap = null;
									CommonUtils.logError(TAG_LOG,
											"move bitmap from hard cache to soft cache: " + entry.getKey());
								}
								removeKeys.add(entry.getKey());
							}
						}
					}
					for (Integer key : removeKeys) {
						mHardBitmapCache.remove(key);
					}
				}
			}
		}
	}
}
