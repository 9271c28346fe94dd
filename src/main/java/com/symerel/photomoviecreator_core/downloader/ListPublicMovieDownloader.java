/*
 * Runs a background loop that, for a list of public movies, fetches each movie's thumbnail and its
 * owner's profile picture to local files, then decodes the ones in the visible range into bitmap
 * caches. Each position carries a status string in two parallel lists: "1" not yet loaded, "2"
 * loaded, "3" failed, plus "4" for a movie thumbnail that hit a no-network result. doInBackground
 * drives the cycle: findPositionToLoad picks a position, loadItem fetches both images, then
 * findPositionToDecode picks a visible position and decode fills both hard caches. All of these
 * steps share mCurrentPos, so each finder must run right before the step that reads it. Bitmaps
 * pushed out of the size-limited hard caches go into soft-reference caches and are reused from
 * there on the next decode.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adds a second, parallel pipeline for owner profile pictures (status list, hard cache, soft
 * cache) on top of the movie-thumbnail state held by Downloader, and keeps the two in step by list
 * position.
 */
public class ListPublicMovieDownloader extends Downloader {
    private static final String TAG = "ListPublicMovieDownloader";

    /**
     * Width and height in pixels for a thumbnail built from a local photo path, used only when the
     * movie thumbnail URL is not a valid URL.
     */
    private final int MOVIE_THUMB_SIZE = 200;
    /**
     * Width and height in pixels for an owner thumbnail built from a local path, used only when
     * the account picture URL is not a valid URL.
     */
    private final int USER_PROFILE_THUMB_SIZE = 40;

    /**
     * Result of the last loadMovieThumbnail call; setStatusAfterLoading maps it to a status: empty
     * or "photo is deleted" gives "3", "PHOTO_NO_NETWORK_CONNECT" gives "4", anything else "2".
     */
    protected String mCurrentLocalThumbPath = "";
    /**
     * Result of the last loadOwnerProfile call, read by setOwnertStatusAfterLoading right after it
     * is set.
     */
    private String mCurrentOwnerThumbPath;

    // status in downloading owner info
    private ArrayList<String> mDownloadOwnerStatus = new ArrayList<String>();

    /**
     * Access-ordered LinkedHashMap (third argument true), so each get moves the entry to the end;
     * the size limit is enforced by cacheOwnerBitmap against mHardCacheCapacity, not by the map
     * itself, and half that value is only the initial capacity.
     */
    private HashMap<Integer, BitmapValue> mOwnerHardBitmapCache = new LinkedHashMap<Integer, BitmapValue>(mHardCacheCapacity / 2, 0.75f, true);
    /**
     * Holds owner bitmaps evicted from the hard cache under soft references, so the garbage
     * collector may clear them; decode checks here before decoding the file again.
     */
    private ConcurrentHashMap<Integer, SoftReference<Bitmap>> mOwnerSoftBitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();

    /**
     * Inner class, so it can only be created through an instance of the downloader;
     * onProgressUpdate fills it with the list key and the position just decoded.
     */
    public class DownloadResult {
        private int mListKey;
        private int mDownloadedPos;

        public int getCurrentPos() {
            return mDownloadedPos;
        }

        public void setDownloadedPos(int downloadedPos) {
            this.mDownloadedPos = downloadedPos;
        }

        public int getListKey() {
            return mListKey;
        }

        public void setListKey(int listKey) {
            this.mListKey = listKey;
        }

    }

    /**
     * Seeds the owner status list with "1" for every item, so each position starts as not yet
     * downloaded and the list has the same length as the items.
     */
    public ListPublicMovieDownloader(Context context, DownloadListener listener, ListData items, int listKey,
            int hardCacheCapacity) {
        super(context, listener, items, listKey, hardCacheCapacity);
        Log.d(TAG, "ListPublicMovieDownloader ");
        if (mItems != null) {
            for (int i = 0; i < items.getNumberItems(); i++) {
                mDownloadOwnerStatus.add("1");
            }
        }
    }

    /**
     * Positions outside the list return false, so -1 or an index past the end is never reported as
     * failed.
     */
    public boolean isDownloadedOwnerFailInPos(int pos) {
        Log.d(TAG, "isDownloadedOwnerFailInPos = " + pos);
        if (mDownloadOwnerStatus == null)
            return false;
        synchronized (mDownloadOwnerStatus) {
            return (pos >= 0 && pos < mDownloadOwnerStatus.size() && TextUtils.equals(
                    mDownloadOwnerStatus.get(pos), "3"));
        }
    }

    /**
     * Same bounds rule as above: only an in-range position whose owner status is "2" counts as
     * loaded.
     */
    public boolean isDownloadedSuccessOwnerInPos(int pos) {
        Log.d(TAG, "isDownloadedSuccessOwnerInPos = " + pos);
        if (mDownloadOwnerStatus == null)
            return false;
        synchronized (mDownloadOwnerStatus) {
            return (pos >= 0 && pos < mDownloadOwnerStatus.size() && TextUtils.equals(
                    mDownloadOwnerStatus.get(pos), "2"));
        }
    }

    /**
     * Out-of-range positions return false here too; canDecodeInPos relies on this, so a position
     * past the end is not treated as waiting for its owner picture.
     */
    public boolean isNotDownloadedOwnerInPos(int pos) {
        Log.d(TAG, "isNotDownloadedOwnerInPos = " + pos);
        if (mDownloadOwnerStatus == null)
            return false;
        synchronized (mDownloadOwnerStatus) {
            return (pos >= 0 && pos < mDownloadOwnerStatus.size() && TextUtils.equals(
                    mDownloadOwnerStatus.get(pos), "1"));
        }
    }

    /**
     * Returns null; the actual fetching for this class happens in loadItem, which doInBackground
     * calls instead.
     */
    @Override
    protected String loadPhoto(String url) throws ConnectException {
        Log.d(TAG, "loadPhoto : url = " + url);
        return null;
    }

    /**
     * Final, so subclasses cannot change which URL a position maps to; it is the movie thumbnail
     * URL from the items.
     */
    @Override
    public final String getUrl(int pos) {
        Log.d(TAG, "getUrl = " + pos);
        if (mItems == null)
            return null;
        return this.mItems.getThumbUrl(pos);
    }

    /**
     * Returns null; local paths are kept in mCurrentLocalThumbPath and mCurrentOwnerThumbPath
     * instead.
     */
    @Override
    public String getLocalContent(int pos) {
        Log.d(TAG, "getLocalContent = " + pos);
        return null;
    }

    /**
     * Sets mIsPause first so the doInBackground loop stops picking positions while the status
     * lists and caches are torn down and rebuilt.
     */
    public void resetDownloadFromTop() {
        Log.d(TAG, "resetDownloadFromTop ");
        mIsPause = true;
        if (mDowloadPublicThumbnailStatus != null) {
            synchronized (mDowloadPublicThumbnailStatus) {
                mDowloadPublicThumbnailStatus.clear();
            }
        }

        if (mDownloadOwnerStatus != null) {
            synchronized (mDownloadOwnerStatus) {
                mDownloadOwnerStatus.clear();
            }
        }

        if (mHardBitmapCache != null) {
            synchronized (mHardBitmapCache) {
                for (int i = 0; i < mItems.getNumberItems(); i++) {
                    BitmapValue bitmapValueMovie = mHardBitmapCache.get(Integer.valueOf(i));
                    // mBitmap is the shared fallback image cached for failed positions, so it is
                    // skipped here; recycling it would break every other position that references
                    // it.
                    if (bitmapValueMovie != null && bitmapValueMovie.bitmap != null && bitmapValueMovie.bitmap != mBitmap) {
                        bitmapValueMovie.bitmap.recycle();
                        bitmapValueMovie.bitmap = null;
                    }
                    mHardBitmapCache.remove(Integer.valueOf(i));
                    // The list was cleared above and i climbs from 0, so add(i, "1") appends and
                    // rebuilds one "1" per item in order.
                    mDowloadPublicThumbnailStatus.add(i, "1");

                    BitmapValue bitmapValueOwner = mOwnerHardBitmapCache.get(Integer.valueOf(i));
                    if (bitmapValueOwner != null && bitmapValueOwner.bitmap != null && bitmapValueOwner.bitmap != mBitmap) {
                        bitmapValueOwner.bitmap.recycle();
                        bitmapValueOwner.bitmap = null;
                    }
                    mOwnerHardBitmapCache.remove(Integer.valueOf(i));
                    // Rebuilds the owner status list the same way as the movie status list, so
                    // both end with one "1" per item.
                    mDownloadOwnerStatus.add(i, "1");
                }
                // Clearing after the loop also drops any keys at or beyond the item count that the
                // loop did not reach.
                mHardBitmapCache.clear();
                mOwnerHardBitmapCache.clear();
            }
            // Restarting from position 0 means the next findPositionToLoad scans from the top of
            // the list.
            mFirstVisiblePos = 0;
            mIsPause = false;
        }
    }

    /**
     * Loads the movie thumbnail and the owner picture for mCurrentPos in two separate try blocks,
     * so a ConnectException on the movie thumbnail still lets the owner picture load, and any
     * caught exception marks only that half "3". Returns "" in every case; callers use the status
     * lists, not the return value.
     */
    protected String loadItem() {
        Log.d(TAG, "loadItem ");
        try {
            mCurrentLocalThumbPath = loadMovieThumbnail();
            // Only reached when loadMovieThumbnail returned normally, so a thrown ConnectException
            // skips this and the catch below sets "3" directly.
            setStatusAfterLoading();
        } catch (ConnectException e) {
            Log.d(TAG, "===============> loadItem mCurrentPos = " + mCurrentPos);
            if (mDowloadPublicThumbnailStatus != null) {
                synchronized (mDowloadPublicThumbnailStatus) {
                    if (mCurrentPos >= 0 && mCurrentPos < mDowloadPublicThumbnailStatus.size())
                        mDowloadPublicThumbnailStatus.set(mCurrentPos, "3");
                }
            }
        }

        Log.d(TAG, "===============> loadItem mCurrentPos = " + mCurrentPos);
        try {
            mCurrentOwnerThumbPath = loadOwnerProfile();
            // Likewise runs only on a normal return; both exception types caught below mark the
            // owner status "3".
            setOwnertStatusAfterLoading();
        }
        catch (ConnectException e) {
            if (mDownloadOwnerStatus != null) {
                synchronized (mDownloadOwnerStatus) {
                    Log.d(TAG, "===============> loadItem mCurrentPos = " + mCurrentPos);
                    if (mCurrentPos >= 0 && mCurrentPos < mDownloadOwnerStatus.size())
                        mDownloadOwnerStatus.set(mCurrentPos, "3");
                }
            }
        }
        catch (UnexpectedException e) {
            if (mDownloadOwnerStatus != null) {
                synchronized (mDownloadOwnerStatus) {
                    if (mCurrentPos >= 0 && mCurrentPos < mDownloadOwnerStatus.size())
                        mDownloadOwnerStatus.set(mCurrentPos, "3");
                }
            }
        }
        return "";
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Log.d(TAG, "=========> doInBackground ");
        Boolean success = false;
        if (mItems == null || mItems.getNumberItems() <= mCurrentPos) {
            return false;
        }

        while (!mIsStop && mItems != null) {
            if (!mIsPause) {
                // load local path of thumbnail
                findPositionToLoad();
                Log.d(TAG, "=========> doInBackground :findPositionToLoad  mCurrentPos = " + mCurrentPos);
                Log.d(TAG, "=========> doInBackground : canDowloadInPos(mCurrentPos) = " + canDowloadInPos(mCurrentPos));
                if (canDowloadInPos(mCurrentPos)) {
                    loadItem();
                }

                // check visible bitmap and decode it. The visible bitmaps
                // should be higher priority than next(or previous) bitmaps
                // to be decoded.
                findPositionToDecode();
                Log.d(TAG, "=========> doInBackground :findPositionToDecode  mCurrentPos = " + mCurrentPos);
                Log.d(TAG,
                        "=========> doInBackground : canDecodeInPos(mCurrentPos) = " + canDecodeInPos(mCurrentPos));
                if (canDecodeInPos(mCurrentPos)) {
                    decode();

                    // Here isExistInCache needs both the movie and owner bitmaps, so a position is
                    // reported only once both are cached; publishProgress passes the position on,
                    // and onProgressUpdate wraps it in a DownloadResult.
                    if (isExistInCache(mCurrentPos)) {
                        publishProgress(mCurrentPos);
                    }
                }
            }
        }

        // After the loop ends the owner hard cache is emptied without recycling; releaseMemory
        // then handles the remaining movie and owner soft caches.
        if (mOwnerHardBitmapCache != null)
            mOwnerHardBitmapCache.clear();
        releaseMemory();
        success = true;
        return success;
    }

    /**
     * Marks the owner status "2" for a non-empty path that is neither "photo is deleted" nor
     * "PHOTO_NO_NETWORK_CONNECT", and "3" otherwise; unlike the movie status, the no-network case
     * has no separate "4" here.
     */
    private void setOwnertStatusAfterLoading() {
        Log.d(TAG, "setOwnertStatusAfterLoading ");
        Log.d(TAG, "===============> setOwnertStatusAfterLoading mCurrentPos = " + mCurrentPos);

        if (mDownloadOwnerStatus != null) {
            synchronized (mDownloadOwnerStatus) {
                // An out-of-range mCurrentPos (for example -1) leaves the list untouched.
                if (mCurrentPos < 0 || mCurrentPos >= mDownloadOwnerStatus.size())
                    return;

                if (!TextUtils.isEmpty(mCurrentOwnerThumbPath)
                        && !TextUtils.equals(mCurrentOwnerThumbPath, "photo is deleted")
                        && !TextUtils.equals(mCurrentOwnerThumbPath, "PHOTO_NO_NETWORK_CONNECT"))
                    mDownloadOwnerStatus.set(mCurrentPos, "2");
                else
                    mDownloadOwnerStatus.set(mCurrentPos, "3");
            }
            Log.d(TAG, "===============> setOwnertStatusAfterLoading mCurrentPos = " + mCurrentPos);
        }
    }

    /**
     * Finds a local file for the owner picture of mCurrentPos. It first looks for a cached copy of
     * the item's owner thumbnail. If there is none and the item has a user id, it fetches the
     * account and stores its picture, either by downloading it or by building a thumbnail from a
     * local path. Then it copies the owner name and picture URL to every item of the same user
     * that still has no owner thumbnail. Returns "" when nothing could be found.
     */
    private String loadOwnerProfile() throws ConnectException, UnexpectedException {
        Log.d(TAG, "loadOwnerProfile ");
        String localPath = "";
        Log.d(TAG, "===============> loadOwnerProfile mCurrentPos = " + mCurrentPos);
        if (mItems == null || mCurrentPos < 0 || mCurrentPos >= mItems.getNumberItems())
            return localPath;

        String ownerThumb = mItems.getOwnerThumbnail(mCurrentPos);
        // mOptions is the one options object shared with loadMovieThumbnail, so each load sets the
        // public level and thumb flag it needs before using it.
        mOptions.setPulicLevel("public");

        mOptions.setThumb(true);
        localPath = ImageUtils.getLocalPathForPublic(mContext, ownerThumb, mOptions);

        String userId = mItems.getUserId(mCurrentPos);
        // The account lookup runs only when nothing was found locally and a user id exists; an
        // item without a user id and without a cached file falls through and returns "".
        if ((!TextUtils.isEmpty(userId)) && TextUtils.isEmpty(localPath)) {

            Account account = new FacebookConnection().getAccountInfo(mItems.getUserId(mCurrentPos));
            if (account != null) {
                String userUrl = account.getPictureUrl();
                localPath = ImageUtils.getLocalPath(mContext, userUrl, mOptions);
                // An empty result means the account picture is not stored yet, so it is fetched or
                // built below; a non-empty one skips straight to the copying in the else branch.
                if (TextUtils.isEmpty(localPath)) {
                    // A URL that fails isValidURL is treated as a local photo path: a 40 by 40
                    // thumbnail is built, rotated by the orientation PiCsService reports for that
                    // path.
                    if (CommonUtils.isValidURL(userUrl)) {
                        localPath = ImageUtils.cacheImage(mContext, userUrl, mOptions);
                    }
                    else {

                        mOptions.setWidth(USER_PROFILE_THUMB_SIZE);
                        mOptions.setHeight(USER_PROFILE_THUMB_SIZE);

                        int orientation = (new PiCsService(mContext))
                                .getPhotoOrientationByLocalPath(userUrl);

                        mOptions.setOrientation(orientation);

                        localPath = ImageUtils
                                .createThumbForLocalPhoto(userUrl, mOptions);
                    }

                    // Copies the account's name and picture URL to every item of this user that
                    // still lacks an owner thumbnail. Later positions of the same user then take
                    // the local-path branch instead of fetching the account again.
                    for (int i = 0; i < mItems.getNumberItems(); i++) {
                        if (TextUtils.equals(mItems.getUserId(i), userId)
                                && TextUtils.isEmpty(mItems.getOwnerThumbnail(i))) {
                            mItems.setOwnerName(account.getUserName(), i);
                            mItems.setOwnerThumbnailUrl(account.getPictureUrl(), i);
                        }
                    }

                }
                else {
                    // Same copying as above for the case where the account picture was already
                    // stored locally.
                    for (int i = 0; i < mItems.getNumberItems(); i++) {
                        if (TextUtils.equals(mItems.getUserId(i), userId)
                                && TextUtils.isEmpty(mItems.getOwnerThumbnail(i))) {
                            mItems.setOwnerName(account.getUserName(), i);
                            mItems.setOwnerThumbnailUrl(account.getPictureUrl(), i);
                        }
                    }

                }
            }
        }
        else if (!TextUtils.isEmpty(localPath)) {
            // Cached owner thumbnail found at the first try: items of the same user with an empty
            // owner thumbnail take this item's name and thumbnail URL, so they reuse the same
            // file.
            for (int i = 0; i < mItems.getNumberItems(); i++) {
                if (TextUtils.equals(mItems.getUserId(i), userId)
                        && TextUtils.isEmpty(mItems.getOwnerThumbnail(i))) {
                    mItems.setOwnerName(mItems.getOwnerName(mCurrentPos), i);
                    mItems.setOwnerThumbnailUrl(ownerThumb, i);
                }
            }
        }
        Log.d(TAG, "===============> loadOwnerProfile mCurrentPos = " + mCurrentPos);
        Log.d(TAG, "loadOwnerProfile localPath = " + localPath);
        return localPath;
    }

    /**
     * Returns a local path for the movie thumbnail of mCurrentPos. It takes an existing cached
     * file first; otherwise it downloads a valid URL, or builds a 200 by 200 thumbnail when the
     * value is not a URL. The returned string may also be one of the marker values that
     * setStatusAfterLoading checks.
     */
    private String loadMovieThumbnail() throws ConnectException {
        Log.d(TAG, "loadMovieThumbnail ");
        String localMovieThumbPath = "";
        if (mItems == null || mCurrentPos < 0 || mCurrentPos >= mItems.getNumberItems())
            return localMovieThumbPath;

        String urlMovie = mItems.getThumbUrl(mCurrentPos);
        // Unlike the owner picture, which always uses "public", the level comes from the item
        // itself.
        mOptions.setPulicLevel(mItems.getPublicLevel(mCurrentPos));
        mOptions.setThumb(true);
        localMovieThumbPath = ImageUtils.getLocalPath(mContext, urlMovie, mOptions);
        // The empty statement means a path that is already cached is returned as it is.
        if (!TextUtils.isEmpty(localMovieThumbPath))
            ;

        else {
            if (CommonUtils.isValidURL(urlMovie)) {
                localMovieThumbPath = ImageUtils.cacheImage(mContext, urlMovie, mOptions);
                Log.d(TAG, "loadMovieThumbnail : localMovieThumbPath = " + localMovieThumbPath);
            }
            else {
                mOptions.setWidth(MOVIE_THUMB_SIZE);
                mOptions.setHeight(MOVIE_THUMB_SIZE);
                localMovieThumbPath = ImageUtils.createThumbForLocalPhoto(urlMovie,
                        mOptions);

            }
        }

        Log.d(TAG, "===============> loadMovieThumbnail mCurrentPos = " + mCurrentPos);
        return localMovieThumbPath;
    }

    /**
     * Decodes mCurrentPos in two phases, movie thumbnail first and owner picture second. In each
     * phase a failed status caches mBitmap as a fallback, and a loaded status reuses a soft-cached
     * bitmap or decodes the file. Positions still at "1", or at "4" for the movie, get no cache
     * entry. The out-of-range return inside the movie phase also skips the owner phase.
     */
    protected void decode() {
        Log.d(TAG, "decode : mCurrentPos = " + mCurrentPos);
        if (mCurrentPos < 0) {
            return;
        }
        // Read thumbnail and owner thumbnail together
        // first decode movie thumb
        if (!isExistInCache(mCurrentPos)) {
            // Caching the fallback for a failed position fills its slot, so isExistInCache can
            // become true and the position can still be reported to the listener.
            if (isDownloadedFailInPos(mCurrentPos)) {
                Log.d(TAG, "++ pos = " + mCurrentPos + ": Download failure. Decode with default movie thumb!!!");
                BitmapValue bitmapValue = new BitmapValue();
                bitmapValue.bitmap = mBitmap;
                cacheBitmap(Integer.valueOf(mCurrentPos), bitmapValue);
            }
            else if (isDownloadedSuccessInPos(mCurrentPos)) {
                if (mItems == null || mCurrentPos < 0 || mCurrentPos >= mItems.getNumberItems())
                    return;

                BitmapValue b = null;
                String url = mItems.getThumbUrl(mCurrentPos);

                // first, check to reuse a cached bitmap
                if (mSoftBitmapCache != null) {
                    SoftReference<Bitmap> bitmapRef = mSoftBitmapCache
                            .get(Integer.valueOf(mCurrentPos));
                    if (bitmapRef != null) {
                        if (bitmapRef.get() != null) {
                            b = new BitmapValue();
                            b.bitmap = bitmapRef.get();
                        }
                        // Remove the soft reference from the cache since it will be added back to the cache
                        mSoftBitmapCache.remove(Integer.valueOf(mCurrentPos));
                    }
                }
                if (b == null)
                    b = ImageUtils.decodePublicThumb(mContext, url);
                CommonUtils.logDebug(TAG, "Decode movie thumb in pos = " + mCurrentPos + "; url = " + url);

                if (b != null) {
                    // The position is stored only on movie bitmaps; owner BitmapValues are cached
                    // without it.
                    b.pos = mCurrentPos;
                    cacheBitmap(Integer.valueOf(mCurrentPos), b);
                }
                else {
                    BitmapValue bitmapValue = new BitmapValue();
                    bitmapValue.bitmap = mBitmap;
                    cacheBitmap(Integer.valueOf(mCurrentPos), bitmapValue);
                }
            }
        }

        // Runs even when the movie thumbnail was already cached, so a position whose owner picture
        // arrived later still gets decoded.
        if (!isExistInOwnerThumbCached(mCurrentPos)) {
            BitmapValue b = null;
            if (isDownloadedOwnerFailInPos(mCurrentPos)) {
                BitmapValue bitmapValue = new BitmapValue();
                bitmapValue.bitmap = mBitmap;
                cacheOwnerBitmap(mCurrentPos, bitmapValue);
            }
            else
                if (isDownloadedSuccessOwnerInPos(mCurrentPos)) {
                    if (mItems == null || mCurrentPos < 0 || mCurrentPos >= mItems.getNumberItems())
                        return;

                    String url = mItems.getOwnerThumbnail(mCurrentPos);
                    // first, check to reuse a cached bitmap
                    if (mOwnerSoftBitmapCache != null) {
                        SoftReference<Bitmap> bitmapRef = mOwnerSoftBitmapCache
                                .get(Integer.valueOf(mCurrentPos));
                        if (bitmapRef != null) {
                            if (bitmapRef.get() != null) {
                                b = new BitmapValue();
                                b.bitmap = bitmapRef.get();
                            }
                            // Remove the soft reference from the cache since it will be added back to the cache
                            mOwnerSoftBitmapCache.remove(Integer.valueOf(mCurrentPos));
                        }
                    }
                    if (b == null)
                        b = ImageUtils.decodePublicThumb(mContext, url);

                    CommonUtils.logDebug(TAG, "Decode owner thumb in pos = " + mCurrentPos + "; url = " + url);
                    // A null decode result is replaced by the fallback bitmap, so a loaded owner
                    // status always ends with a cache entry.
                    if (b == null) {
                        b = new BitmapValue();
                        b.bitmap = mBitmap;
                    }
                    cacheOwnerBitmap(mCurrentPos, b);
                }
        }
    }

    /**
     * Requires both the movie thumbnail and the owner picture in their hard caches, so a position
     * with only one of them counts as not cached.
     */
    public boolean isExistInCache(Integer key) {
        Log.d(TAG, "isExistInCache key = " + key);
        return isPublicThumbnailExistInCache(key) && isExistInOwnerThumbCached(key);
    }

    /**
     * Java groups this as A || (B && C): true when the movie thumbnail is visible, loaded and not
     * fully cached, or when the owner status is anything but "1" and no owner bitmap is cached.
     * Because isNotDownloadedOwnerInPos returns false out of range, an index past the end passes
     * the second test.
     */
    protected boolean canDecodeInPos(int pos) {
        Log.d(TAG, "canDecodeInPos pos = " + pos);
        return canDecodePublicThumbnailInPos(pos) || !isNotDownloadedOwnerInPos(pos)
                && !isExistInOwnerThumbCached(pos);
    }

    @Override
    public void setStop(boolean isStop) {
        Log.d(TAG, "setStop isStop = " + isStop);
        this.mIsStop = isStop;
    }

    /**
     * get on the access-ordered map moves the entry to the most-recent end as a side effect of the
     * lookup.
     */
    public BitmapValue getOwnerBitmapFromCache(int key) {
        Log.d(TAG, "getOwnerBitmapFromCache key = " + key);
        BitmapValue bitmapValue = null;
        if (mOwnerHardBitmapCache != null) {
            synchronized (mOwnerHardBitmapCache) {
                if (mOwnerHardBitmapCache.containsKey(Integer.valueOf(key))) {
                    bitmapValue = mOwnerHardBitmapCache.get(key);
                }
            }
        }
        return bitmapValue;
    }

    /**
     * Stores an owner bitmap under the hard-cache limit. When the cache is full it first moves
     * entries outside the visible range to the soft cache, then tries again; if the cache is still
     * full, the new bitmap is recycled instead of cached. Example: capacity 20, all 20 entries
     * used, visible 5 to 9; the release step frees the entries outside 5 to 9, so the put
     * succeeds.
     */
    private void cacheOwnerBitmap(int key, BitmapValue ownerThumbValue) {
        Log.d(TAG, "cacheOwnerBitmap key = " + key);
        if (ownerThumbValue == null)
            return;

        if (mOwnerHardBitmapCache == null) {
            if (ownerThumbValue.bitmap != null) {
                ownerThumbValue.bitmap.recycle();
                ownerThumbValue.bitmap = null;
            }
        }
        else synchronized (mOwnerHardBitmapCache) {
            if (mOwnerHardBitmapCache.size() < mHardCacheCapacity) {
            CommonUtils.logDebug(TAG, "cache bitmap: pos = " + mCurrentPos + "; path = " + mItems.getThumbUrl(mCurrentPos));
            mOwnerHardBitmapCache.put(Integer.valueOf(key), ownerThumbValue);
        }
        else {
            releaseOwnerBitmapNotUsed();
            if (mOwnerHardBitmapCache.size() < mHardCacheCapacity)
            {
                CommonUtils.logDebug(TAG, "cache bitmap: pos = " + mCurrentPos + "; path = "
                        + mItems.getThumbUrl(mCurrentPos));
                mOwnerHardBitmapCache.put(Integer.valueOf(key), ownerThumbValue);
            }
            else
                if (ownerThumbValue.bitmap != null) {
                    ownerThumbValue.bitmap.recycle();
                    ownerThumbValue.bitmap = null;
                }
        }
        }

    }

    /**
     * Moves owner bitmaps outside the visible range into soft references and drops them from the
     * hard cache.
     */
    private void releaseOwnerBitmapNotUsed() {
        Log.d(TAG, "releaseOwnerBitmapNotUsed");
        if (mOwnerHardBitmapCache == null)
            return;
        synchronized (mOwnerHardBitmapCache) {
            Set<Map.Entry<Integer, BitmapValue>> hashMapEntries = mOwnerHardBitmapCache.entrySet();

            // Keys are collected first and removed after the loop, because removing from the map
            // while iterating its entrySet throws ConcurrentModificationException.
            ArrayList<Integer> removeKeys = new ArrayList<Integer>();
            for (Map.Entry<Integer, BitmapValue> entry : hashMapEntries) {
                BitmapValue bitmapValue = entry.getValue();
                int key = entry.getKey().intValue();

                // Java groups this as (bitmap != null && key < mFirstVisiblePos) || key >
                // mLastVisiblePos, so entries after the visible range are moved whether or not
                // they hold a bitmap.
                if (bitmapValue.bitmap != null && key < mFirstVisiblePos || key > mLastVisiblePos) {
                    mOwnerSoftBitmapCache.put(entry.getKey(), new SoftReference<Bitmap>(bitmapValue.bitmap));
                    bitmapValue.bitmap = null;
                    removeKeys.add(entry.getKey());
                }
            }

            for (Integer key : removeKeys) {
                mOwnerHardBitmapCache.remove(key);
            }
        }
    }

    /**
     * Reads the map without taking its lock, unlike the other cache accessors.
     */
    private boolean isExistInOwnerThumbCached(int key) {
        Log.d(TAG, "isExistInOwnerThumbCached : key = " + key);
        return mOwnerHardBitmapCache != null && mOwnerHardBitmapCache.containsKey(key);
    }

    @Override
    public void releaseMemory() {
        Log.d(TAG, "releaseMemory");
        super.releaseMemory();
        if (mOwnerHardBitmapCache != null) {
            synchronized (mOwnerHardBitmapCache) {
                Set<Map.Entry<Integer, BitmapValue>> hashMapEntries = mOwnerHardBitmapCache.entrySet();
                if (hashMapEntries != null && hashMapEntries.size() > 0) {
                    ArrayList<Integer> removeKeys = new ArrayList<Integer>();
                    for (Map.Entry<Integer, BitmapValue> entry : hashMapEntries) {
                        BitmapValue bitmapValue = entry.getValue();
                        if (bitmapValue == null)
                            continue;
                        // Entries whose bitmap is already null (for example after being moved to
                        // the soft cache) are kept, since there is nothing to recycle.
                        if (bitmapValue.bitmap != null) {
                            bitmapValue.bitmap.recycle();
                            removeKeys.add(entry.getKey());
                        }
                    }

                    for (Integer key : removeKeys) {
                        mOwnerHardBitmapCache.remove(key);
                    }
                }

                if (mOwnerSoftBitmapCache != null) {
                    Set<Map.Entry<Integer, SoftReference<Bitmap>>> softHashMapEntries = mOwnerSoftBitmapCache.entrySet();
                    if (softHashMapEntries != null && softHashMapEntries.size() > 0) {
                        for (Map.Entry<Integer, SoftReference<Bitmap>> entry : softHashMapEntries) {
                            SoftReference<Bitmap> bitmapRef = entry.getValue();
                            if (bitmapRef != null) {
                                Bitmap bitmap = bitmapRef.get();
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                            }
                        }
                    }

                    mOwnerSoftBitmapCache.clear();
                    mOwnerSoftBitmapCache = null;
                }

            }
        }

    }

    @Override
    public void moveAllBitmapsFromHardToSoftCache() {
        Log.d(TAG, "moveAllBitmapsFromHardToSoftCache");
        super.moveAllBitmapsFromHardToSoftCache();
        if (mOwnerHardBitmapCache != null) {
            synchronized (mOwnerHardBitmapCache) {
                Set<Map.Entry<Integer, BitmapValue>> hashMapEntries = mOwnerHardBitmapCache.entrySet();
                // Returning here exits the synchronized block early when there is nothing to move.
                if (hashMapEntries == null || hashMapEntries.size() <= 0)
                    return;
                ArrayList<Integer> removeKeys = new ArrayList<Integer>();
                for (Map.Entry<Integer, BitmapValue> entry : hashMapEntries) {
                    BitmapValue bitmapValue = entry.getValue();
                    if (bitmapValue == null)
                        continue;
                    if (bitmapValue.bitmap != null) {

                        if (bitmapValue.bitmap != null) {
                            mOwnerSoftBitmapCache.put(entry.getKey(), new SoftReference<Bitmap>(bitmapValue.bitmap));
                            bitmapValue.bitmap = null;
                        }

                        removeKeys.add(entry.getKey());
                    }
                }

                for (Integer key : removeKeys) {
                    mOwnerHardBitmapCache.remove(key);
                }
            }
        }
    }

    /**
     * Shifts all per-position state up by one for an item added at index 0: mCurrentPos, both
     * status lists, and all four bitmap caches. Example: with 3 items, cached keys 0 and 1 become
     * 1 and 2, the entry at key 2 is recycled, and both status lists gain a "1" at the front for
     * the new item.
     */
    public void updateAfterAddAnItemToFirst() {
        Log.d(TAG, "updateAfterAddAnItemToFirst");
        if (mHardBitmapCache == null)
            return;

        // -1 means no current position and stays -1; a shifted value past the item count is reset
        // to -1.
        mCurrentPos = (mCurrentPos >= 0) ? mCurrentPos + 1 : mCurrentPos;
        if (mCurrentPos >= mItems.getNumberItems()) {
            mCurrentPos = -1;
        }

        if (mDowloadPublicThumbnailStatus != null) {
            synchronized (mDowloadPublicThumbnailStatus) {
                mDowloadPublicThumbnailStatus.add(0, "1");
            }
        }
        if (mDownloadOwnerStatus != null) {
            synchronized (mDownloadOwnerStatus) {
                mDownloadOwnerStatus.add(0, "1");
            }
        }

        synchronized (mHardBitmapCache) {
            // Walks from the highest index down, so moving key i to i + 1 never overwrites an
            // entry that has not been moved yet.
            for (int i = mItems.getNumberItems() - 1; i >= 0; i--) {
                if (mHardBitmapCache.containsKey(i)) {
                    BitmapValue bitmap = mHardBitmapCache.get(i);
                    mHardBitmapCache.remove(Integer.valueOf(i));

                    // The entry at the last index is recycled instead of moved, since i + 1 would
                    // lie past the items.
                    if (i == mItems.getNumberItems() - 1) {
                        if (bitmap.bitmap != null) {
                            bitmap.bitmap.recycle();
                            bitmap.bitmap = null;
                        }
                    }
                    else {
                        mHardBitmapCache.put(i + 1, bitmap);
                    }

                }
                else {
                    // The soft cache is shifted only for keys missing from the hard cache, because
                    // a key normally lives in one of the two, never both.
                    if (mSoftBitmapCache != null) {
                        SoftReference<Bitmap> bitmapRef = mSoftBitmapCache
                                .get(Integer.valueOf(i));
                        if (bitmapRef != null) {
                            mSoftBitmapCache.remove(Integer.valueOf(i));
                            if (bitmapRef.get() != null) {
                                if (i == mItems.getNumberItems() - 1) {
                                    bitmapRef.get().recycle();
                                }

                                else
                                    mSoftBitmapCache.put(Integer.valueOf(i + 1), bitmapRef);
                            }
                        }
                    }
                }
            }
        }

        if (mOwnerHardBitmapCache != null) {

            synchronized (mOwnerHardBitmapCache) {

                for (int i = mItems.getNumberItems() - 1; i >= 0; i--) {
                    if (mOwnerHardBitmapCache.containsKey(i)) {
                        BitmapValue bitmap = mOwnerHardBitmapCache.get(i);
                        mOwnerHardBitmapCache.remove(Integer.valueOf(i));

                        if (i == mItems.getNumberItems() - 1) {
                            if (bitmap.bitmap != null) {
                                bitmap.bitmap.recycle();
                                bitmap.bitmap = null;
                            }
                        }
                        else
                            mOwnerHardBitmapCache.put(i + 1, bitmap);
                    }
                    else {
                        if (mOwnerSoftBitmapCache != null) {
                            SoftReference<Bitmap> bitmapRef = mOwnerSoftBitmapCache
                                    .get(Integer.valueOf(i));
                            if (bitmapRef != null) {
                                mOwnerSoftBitmapCache.remove(Integer.valueOf(i));
                                if (bitmapRef.get() != null) {
                                    if (i == mItems.getNumberItems() - 1)
                                        bitmapRef.get().recycle();
                                    else
                                        mOwnerSoftBitmapCache.put(Integer.valueOf(i + 1), bitmapRef);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void findPositionToLoad() {
        Log.d(TAG, "findPositionToLoad");
        mCurrentPos = -1;
        if (mItems == null)
            return;

        for (int i = mFirstVisiblePos; i < mItems.getNumberItems(); i++) {
            Log.d(TAG, "<===========> findPositionToLoad : i = " + i + " , isNotDownloadedInPos(i) = "
                    + isNotDownloadedInPos(i));
            if (isNotDownloadedInPos(i)) {

                mCurrentPos = i;
                break;
            }
        }

        if (mCurrentPos == -1) {
            for (int i = 0; i < mFirstVisiblePos; i++) {
                if (isNotDownloadedInPos(i)) {

                    mCurrentPos = i;
                    break;
                }
            }
        }
    }

    /**
     * Same limit-then-release-then-recycle logic as cacheOwnerBitmap, applied to the movie
     * thumbnail hard cache, and public so callers outside the loop can add entries.
     */
    public void cacheBitmap(Integer key, BitmapValue bitmap) {
        Log.d(TAG, "cacheBitmap : key = " + key);
        if (bitmap == null)
            return;
        if (mHardBitmapCache == null) {
            if (bitmap != null && bitmap.bitmap != null) {
                bitmap.bitmap.recycle();
                bitmap.bitmap = null;
            }
            return;
        }

        synchronized (mHardBitmapCache) {
            if (mHardBitmapCache != null && mHardBitmapCache.size() < mHardCacheCapacity) {
                mHardBitmapCache.put(key, bitmap);
            }
            else {
                releaseBitmapNotUsed();
                if (mHardBitmapCache != null && mHardBitmapCache.size() < mHardCacheCapacity)
                    mHardBitmapCache.put(key, bitmap);
                else
                    if (bitmap != null && bitmap.bitmap != null) {
                        bitmap.bitmap.recycle();
                        bitmap.bitmap = null;
                    }
            }
        }
    }

    /**
     * True for a position whose movie status is not "1", whose movie and owner bitmaps are not
     * both cached, and which lies within mFirstVisiblePos to mLastVisiblePos inclusive.
     */
    protected boolean canDecodePublicThumbnailInPos(int i) {
        Log.d(TAG, "canDecodePublicThumbnailInPos : pos = " + i);
        Log.d(TAG, "<====================>canDecodePublicThumbnailInPos : isNotDownloadedInPos(pos = "
                + isNotDownloadedInPos(i));
        Log.d(TAG, "<====================>canDecodePublicThumbnailInPos : isExistInCache(pos = "
                + isExistInCache(Integer.valueOf(i)));
        return !isNotDownloadedInPos(i) && !isExistInCache(Integer.valueOf(i))
                && i <= mLastVisiblePos && i >= mFirstVisiblePos;

    }

    /**
     * Out-of-range positions and a null status list both give false, so findPositionToLoad never
     * selects them.
     */
    public boolean isNotDownloadedInPos(int pos) {
        Log.d(TAG, "isNotDownloadedInPos : pos = " + pos);
        if (mDowloadPublicThumbnailStatus == null)
            return false;
        synchronized (mDowloadPublicThumbnailStatus) {
            if (pos >= 0 && pos < mDowloadPublicThumbnailStatus.size()) {
                Log.d(TAG, "<===============>isNotDownloadedInPos : mDowloadPublicThumbnailStatus.get(pos)=  "
                        + mDowloadPublicThumbnailStatus.get(pos));
                return TextUtils.equals(mDowloadPublicThumbnailStatus.get(pos), "1");
            }
        }
        return false;
    }

    /**
     * Checks only the movie hard cache; isExistInCache combines this with the owner check.
     */
    public boolean isPublicThumbnailExistInCache(Integer key) {
        Log.d(TAG, "isPublicThumbnailExistInCache : key = " + key);
        synchronized (mHardBitmapCache) {

            if (mHardBitmapCache.containsKey(key)) {

                return true;
            }
            return false;
        }

    }

    /**
     * Moves movie bitmaps outside the visible range into the soft cache and removes their hard
     * entries. The shared fallback mBitmap is not wrapped, but its entry is still removed, so that
     * position is decoded again when it comes back into view.
     */
    protected synchronized void releaseBitmapNotUsed() {
        Log.d(TAG, "releaseBitmapNotUsed");
        if (mHardBitmapCache == null)
            return;
        synchronized (mHardBitmapCache) {
            Set<Map.Entry<Integer, BitmapValue>> hashMapEntries = mHardBitmapCache.entrySet();

            ArrayList<Integer> removeKeys = new ArrayList<Integer>();
            for (Map.Entry<Integer, BitmapValue> entry : hashMapEntries) {
                BitmapValue bitmapValue = entry.getValue();
                int key = entry.getKey().intValue();

                // Java groups this as (non-null && key before range) || (non-null && key after
                // range), so only non-null entries outside mFirstVisiblePos to mLastVisiblePos are
                // released.
                if (bitmapValue != null && key < mFirstVisiblePos || bitmapValue != null && key > mLastVisiblePos) {
                    if (bitmapValue.bitmap != null && bitmapValue.bitmap != mBitmap) {
                        mSoftBitmapCache.put(entry.getKey(), new SoftReference<Bitmap>(bitmapValue.bitmap));
                        bitmapValue.bitmap = null;
                    }
                    CommonUtils.logInfo(TAG, "mFirstVisiblePos = " + mFirstVisiblePos + "; mLastVisiblePos = "
                            + mLastVisiblePos);
                    CommonUtils.logDebug(TAG, "Release bitmap: pos = " + key + "; path = " + mItems.getThumbUrl(key));

                    removeKeys.add(entry.getKey());
                }
            }

            for (Integer key : removeKeys)
                mHardBitmapCache.remove(key);
        }
    }

    /**
     * Only rules out the -1 sentinel that findPositionToLoad leaves when nothing is pending.
     */
    protected boolean canDowloadInPos(int pos) {
        Log.d(TAG, "canDowloadInPos : pos = " + pos);
        return pos != -1;
    }

    /**
     * Scans from mFirstVisiblePos up to but not including mLastVisiblePos and takes the first
     * decodable, not fully cached position. Example: visible 3 to 6 checks 3, 4 and 5. It sets
     * mCurrentPos to -1 when none qualifies.
     */
    protected void findPositionToDecode() {
        Log.d(TAG, "findPositionToDecode");
        int pos = -1;
        for (int i = mFirstVisiblePos; i < mLastVisiblePos; i++) {
            if (canDecodeInPos(i)) {
                // first, check whether the bitmap is cached or not
                if (!isExistInCache(Integer.valueOf(i))) {
                    // if not, it will be decoded.
                    pos = i;
                    break;
                }
            }
        }
        mCurrentPos = pos;
    }

    /**
     * Maps the last movie thumbnail result to a status for mCurrentPos. Example:
     * "PHOTO_NO_NETWORK_CONNECT" gives "4", which is neither "1" nor "2"/"3", so the position is
     * not loaded again by findPositionToLoad and decode caches nothing for it.
     */
    protected void setStatusAfterLoading() {
        Log.d(TAG, "setStatusAfterLoading");
        if (mDowloadPublicThumbnailStatus != null) {
            Log.d(TAG, "===============> setStatusAfterLoading mCurrentPos = " + mCurrentPos);
            synchronized (mDowloadPublicThumbnailStatus) {
                if (mCurrentPos >= 0 && mDowloadPublicThumbnailStatus.size() > mCurrentPos) {

                    Log.d(TAG, "setStatusAfterLoading : mCurrentLocalThumbPath = " + mCurrentLocalThumbPath);
                    if (TextUtils.isEmpty(mCurrentLocalThumbPath)
                            || TextUtils.equals(mCurrentLocalThumbPath, "photo is deleted")) {
                        mDowloadPublicThumbnailStatus.set(mCurrentPos, "3");
                        Log.d(TAG, "setStatusAfterLoading : mDowloadPublicThumbnailStatus.set(mCurrentPos, Constants.DOWNLOADED_FAIL_STATUS) : mCurentPos = " + mCurrentPos);
                    }
                    else
                        if (TextUtils.equals(mCurrentLocalThumbPath, "PHOTO_NO_NETWORK_CONNECT")) {
                            mDowloadPublicThumbnailStatus.set(mCurrentPos, "4");
                            Log.d(TAG, "setStatusAfterLoading : mDowloadPublicThumbnailStatus.set(mCurrentPos, Constants.DOWNLOAD_BUT_NO_NETWORK_STATUS) : mCurentPos = " + mCurrentPos);
                        }
                        else {
                            mDowloadPublicThumbnailStatus.set(mCurrentPos, "2");
                            Log.d(TAG, "setStatusAfterLoading : mDowloadPublicThumbnailStatus.set(mCurrentPos, Constants.DOWNLOADED_SUCCESS_STATUS) : mCurentPos = " + mCurrentPos);
                        }
                }
            }
        }
    }

    /**
     * Status "3" makes decode cache the fallback bitmap for this position.
     */
    public boolean isDownloadedFailInPos(int pos) {
        Log.d(TAG, "isDownloadedFailInPos : pos = " + pos);
        if (mDowloadPublicThumbnailStatus == null)
            return false;
        synchronized (mDowloadPublicThumbnailStatus) {
            return (pos >= 0 && pos < mDowloadPublicThumbnailStatus.size() && TextUtils.equals(
                    mDowloadPublicThumbnailStatus.get(pos), "3"));
        }
    }

    /**
     * Status "2" makes decode read the thumbnail from the soft cache or the file.
     */
    public boolean isDownloadedSuccessInPos(int pos) {
        Log.d(TAG, "isDownloadedSuccessInPos : pos = " + pos);
        if (mDowloadPublicThumbnailStatus == null)
            return false;
        synchronized (mDowloadPublicThumbnailStatus) {
            return (pos >= 0 && pos < mDowloadPublicThumbnailStatus.size() && TextUtils.equals(
                    mDowloadPublicThumbnailStatus.get(pos), "2"));
        }
    }

    /**
     * Like getOwnerBitmapFromCache, the lookup reorders the access-ordered cache as a side effect.
     */
    public BitmapValue getBitmapFromCache(Integer key) {
        Log.d(TAG, "getBitmapFromCache : key = " + key);
        BitmapValue bitmapValue = null;
        if (mHardBitmapCache != null) {
            synchronized (mHardBitmapCache) {
                if (mHardBitmapCache.containsKey(key)) {
                    bitmapValue = mHardBitmapCache.get(key);
                }
            }
        }
        return bitmapValue;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.d(TAG, "gonProgressUpdate:");
        if (values != null) {
            DownloadResult result = new DownloadResult();
            result.setListKey(mListKey);
            result.setDownloadedPos(values[0]);

            if (mCommunicator != null)
                mCommunicator.onFinishDownload(result);
        }
    }

}
