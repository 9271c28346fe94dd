package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.adapter.KatamaryAdapter;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

/**
 * Downloader for downloading Katamary items
 */
public class KatamaryDownloader extends Thread {
    private static final String TAG = "KatamaryDownloader";

    /**
     * Side length used for thumbnails made from local files in run(); URL downloads start from the
     * 30 by 30 set in the constructor.
     */
    private static final int KATAMARY_THUMB_SIZE = 120;

    /**
     * alignment for each thumbnail in a Katamary item, indexed by the number of
     * thumbnails in the item and then by the thumbnail index
     */
    private static final int[][] ALIGN = {
            {0},
            {1, 2},
            {0, 1, 2},
    };

    private Context mContext;

    private Cursor mCursor;

    private KatamaryAdapter mAdapter;

    // To know finishing downloading or not
    private volatile boolean mIsFinish = false;

    // To know pausing downloading or not
    private volatile boolean mIsPause = false;

    // Downloading image parameters
    private Katamary mDownloadingKatamary;
    private int mDownloadingAlign = 0;
    private int mDownloadingOrientation;
    private int mDownloadingPhotoIndex;
    private String mDownloadingUrl;
    private String mPublicLevel;

    private int mFirstVisiblePos = 0;
    private int mLastVisiblePos = 0;

    private int mCurrentPos = 0;

    private ImageOptions mOptions = null;

    private DownloadListener mDownloadListener;

    /**
     * Create KatamaryDownloader
     *
     * @param context          the application context
     * @param cursor           the cursor of the photo data
     * @param adapter          the Katamary Adapter
     * @param downloadListener the DownloadListener
     */
    public KatamaryDownloader(Context context, Cursor cursor, KatamaryAdapter adapter, DownloadListener downloadListener) {
        mContext = context;
        mCursor = cursor;
        mAdapter = adapter;

        mDownloadListener = downloadListener;

        // These 30 by 30 values are overwritten by KATAMARY_THUMB_SIZE once run() takes the
        // local-file branch. Nothing sets them back, because mOptions is shared by every pass.
        mOptions = new ImageOptions();
        mOptions.setHeight(30);
        mOptions.setWidth(30);
    }

    public final void run() {
        // The loop ends once mIsFinish is set, either by setFinish, by updateLocalPaths when every
        // slot is resolved, or by findPositionToLoad when no slot is left.
        while (!mIsFinish) {
            // findPositionToLoad fills the mDownloading* fields that the rest of this block reads.
            if (!mIsPause && findPositionToLoad()) {
                // is there item to be loaded
                try {
                    String imagePath = null;

                    // A value that is not a URL is treated as a local path, and its thumbnail is
                    // generated using the stored orientation.
                    if (CommonUtils.isValidURL(mDownloadingUrl)) {
                        mOptions.setPulicLevel(mPublicLevel);
                        mOptions.setThumb(true);

                        // The flags are checked again just before the slow call. If either is set,
                        // imagePath stays null and the slot is marked unavailable below.
                        if (!mIsPause && !mIsFinish)
                            imagePath = ImageUtils.cacheImage(mContext, mDownloadingUrl, mOptions);
                    } else {
                        mOptions.setThumb(true);
                        mOptions.setHeight(KATAMARY_THUMB_SIZE);
                        mOptions.setWidth(KATAMARY_THUMB_SIZE);

                        if (!mIsPause && !mIsFinish)
                            imagePath = ImageUtils.createThumbnail(mDownloadingUrl, mDownloadingOrientation,
                                    mOptions);
                    }

                    // Empty results and the two failure strings all become "Photo_unavailable".
                    // The slot is then non-empty, so isDownloadThumb will not pick it again.
                    if (TextUtils.isEmpty(imagePath) || TextUtils.equals("photo is deleted",
                            imagePath)
                            || TextUtils.equals("PHOTO_NO_NETWORK_CONNECT",
                            imagePath)) {
                        imagePath = "Photo_unavailable";
                    }

                    // Any non-empty value stored here marks the slot as done for
                    // findPositionToLoad and updateLocalPaths.
                    mDownloadingKatamary.setThumbnail(mDownloadingPhotoIndex, imagePath);

                    // notify the listener unless stopped or paused
                    if (!mIsFinish && !mIsPause && !TextUtils.isEmpty(imagePath)) {
                        publishProgress(imagePath);
                    }
                } catch (ConnectException e) {
                    // A connection failure also fills the slot so that the loop moves on instead
                    // of retrying it.
                    mDownloadingKatamary.setThumbnail(mDownloadingPhotoIndex, "Photo_unavailable");
                    CommonUtils.logInfo(TAG, "Can't download thumbnail " + mDownloadingUrl);
                }
            }
        }
    }

    /**
     * @return value of mIsFinish
     */
    public final boolean isFinish() {
        return mIsFinish;
    }

    /**
     * Set the mIsFinish
     *
     * @param isFinish the value of mIsFinish
     */
    public final void setFinish(boolean isFinish) {
        mIsFinish = isFinish;
    }

    /**
     * @return the mIsPause
     */
    public final boolean isPause() {
        return mIsPause;
    }

    /**
     * Set the mIsPause
     *
     * @param isPause the value of mIsPause
     */
    public final void setPause(boolean isPause) {
        mIsPause = isPause;
    }

    /**
     * Set the mFirstVisiblePos and mLastVisiblePos
     *
     * @param firstVisiblePos the first visible position
     * @param lastVisiblePos  the last visible position
     */
    public final void setVisiblePos(int firstVisiblePos, int lastVisiblePos) {
        mFirstVisiblePos = firstVisiblePos;
        mLastVisiblePos = lastVisiblePos;
    }

    /**
     * Update all downloaded local thumbnail path for URL
     */
    public final void updateLocalPaths() {
        // With no adapter, nothing is looked up and mIsFinish is left unchanged.
        if (mAdapter != null) {
            boolean finish = true;

            int numItems = mAdapter.getItemsCount();
            for (int i = 0; i < numItems; i++) {
                Katamary item = (Katamary) mAdapter.getItem(i);
                if (item != null) {
                    String[] thumbnailPaths = item.getThumbnails();
                    for (int j = 0; j < thumbnailPaths.length; j++) {
                        // Only empty slots are resolved. The cursor row is the item's begin index
                        // plus the slot, for example begin 10 and slot 2 give row 12.
                        if (TextUtils.isEmpty(thumbnailPaths[j]) && !mCursor.isClosed()) {
                            mCursor.moveToPosition(item.getBeginIndex() + j);
                            mOptions.setPulicLevel(mCursor.getString(mCursor
                                    .getColumnIndex("public_level")));
                            mOptions.setThumb(true);

                            // get local path if downloaded
                            String url = mCursor.getString(mCursor
                                    .getColumnIndex("thumbnail_url"));
                            String localPath = ImageUtils.getLocalPath(mContext, url, mOptions);

                            if (!TextUtils.isEmpty(localPath)) {
                                item.setThumbnail(j, localPath);
                            } else {
                                finish = false;
                            }
                        }
                    }
                }
            }

            // The thread is stopped only when no empty slot is left without a local path. Slots
            // skipped because the cursor is closed do not count against this.
            mIsFinish = finish;
        }
    }

    /**
     * Find the position of the image needed to downloaded
     *
     * @return true|false - There are items need to download or not
     */
    private boolean findPositionToLoad() {
        boolean result = false;
        if (!mIsPause && !mIsFinish) {
            int pos = -1;
            // priority load the images on screen first
            for (int i = mFirstVisiblePos; i <= mLastVisiblePos; i++) {
                if (isDownloadThumb(i)) {
                    pos = i;
                    break;
                }
            }

            if (!mIsPause && !mIsFinish) {
                // then load other items, alternating before and after the visible range
                if (pos == -1) {
                    int numItem = mAdapter.getItemsCount();

                    int j = 1;
                    // The search widens outward from the visible range, alternating sides. For
                    // example, with 5..8 visible the order is 4, 9, 3, 10 and so on. It ends once
                    // both sides are out of range. Starting pre at 0 makes the first pass run.
                    for (int pre = 0, next = 0; pre >= 0 || next < numItem; j++) {
                        pre = mFirstVisiblePos - j;
                        if (pre >= 0 && isDownloadThumb(pre)) {
                            pos = pre;
                            break;
                        }

                        next = mLastVisiblePos + j;
                        if (next < numItem && isDownloadThumb(next)) {
                            pos = next;
                            break;
                        }
                    }
                }

                mCurrentPos = pos;

                // When nothing is left to load, both flags are set so run() exits.
                if (mCurrentPos < 0) {
                    mIsPause = true;
                    mIsFinish = true;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Check the position needed to download or not.
     *
     * @param pos the position of the Katamary Adapter wants to check
     * @return true|false - The image is needed/not_needed to download
     */
    private boolean isDownloadThumb(int pos) {
        boolean result = false;

        if (!mIsPause && !mIsFinish) {
            if (pos >= 0 && pos < mAdapter.getItemsCount()) {
                Katamary item = (Katamary) mAdapter.getItem(pos);
                String[] thumbnailPaths = item.getThumbnails();
                for (int j = 0; j < thumbnailPaths.length; j++) {
                    if (!mIsPause && !mIsFinish) {
                        if (TextUtils.isEmpty(thumbnailPaths[j]) && !mCursor.isClosed()) {
                            mCursor.moveToPosition(item.getBeginIndex() + j);

                            mDownloadingKatamary = item;
                            mDownloadingPhotoIndex = j;
                            // This throws if an item holds more than 3 thumbnails.
                            mDownloadingAlign = ALIGN[thumbnailPaths.length - 1][j];

                            // Each read re-checks isClosed. If the cursor closes midway, the
                            // remaining fields keep the values from the previous pick.
                            if (!mCursor.isClosed()) {
                                mDownloadingUrl = mCursor.getString(mCursor
                                        .getColumnIndex("thumbnail_url"));
                            }

                            if (!mCursor.isClosed()) {
                                mDownloadingOrientation = mCursor.getInt(mCursor
                                        .getColumnIndex("orientation"));
                            }

                            if (!mCursor.isClosed()) {
                                mPublicLevel = mCursor.getString(mCursor
                                        .getColumnIndex("public_level"));
                            }

                            // Stops at the first empty slot, so one thumbnail is handled per call.
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Call back to the download listener
     *
     * @param localPath the local path of the downloaded image
     */
    private void publishProgress(String localPath) {
        if (!TextUtils.isEmpty(localPath) && mDownloadingKatamary != null)
            mDownloadingKatamary.setThumbnail(mDownloadingPhotoIndex, localPath);

        if (mDownloadListener != null) {
            // The listener receives the adapter position, the slot index and the alignment, in
            // that order.
            mDownloadListener.onFinishDownload(new Integer[]{mCurrentPos, mDownloadingPhotoIndex, mDownloadingAlign});
        }
    }
}
