package com.symerel.photomoviecreator_core.models;

/**
 * Cursor-backed data for movie rows. Status, upload, friend and date fields come from their own
 * columns.
 */
public class DatabaseMoviesData extends DatabaseContentData {

    @Override
    public final int getStatus(int position) {

        int value = 0;
        int columIndex;

        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            // Reads the same "uploaded" column as getIsUploaded, as an int here and as a string
            // there.
            columIndex = mCursor.getColumnIndex("uploaded");
            value = mCursor.getInt(columIndex);
        }

        return value;
    }

    @Override
    public final String getTemplateThumbFrame(int position) {

        // Defaults to "", while the other getters in this class default to null.
        String value = "";
        int columIndex;

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("template_thumb_frame_path");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public final String getIsFriend(int position) {

        String value = null;
        int columIndex;

        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            // The value is returned as stored, with no conversion to a boolean.
            columIndex = mCursor.getColumnIndex("friend");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public final String getIsUploaded(int position) {

        String value = null;
        int columIndex;

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("uploaded");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public String getDateLastUpdated(int position) {

        String value = null;
        int columIndex;

        if (mCursor != null && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("date_last_updated");
            value = mCursor.getString(columIndex);
        }


        return value;
    }

    @Override
    public String getDateLastViewed(int position) {

        String value = null;
        int columIndex;

        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("date_last_viewed");
            value = mCursor.getString(columIndex);
        }

        return value;
    }

    @Override
    public String getDateModify(int position) {

        String value = null;
        int columIndex;

        if (mCursor != null && !mCursor.isClosed() && mCursor.getCount() > position) {

            // Move to correct position and get value in column
            mCursor.moveToPosition(position);
            columIndex = mCursor.getColumnIndex("date_modify");
            value = mCursor.getString(columIndex);
        }


        return value;
    }

}
