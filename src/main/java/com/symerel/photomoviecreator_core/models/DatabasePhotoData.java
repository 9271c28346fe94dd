/*
 * Specializes the cursor adapter for photos: the original URL comes from the content column and
 * the local path from the local_content column. Both give null when the cursor or row is
 * unavailable.
 */
package com.symerel.photomoviecreator_core.models;

public class DatabasePhotoData extends DatabaseContentData {

    @Override
    public final String getOriginalUrl(int position) {

        String value = null;
        int columIndex;

        // The closed-cursor check prevents reading from a cursor that releaseMemory has already
        // closed; a negative position is not rejected.
        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("content");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public final String getLocalContent(int position) {

        String value = null;
        int columIndex;

        // Unlike getOriginalUrl, there is no closed check here, so the cursor must still be open.
        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("local_content");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

}
