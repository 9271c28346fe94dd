/*
 * Supplies the photo-list hooks of the Downloader base class: fetching a thumbnail, choosing the
 * next position to load, and resolving already-available local paths. The constructor marks the
 * shared options as thumbnail requests and then resolves local paths, so items already on disk are
 * not queued. findPositionToLoad scans from the first visible position to the end of the list,
 * then wraps to the start, and records the first position whose status is false. updateLocalPaths
 * runs the base lookup first, then tries the item's local content and the cached original photo
 * under each public level.
 */
package com.symerel.photomoviecreator_core.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Downloader for downloading photo thumbnails in list order
 */
public class PhotoMovieDownloader extends Downloader {
    @SuppressWarnings("unused")
    private static final String TAG_LOG = "PhotoMovieDownloader";

    /**
     * Create PhotoMovieDownloader
     *
     * @param context          the application context
     * @param listData         the list of photos
     * @param localPaths       the local path list have {@code ArrayList<String>} type
     * @param status           the status whether photo have downloaded or not
     * @param downloadListener DownloadListener
     */
    public PhotoMovieDownloader(Context context, ListData listData, ArrayList<String> localPaths,
            ArrayList<Boolean> status, DownloadListener downloadListener) {
        super(context, listData, localPaths, status, downloadListener);

        mOptions.setThumb(true);
        updateLocalPaths();
    }

    @Override
    protected final String loadPhoto(String url) throws ConnectException {
        if (CommonUtils.isValidURL(url)) {
            mOptions.setThumb(true);
            mOptions.setPulicLevel("public");
        } else {
            mOptions.setThumb(true);
            mOptions.setHeight(64);
            mOptions.setWidth(64);
            mOptions.setPulicLevel("public");
            url = CommonUtils.removeSecretKey(url);
        }

        // Both branches request the "public" level, so this call never sees the private level.
        return PhotoMovieApplication.mPiCsService.getMovieThumbnail(mContext, url, mOptions);
    }

    @Override
    public final String getUrl(int pos) {
        return mItems == null ? null : mItems.getThumbUrl(pos);
    }

    @Override
    protected final void findPositionToLoad() {
        int pos = -1;

        // Example: with five items, first visible position 2 and statuses [false, true, true,
        // true, false], this loop picks 4, and positions 0–1 are checked only if 2–4 are all
        // loaded. mStatus must be at least as long as mLocalPaths, or get(i) throws.
        for (int i = mFirstVisiblePos; mLocalPaths != null && i < mLocalPaths.size(); i++) {
            // first load the first image visible on the screen
            if (mStatus != null && !mStatus.get(i)) {
                pos = i;
                break;
            }
        }

        // if the visible image haven't loaded, then load other
        if (pos == -1) {
            for (int i = 0; i < mFirstVisiblePos; i++) {
                if (mStatus != null && !mStatus.get(i)) {
                    pos = i;
                    break;
                }
            }
        }

        // Stays -1 when every item is loaded or when both lists are null.
        mCurrentPos = pos;
    }

    @Override
    public void updateLocalPaths() {
        // The base lookup runs first, so this loop only handles entries that are still empty
        // afterwards.
        super.updateLocalPaths();
        // get local thumbnail path again
        ImageOptions options = new ImageOptions();
        // Uses a separate options object so that clearing the thumbnail flag does not alter
        // mOptions, which loadPhoto still needs set.
        options.setPulicLevel(mOptions.getPulicLevel());
        options.setThumb(false);

        for (int i = 0; i < mLocalPaths.size(); i++) {
            if (TextUtils.isEmpty(mLocalPaths.get(i))) {
                boolean isExistLocal = false;
                String localPhotoPath = getLocalContent(i);
                if (!TextUtils.isEmpty(localPhotoPath)) {
                    isExistLocal = new PiCsService(mContext).isExistLocalPhoto(localPhotoPath);
                }

                // A local file found on disk replaces the thumbnail URL, but unlike the cache
                // branches below it does not set the status.
                if (isExistLocal) {
                    mItems.setThumbUrl(i, localPhotoPath);
                } else {
                    // item haven't downloaded local file yet
                    String urlOriginalPhoto = String.valueOf(mItems.getOriginalUrl(i));
                    if (!TextUtils.isEmpty(urlOriginalPhoto)) {
                        String path = ImageUtils.getLocalPath(mContext, urlOriginalPhoto, options);

                        if (!TextUtils.isEmpty(path)) {
                            mItems.setThumbUrl(i, path);
                            mStatus.set(i, true);
                        } else if (TextUtils.isEmpty(path)) {
                            // look up the local path again with the other public level
                            String pulicLevel =
                                    TextUtils.equals(options.getPulicLevel(),
                                            "public") ? "private"
                                            : "public";
                            // The flipped level stays on options, so the next item's first lookup
                            // uses whichever level was tried last.
                            options.setPulicLevel(pulicLevel);

                            path = ImageUtils.getLocalPath(mContext, urlOriginalPhoto, options);

                            if (!TextUtils.isEmpty(path)) {
                                mItems.setThumbUrl(i, path);
                                mStatus.set(i, true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getLocalContent(int pos) {
        // Reads the item's local content straight from the list data; it may be empty, in which
        // case the existence check above is skipped.
        return mItems.getLocalContent(pos);
    }
}
