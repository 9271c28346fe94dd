/*
 * Lists themes grouped under category headers, driven by an index list in which each entry is
 * either an item index into the ListData or -1 for a header row. A header row takes its label from
 * the album name of the item at the next position, and header rows are disabled for clicks. A
 * template row shows a thumbnail decoded from an asset path, plus title, description, duration and
 * photo count. It also shows a check mark when it is the selected position, and a divider. The
 * item list is cast to ArrayListTemplateData for duration and photo count, so it must be of that
 * type.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.models.ArrayListTemplateData;
import com.symerel.photomoviecreator_core.models.ListData;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EditThemeAdapter extends PiCsAdapter
{
    /**
     * Maps list positions to item indexes, with -1 marking a header. A -1 entry must be followed
     * by a real item index, because the header's label is read from position + 1.
     */
    private ArrayList<Integer> mIndexes;

    /**
     * Holds a list position, not an item index. The default -1 means no row shows the check mark.
     */
    private int mPositionSelected = -1;

    private static final String LOG_TAG = "EditThemeAdapter";

    public EditThemeAdapter(Context context, ListData items, ArrayList<String> paths, ArrayList<Integer> indexes)
    {
        super(context, items, paths);
        mIndexes = indexes;
        try
        {
            // Placeholder used when a template's asset thumbnail can't be decoded. If decoding it
            // runs out of memory, the error is only logged.
            mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknow_photo);
        }
        catch (OutOfMemoryError e)
        {
            CommonUtils.logError(LOG_TAG + "[EditThemeAdapter()]", "out of memory when decode bitmap");
        }
    }

    @Override
    public final int getCount()
    {
        // Counts rows including headers, so it can be larger than the number of templates.
        return mIndexes != null ? mIndexes.size() : 0;
    }

    /**
     * This method will set the position selected for adapter.
     * 
     * @param pos The position which had been selected
     */
    public final void setPositionSelected(int pos)
    {
        // Only stores the position; the check mark moves the next time rows are bound.
        mPositionSelected = pos;
    }

    @Override
    public void freeMemoryView(View v)
    {

    }

    @Override
    public final boolean isEnabled(int position)
    {

        // Header rows are disabled so they can't be clicked or selected.
        return isCategoryName(position) ? false : super.isEnabled(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        ViewHolder viewHolder;
        if (position < getCount())
        {
            if (view == null)
            {
                // Inflated without a parent, so the layout_* attributes on the XML root are not
                // applied to the row.
                view = mInflater.inflate(R.layout.edit_theme_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mTemplateLayout = (FrameLayout) view.findViewById(R.id.edit_theme_item_temaplate);
                viewHolder.mCheckBox = view.findViewById(R.id.edit_theme_checkbox);
                viewHolder.mThumb = (ImageView) view.findViewById(R.id.edit_theme_thumb);
                viewHolder.mTitle = (TextView) view.findViewById(R.id.edit_theme_item_title);
                viewHolder.mDescription = (TextView) view.findViewById(R.id.edit_theme_item_description);
                viewHolder.mDuration = (TextView) view.findViewById(R.id.edit_theme_item_duration);
                viewHolder.mPhotosNumber = (TextView) view.findViewById(R.id.edit_theme_item_photos_number);
                viewHolder.mDivider = view.findViewById(R.id.edit_theme_item_divider);

                viewHolder.mCategoryLayout = (FrameLayout) view.findViewById(R.id.edit_theme_item_category);
                viewHolder.mCategoryName = (TextView) view.findViewById(R.id.edit_theme_item_tv_category_name);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            int index = mIndexes.get(position);
            if (index == -1)
            {
                viewHolder.mTemplateLayout.setVisibility(View.GONE);
                viewHolder.mCategoryLayout.setVisibility(View.VISIBLE);
                // The header is named after the item it introduces. For example, indexes [-1, 4,
                // 5] label position 0 with the album name of item 4.
                index = mIndexes.get(position + 1);
                String name = mItems.getAlbumName(index);
                viewHolder.mCategoryName.setText(name);
            }
            else
            {
                viewHolder.mCategoryLayout.setVisibility(View.GONE);
                viewHolder.mTemplateLayout.setVisibility(View.VISIBLE);
                // Compared with the list position, so a header row can never carry the check mark.
                if (position == mPositionSelected)
                {
                    viewHolder.mCheckBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.mCheckBox.setVisibility(View.GONE);
                }

                Bitmap bitmap = null;
                InputStream stream = null;
                try
                {
                    // The asset is decoded again on every bind of the row. A missing file or
                    // running out of memory is logged and leaves the bitmap null.
                    stream = mContext.getAssets().open(mLocalPaths.get(index));
                    bitmap = BitmapFactory.decodeStream(stream);
                }
                catch (IOException e)
                {
                    CommonUtils.logError(LOG_TAG + "[getView]", "Can't decode image: " + mLocalPaths.get(index));
                }
                catch (OutOfMemoryError e)
                {
                    CommonUtils.logError(LOG_TAG + "[getView]", "out of memory when decode bitmap");
                }
                finally
                {
                    // The stream is closed whether decoding worked or not; a failure to close is
                    // only logged.
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException e)
                        {
                            CommonUtils.logError(LOG_TAG + "[getView]", "Can't close stream: " + mLocalPaths.get(index));
                        }
                    }
                }
                // Falls back to the placeholder decoded in the constructor.
                if (bitmap == null)
                {
                    bitmap = mBitmap;
                }
                viewHolder.mThumb.setImageBitmap(bitmap);
                viewHolder.mDescription.setText(mItems.getDescription(index));
                viewHolder.mTitle.setText(mItems.getTitle(index));
                // Duration and photo count each get a leading space before being set.
                String duration = CommonUtils.formatDuration(((ArrayListTemplateData) mItems).getDuration(index));
                viewHolder.mDuration.setText(" " + duration);

                final String photosNum = " "
                        + String.valueOf(((ArrayListTemplateData) mItems).getPhotoNumber(index));
                viewHolder.mPhotosNumber.setText(photosNum);
                // set visibility for divider
                if (position < mIndexes.size() - 1 && mIndexes.get(position + 1) != -1)
                {
                    viewHolder.mDivider.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.mDivider.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    /**
     * A viewholder for gridviewitem.
     */
    static class ViewHolder
    {
        protected FrameLayout mTemplateLayout;
        protected View mCheckBox;
        protected ImageView mThumb;
        protected TextView mDuration;
        protected TextView mPhotosNumber;
        protected TextView mTitle;
        protected TextView mDescription;
        protected View mDivider;

        protected FrameLayout mCategoryLayout;
        protected TextView mCategoryName;
    }

    /**
     * This method will be qualified a given position whether is category name
     * or not.
     * 
     * @param pos The position which is needed to be checked
     * @return true if the given position is category name, false otherwise
     */
    private boolean isCategoryName(int pos)
    {
        // Out-of-range positions and a missing index list count as non-headers.
        return mIndexes != null && pos < mIndexes.size() && pos >= 0 && mIndexes.get(pos) == -1;
    }

}
