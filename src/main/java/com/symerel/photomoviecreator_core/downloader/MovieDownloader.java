package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Downloader for downloading movie thumbnails, ordered by an index list
 */
public class MovieDownloader extends Downloader {

    /**
     * Map to item position and index of mLocalPaths and status
     */
    private ArrayList<Integer> mIndexes = new ArrayList<Integer>();

    /**
     * Create MovieDownloader
     *
     * @param context          the application context
     * @param listData         the list of photos
     * @param localPaths       the local path list have {@code ArrayList<String>} type
     * @param status           the status whether photo have downloaded or not
     * @param downloadListener DownloadListener
     * @param indexes          the photo index list
     */
    public MovieDownloader(Context context, ListData listData, ArrayList<String> localPaths,
            ArrayList<Boolean> status, DownloadListener downloadListener, ArrayList<Integer> indexes) {
        super(context, listData, localPaths, status, downloadListener);
        // When the list is null, findPositionToLoad returns without changing mCurrentPos.
        mIndexes = indexes;

        mOptions.setThumb(true);
        updateLocalPaths();
    }

    @Override
    protected final String loadPhoto(String url) throws ConnectException {
        if (CommonUtils.isValidURL(url)) {
            mOptions.setThumb(true);
            // The public level is always "public" here, whatever the photo's own level is.
            mOptions.setPulicLevel("public");
        } else {
            mOptions.setThumb(true);
            mOptions.setHeight(64);
            mOptions.setWidth(64);
            mOptions.setPulicLevel("public");
            // Non-URL paths get 64 by 64 thumbnails and have the secret key removed before the
            // service call.
            url = CommonUtils.removeSecretKey(url);
        }

        return PhotoMovieApplication.mPiCsService.getMovieThumbnail(mContext, url, mOptions);
    }

    @Override
    public final String getUrl(int pos) {
        return mItems == null ? null : mItems.getThumbUrl(pos);
    }

    @Override
    protected final void findPositionToLoad() {
        int pos = -1;
        int startIndex = -1;

        // mFirstVisiblePos indexes mIndexes, which maps it to a photo index. When it is out of
        // range, mCurrentPos keeps its previous value.
        if (mIndexes != null && mFirstVisiblePos >= 0 && mFirstVisiblePos < mIndexes.size()) {
            startIndex = mIndexes.get(mFirstVisiblePos);
        } else {
            return;
        }

        // The scan runs from the mapped index to the end, then wraps to the start. For example,
        // starting at 3 of 6 gives 3, 4, 5, 0, 1, 2.
        for (int i = startIndex; mLocalPaths != null && i < mLocalPaths.size(); i++) {
            // first load the first image visible on the screen
            if (mStatus != null && !mStatus.get(i)) {
                pos = i;
                break;
            }
        }

        // if the visible image haven't loaded, then load other
        if (pos == -1) {
            for (int i = 0; i < startIndex; i++) {
                if (mStatus != null && !mStatus.get(i)) {
                    pos = i;
                    break;
                }
            }
        }

        // This is -1 once every status is true.
        mCurrentPos = pos;
    }

    @Override
    public String getLocalContent(int pos) {
        // Always null, so this downloader never looks for an on-device original.
        return null;
    }
}
