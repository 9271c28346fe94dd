package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.EntrySchema;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * DataSource provides methods to interact with a remote content data source. 
 * 
 *
 */
public abstract class DataSource implements DataSourceEvent {
    private static final String TAG = "DataSource";

    public static final String UNKNOWN_COUNTRY = "Unknown";

    public static final String UNKNOWN_CITY = "Unknown";

    public static final String UNKNOWN_ADMIN = "Unknown";

    public static final String UNKNOWN_SUB_ADMIN = "Unknown";

    public static final String DEFAULT_MODIFIED_DATE = "0";

    /**
     * Column order is fixed. The sync loops read index 0 as the row id (long), 1 as content_id and
     * 2 as date_updated into Metadata.
     */
    private static final String[] ALBUM_ID_EDITED_PROJECTION = {
            "_id", "content_id",
            "date_updated"
    };

    private static final String[] PHOTO_ID_EDITED_PROJECTION = {
            "_id", "content_id",
            "date_updated"
    };

    public static final int MAX_BUFFER = 300;

    /**
     * Create this data source
     * 
     * @param context the context in environment
     * @param db the database sqlite connection
     */
    public DataSource(Context context, SQLiteDatabase db) {
        super();
        mContext = context;
        mDB = db;
        // The geocoder takes the default locale once, at construction. A later locale change does
        // not reach this instance.
        mGeocoder = new Geocoder(mContext, Locale.getDefault());
        mCalendar = new GregorianCalendar();
    }

    /** current application context */
    protected Context mContext;

    /** sqlite database connection - used for sync process */
    protected SQLiteDatabase mDB;

    /** android geocoder object */
    protected Geocoder mGeocoder;

    /** calendar object */
    protected Calendar mCalendar;

    /**
     * Get the flag indicate the album sync status.
     * 
     * @return true mean that this source account has been sync first.
     */
    protected boolean getSyncAlbumsStatus() {
        // Read from preferences under this source's album tag. False sends the next album sync
        // through the quick first-time insert path.
        return PreferenceUtils.getSyncStatus(mContext, getAlbumSyncTag());
    }

    /**
     * Get the flag indicate the photo sync status.
     * 
     * @return true mean that this source account has been sync first.
     */
    protected boolean getSyncPhotosStatus() {
        return PreferenceUtils.getSyncStatus(mContext, getPhotoSyncTag());
    }

    /**
     * Set the flag indicate the album sync status.
     * 
     * @param status status of album
     */
    protected void setSyncAlbumsStatus(boolean status) {
        PreferenceUtils.setSyncStatus(mContext, getAlbumSyncTag(), status);
    }

    /**
     * Set the flag indicate the photo sync status.
     * 
     * @param status status of photo
     */
    protected void setSyncPhotosStatus(boolean status) {
        PreferenceUtils.setSyncStatus(mContext, getPhotoSyncTag(), status);
    }

    /**
     * Return the normalized string id.
     * 
     * @param entryId the entry id
     * @return Normalized content id (with prefix string)
     */
    public final String normalizedId(String entryId) {
        // With a prefix "ab_" and entry id "42" the result is "ab_42". A null entry id is appended
        // as the text "null".
        StringBuffer normalId = new StringBuffer();
        normalId.append(getIdPrefix());
        normalId.append(entryId);
        return normalId.toString();
    }

    /**
     * Return the original string id.
     * 
     * @param localId the local id
     * @return Denormalized content id (without prefix string)
     */
    public final String denormalizedId(String localId) {
        // Assumes localId starts with this source's prefix; only its length is used, not its text.
        // "ab_42" gives "42", and a string shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return localId.substring(getIdPrefix().length());
    }

    /**
     * Return the prefix of content ids.
     * 
     * @return the prefix for content id
     */
    protected abstract String getIdPrefix();

    /**
     * Return the user id (include the prefix of service id) of data source.
     * 
     * @return the user object id for service
     */
    protected abstract String getUserId();

    /**
     * Release the track of sync system for search object.
     * 
     * @param datas data for search object
     */
    protected abstract void releaseData(Object datas);

    /**
     * Get size of item data in list result.
     * 
     * @param datas list of data
     * @return number item of data
     */
    protected abstract int getSize(Object datas);

    /**
     * Return object item in position pos of list result.
     * 
     * @param datas list of data
     * @param pos The position of the item want to get
     * @return the data item in position pos
     */
    protected abstract Object getObjectItem(Object datas, int pos);

    /**
     * Get the content id of object data.
     * 
     * @param datas item of data
     * @return the id of object
     */
    protected abstract String getObjectId(Object datas);

    /**
     * Get the updated time of object.
     * 
     * @param datas
     * @return
     */
    protected abstract String getObjectUpdateDate(Object datas);

    /**
     * Get the album id of photo object.
     * 
     * @param datas
     * @return
     */
    protected abstract String getObjectAlbumId(Object datas);

    /**
     * Mapping the values from object data to photo entry schema.
     * 
     * @param obj item of data object
     * @param values entry values
     */
    protected abstract void objectToPhotoValues(Object obj, ContentValues values);

    /**
     * Mapping the values from object data to album entry schema.
     * 
     * @param obj item of data
     * @param values entry values
     */
    protected abstract void objectToAlbumValues(Object obj, ContentValues values);

    /**
     * Get the sync flag of photo for user account.
     * 
     * @return the tag for photo sync
     */
    protected abstract String getPhotoSyncTag();

    /**
     * Get the sync flag of album for user account.
     * 
     * @return the tag for album sync
     */
    protected abstract String getAlbumSyncTag();

    /**
     * Get the user musics.
     * 
     * @return the user music object
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error
     */
    protected abstract Object getMusics() throws UnexpectedException, ConnectException;

    /**
     * Get the user albums object.
     * 
     * @return the user album object
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error
     */
    protected abstract Object getAlbums() throws UnexpectedException, ConnectException;

    /**
     * Get the photos object of an album.
     * 
     * @return the photos object
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error
     */
    protected abstract Object getPhotos(String albumID) throws UnexpectedException, ConnectException;

    /**
     * Notify the pictures changed are synced.
     * 
     * @return true when the broadcast was sent, false otherwise
     */
    public boolean sendBroadcast() {
        // While the group screen is not in the foreground nothing is sent or queued for later, and
        // the caller learns this from the false return.
        if (GroupActivity.sIsForeground) {
            CommonUtils.logDebug(TAG, getIdPrefix() + "sendBroadcast()..BEGIN");
            final Intent intent = new Intent("katamary_update_ui_action");
            mContext.sendBroadcast(intent);
            CommonUtils.logDebug(TAG, getIdPrefix() + "sendBroadcast()..END");
            return true;
        }
        return false;
    }

    /**
     * Sync all album for user data source.
     * 
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    @Override
    public final void syncUserAlbums() throws UnexpectedException, ConnectException {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbums()..BEGIN");
        long begin = System.currentTimeMillis();
        // An exception from getAlbums skips the local sync entirely; fetch and sync times are
        // logged separately.
        Object albums = getAlbums();
        long endAlbums = System.currentTimeMillis();
        syncUserAlbums(albums);
        long endSyncAlbums = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbums(): getAlbums: " + (endAlbums - begin) + ", syncUserAlbums: " + (endSyncAlbums - endAlbums));
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbums()..END");
    }

    /**
     * Sync albums with values provided.
     * 
     * @param albums information (json data, xml data, list)
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    @Override
    public final void syncUserAlbums(Object albums) throws UnexpectedException, ConnectException {
        // The first-time path runs even when albums is null. It then clears the user's albums and
        // still marks the album sync as done.
        if (!getSyncAlbumsStatus()) {
            // First, insert it quickly without checking
            syncUserAlbumsInFirst(albums);
            // Set the status to indicate that the sync has been completed
            setSyncAlbumsStatus(true);
        } else if (albums != null) {
            int albumCount = getSize(albums);
            String normalUserId = normalizedId(getUserId());
            StringBuffer normalAlbumId;
            // Prepare database
            String idPrefix = getIdPrefix();
            Cursor localCursor;
            int i;
            Metadata key;
            Metadata[] local;
            ContentValues values;
            normalAlbumId = new StringBuffer(128);
            EntrySchema schema = DatabaseConnection.ALBUMS_SCHEMA;
            normalAlbumId.append("user_id");
            normalAlbumId.append("=?");
            // Loads every stored album of this user; the ordering needed for lookup is set by the
            // sort below, not by this query.
            localCursor = mDB.query(schema.getTableName(), ALBUM_ID_EDITED_PROJECTION, normalAlbumId.toString(), new String[] {
                    normalUserId
            }, null, null, "content_id");
            {
                // Load all existing album IDs
                int localCount = localCursor.getCount();
                local = new Metadata[localCount];
                // key is reused for every lookup. Only its mEntryID is set, which is all compareTo
                // reads.
                key = new Metadata();
                values = new ContentValues();
                for (i = 0; i < localCount; i++) {
                    localCursor.moveToPosition(i);
                    local[i] = new Metadata(localCursor.getLong(0), localCursor.getString(1), localCursor.getString(2));
                }
                localCursor.close();
                // binarySearch below needs the array ordered by Metadata.compareTo, which compares
                // mEntryID with String.compareTo. Sorting here makes that hold whatever order the
                // cursor returned.
                Arrays.sort(local);
            }

            // Synchronize from web to local
            Object item;
            for (i = 0; i < albumCount; i++) {
                item = getObjectItem(albums, i);
                // Check if existing
                Metadata metadata;
                normalAlbumId.setLength(0);
                normalAlbumId.append(idPrefix);
                normalAlbumId.append(getObjectId(item));
                key.mEntryID = normalAlbumId.toString();
                // If two local rows share a content_id, only the one found here is marked visited.
                // The other keeps mDeleted true and is removed below.
                int index = Arrays.binarySearch(local, key);
                if (index >= 0) {
                    metadata = local[index];
                } else {
                    metadata = null;
                }
                // Dates are compared as strings, so both sides need the same fixed-width format:
                // "9" sorts after "10". An equal or older remote date leaves the row untouched.
                if (metadata == null // new album
                        || metadata.mDateUpdated.compareTo(getObjectUpdateDate(item)) < 0) { // edited
                                                                                              // album
                    objectToAlbumValues(item, values);
                    // Marks the album so its photos are fetched again; syncAlbumPhotos clears the
                    // flag.
                    values.put("photos_dirty", true);
                    values.put("content_id", key.mEntryID);
                    values.put("user_id", normalUserId);
                    if (metadata != null) {
                        values.put("_id", metadata.mId);
                    } else {
                        // values is reused across items, so a new album must drop the _id left by
                        // an earlier edited one. Otherwise that earlier row id would be written
                        // with this album.
                        values.remove("_id");
                    }
                    schema.insertOrUpdate(mDB, values);
                    CommonUtils.logDebug("DataSource", "syncUserAlbums()..Inserted or updated album " + key.mEntryID);
                }
                if (metadata != null) {
                    metadata.mDeleted = false; // visited
                }
            }

            // Handle deleted albums
            for (i = 0; i < local.length; i++) {
                Metadata metadata = local[i];
                // mDeleted starts true and is cleared only for albums seen in the remote list, so
                // any entry still true is gone remotely.
                if (metadata.mDeleted) {
                    // Delete photos belonging to deleted album
                    normalAlbumId.setLength(0);
                    normalAlbumId.append("album_id");
                    normalAlbumId.append("=?");
                    // Photos whose album_id is this album's content_id are removed before the
                    // album row itself.
                    mDB.delete(DatabaseConnection.PHOTOS_SCHEMA.getTableName(), normalAlbumId.toString(), new String[] {
                            metadata.mEntryID
                    });
                    CommonUtils.logDebug("DataSource", "syncUserAlbums()..Deleted photo of album " + metadata.mEntryID);
                    schema.deleteById(mDB, metadata.mId); // delete the album
                    CommonUtils.logDebug("DataSource", "syncUserAlbums()..Deleted album " + metadata.mEntryID);
                }
            }
            releaseData(albums);
        }// End of else if (albums != null)
    }

    /**
     * Sync albums quickly without checking about updated album (all albums are new).
     * 
     * @param albums list of getted albums (may be json, xml or other formatted data)
     */
    public final void syncUserAlbumsInFirst(Object albums) {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbumsInFirst()..BEGIN");
        long begin = System.currentTimeMillis();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("user_id");
        strBuffer.append("=");
        strBuffer.append(DatabaseUtils.sqlEscapeString(normalizedId(getUserId())));
        // The user's albums are deleted before the null check and outside the transaction. A
        // failed insert below rolls back the inserts but not this delete.
        DatabaseConnection.ALBUMS_SCHEMA.delete(mDB, strBuffer.toString());

        if (albums != null) {
            int albumCount = getSize(albums);
            ContentValues values = new ContentValues();
            String normalUserId = normalizedId(getUserId());
            StringBuffer normalAlbumId = new StringBuffer(64);
            EntrySchema shema = DatabaseConnection.ALBUMS_SCHEMA;
            String idPrefix = getIdPrefix();
            Object item;
            // One transaction for all inserts. If any insert throws, endTransaction runs without
            // success and none of them are kept.
            mDB.beginTransaction();
            try {
                for (int i = 0; i < albumCount; i++) {
                    item = getObjectItem(albums, i);
                    normalAlbumId.append(idPrefix);
                    normalAlbumId.append(getObjectId(item));
                    objectToAlbumValues(item, values);
                    values.put("photos_dirty", true);
                    values.put("content_id", normalAlbumId.toString());
                    values.put("user_id", normalUserId);
                    shema.insert(mDB, values);
                    // Cleared at the end of each pass so the next id starts from an empty buffer.
                    normalAlbumId.setLength(0);
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }
            releaseData(albums);
            long end = System.currentTimeMillis();
            CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbumsInFirst(): Numer of albums: "
                    + albumCount + ", Insert time: " + (end - begin));
            CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserAlbumsInFirst()..END");
        }
    }

    /**
     * Sync photos for an album (update, insert and delete).
     * 
     * @param albumId local album id
     * @throws UnexpectedException UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    @Override
    public final void syncAlbumPhotos(String albumId) throws UnexpectedException, ConnectException {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotos()..BEGIN");
        long beginGet = System.currentTimeMillis();
        Object photos = getPhotos(albumId);
        long beginSync = System.currentTimeMillis();
        syncAlbumPhotos(albumId, photos);
        long end = System.currentTimeMillis();
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotos()..getPhotos: " + (beginSync - beginGet) + ", syncAlbumPhotos: " + (end - beginSync));
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotos()..END");
    }

    /**
     * Sync a photo - does a FULL SYNC for the photos in an album (update, insert and delete).
     */
    @Override
    public final void syncAlbumPhotos(String albumId, Object photos) throws UnexpectedException, ConnectException {
        // The first-time path compares no dates and deletes nothing; it inserts every photo given.
        if (!getSyncPhotosStatus()) {
            // First, insert it quickly without checking
            syncAlbumPhotosInFirst(photos);
        } else if (photos != null) {
            // Prepare data
            int photoCount = getSize(photos);
            ContentValues values = new ContentValues();
            String normalUserId = normalizedId(getUserId());
            String normalAlbumId = normalizedId(albumId);
            EntrySchema schema = DatabaseConnection.PHOTOS_SCHEMA;
            Metadata[] local;
            Metadata key;
            int i;
            StringBuffer strBuffer = new StringBuffer(64);
            // Prepare database
            String idPrefix = getIdPrefix();
            Cursor localCursor;
            ArrayList<String> changedAlbumIds = new ArrayList<String>();

            String selectionArg;
            // An empty or null albumId widens the scope to all photos of the user. Photos outside
            // the chosen scope are never deleted here.
            if (!TextUtils.isEmpty(albumId)) {
                strBuffer.append("album_id");
                strBuffer.append("=?");
                selectionArg = normalAlbumId;
            } else {
                strBuffer.append("user_id");
                strBuffer.append("=?");
                selectionArg = normalUserId;
            }
            // Ordered by date_updated, not content_id, so the Arrays.sort below is what makes
            // binarySearch valid.
            localCursor = mDB.query(schema.getTableName(), PHOTO_ID_EDITED_PROJECTION, strBuffer.toString(), new String[] {
                    selectionArg
            }, null, null, "date_updated");
            {
                // Load all existing photo IDs
                int localCount = localCursor.getCount();
                local = new Metadata[localCount];
                key = new Metadata();
                for (i = 0; i < localCount; i++) {
                    localCursor.moveToPosition(i);
                    local[i] = new Metadata(localCursor.getLong(0), localCursor.getString(1), localCursor.getString(2));
                }
                localCursor.close();
                Arrays.sort(local);
            }
            // Synchronize from web to local
            Object item;
            for (i = 0; i < photoCount; i++) {
                item = getObjectItem(photos, i);
                // Check if existing
                Metadata metadata;
                strBuffer.setLength(0);
                strBuffer.append(idPrefix);
                strBuffer.append(getObjectId(item));
                key.mEntryID = strBuffer.toString();
                String currentAlbumId;
                int index = Arrays.binarySearch(local, key);
                if (index >= 0) {
                    metadata = local[index];
                } else {
                    metadata = null;
                }
                if (metadata == null // new photo
                        || metadata.mDateUpdated.compareTo(getObjectUpdateDate(item)) < 0) { // edited
                                                                                              // photo
                    objectToPhotoValues(item, values);
                    strBuffer.append(idPrefix);
                    strBuffer.append(getObjectId(item));
                    values.put("content_id", key.mEntryID);
                    strBuffer.setLength(0);
                    strBuffer.append(idPrefix);
                    strBuffer.append(getObjectAlbumId(item));
                    currentAlbumId = strBuffer.toString();
                    // The linear check keeps each album id once. Only albums of inserted or
                    // updated photos are collected.
                    if (!changedAlbumIds.contains(currentAlbumId)) {
                        changedAlbumIds.add(currentAlbumId);
                    }
                    values.put("album_id", currentAlbumId);
                    strBuffer.setLength(0);
                    values.put("user_id", normalUserId);
                    if (metadata != null) {
                        values.put("_id", metadata.mId);
                    } else {
                        // Same reuse rule as for albums: drop a stale _id so a new photo is not
                        // written with the previous photo's row id.
                        values.remove("_id");
                    }
                    schema.insertOrUpdate(mDB, values);
                    CommonUtils.logDebug("DataSource", "syncUserAlbums()..Inserted or updated photo " + key.mEntryID);
                }
                if (metadata != null) {
                    metadata.mDeleted = false; // visited
                }
            }
            // Handle deleted photos
            for (i = 0; i < local.length; i++) {
                Metadata metadata = local[i];
                if (metadata.mDeleted) {
                    schema.deleteById(mDB, metadata.mId); // delete the photo
                    CommonUtils.logDebug("DataSource", "syncUserAlbums()..Deleted photo " + metadata.mEntryID);
                }
            }

            // The dirty flag is cleared for the requested album only, or, with no album given, for
            // each album that received a changed photo. Albums whose photos were only deleted keep
            // their flag.
            values.clear();
            values.put("photos_dirty", false);
            strBuffer.setLength(0);
            if (!TextUtils.isEmpty(albumId)) {
                strBuffer.append("content_id");
                strBuffer.append("=");
                strBuffer.append(DatabaseUtils.sqlEscapeString(normalAlbumId));
                DatabaseConnection.ALBUMS_SCHEMA.update(mDB, strBuffer.toString(), values);
            } else {
                // Clear the dirty flag of every changed album
                for (String alId : changedAlbumIds) {
                    strBuffer.setLength(0);
                    strBuffer.append("content_id");
                    strBuffer.append("=");
                    strBuffer.append(DatabaseUtils.sqlEscapeString(alId));
                    DatabaseConnection.ALBUMS_SCHEMA.update(mDB, strBuffer.toString(), values);
                }
            }
            releaseData(photos);
        }
    }

    /**
     * Sync photos quickly without checking about updated photo (all photos are new).
     * 
     * @param photos list of retrieved photo
     */
    public void syncAlbumPhotosInFirst(Object photos) {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotosInFirst()..BEGIN");
        long begin = System.currentTimeMillis();
        // A null photos value does nothing, not even the end log line.
        if (photos != null) {
            int photoCount = getSize(photos);
            ContentValues values = new ContentValues();
            String normalUserId = normalizedId(getUserId());
            EntrySchema schema = DatabaseConnection.PHOTOS_SCHEMA;
            StringBuffer normalId = new StringBuffer(64);
            String idPrefix = getIdPrefix();
            Object item;

            // Wait until no notification is pending
            synchronized (PiCsService.sNofityPending) {
                // wait releases the monitor until another thread notifies on sNofityPending. The
                // loop rechecks the flag after each wake-up, including spurious ones.
                while (PiCsService.sNofityPending.get()) {
                    try {
                        PiCsService.sNofityPending.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait, and the inserts go ahead even if a
                        // notification is still pending.
                        break;
                    }
                }
            }

            // All photos go in one transaction; a failure in any insert discards the whole batch.
            mDB.beginTransaction();
            try {
                for (int i = 0; i < photoCount; i++) {
                    item = getObjectItem(photos, i);
                    objectToPhotoValues(item, values);
                    normalId.append(idPrefix);
                    normalId.append(getObjectId(item));
                    values.put("content_id", normalId.toString());
                    normalId.setLength(0);
                    normalId.append(idPrefix);
                    normalId.append(getObjectAlbumId(item));
                    values.put("album_id", normalId.toString());
                    normalId.setLength(0);
                    values.put("user_id", normalUserId);

                    schema.insert(mDB, values);
                }
                mDB.setTransactionSuccessful();
            } finally {
                mDB.endTransaction();
            }

            releaseData(photos);
            long end = System.currentTimeMillis();
            CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotosInFirst(): Numer of photos: "
                    + photoCount + ", Insert time: " + (end - begin));
            CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotosInFirst()..END");
        }
    }

    /**
     * Hold Metadata of a content (photo or album).
     */
    public static final class Metadata implements Comparable<Metadata> {
        /**
         * Local row _id, used to update an edited row and by deleteById.
         */
        public long mId;

        public String mEntryID;

        public String mDateUpdated;

        /**
         * Starts true so that an entry not matched during sync is treated as deleted.
         */
        public boolean mDeleted = true;

        public Metadata() {
        }

        public Metadata(long id, String entryID, String dateUpdated) {
            mId = id;
            mEntryID = entryID;
            mDateUpdated = dateUpdated;
        }

        @Override
        public int compareTo(Metadata another) {
            // Ordering uses only mEntryID, which must be non-null on both sides. Rows with equal
            // ids compare as equal even when they differ otherwise.
            return this.mEntryID.compareTo(another.mEntryID);
        }
    }
}
