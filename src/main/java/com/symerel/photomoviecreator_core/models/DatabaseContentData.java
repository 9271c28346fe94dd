/*
 * Adapts a database Cursor to the ListData interface, reading one column per getter by name. Each
 * getter checks the cursor, moves it to the requested row and reads a column. Because the cursor
 * is shared, every read changes its current position, so callers must not rely on where it was
 * left. Methods with no matching column return an empty string, null or zero, and the mutating
 * methods do nothing. setContent takes ownership of each cursor and closes the previous one.
 */
package com.symerel.photomoviecreator_core.models;

import android.database.Cursor;

public class DatabaseContentData implements ListData {

    /**
     * The single cursor every getter moves; its position after any call is the last row that call
     * read.
     */
    protected Cursor mCursor;

    @Override
    public void add(Object object) {

    }

    @Override
    public void remove(int position) {

    }

    @Override
    public Object getItem(int position) {


        // Rows are not turned into objects here, so every position gives the same empty string.
        return "";
    }

    @Override
    public void setItem(Object item, int position) {

    }

    @Override
    public void remove(Object object) {

    }

    @Override
    public String getCaption(int pos) {

        return "";
    }

    @Override
    public void setCaption(String caption, int pos) {

    }

    @Override
    public final String getId(int position) {

        String value = "";

        // Guards against a null cursor and positions at or past the row count, but a negative
        // position passes this check.
        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            // The column is looked up by name on each call; getColumnIndex returns -1 when the
            // cursor has no such column.
            int columIndex = mCursor.getColumnIndex("content_id");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public final String getTitle(int position) {

        String value = "";

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            int columIndex = mCursor.getColumnIndex("title");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public final String getUserId(int position) {

        String value = "";

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            int columIndex = mCursor.getColumnIndex("user_id");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public final String getAlbumName(int position) {

        return "";
    }

    @Override
    public String getDescription(int position) {

        return "";
    }

    @Override
    public final String getDateCreated(int position) {

        String value = "";

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            int columIndex = mCursor.getColumnIndex("date_created");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public String getDateModify(int index) {
        return "";
    }

    @Override
    public String getDateLastUpdated(int pos) {
        return "";
    }

    @Override
    public String getDateLastViewed(int index) {
        return "";
    }

    @Override
    public int getViewedNum(int pos) {
        return 0;
    }

    @Override
    public final void setContent(Object items) {

        // The old cursor is closed before the new one is stored, so a caller must not keep using a
        // cursor it has passed in once it replaces it.
        releaseMemory();
        mCursor = (Cursor) items;
    }

    @Override
    public Object getContent() {
        return mCursor;
    }

    @Override
    public final int getNumberItems() {

        // A null cursor counts as zero rows.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public final String getThumbUrl(int position) {

        String value = "";

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            int columIndex = mCursor.getColumnIndex("thumbnail_url");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public String getLocalThumb(int position) {
        return "";
    }

    @Override
    public String getTemplateThumbFrame(int position) {
        return "";
    }

    @Override
    public String getAlbumName(int index, String langugeCode) {
        return "";
    }

    @Override
    public String getDescription(int index, String langugeCode) {
        return "";
    }

    @Override
    public String getTitle(int index, String langugeCode) {
        // Unlike its siblings here, this returns null rather than an empty string.
        return null;
    }

    @Override
    public String getIsFriend(int pos) {
        return "";
    }


    @Override
    public String getIsUploaded(int index) {
        return "";
    }

    @Override
    public String getOriginalUrl(int position) {

        return "";
    }

    @Override
    public String getArtist(int position) {

        return "";
    }

    @Override
    public String getArtistJp(int position) {

        return "";
    }

    @Override
    public int getStatus(int position) {

        return 0;
    }

    @Override
    public void setStatus(int isMusicSelected, int position) {

    }

    @Override
    public String getTitleJp(int position) {

        return "";
    }

    @Override
    public void setThumbUrl(int index, String content) {

    }

    @Override
    public void releaseMemory() {

        // Closes the cursor but keeps the reference, so getContent can still return a closed
        // cursor afterwards.
        if (mCursor != null)
            mCursor.close();
    }

    @Override
    public String getLocalContent(int pos) {

        return "";
    }

    @Override
    public String getPublicLevel(int position) {

        String value = "";

        // Same move-and-read pattern as the getters above, on the public_level column.
        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            int columIndex = mCursor.getColumnIndex("public_level");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public int getOrientation(int pos) {

        int orientation = 0;

        // Only the closed state is checked: the cursor must be non-null and pos must be in range.
        if (!mCursor.isClosed()) {

            mCursor.moveToPosition(pos);
            int columIndex = mCursor.getColumnIndex("orientation");
            orientation = mCursor.getInt(columIndex);
        }

        return orientation;
    }

    @Override
    public String getOwnerThumbnail(int pos) {
        return null;
    }

    @Override
    public String getOwnerName(int pos) {
        return null;
    }

    @Override
    public void setOwnerName(String userName, int position) {

    }

    @Override
    public void setOwnerThumbnailUrl(String pictureUrl, int position) {

    }
}
