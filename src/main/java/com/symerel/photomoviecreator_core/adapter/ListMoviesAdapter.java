/*
 * Binds the rows of a movie list in which each adapter position is first mapped through the index
 * list to a data index, and that data index is then used to read the ListData, the upload flags
 * and the local thumbnail paths. getView inflates a row or reuses a recycled one through a
 * ViewHolder kept in the view tag, attaches the click handler, then calls updateView. updateView
 * fills in the upload badge, the thumbnail (the local file or a placeholder), the template frame
 * from assets, the title, the date, the owner label and the delete handler. Clicks and deletes
 * reach ListMoviesListener with the adapter position, not the data index.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Movies adapter
 */
public class ListMoviesAdapter extends PiCsAdapter {
    /**
     * Maps each adapter position to a data index, and getCount uses only its size, so the caller
     * filters or reorders rows by editing this list. Every value must be a valid index into
     * mUploadStatus, mLocalPaths and mItems.
     */
    private ArrayList<Integer> mIndexes = new ArrayList<Integer>();
    /**
     * Receives row clicks and delete taps, always with the adapter position.
     */
    private ListMoviesListener mCommunicator;
    /**
     * Upload flag indexed by data index rather than by position; each entry is unboxed with
     * booleanValue when a row is bound.
     */
    private ArrayList<Boolean> mUploadStatus;

    /**
     * Constructor
     *
     * @param context the context
     * @param items the movie items
     * @param localPaths local thumbnail paths
     * @param indexes item indexes shown by the adapter
     * @param uploads upload status per item
     * @param communicator receives item clicks and deletes
     */
    public ListMoviesAdapter(Context context, ListData items, ArrayList<String> localPaths, ArrayList<Integer> indexes, ArrayList<Boolean> uploads, ListMoviesListener communicator) {
        super(context, items, localPaths);
        // Placeholder shown when a row has no local path or its file does not decode; it is loaded
        // here because the local-path super constructor does not load one.
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknow_photo);
        this.mIndexes = indexes;
        this.mUploadStatus = uploads;
        this.mCommunicator = communicator;
    }

    @Override
    public final int getCount() {
        // A null index list yields an empty list.
        return mIndexes != null ? mIndexes.size() : 0;
    }

    /**
     * Nothing is held per view, because thumbnails are decoded again on every bind.
     */
    @Override
    public final void freeMemoryView(View v) {
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        // A position past the index list skips binding and returns convertView exactly as passed
        // in.
        if (position < getCount()) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered; the holder stored in the
            // tag lets later binds skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_movies_item, null);

                viewHolder.mUploaded = (ImageView) convertView.findViewById(R.id.list_movies_item_imguploaded);
                viewHolder.mThumb = (ImageView) convertView.findViewById(R.id.list_movies_item_imgthumb);
                viewHolder.mTitle = (TextView) convertView.findViewById(R.id.list_movies_item_txttitle);
                viewHolder.mDate = (TextView) convertView.findViewById(R.id.list_movies_item_txtdate);
                viewHolder.mOwner = (TextView) convertView.findViewById(R.id.list_movies_item_txtowner);
                viewHolder.mDelete = (FrameLayout) convertView.findViewById(R.id.list_movies_item_fldelete);
                viewHolder.mTemplateThumbFrame = (ImageView) convertView.findViewById(R.id.iv_listMovie_template_frame);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The listener is replaced on every bind so that a recycled row reports its current
            // position, not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommunicator.onItemClick(position);
                }
            });

            updateView(viewHolder, position);
        }

        return convertView;
    }

    /**
     * Rebinds an existing row in place; the view must come from getView so that its tag holds a
     * ViewHolder.
     */
    public void updateView(final View updatedView, final int position) {

        ViewHolder holder = (ViewHolder) updatedView.getTag();
        updateView(holder, position);

    }

    private void updateView(ViewHolder viewHolder, final int position) {

        // Example: with mIndexes [3, 5], position 1 reads index 5, so the flag, path, title and
        // date all come from data item 5.
        int index = mIndexes.get(position);

        if (mUploadStatus.get(index).booleanValue()) {
            viewHolder.mUploaded.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mUploaded.setVisibility(View.GONE);
        }

        Bitmap bitmap = null;
        // A null or empty path skips decoding; decodeFile returns null for an unreadable file, and
        // either case falls back to mBitmap.
        if (!TextUtils.isEmpty(mLocalPaths.get(index))) {
            bitmap = BitmapFactory.decodeFile(mLocalPaths.get(index));
        }

        if (null == bitmap) {
            bitmap = mBitmap;
        }

        // The frame comes from the asset "ThumbnailFrame/" followed by the item's frame name. On
        // an IOException or OutOfMemoryError the background is not set, so a recycled row keeps
        // its previous frame.
        InputStream ins = null;
        try {
            ins = mContext.getAssets().open("ThumbnailFrame/" + mItems.getTemplateThumbFrame(index));
            Drawable d = Drawable.createFromStream(ins, "");

            viewHolder.mTemplateThumbFrame.setBackgroundDrawable(d);

        } catch (IOException e) {
            CommonUtils.logError("ListMovieAdapter", "Can't get template thumbnail frame in asset folder");

        } catch (OutOfMemoryError ex) {
            System.gc();
            Runtime.getRuntime().gc();
        } finally {
            // The stream is closed in finally whether or not the drawable was built.
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    CommonUtils.logError("ListMovieAdapter", "Can't close template thumbnail frame stream");
                }
            }
        }


        viewHolder.mThumb.setImageBitmap(bitmap);
        viewHolder.mTitle.setText(mItems.getTitle(index));

        String language = null;

        // The language code of the resource locale drives both the date format flag and where the
        // owner label is placed.
        language = mContext.getResources().getConfiguration().locale.getLanguage();

        Boolean isJapan = false;
        if ("ja".equals(language)) {
            isJapan = true;
        }

        CommonUtils.logError("ListMovieAdapter", "[getView] mItems.getDateModify(index) = " + mItems.getDateModify(index));

        // friend movies show their last update date when available
        String isFriend = mItems.getIsFriend(index);
        if (TextUtils.equals(isFriend, "1")) {
            // Without a last-updated value the friend row falls back to the modified date, the
            // same one that non-friend rows always show.
            if (mItems.getDateLastUpdated(index) == null) {
                viewHolder.mDate.setText(CommonUtils.formatDateTaken(mContext, mItems.getDateModify(index), isJapan));
                CommonUtils.logError("ListMovieAdapter", "getDateModify");
            } else {
                viewHolder.mDate.setText(CommonUtils.formatDateTaken(mContext, mItems.getDateLastUpdated(index), isJapan));
                CommonUtils.logError("ListMovieAdapter", "getDateLastUpdated");
            }
        } else {
            viewHolder.mDate.setText(CommonUtils.formatDateTaken(mContext, mItems.getDateModify(index), isJapan));
            CommonUtils.logError("ListMovieAdapter", "getDateModify");
        }

        // The owner text is set only when the friend flag or the uploaded flag is "1", and the
        // friend label takes precedence. For "ja" the label is appended directly to the user id;
        // for other languages it is prepended with a space, e.g. friend in English gives label + "
        // " + userId. Otherwise the text is cleared so a recycled row shows no stale owner.
        String userID = mItems.getUserId(index);
        String smileUser = mItems.getIsUploaded(index);
        if (TextUtils.equals(isFriend, "1") || TextUtils.equals(smileUser, "1")) {
            if (TextUtils.equals(language, "ja")) {
                if (TextUtils.equals(isFriend, "1")) {
                    userID += mContext.getText(R.string.string_207).toString();
                } else {
                    userID += mContext.getText(R.string.string_135).toString();
                }
            } else {
                if (TextUtils.equals(isFriend, "1")) {
                    userID = mContext.getText(R.string.string_207).toString() + " " + userID;
                } else {
                    userID = mContext.getText(R.string.string_135).toString() + " " + userID;
                }
            }
        } else {
            userID = "";
        }
        viewHolder.mOwner.setText(userID);

        // Reports the adapter position; the listener must map it through its own index list to
        // find the data item.
        viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.logDebug("ListMoivesAdapter", "delete in position " + position);
                mCommunicator.onDeleteItem(position);
            }
        });
    }

    /**
     * Callbacks for row actions; both receive the adapter position.
     */
    public interface ListMoviesListener {
        void onDeleteItem(int position);

        void onItemClick(int position);
    }

    /**
     * View holder for movie list item
     */
    static class ViewHolder {

        protected ImageView mUploaded;
        protected ImageView mThumb;
        protected TextView mTitle;
        protected TextView mDescription;
        protected TextView mDate;
        protected TextView mOwner;
        protected FrameLayout mDelete;
        /**
         * Receives the asset frame as a background, not as the image source.
         */
        protected ImageView mTemplateThumbFrame;
    }

}
