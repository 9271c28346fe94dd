/*
 * Builds small framed, rotated thumbnails for list items that each carry up to three image paths,
 * on a background thread driven by the list's scroll position. Each pass of the thread decodes the
 * visible positions first, then up to 30 positions before them and up to 30 after, starting over
 * whenever the visible range changes; when a pass finishes unchanged, the thread pauses until
 * scrolling stops or resumeDecoding wakes it. Results go into an access-ordered hard cache keyed
 * by path and angle. When scrolling stops with more than 200 entries, entries far from the visible
 * range are demoted to a soft-reference cache, and a hit in the soft cache promotes the entry
 * back. Every new bitmap is reported to the DecodeHandler. setDataSource and setVisibleItem feed
 * the thread, and destroy recycles every cached bitmap and interrupts it.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class KatamaryBitmap extends Thread {
    private static final String TAG = "KatamaryBitmap";
    /**
     * Hard cache size above which cleanCache runs when scrolling comes to rest.
     */
    private static final int HARD_CACHE_CAPACITY = 200;
    public static final float ROTATE_LEFT_IMAGE_ANGLE = -5.f;
    public static final float ROTATE_RIGHT_IMAGE_ANGLE = 5.f;
    public static final float ROTATE_CENTER_IMAGE_ANGLE = 0.f;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_LEFT = 2;
    /**
     * Rows are chosen by thumbnail count and indexed as [count - 1][thumbnail index]: one
     * thumbnail is centered; two are right then left; three are center, right, left.
     */
    private static final float ANGLES[][] = new float[][] {
        {ROTATE_CENTER_IMAGE_ANGLE},
        {ROTATE_RIGHT_IMAGE_ANGLE, ROTATE_LEFT_IMAGE_ANGLE},
        {ROTATE_CENTER_IMAGE_ANGLE, ROTATE_RIGHT_IMAGE_ANGLE, ROTATE_LEFT_IMAGE_ANGLE}
    };

    /**
     * Placeholder bitmaps are static, so they are shared by all instances and decoded once, when
     * first still null.
     */
    private static Bitmap sDefaulLeft;
    private static Bitmap sDefaulRight;
    private static Bitmap sDefaultCenter;

    private ArrayList<Katamary> mKatamaries = new ArrayList<Katamary>();
    /**
     * The third constructor argument turns on access order, so iteration visits the least recently
     * used entries first; every access synchronizes on the map itself.
     */
    private HashMap<String, BitmapValue> mHardBitmapCache = new LinkedHashMap<String, BitmapValue>(100, 0.75f, true);
    /**
     * Soft references let the garbage collector reclaim demoted thumbnails under memory pressure.
     */
    private ConcurrentHashMap<String, SoftReference<BitmapValue>> mSoftBitmapCache =
        new ConcurrentHashMap<String, SoftReference<BitmapValue>>(100);
    /**
     * Serves both as the pause flag and as the monitor the decode thread waits on.
     */
    private AtomicBoolean mIsPausing = new AtomicBoolean(false);

    private Context mContext;
    /**
     * Written from the UI side and read by the decode thread without a lock; the thread compares
     * them with its snapshots to notice a scroll.
     */
    private int mFirstVisibleItem = 0;
    private int mLastVisibleItem = 0;
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private DecodeHandler mDecodeHandler;

    private static final int MAX_EXTRA_BOUNDARY = 30;

    /**
     * postion is the item position the bitmap last served; cleanCache and releaseCache use it to
     * decide what to drop.
     */
    public static class BitmapValue {
        public Bitmap bitmap;
        public int postion;
        public int align = ALIGN_CENTER;
    }

    /**
     * Only path and angle form the cache key, so the same image at the same angle shares one entry
     * across positions.
     */
    public static class BitmapKey {
        public String path;
        public int postion;
        public float angle;
    }

    public interface DecodeHandler {
        /**
         * Called on whichever thread decoded the bitmap, after it has been put in the hard cache.
         */
        void decoded(BitmapKey key, BitmapValue value);
    }

    public KatamaryBitmap(Context context, DecodeHandler handler) {
        super("KatamaryBitmapThread");
        mContext = context;
        mDecodeHandler = handler;

        if (sDefaulLeft == null) {
            sDefaulLeft = ImageUtils.rotate(BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.unknow_photo), ROTATE_LEFT_IMAGE_ANGLE);
        }

        if (sDefaulRight == null) {
            sDefaulRight = ImageUtils.rotate(BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.unknow_photo), ROTATE_RIGHT_IMAGE_ANGLE);
        }

        if (sDefaultCenter == null) {
            sDefaultCenter = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.unknow_photo);
        }
    }

    public void setVisibleItem(int firstVisibleItem, int visibleItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        // Inclusive last index: first 10 with 5 visible gives 14; a count of 0 makes last smaller
        // than first, so the visible loop decodes nothing.
        mLastVisibleItem = mFirstVisibleItem + visibleItemCount - 1;
    }

    public void setScrollState(int scrollState) {
        // Only a change from scrolling to idle triggers cleanup; mScrollState is set first because
        // cleanCache acts only while idle.
        if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            mScrollState = scrollState;
            if (mHardBitmapCache.size() > HARD_CACHE_CAPACITY) {
                cleanCache();
            }
        } else {
            mScrollState = scrollState;
        }

        // Every idle notification wakes the decode thread, whether or not it was paused.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            synchronized (mIsPausing) {
                mIsPausing.set(false);
                mIsPausing.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            while (true) {
                synchronized (mIsPausing) {
                    // Waits in a loop so a wake-up while the flag is still set goes back to
                    // waiting.
                    while (mIsPausing.get()) {
                        mIsPausing.wait();
                    }
                }

                long timeBegin = System.currentTimeMillis();
                CommonUtils.logDebug(TAG, "Decode run..BEGIN");

                // Snapshots of the range; each decode step compares them with the live fields to
                // stop early after a scroll.
                int firstVisibleItem = mFirstVisibleItem;
                int lastVisibleItem = mLastVisibleItem;

                boolean isVisibleChanged = false;

                for (int pos = firstVisibleItem; pos <= lastVisibleItem; pos++) {
                    decodeBitmap(firstVisibleItem, lastVisibleItem, pos);

                    // Immediately stop if visible items are changed
                    if ((firstVisibleItem != mFirstVisibleItem)
                            || (lastVisibleItem != mLastVisibleItem)) {
                        isVisibleChanged = true;
                        break;
                    }
                }

                // Restarts the pass at once with the new visible range.
                if (isVisibleChanged) {
                    continue;
                }


                // Nearest first: with first visible 40, positions 39 down to 10 are decoded; with
                // first visible 5, 4 down to 0.
                int begin = Math.max(0, firstVisibleItem - MAX_EXTRA_BOUNDARY);
                for (int pos = firstVisibleItem - 1; pos >= begin; pos--) {
                    decodeBitmap(firstVisibleItem, lastVisibleItem, pos);


                    if ((firstVisibleItem != mFirstVisibleItem)
                            || (lastVisibleItem != mLastVisibleItem)) {
                        isVisibleChanged = true;
                        break;
                    }
                }

                if (isVisibleChanged) {
                    continue;
                }


                // With last visible 20 and 100 items the pass ends at 50; with no items, end is -1
                // and the loop is skipped.
                int end = Math.min(mKatamaries.size() - 1, lastVisibleItem + MAX_EXTRA_BOUNDARY);
                for (int pos = lastVisibleItem + 1; pos <= end; pos++) {
                    decodeBitmap(firstVisibleItem, lastVisibleItem, pos);

                    if ((firstVisibleItem != mFirstVisibleItem)
                            || (lastVisibleItem != mLastVisibleItem)) {
                        break;
                    }
                }

                // Check again in case changed when decoding last repository
                if ((firstVisibleItem == mFirstVisibleItem)
                        && (lastVisibleItem == mLastVisibleItem)) {

                    // Pauses only when the range stayed the same through the whole pass; otherwise
                    // the loop starts again right away.
                    mIsPausing.set(true);
                }

                long timeEnd = System.currentTimeMillis();
                CommonUtils.logDebug(TAG, "Decode run..Hard size: " + mHardBitmapCache.size() + ", Soft size: "
                        + mSoftBitmapCache.size());
                CommonUtils.logDebug(TAG, "Decode run..END..Time: " + (timeEnd - timeBegin));
            }
        } catch (InterruptedException ex) {
            // Interrupted by destroy(); the thread ends.
        }
    }

    // Decodes the thumbnails of the item at pos
    private void decodeBitmap(int firstVisibleItem, int lastVisibleItem, int pos) {
        // Positions outside the data are skipped, which lets the range loops run past either end
        // of the list.
        if ((pos < 0) || (pos >= mKatamaries.size())) {
            return;
        }

        Katamary katamary = mKatamaries.get(pos);
        String[] paths = katamary.getThumbnails();
        for (int i = 0; i < paths.length; i++) {

            // A pause or scroll can stop work partway through one item's thumbnails.
            if (mIsPausing.get()) {
                break;
            }

            // Immediately stop if visible items are changed
            if ((firstVisibleItem != mFirstVisibleItem)
                    || (lastVisibleItem != mLastVisibleItem)) {
                break;
            }

            if (!TextUtils.isEmpty(paths[i])) {
                final BitmapKey bitmapKey = new BitmapKey();
                bitmapKey.postion = pos;
                bitmapKey.path = paths[i];
                // Example: an item with two thumbnails gets its second one at index [1][1], the
                // left angle of -5.
                bitmapKey.angle = ANGLES[paths.length - 1][i];
                this.process(bitmapKey);
            }
        }
    }

    public void pauseDecoding() {
        // Only sets the flag; the decode thread notices it before the next thumbnail and at the
        // end of its pass.
        mIsPausing.set(true);
    }

    public void resumeDecoding() {
        synchronized (mIsPausing) {
            mIsPausing.set(false);
            mIsPausing.notifyAll();
        }
    }

    public void destroy() {
        long timeBegin = System.currentTimeMillis();

        // Destroy hard cache
        synchronized (mHardBitmapCache) {
            Set<Entry<String, BitmapValue>> entries = mHardBitmapCache.entrySet();
            for (Entry<String, BitmapValue> entry : entries) {
                BitmapValue bitmapValue = entry.getValue();
                bitmapValue.bitmap.recycle();
                bitmapValue.bitmap = null;
            }

            mHardBitmapCache.clear();
        }

        // Destroy soft cache
        Set<Entry<String, SoftReference<BitmapValue>>> entries = mSoftBitmapCache.entrySet();
        for (Entry<String, SoftReference<BitmapValue>> entry : entries) {
            SoftReference<BitmapValue> bitmapReference = entry.getValue();
            if (bitmapReference != null) {
                BitmapValue bitmapValue = bitmapReference.get();
                if (bitmapValue != null) {
                    bitmapValue.bitmap.recycle();
                    bitmapValue.bitmap = null;
                }
            }
        }

        mSoftBitmapCache.clear();

        long timeEnd = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, "destroy()....OK-Time: " + (timeEnd - timeBegin));

        // The interrupt makes the thread's current or next wait() throw InterruptedException,
        // which ends run.
        this.interrupt();
    }

    /**
     * Process the photo has been downloaded
     */
    private void process(BitmapKey bitmapKey) {
        // A hard-cache hit needs no work; a live soft-cache hit is promoted; anything else is
        // decoded.
        String key = createKey(bitmapKey);

        // Nothing to do if the bitmap is already in the hard cache
        synchronized (mHardBitmapCache) {
            BitmapValue bitmapValue = mHardBitmapCache.get(key);
            if (bitmapValue != null) {
                return;
            }
        }

        SoftReference<BitmapValue> bitmapRef = mSoftBitmapCache.get(key);
        if (bitmapRef != null) {
            BitmapValue bitmapValue = bitmapRef.get();
            if (bitmapValue != null) {
                // Bitmap found in soft cache
                mSoftBitmapCache.remove(key);
                if ((bitmapValue.bitmap != null)
                        && (!bitmapValue.bitmap.isRecycled())) {
                    // Move it back to the hard cache
                    synchronized (mHardBitmapCache) {
                        mHardBitmapCache.put(key, bitmapValue);
                        return;
                    }
                }
            }
        }

        // Create Katamary bitmap.
        createKatamaryBitmap(bitmapKey);
    }

    private String createKey(BitmapKey bitmapKey) {
        // Path and angle concatenated as text, e.g. "/a.jpg" with -5.0 gives "/a.jpg-5.0".
        return bitmapKey.path + bitmapKey.angle;
    }

    public Bitmap getBitmapFromCache(BitmapKey bitmapKey) {
        // Missing or unavailable paths get the placeholder whose tilt matches the angle's sign.
        if ((TextUtils.isEmpty(bitmapKey.path)) || ("Photo_unavailable".equals(bitmapKey.path))) {
            if (bitmapKey.angle < 0) {
                return sDefaulLeft;
            } else if (bitmapKey.angle > 0) {
                return sDefaulRight;
            } else {
                return sDefaultCenter;
            }
        }

        String key = createKey(bitmapKey);
        synchronized (mHardBitmapCache) {
            BitmapValue bitmapValue = mHardBitmapCache.get(key);
            if (bitmapValue != null) {
                if ((bitmapValue.bitmap != null)
                        && (!bitmapValue.bitmap.isRecycled())) {
                    // Refreshing the position keeps the entry inside the range that cleanCache and
                    // releaseCache preserve.
                    bitmapValue.postion = bitmapKey.postion;
                    return bitmapValue.bitmap;
                } else {
                    // A recycled bitmap is dropped and null is returned without looking in the
                    // soft cache.
                    mHardBitmapCache.remove(key);
                    return null;
                }
            }
        }

        SoftReference<BitmapValue> bitmapRef = mSoftBitmapCache.get(key);
        if (bitmapRef != null) {
            BitmapValue bitmapValue = bitmapRef.get();
            if (bitmapValue != null) {
                if ((bitmapValue.bitmap != null)
                        && (!bitmapValue.bitmap.isRecycled())) {
                    // Bitmap found in soft cache
                    bitmapValue.postion = bitmapKey.postion;
                    mSoftBitmapCache.remove(key);

                    // Move it back to the hard cache
                    synchronized (mHardBitmapCache) {
                        mHardBitmapCache.put(key, bitmapValue);
                    }
                    return bitmapValue.bitmap;
                } else {
                    mSoftBitmapCache.remove(key);
                }
            } else {
                mSoftBitmapCache.remove(key);
            }
        }

        // A miss only returns null; decoding is left to the background thread.
        return null;
    }

    public synchronized void createKatamaryBitmap(final int pos, final int index, final int align) {
        // Decodes one thumbnail on a new thread; the method's synchronized lock only covers
        // starting that thread.
        Thread thread = new Thread("KatamaryBitmap-Downloaded") {
            @Override
            public void run() {
                if ((pos >= 0) && (pos < mKatamaries.size())) {
                    Katamary katamary = mKatamaries.get(pos);
                    String[] paths = katamary.getThumbnails();
                    String path = paths[index];

                    if (!TextUtils.isEmpty(path)) {
                        final BitmapKey bk = new BitmapKey();
                        bk.postion = pos;
                        bk.path = path;

                        if (align == ALIGN_LEFT) {
                            bk.angle = ROTATE_LEFT_IMAGE_ANGLE;
                        } else if (align == ALIGN_RIGHT) {
                            bk.angle = ROTATE_RIGHT_IMAGE_ANGLE;
                        } else {
                            bk.angle = ROTATE_CENTER_IMAGE_ANGLE;
                        }
                        // The angle finally used comes from ANGLES by thumbnail count and index.
                        bk.angle = ANGLES[paths.length - 1][index];
                        // process may call the synchronized createKatamaryBitmap(BitmapKey), so
                        // decodes from these threads and the main decode thread run one at a time.
                        KatamaryBitmap.this.process(bk);
                    }
                }
            }
        };
        thread.start();
    }

    public synchronized Bitmap createKatamaryBitmap(BitmapKey bitmapKey) {
        // The result starts as the placeholder matching the angle's sign and stays so when the
        // path is empty, the transform yields null, or memory runs out.
        Bitmap bmResult = sDefaultCenter;
        int align;
        if (bitmapKey.angle < 0) {
            bmResult = sDefaulLeft;
            align = ALIGN_LEFT;
        } else if (bitmapKey.angle > 0) {
            bmResult = sDefaulRight;
            align = ALIGN_RIGHT;
        } else {
            bmResult = sDefaultCenter;
            align = ALIGN_CENTER;
        }

        if (!TextUtils.isEmpty(bitmapKey.path)) {
            try {
                Bitmap bmSrc = BitmapFactory.decodeFile(bitmapKey.path);

                int thumbSize = mContext.getResources().getDimensionPixelSize(
                        R.dimen.katamary_thumbnail_size);
                Bitmap bmTemp = ImageUtils.resizeAndFitBimap(bmSrc, thumbSize, true);
                Bitmap bmTransform = ImageUtils.rotateAndFrame(bmTemp, bitmapKey.angle, true, true);
                // Recycles the resized intermediate unless rotateAndFrame returned that same
                // object.
                if ((bmTemp != null) && (bmTemp != bmTransform)) {
                    bmTemp.recycle();
                }

                if (bmTransform != null) {
                    BitmapValue bitmapValue = new BitmapValue();
                    bitmapValue.bitmap = bmTransform;
                    bitmapValue.postion = bitmapKey.postion;
                    bitmapValue.align = align;
                    // Cached before the handler is told, so a handler that reads
                    // getBitmapFromCache finds the new bitmap.
                    this.addBitmapToCache(bitmapKey, bitmapValue);

                    // Return the rotated bitmap
                    bmResult = bmTransform;

                    // Notify the handler
                    if (mDecodeHandler != null) {
                        mDecodeHandler.decoded(bitmapKey, bitmapValue);
                    }
                }
            } catch (OutOfMemoryError e) {
                // Nothing is cached after an out-of-memory error, so a later pass tries this key
                // again.
                CommonUtils.logError(TAG, "OOM-Can not create katamary thumbnail from " + bitmapKey.path);
            }
        }

        return bmResult;
    }

    private void addBitmapToCache(BitmapKey key, BitmapValue value) {
        synchronized (mHardBitmapCache) {
            mHardBitmapCache.put(createKey(key), value);
        }
    }

    public synchronized void setDataSource(ArrayList<Katamary> katamaries) {
        // Replaces the list the decode thread reads on its next pass.
        mKatamaries = katamaries;
    }

    /**
     * Keeps only hard entries inside the exact visible range, with no extra margin, then recycles
     * and empties the whole soft cache.
     */
    public void releaseCache() {
        synchronized (mHardBitmapCache) {
            // Release hard cache entries outside the visible items
            Set<Entry<String, BitmapValue>> entries = mHardBitmapCache.entrySet();
            ArrayList<String> removedKeys = new ArrayList<String>();
            for (Entry<String, BitmapValue> entry : entries) {
                BitmapValue bitmapValue = entry.getValue();

                if ((bitmapValue.postion >= mFirstVisibleItem)
                        && (bitmapValue.postion <= mLastVisibleItem)) {
                    continue;
                }

                bitmapValue.bitmap.recycle();
                removedKeys.add(entry.getKey());
            }

            // Keys are removed after the iteration so the entry set is not modified while it is
            // being walked.
            for (String key : removedKeys) {
                mHardBitmapCache.remove(key);
            }

            // Destroy soft cache
            Set<Entry<String, SoftReference<BitmapValue>>> softEntries = mSoftBitmapCache.entrySet();
            for (Entry<String, SoftReference<BitmapValue>> entry : softEntries) {
                SoftReference<BitmapValue> bitmapRef = entry.getValue();
                if (bitmapRef != null) {
                    BitmapValue bitmapValue = bitmapRef.get();
                    if (bitmapValue != null) {
                        bitmapValue.bitmap.recycle();
                        bitmapValue.bitmap = null;
                    }
                }
            }

            mSoftBitmapCache.clear();
        }
    }

    public void resetPosition() {
        synchronized (mHardBitmapCache) {
            Set<Entry<String, BitmapValue>> entries = mHardBitmapCache.entrySet();

            for (Entry<String, BitmapValue> entry : entries) {
                BitmapValue bitmapValue = entry.getValue();
                // With every position set to -1, cleanCache and releaseCache treat each entry as
                // out of range unless getBitmapFromCache refreshes it first.
                bitmapValue.postion = -1;
            }
        }
    }

    private void cleanCache() {
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            long timeBegin = System.currentTimeMillis();

            // Keeps a window of 30 on each side: first 50, last 60 and 200 items keep positions 20
            // to 90.
            int begin = Math.max(0, mFirstVisibleItem - MAX_EXTRA_BOUNDARY);
            int end = Math.min(mKatamaries.size() - 1, mLastVisibleItem + MAX_EXTRA_BOUNDARY);

            synchronized (mHardBitmapCache) {
                Set<Entry<String, BitmapValue>> entries = mHardBitmapCache.entrySet();

                ArrayList<String> oldKeys = new ArrayList<String>();

                for (Entry<String, BitmapValue> entry : entries) {
                    BitmapValue bitmapValue = entry.getValue();

                    if ((bitmapValue.postion >= begin)
                            && (bitmapValue.postion <= end)) {
                        continue;
                    }

                    oldKeys.add(entry.getKey());
                }


                for (String key : oldKeys) {
                    // Entries are demoted rather than recycled, so a soft-cache hit can still
                    // bring them back.
                    BitmapValue oldValue = mHardBitmapCache.remove(key);
                    mSoftBitmapCache.put(key, new SoftReference<KatamaryBitmap.BitmapValue>(
                            oldValue));
                }
            }

            long timeEnd = System.currentTimeMillis();
            CommonUtils.logError(TAG, "cleanCache()..time: " + (timeEnd - timeBegin)
                    + ", hard size: " + mHardBitmapCache.size() + ", soft size: "
                    + mSoftBitmapCache.size());
        }
    }
}
