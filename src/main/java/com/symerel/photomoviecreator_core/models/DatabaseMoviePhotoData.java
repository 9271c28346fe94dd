/*
 * Specializes the cursor adapter for photos in a movie, reading original URL, local content,
 * caption and selection status. Each read moves the shared cursor to the row. These overrides also
 * check for a negative position and a missing column, and most check for a closed cursor, before
 * reading. When a check fails they return the method's default instead.
 */
package com.symerel.photomoviecreator_core.models;

public class DatabaseMoviePhotoData extends DatabaseContentData {

    @Override
    public String getOriginalUrl(int position) {

        int columIndex;
        String value = "";

        // Unlike the base getters, this rejects a negative position too, and the column check
        // below leaves the empty string if the column is absent.
        if (position >= 0 && mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("orginal_url");
            if (columIndex >= 0)
                value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public String getLocalContent(int pos) {

        int columIndex;
        // The result has three outcomes: null means there is no open cursor, an empty string means
        // the row or column is missing, and otherwise it is the column value.
        String value = null;

        if (mCursor != null && !mCursor.isClosed()) {

            value = "";
            // The repeated null check is already guaranteed by the outer condition.
            if (pos >= 0 && mCursor != null && mCursor.getCount() > pos) {

                // Move to correct position and get value in column
                mCursor.moveToPosition(pos);
                columIndex = mCursor.getColumnIndex("local_content");
                if (columIndex >= 0)
                    value = mCursor.getString(columIndex);
            }
        }

        return value;
    }

    @Override
    public String getCaption(int pos) {

        int columIndex;
        // Any failed check, including a closed cursor or a missing caption column, yields null
        // rather than an empty string.
        String value = null;

        if (pos >= 0 && mCursor != null && !mCursor.isClosed() && mCursor.getCount() > pos) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(pos);
            columIndex = mCursor.getColumnIndex("caption");
            if (columIndex >= 0)
                value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public int getStatus(int pos) {

        int columIndex;
        int value = 0;

        // Returns 0 when the cursor is missing or closed, the row is out of range, or the selected
        // column is absent.
        if (mCursor != null && !mCursor.isClosed()) {

            if (pos >= 0 && mCursor != null && mCursor.getCount() > pos) {

                // Move to correct position and get value in column
                mCursor.moveToPosition(pos);
                columIndex = mCursor.getColumnIndex("selected");
                if (columIndex >= 0)
                    value = mCursor.getInt(columIndex);
            }
        }

        return value;
    }
}
