/*
 * Keeps the original-size photos of a chosen set of list positions available on the device,
 * working on state inherited from Downloader: mItems supplies URLs and public levels, and mStatus
 * and mLocalPaths hold a done flag and a local path per position. At construction,
 * updateLocalPaths marks every position whose photo is already stored locally. After that,
 * findPositionToLoad picks the next unfinished selected position, and loadPhoto caches that photo.
 * The selected positions come from setPhotoIndex. isFullDownload then reports whether every
 * selected position ended without an error marker.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.util.ArrayList;

/****************************************************************************
 * This Downloader is used for prefetching original photos.
 ***************************************************************************/
public class EngineDownloader extends Downloader {
    private static final String TAG = "EngineDownloader";

    private ArrayList<Animation> mAnims = null;
    /**
     * Item positions chosen for download; mStatus and mLocalPaths are indexed by the same
     * positions.
     */
    private ArrayList<Integer> mPhotosIndex;

    /**
     * Constructor
     *
     * @param context
     * @param result
     * @param photos
     * @param status
     * @param communicator
     */
    public EngineDownloader(Context context, ListData result, ArrayList<String> photos,
            ArrayList<Boolean> status, DownloadListener communicator) {
        super(context, result, photos, status, communicator);
        // Runs before any download is scheduled, so photos already on the device are marked done
        // and never fetched again.
        updateLocalPaths();
    }

    @Override
    protected final String loadPhoto(String url) throws ConnectException {
        // Initialize public_level
        mOptions.setPulicLevel(mItems.getPublicLevel(mCurrentPos));
        String result = ImageUtils.cacheImage(mContext, url, mOptions);
        // Looks up where the current position sits inside the selection; that index i, not the
        // item position, is what gets logged.
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            if (mPhotosIndex.get(i) == mCurrentPos) {
                CommonUtils.logError(TAG, "[loadPhoto] finish downloading in pos = " + i);
                break;
            }
        }
        return result;
    }

    @Override
    public final String getUrl(int pos) {
        return mItems.getOriginalUrl(pos);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // While the current position lies before the first visible one (and -1, meaning no
        // position, is excluded), progress only clears the pause flag; otherwise it is forwarded
        // to the listener.
        if (mCurrentPos < mFirstVisiblePos && mCurrentPos != -1) {
            mIsPause = false;
        } else {
            if (mCommunicator != null) {
                mCommunicator.onFinishDownload(values);
            }
        }
    }

    /**
     * Set indexes of the photos to download
     *
     * @param photosIndex Photos index to download
     */
    public final void setPhotoIndex(ArrayList<Integer> photosIndex) {
        mPhotosIndex = photosIndex;
    }


    @Override
    protected final void findPositionToLoad() {
        int nextPos = -1;

        // Scans forward from the first visible position. Example: first visible 5, ten positions,
        // selection {2, 7}, none done: picks 7; if 7 is already done, the wrap-around loop below
        // picks 2.
        for (int i = mFirstVisiblePos; mPhotosIndex != null
                && i < mStatus.size(); i++) {
            if (!mStatus.get(i) && mPhotosIndex.contains(i)) {
                nextPos = i;
                break;
            }
        }

        // In case nextPos=-1, one more check loop will run
        if (nextPos == -1) {
            for (int i = 0; i < mFirstVisiblePos; i++) {
                if (!mStatus.get(i) && mPhotosIndex.contains(i)) {
                    nextPos = i;
                    break;
                }
            }
        }

        // Stays -1 when every selected position is already marked done.
        mCurrentPos = nextPos;
    }

    @Override
    public final void updateLocalPaths() {
        if (mLocalPaths != null) {
            for (int i = 0; i < mLocalPaths.size(); i++) {
                // getLocalPath below also reads the level from mOptions, so each item starts from
                // its own level.
                mOptions.setPulicLevel(mItems.getPublicLevel(i));
                String localContent = getLocalContent(i);
                boolean isLocalExist = false;
                // check file is exist
                if (!TextUtils.isEmpty(localContent)) {
                    isLocalExist = new PiCsService(mContext).isExistLocalPhoto(localContent);
                }
                if (isLocalExist) {
                    // A stored local content path takes priority over the cache path derived from
                    // the URL.
                    mLocalPaths.set(i, localContent);
                    mStatus.set(i, true);
                } else {
                    String localPath = getUrl(i);
                    if (CommonUtils.isValidURL(localPath)) {
                        localPath = ImageUtils.getLocalPath(mContext, localPath, mOptions);

                        // Try the local cache path with the other public level.
                        if (TextUtils.isEmpty(localPath)) {
                            // Flips the level: "public" becomes "private" and any other value
                            // becomes "public". The flipped value stays in mOptions until the next
                            // item resets it.
                            String tempLevel = TextUtils.equals(mOptions.getPulicLevel(), "public") ? "private" : "public";
                            mOptions.setPulicLevel(tempLevel);
                            localPath = ImageUtils.getLocalPath(mContext, getUrl(i), mOptions);
                        }
                    }
                    // When the URL is not a valid URL, the URL string itself is stored here and,
                    // being non-empty, counts as done.
                    mLocalPaths.set(i, localPath);
                    if (!TextUtils.isEmpty(localPath)) {
                        mStatus.set(i, true);
                    } else {
                        mStatus.set(i, false);
                    }
                }
            }
        }
    }

    @Override
    public final void releaseMemory() {
        super.releaseMemory();
    }

    @Override
    protected void pauseDownloader() {
        super.pauseDownloader();
        mIsPause = true;
        // Marking the current position done makes findPositionToLoad skip it, so the remaining
        // selected photos can still be fetched.
        if (mStatus != null && mCurrentPos < mStatus.size()) {
            // Mark the current position as done so the remaining images
            // are still downloaded.
            mStatus.set(mCurrentPos, true);
        }
    }

    /**
     * Checks whether all original image URL of selected images are well-downloaded
     *
     * @return true(well-downloaded); false(errors)
     */
    public boolean isFullDownload() {
        // A null or empty selection, or null status, counts as fully downloaded.
        if (mStatus != null && mPhotosIndex != null && mPhotosIndex.size() > 0) {
            for (int i = 0; i < mPhotosIndex.size(); i++) {
                int pos = mPhotosIndex.get(i);
                // Selected positions outside the status list are ignored.
                if (pos >= 0 && pos < mStatus.size()) {
                    // These two strings are error markers that can be stored in place of a local
                    // path, so a done flag alone is not enough.
                    if (!mStatus.get(pos) || TextUtils.equals(mLocalPaths.get(pos), "downloadimagetimeout")
                            || TextUtils.equals(mLocalPaths.get(pos), "PHOTO_NO_NETWORK_CONNECT")) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Set the list of animation in engine.
     *
     * @param anims list of animation in engine.
     */
    public void setAnimation(ArrayList<Animation> anims) {
        this.mAnims = anims;
    }

    @Override
    public String getLocalContent(int pos) {
        // Local content comes straight from the list data for that position.
        return mItems.getLocalContent(pos);
    }
}
