/*
 * Shows photo groups as cells. Each cell holds up to three thumbnails, drawn at small angles from
 * a KatamaryBitmap cache, plus the group name and a photo count. In reserve mode, getCount pads
 * the real count with filler cells so the last row of a full grid is complete; these cells are
 * drawn as a mask and reported as disabled. getCount stores its result in mCount and the screen
 * orientation in mIsHorizontal. getView bounds itself by that stored mCount, so it relies on
 * getCount having run first, as the list widget does before asking for views.
 */
package com.symerel.photomoviecreator_core.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.downloader.KatamaryBitmap;
import com.symerel.photomoviecreator_core.models.Katamary;

import java.util.ArrayList;

public class KatamaryAdapter extends BaseAdapter {

    private static final String TAG = "KatamaryAdapter";

    /**
     * The thumbnail counts getView can lay out. A group with any other count leaves all three
     * image views untouched.
     */
    private static final int KATAMARY_HAS_ONE_THUMB = 1;
    private static final int KATAMARY_HAS_TWO_THUMB = 2;
    private static final int KATAMARY_HAS_THREE_THUMB = 3;

    /**
     * These index both ViewHolder.imageViews and a group's thumbnail path array.
     */
    private static final int KATAMARY_FIRST_THUMB_INDEX = 0;
    private static final int KATAMARY_SECOND_THUMB_INDEX = 1;
    private static final int KATAMARY_THIRD_THUMB_INDEX = 2;

    private static final int KATAMARY_WIDTH = 58;
    private static final int KATAMARY_HEIGHT = 80;
    /**
     * Grid sizes for reserve padding: 3 columns by 2 rows in portrait, 5 columns by 1 row in
     * landscape. Padding starts only once the groups overflow one such grid.
     */
    private static final int MAX_VERTICAL_ROW = 2;
    private static final int MAX_VERTICAL_COLUMN = 3;
    private static final int MAX_HORIZONTAL_ROW = 1;
    private static final int MAX_HORIZONTAL_COLUMN = 5;

    private static final int MAX_HORIZONTAL_RESERVE_PIXEL = 50;
    private static final int MAX_VERTICAL_RESERVE_PIXEL = 100;

    private final Context mContext;
    private ArrayList<Katamary> mKatamaries;
    private LayoutInflater mLayoutInflater;
    /**
     * Row count from the last getCount call, including filler cells. getView does nothing for
     * positions at or above it.
     */
    private int mCount = 0;
    private KatamaryBitmap mKatamaryBitmap;

    /**
     * Recomputed on every reserve-mode getCount from whether the display is wider than it is tall.
     */
    private boolean mIsHorizontal = false;
    private boolean mIsReserve = false;

    public KatamaryAdapter(Context contextKatamaryAdapter, ArrayList<Katamary> arrKatamaries,
            KatamaryBitmap katamaryBitmap) {
        mContext = contextKatamaryAdapter;
        mKatamaries = arrKatamaries;
        mKatamaryBitmap = katamaryBitmap;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public final int getCount() {
        int result = 0;
        if (mKatamaries != null) {
            result = mKatamaries.size();
        }
        if (mIsReserve) {
            // Reserve mode needs the context to be an Activity, because the display size is read
            // from its window.
            Display display = ((Activity) mContext).getWindow().getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            mIsHorizontal = width > height;
            int maxColumn = 0;
            int maxRow = 0;
            if (mIsHorizontal) {
                maxColumn = MAX_HORIZONTAL_COLUMN;
                maxRow = MAX_HORIZONTAL_ROW;
            } else {
                maxColumn = MAX_VERTICAL_COLUMN;
                maxRow = MAX_VERTICAL_ROW;
            }
            int surplus = 0;
            // Portrait with 7 groups: 7 exceeds 3 × 2 and 7 % 3 = 1, so 2 fillers make 9. Five
            // groups add nothing. Landscape with 7: 7 % 5 = 2, so 3 fillers make 10.
            if (result > maxColumn * maxRow) {
                int temp = result % maxColumn;
                if (temp == 0) {
                    surplus = 0;
                } else {
                    surplus = maxColumn - temp;
                }
            }
            mCount = result + surplus;
        } else {
            mCount = result;
        }
        return mCount;
    }

    /**
     * The real group count without filler cells, for callers that must tell the two apart.
     */
    public final int getItemsCount() {
        if (mKatamaries != null) {
            return mKatamaries.size();
        }
        return 0;
    }

    /**
     * Takes effect at the next getCount; the list asks for it again after notifyDataSetChanged.
     */
    public final void setReserve(boolean isReserve) {
        mIsReserve = isReserve;
    }

    @Override
    public final Object getItem(int position) {
        // Filler positions past the real groups return null.
        if (mKatamaries != null && mKatamaries.size() > position && position >= 0) {
            return mKatamaries.get(position);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * @param position get index position
     * @return true/false result
     */
    @Override
    public boolean isEnabled(int position) {
        // Filler positions are disabled. With no group list at all, the base class decides.
        if (mKatamaries != null && position >= mKatamaries.size()) {
            return false;
        }
        return super.isEnabled(position);
    }

    public static class ViewHolder {
        public ImageView[] imageViews;
        public TextView tvKatamaryName;
        public TextView tvKatamarySplitName;
        public TextView tvKatamaryNumPhotos;
        public View contentView;
        public View maskView;

        public ViewHolder() {
        }

        public ViewHolder(ImageView[] imageViews, TextView tvKatamaryName, TextView tvKatamarySplitName,
                TextView tvKatamaryNumPhotos) {
            this.imageViews = imageViews;
            this.tvKatamaryName = tvKatamaryName;
            this.tvKatamarySplitName = tvKatamarySplitName;
            this.tvKatamaryNumPhotos = tvKatamaryNumPhotos;
        }
    }

    @Override
    public final View getView(int position, final View contentView, final ViewGroup parent) {
        View r = contentView;
        if (position < mCount) {
            ViewHolder viewHolder;
            if (r == null) {
                r = mLayoutInflater.inflate(R.layout.photo_group_item, parent, false);
                viewHolder = new ViewHolder();
                // Always three views, matching iv_1 to iv_3 in the layout, whatever the group's
                // thumbnail count.
                viewHolder.imageViews = new ImageView[3];
                viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX] = (ImageView) r.findViewById(R.id.iv_1);
                viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX] = (ImageView) r.findViewById(R.id.iv_2);
                viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX] = (ImageView) r.findViewById(R.id.iv_3);
                viewHolder.tvKatamaryName = (TextView) r.findViewById(R.id.tv_katamary_name);
                viewHolder.tvKatamarySplitName = (TextView) r.findViewById(R.id.tv_katamary_sub_name);
                viewHolder.tvKatamaryNumPhotos = (TextView) r.findViewById(R.id.tv_katamary_num_photo);
                viewHolder.contentView = r.findViewById(R.id.content);
                viewHolder.maskView = r.findViewById(R.id.mask);
                r.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) r.getTag();
            }
            // Filler cells hide their content with INVISIBLE rather than GONE, so the content
            // keeps taking layout space, and the mask is shown over it.
            if (position >= mKatamaries.size()) {
                viewHolder.maskView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.maskView.setVisibility(View.GONE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                final Katamary katamary = mKatamaries.get(position);
                if (katamary != null) {
                    // Name and photo count are set only when the group has a thumbnail array.
                    String[] paths = katamary.getThumbnails();
                    if (paths != null) {
                        int size = paths.length;

                        // Paths are mapped in reverse onto the views. The last path goes to the
                        // first view at -5 degrees, and the first path lands in the highest view
                        // used, at angle 0 for one or three thumbnails and at +5 for two. Unused
                        // views get a null bitmap.
                        switch (size) {
                            case KATAMARY_HAS_ONE_THUMB:
                                // angle = 0.0f
                                viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX].setImageBitmap(null);
                                viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX].setImageBitmap(null);
                                setBitmapView(viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX], position,
                                        paths[KATAMARY_FIRST_THUMB_INDEX], 0.0f);
                                break;
                            case KATAMARY_HAS_TWO_THUMB:
                                // angle = -5.0f or 5.0f
                                setBitmapView(viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX], position,
                                        paths[KATAMARY_SECOND_THUMB_INDEX], -5.0f);
                                setBitmapView(viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX],
                                        position, paths[KATAMARY_FIRST_THUMB_INDEX], 5.0f);
                                viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX].setImageBitmap(null);
                                break;
                            case KATAMARY_HAS_THREE_THUMB:
                                // angle = -5.0f, 5.0f or 0.0f
                                setBitmapView(viewHolder.imageViews[KATAMARY_FIRST_THUMB_INDEX], position,
                                        paths[KATAMARY_THIRD_THUMB_INDEX], -5.0f);
                                setBitmapView(viewHolder.imageViews[KATAMARY_SECOND_THUMB_INDEX], position,
                                        paths[KATAMARY_SECOND_THUMB_INDEX], 5.0f);
                                setBitmapView(viewHolder.imageViews[KATAMARY_THIRD_THUMB_INDEX], position,
                                        paths[KATAMARY_FIRST_THUMB_INDEX], 0.0f);
                                break;
                            default:
                                break;
                        }
                        viewHolder.tvKatamaryName.setText(katamary.getName());
                        int numsPhoto = katamary.getNumsPhoto();
                        StringBuffer strBuff = new StringBuffer();
                        strBuff.append(numsPhoto + " ");
                        // string_204 is used only above one; zero and one both use string_15, for
                        // example "1 " followed by string_15.
                        if (numsPhoto > 1) {
                            strBuff.append(mContext.getString(R.string.string_204));
                        } else {
                            strBuff.append(mContext.getString(R.string.string_15));
                        }
                        viewHolder.tvKatamaryNumPhotos.setText(strBuff.toString());
                    }
                }
            }
        }
        return r;
    }

    /**
     * Set bitmap for katamary imageview
     * 
     * @param imageView
     * @param position
     * @param pathThumbnail
     * @param angle
     */
    public void setBitmapView(ImageView imageView, int position, String pathThumbnail, float angle) {
        // The cache key carries position, path and angle together, so the same path asked for at
        // another angle or position is a separate lookup.
        KatamaryBitmap.BitmapKey bitmapKey = new KatamaryBitmap.BitmapKey();
        bitmapKey.postion = position;
        bitmapKey.path = pathThumbnail;
        bitmapKey.angle = angle;
        Bitmap currentBitmap = mKatamaryBitmap.getBitmapFromCache(bitmapKey);
        // A null result is set, which clears the view. A recycled bitmap is skipped because
        // Android cannot draw one, so the view keeps its previous image.
        if (currentBitmap == null || !currentBitmap.isRecycled()) {
            imageView.setImageBitmap(currentBitmap);
        }
    }
}
