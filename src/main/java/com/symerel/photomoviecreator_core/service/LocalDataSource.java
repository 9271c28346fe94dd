/*
 * Reads images, and music when built with an audio URI, from the Android media provider at the
 * content URI given to the constructor, and copies them into the app's own albums and photos
 * tables. The DataSource base class drives the sync through the abstract hooks here. The query
 * methods return a Cursor typed as Object, and the other hooks cast it back and read columns by
 * position, so the projections and index constants must stay in step. syncAlbumPhotosInFirst
 * bulk-inserts photos in transactions of up to 300 rows and coordinates with the UI through the
 * shared PiCsService.sNofityPending flag. syncPhoto adds a single image incrementally, creating or
 * updating its album row.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.service.DatabaseTables.Albums;
import com.symerel.photomoviecreator_core.service.DatabaseTables.Photos;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.File;

/**
 * Gets albums/photos from the media provider and syncs them to own tables.
 * 
 */
public class LocalDataSource extends DataSource {
    /** The constant LOCAL_PREFIX. */
    public static final String LOCAL_PREFIX = "LOC_";

    public static final String LOCAL_USER_ID = "USER_ID";

    public static final String TAG = "LocalDataSource";

    /**
     * The column order is fixed: IMAGE_ID_INDEX through IMAGE_BUCKET_DISPLAY_NAME_INDEX (0 to 10)
     * read these positions, so inserting or reordering an entry shifts every later index.
     */
    private static final String[] PROJECTION_IMAGES = new String[] { MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE,
            MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

    /** The constant ALBUM_ID_INDEX. */
    public static final int ALBUM_ID_INDEX = 0;

    /** The constant ALBUM_NAME_INDEX. */
    public static final int ALBUM_NAME_INDEX = 1;

    /** The constant NUM_PHOTOS_INDEX. */
    public static final int NUM_PHOTOS_INDEX = 5;

    /** The constant THUMBNAIL_ID_INDEX. */
    public static final int THUMBNAIL_ID_INDEX = 2;

    /** The constant DATE_CREATED_INDEX. */
    public static final int DATE_CREATED_INDEX = 3;

    /** The constant DATE_MODIFIED_INDEX. */
    public static final int DATE_MODIFIED_INDEX = 4;

    /**
     * Produces one row per bucket once getAlbums adds its GROUP BY: 0 is the bucket aliased as
     * _id, 1 is the display name, 2 is the largest image _id (THUMBNAIL_ID_INDEX), 3 is the
     * earliest date_added, 4 is the latest date_modified and 5 is the image count. The aliases
     * keep the date columns findable by name.
     */
    private static final String[] PROJECTION_ALBUMS = new String[] { "bucket_id as _id",
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "max(" + MediaStore.Images.ImageColumns._ID + ")",
            "min(" + MediaStore.Images.ImageColumns.DATE_ADDED + ") as " + MediaStore.Images.ImageColumns.DATE_ADDED,
            "max(" + MediaStore.Images.ImageColumns.DATE_MODIFIED + ") as "
                    + MediaStore.Images.ImageColumns.DATE_MODIFIED, "count(*)" };

    /**
     * Positions into PROJECTION_IMAGES. Index 0 is also the bucket aliased as _id in
     * PROJECTION_ALBUMS, so getObjectId works on either cursor.
     */
    private static final int IMAGE_ID_INDEX = 0;

    private static final int IMAGE_TITLE_INDEX = 1;

    private static final int IMAGE_DATA_INDEX = 2;

    private static final int IMAGE_DATE_ADDED_INDEX = 3;

    private static final int IMAGE_DATE_MODIFIED_INDEX = 4;

    private static final int IMAGE_DATE_TAKEN_INDEX = 5;

    private static final int IMAGE_ORIENTATION_INDEX = 6;

    private static final int IMAGE_LATITUDE_INDEX = 7;

    private static final int IMAGE_LONGITUDE_INDEX = 8;

    private static final int IMAGE_BUCKET_ID_INDEX = 9;

    private static final int IMAGE_BUCKET_DISPLAY_NAME_INDEX = 10;

    public static final String LOCAL_SYNC_ALBUM_TAG = "local_sync_album";

    public static final String LOCAL_SYNC_PHOTO_TAG = "local_sync_photo";

    /**
     * Used only by getMusics, against the same mUri as the image queries, so it only fits a source
     * built with an audio content URI.
     */
    private static final String[] PROJECTION_MUSIC = new String[] { MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.ALBUM, "album_art",
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID };

    /**
     * Parsed anew on every query; the same string serves images and music alike.
     */
    private String mUri;

    /**
     * Constructor.
     * 
     * @param context
     *            the context
     * @param db
     *            the db
     * @param uri
     *            the uri
     */
    public LocalDataSource(final Context context, final SQLiteDatabase db, final String uri) {
        // The base class keeps the context and database; every query here goes through mContext's
        // content resolver and every write through mDB.
        super(context, db);
        mUri = uri;
    }

    /**
     * Gets the id prefix.
     * 
     * @return the id prefix
     */
    @Override
    public final String getIdPrefix() {
        // Prepended to media-provider IDs to build content IDs, so image 42 in bucket 7 is stored
        // as content_id "LOC_42" with album_id "LOC_7".
        return LOCAL_PREFIX;
    }

    /**
     * Gets the user id.
     * 
     * @return the user id
     */
    @Override
    protected final String getUserId() {
        // Callers pass this through normalizedId before storing it in user_id columns.
        return LOCAL_USER_ID;
    }

    /**
     * Gets the albums.
     * 
     * @return the albums
     */
    @Override
    protected final Object getAlbums() {
        // Injects a GROUP BY into the selection; the sort order closes the comment.
        StringBuffer buffer = new StringBuffer(64);
        buffer.append("1=1) Group By (");
        buffer.append(MediaStore.Images.ImageColumns.BUCKET_ID);
        buffer.append(") /*");

        return mContext.getContentResolver().query(Uri.parse(mUri), PROJECTION_ALBUMS, buffer.toString(), null,
                "*/");
    }

    /**
     * Gets the photos.
     * 
     * @param albumId
     *            the album id
     * 
     * @return the photos
     */
    @Override
    protected final Object getPhotos(final String albumId) {
        // Null selection and arguments mean an unfiltered query over all images, which
        // syncUserPhotos relies on by passing null.
        String selection = null;
        String[] selectionArgs = null;
        // An empty or null albumId selects every image. Otherwise LIKE with no wildcards in the
        // argument matches that bucket ID as a whole; rows come newest-modified first.
        if (!TextUtils.isEmpty(albumId)) {
            StringBuffer buffer = new StringBuffer(64);
            buffer.append(MediaStore.Images.ImageColumns.BUCKET_ID);
            buffer.append(" like ?");
            selection = buffer.toString();
            selectionArgs = new String[] { albumId };
        }

        return mContext.getContentResolver().query(Uri.parse(mUri), PROJECTION_IMAGES, selection, selectionArgs,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
    }

    /**
     * Gets the size object.
     * 
     * @param object
     *            the object
     * 
     * @return the size object
     */
    @Override
    protected final int getSize(final Object object) {
        // Needs a Cursor from one of this class's queries; any other object throws
        // ClassCastException.
        Cursor cursor = (Cursor) object;
        return cursor.getCount();
    }

    /**
     * Gets the object item.
     * 
     * @param objects
     *            the objects
     * @param index
     *            the index
     * 
     * @return the object item
     */
    @Override
    protected final Object getObjectItem(final Object objects, final int index) {
        Cursor cursor = (Cursor) objects;
        // Moves the shared cursor and returns that same cursor, so an earlier returned item now
        // reads the new row. Callers must finish each item before fetching the next.
        cursor.moveToPosition(index);

        return cursor;
    }

    /**
     * Gets the object id.
     * 
     * @param object
     *            the object
     * 
     * @return the object id
     */
    @Override
    protected final String getObjectId(final Object object) {
        Cursor cursor = (Cursor) object;

        // Returns the image _ID for a photo cursor, or the bucket ID for an album cursor, because
        // both sit in column 0.
        return cursor.getString(IMAGE_ID_INDEX);
    }

    /**
     * Gets the object album id.
     * 
     * @param object
     *            the object
     * 
     * @return the object album id
     */
    @Override
    protected final String getObjectAlbumId(final Object object) {
        Cursor cursor = (Cursor) object;

        // Only valid on PROJECTION_IMAGES cursors: the album projection has just six columns.
        return cursor.getString(IMAGE_BUCKET_ID_INDEX);
    }

    /**
     * Gets the object update date.
     * 
     * @param object
     *            the object
     * 
     * @return the object update date
     */
    @Override
    protected final String getObjectUpdateDate(final Object object) {
        Cursor cursor = (Cursor) object;
        // Looks the columns up by name rather than position, so this works on both projections. A
        // missing date_modified falls back to date_added and then to "0"; for example a null
        // modified with added "1400" gives "1400".
        String val = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED));
        if (TextUtils.isEmpty(val)) {
            val = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
            if (TextUtils.isEmpty(val)) {
                val = "0";
            }
        }

        return val;
    }

    /**
     * Object to album values.
     * 
     * @param object
     *            the object
     * @param values
     *            the values
     */
    @Override
    protected final void objectToAlbumValues(final Object object, final ContentValues values) {
        Cursor cursor = (Cursor) object;
        // Reads PROJECTION_ALBUMS positions, so it must be given a getAlbums cursor.
        values.put(Albums.TITLE, cursor.getString(ALBUM_NAME_INDEX));
        values.put(Albums.DATE_CREATED, cursor.getString(DATE_CREATED_INDEX));

        // Despite its name, this holds the album's update date: the bucket's latest date_modified,
        // else its earliest date_added, else "0".
        String dateCreated = cursor.getString(DATE_MODIFIED_INDEX);
        if (TextUtils.isEmpty(dateCreated)) {
            dateCreated = cursor.getString(DATE_CREATED_INDEX);
            if (TextUtils.isEmpty(dateCreated)) {
                dateCreated = "0";
            }
        }
        values.put(Albums.DATE_UPDATED, dateCreated);
        // count(*) over the bucket, so it reflects the provider's count at query time.
        values.put(Albums.NUM_PHOTOS, cursor.getInt(NUM_PHOTOS_INDEX));
        // Every locally synced album and photo is stored with public_level "public".
        values.put(Albums.PUBLIC_LEVEL, "public");
    }

    /**
     * Object to photo values.
     * 
     * @param object
     *            the object
     * @param values
     *            the values
     */
    @Override
    protected final void objectToPhotoValues(final Object object, final ContentValues values) {
        Cursor cursor = (Cursor) object;
        values.put(Photos.TITLE, cursor.getString(IMAGE_TITLE_INDEX));
        values.put(Photos.CONTENT, cursor.getString(IMAGE_DATA_INDEX));
        values.put(Photos.ORIENTATION, cursor.getInt(IMAGE_ORIENTATION_INDEX));

        // If date_modified is empty, date_updated takes date_added. When both are empty, dateAdded
        // is reset to "0" too, so the thumbnail prefix below becomes "0" rather than an empty or
        // null value.
        String dateCreated = cursor.getString(IMAGE_DATE_MODIFIED_INDEX);
        String dateAdded = cursor.getString(IMAGE_DATE_ADDED_INDEX);
        if (TextUtils.isEmpty(dateCreated)) {
            dateCreated = dateAdded;
            if (TextUtils.isEmpty(dateCreated)) {
                dateCreated = "0";
                dateAdded = "0";
            }
        }
        values.put(Photos.DATE_UPDATED, dateCreated);
        values.put(Photos.LATITUDE, cursor.getString(IMAGE_LATITUDE_INDEX));
        values.put(Photos.LONGITUDE, cursor.getString(IMAGE_LONGITUDE_INDEX));

        /*
         * Note: In table photos, in field thumbnail_url, we will be saved path
         * for thumbnail; and it is format: TIME + "*?*?*?***" + PATH.
         */
        values.put(Photos.THUMBNAIL_URL, dateAdded + "*?*?*?***" + cursor.getString(IMAGE_DATA_INDEX));
        values.put(Photos.PUBLIC_LEVEL, "public");

        // Address info is not resolved; placeholders are stored.
        values.put(Photos.CITY, "Unknown");
        values.put(Photos.COUNTRY, "Unknown");
        values.put(Photos.ADMIN, "Unknown");
        values.put(Photos.SUB_ADMIN, "Unknown");

        // Prefers the provider's date_taken. If it is zero or negative, the file's modification
        // time in milliseconds is used; it stays 0 when the file is gone. The result is formatted
        // through the shared mCalendar.
        long dateCreated_2 = cursor.getLong(IMAGE_DATE_TAKEN_INDEX);
        String title = cursor.getString(IMAGE_DATA_INDEX);
        if (dateCreated_2 <= 0 && null != title) {
            File file = new File(title);
            if (null != file && file.exists()) {
                dateCreated_2 = file.lastModified();
            }
        }
        values.put(Photos.DATE_CREATED, CommonUtils.parserLongToSqlDate(mCalendar, dateCreated_2));
    }

    /**
     * Release data.
     * 
     * @param object
     *            the object
     */
    @Override
    protected final void releaseData(final Object object) {
        // Closing ends the cursor's use: no hook may read this object afterwards.
        Cursor cursor = (Cursor) object;
        cursor.close();
    }

    /**
     * Sync all photos.
     * 
     * @throws UnexpectedException
     *             the unexpected exception
     * @throws ConnectException
     *             the connect exception
     */
    @Override
    public void syncUserPhotos() throws UnexpectedException, ConnectException {
        // Syncs every image regardless of album, then marks photo sync done and notifies
        // listeners. The debug log splits the time between the query and the sync.
        CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncUserPhotos()..BEGIN");
        long beginGet = System.currentTimeMillis();
        Object photos = getPhotos(null);
        long beginSync = System.currentTimeMillis();
        syncAlbumPhotos(null, photos);
        setSyncPhotosStatus(true);
        sendBroadcast();
        long end = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncUserPhotos()..getPhotos: " + (beginSync - beginGet)
                + ", syncAlbumPhotos: " + (end - beginSync));
        CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncUserPhotos()..END");
    }

    /**
     * Inserts the photos in transactions of up to 300 rows.
     * 
     * @param photos
     *            the photos
     */
    @Override
    public void syncAlbumPhotosInFirst(final Object photos) {
        // Rows are always inserted, never updated, so this suits a first sync into empty tables.
        CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncAlbumPhotosInFirst()..BEGIN");
        long begin = System.currentTimeMillis();

        if (null != photos) {
            int sizeObj = getSize(photos);
            // One ContentValues is reused for every row. This works because each iteration
            // rewrites the same keys, overwriting the previous row's values.
            ContentValues values = new ContentValues();
            String userId = normalizedId(getUserId());
            EntrySchema schema = DatabaseConnection.PHOTOS_SCHEMA;
            StringBuffer builder = new StringBuffer(64);
            String prefix = getIdPrefix();
            Object object;
            int j;
            // The counter i advances only inside the batch loop, so each outer pass handles one
            // batch. For 650 photos that gives transactions of 300, 300 and 50.
            for (int i = 0; i < sizeObj;) {
                // Wait until the UI has handled the previous notification.
                synchronized (PiCsService.sNofityPending) {
                    // The loop rechecks the flag after every wake-up, so it waits until the flag
                    // is false. An interrupt abandons the wait and the next batch starts anyway.
                    while (PiCsService.sNofityPending.get()) {
                        try {
                            PiCsService.sNofityPending.wait();
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                }

                CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncAlbumPhotosInFirst().. beginTransaction");
                mDB.beginTransaction();
                j = 0;
                try {
                    // Committing every 300 rows keeps each transaction bounded and lets the UI see
                    // partial results between batches.
                    while (j < 300 && i < sizeObj) {
                        object = getObjectItem(photos, i);
                        objectToPhotoValues(object, values);

                        builder.append(prefix);
                        builder.append(getObjectId(object));
                        values.put(Photos.CONTENT_ID, builder.toString());
                        builder.setLength(0);

                        builder.append(prefix);
                        builder.append(getObjectAlbumId(object));
                        values.put(Photos.ALBUM_ID, builder.toString());
                        builder.setLength(0);

                        values.put(Photos.USER_ID, userId);
                        schema.insert(mDB, values);
                        j++;
                        i++;
                    }
                    // Marked successful only if every insert in the batch returned without
                    // throwing; otherwise endTransaction rolls the whole batch back and the
                    // exception propagates.
                    mDB.setTransactionSuccessful();
                } finally {
                    mDB.endTransaction();
                    CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncAlbumPhotosInFirst().. endTransaction");
                }
                // A broadcast goes out only between batches, and only while GroupActivity is in
                // the foreground. Setting the flag then makes the next pass wait; in the 650-photo
                // example this happens after the first and second batches but not after the last.
                if (i < sizeObj) {
                    if (GroupActivity.sIsForeground) {
                        sendBroadcast();
                        PiCsService.sNofityPending.set(true);
                    }
                }
            }
            // Reached only when photos was non-null; the cursor is closed after the final batch.
            releaseData(photos);
            long end = System.currentTimeMillis();
            CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncAlbumPhotosInFirst()..Number of photos: " + sizeObj
                    + ", time insert: " + (end - begin));
            CommonUtils.logDebug(TAG, LOCAL_PREFIX + "_syncAlbumPhotosInFirst()..END");
        }
    }

    @Override
    protected final Object getMusics() {
        // Keeps rows whose is_music is not '0', sorted by title ascending.
        StringBuffer buffer = new StringBuffer();
        buffer.append(MediaStore.Audio.Media.IS_MUSIC);
        buffer.append(" <> '0'");

        return mContext.getContentResolver().query(Uri.parse(mUri), PROJECTION_MUSIC, buffer.toString(), null,
                MediaStore.Audio.Media.TITLE + " ASC");
    }

    @Override
    protected String getAlbumSyncTag() {
        return LOCAL_SYNC_ALBUM_TAG;
    }

    @Override
    protected String getPhotoSyncTag() {
        return LOCAL_SYNC_PHOTO_TAG;
    }

    /**
     * Queries every image with no sort order and processes only the cursor's first row. It updates
     * or creates that row's album, inserts the image as a new photo row and then broadcasts a UI
     * update.
     */
    public void syncPhoto() {
        Cursor cursor = mContext.getContentResolver().query(Uri.parse(mUri), PROJECTION_IMAGES, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                String prefix = getIdPrefix();
                String albumId = cursor.getString(IMAGE_BUCKET_ID_INDEX);
                String normAlbumId = prefix + albumId;
                String userId = normalizedId(getUserId());
                // The same fallback as objectToPhotoValues: a missing date_modified takes
                // date_added, and if both are missing both become "0".
                String dateCreated = cursor.getString(IMAGE_DATE_ADDED_INDEX);
                String dateUpdated = cursor.getString(IMAGE_DATE_MODIFIED_INDEX);
                if (TextUtils.isEmpty(dateUpdated)) {
                    dateUpdated = dateCreated;
                    if (TextUtils.isEmpty(dateUpdated)) {
                        dateUpdated = "0";
                        dateCreated = "0";
                    }
                }

                StringBuffer builder = new StringBuffer();

                // Matches the album row by prefixed bucket ID; bucket "123" gives the selection
                // content_id='LOC_123'.
                builder.append(Albums.CONTENT_ID).append("='").append(normAlbumId).append("'");

                Cursor query = DatabaseConnection.ALBUMS_SCHEMA.query(mDB, builder.toString(), null);
                if (null != query) {
                    ContentValues values = new ContentValues();
                    values.put(Albums.DATE_UPDATED, dateUpdated);
                    // Both branches mark the album's photos as changed and set its update date to
                    // this photo's date.
                    values.put(Albums.PHOTOS_DIRTY, true);
                    // An existing album gets its stored num_photos plus one, for example 4 becomes
                    // 5. A new album row starts at 1 and takes the photo's added date as its
                    // creation date.
                    if (query.getCount() > 0) {
                        query.moveToFirst();
                        int numPhotoIndex = query.getColumnIndex(Albums.NUM_PHOTOS);

                        values.put(Albums.NUM_PHOTOS, query.getInt(numPhotoIndex) + 1);
                        mDB.update(DatabaseConnection.ALBUMS_SCHEMA.getTableName(), values, builder.toString(), null);
                        CommonUtils.logDebug(TAG, "syncPhoto()..Updated album " + normAlbumId);
                    } else {
                        values.put(Albums.CONTENT_ID, normAlbumId);
                        values.put(Albums.PUBLIC_LEVEL, "public");
                        values.put(Albums.TITLE, cursor.getString(IMAGE_BUCKET_DISPLAY_NAME_INDEX));
                        values.put(Albums.USER_ID, userId);
                        values.put(Albums.NUM_PHOTOS, 1);
                        values.put(Albums.DATE_CREATED, dateCreated);
                        mDB.insert(DatabaseConnection.ALBUMS_SCHEMA.getTableName(), null, values);
                        CommonUtils.logDebug(TAG, "syncPhoto()..Inserted album " + normAlbumId);
                    }
                    query.close();

                    ContentValues insertValues = new ContentValues();
                    // Address info is not resolved; placeholders are stored.
                    insertValues.put(Photos.ADMIN, "Unknown");
                    insertValues.put(Photos.ALBUM_ID, normAlbumId);
                    insertValues.put(Photos.CITY, "Unknown");
                    insertValues.put(Photos.CONTENT, cursor.getString(IMAGE_DATA_INDEX));
                    insertValues.put(Photos.COUNTRY, "Unknown");
                    insertValues.put(Photos.DATE_UPDATED, dateUpdated);
                    insertValues.put(Photos.LATITUDE, cursor.getString(IMAGE_LATITUDE_INDEX));
                    insertValues.put(Photos.LONGITUDE, cursor.getString(IMAGE_LONGITUDE_INDEX));
                    insertValues.put(Photos.ORIENTATION, cursor.getString(IMAGE_ORIENTATION_INDEX));
                    insertValues.put(Photos.SUB_ADMIN, "Unknown");

                    // The photo gets the same "LOC_" prefix scheme as the bulk sync, so its
                    // content_id and album_id line up with rows written there.
                    String cId = prefix + cursor.getString(IMAGE_ID_INDEX);
                    insertValues.put(Photos.CONTENT_ID, cId);
                    // Unlike objectToPhotoValues, there is no fallback to the file's modification
                    // time here: a zero date_taken is formatted as is.
                    long dateTaken = cursor.getLong(IMAGE_DATE_TAKEN_INDEX);
                    insertValues.put(Photos.DATE_CREATED, CommonUtils.parserLongToSqlDate(mCalendar, dateTaken));

                    insertValues.put(Photos.PUBLIC_LEVEL, "public");
                    insertValues.put(Photos.THUMBNAIL_URL, dateCreated + "*?*?*?***"
                            + cursor.getString(IMAGE_DATA_INDEX));
                    insertValues.put(Photos.TITLE, cursor.getString(IMAGE_TITLE_INDEX));
                    insertValues.put(Photos.USER_ID, userId);

                    mDB.insert(DatabaseConnection.PHOTOS_SCHEMA.getTableName(), null, insertValues);
                    CommonUtils.logDebug(TAG, "syncPhoto()..Inserted photo " + cId);

                    CommonUtils.logDebug(TAG, getIdPrefix() + "syncPhoto()..send Broadcast..BEGIN");
                    // Broadcasts this action string directly instead of calling the inherited
                    // sendBroadcast() used by the other sync paths.
                    Intent intent = new Intent("katamary_update_ui_action");
                    mContext.sendBroadcast(intent);
                    CommonUtils.logDebug(TAG, getIdPrefix() + "syncPhoto()..send Broadcast..END");
                }
            }
            // The provider cursor is closed whether or not it had a row or the album query
            // returned a cursor.
            cursor.close();

        }
    }
}
