/*
 * Base for data sources whose albums and photos come from a remote server tied to an Account. It
 * adapts DataSource's Object-typed hooks to ArrayLists of Content, Album and Photo and maps those
 * models into ContentValues columns. Subclasses supply getAllAlbums and getPhotosByAlbum.
 * syncUserPhotos either does a first full load, deleting the user's stored photos and refetching
 * every stored album's photos in batches, or, once the photo sync status is set, re-syncs only the
 * albums flagged photos_dirty.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Content;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public abstract  class ServerDataSource extends DataSource{
    private static final String TAG = "ServerDataSource";
    /**
     * The check runs only after a whole album is added, so one batch can hold more than 300
     * photos.
     */
    private static final int MAX_BUFFER_PHOTO_SIZE = 300;
    /**
     * Set at construction; getUserId and subclass queries read it.
     */
    protected Account mAccount;

    public ServerDataSource(Context context, SQLiteDatabase DB, Account account) {
        super(context, DB);
        mAccount = account;
    }

    @Override
    protected final String getUserId() {
        return mAccount.getUser();
    }

    @Override
    protected final Object getAlbums() throws UnexpectedException, ConnectException {
        return getAllAlbums();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object getPhotos(String albumId) throws UnexpectedException, ConnectException {
        return getPhotosByAlbum(albumId);
    }

    @Override
    protected final int getSize(Object object) {
        // Unchecked cast: the object must be an ArrayList produced by getAlbums or getPhotos.
        ArrayList<Content> contents = (ArrayList<Content>) object;
        return contents.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final Object getObjectItem(Object objects, int indexLoop) {
        ArrayList<Content> contents = (ArrayList<Content>) objects;
        return contents.get(indexLoop);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getObjectId(Object object) {
        Content content = (Content) object;
        return content.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getObjectAlbumId(Object object) {
        // Valid only for Photo items; an Album passed here fails the cast.
        Photo content = (Photo) object;
        return content.getAlbumId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String getObjectUpdateDate(Object object) {
        Content content = (Content) object;
        return content.getUpdateDate();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final void objectToAlbumValues(Object object, ContentValues initialValues) {
        Album album = (Album) object;
        initialValues.put("title", album.getTitle());
        // The album's publish date is stored as its creation date.
        initialValues.put("date_created", album.getPublishDate());
        initialValues.put("date_updated", album.getUpdateDate());
        initialValues.put("num_photos", album.getNumberPhoto());
        initialValues.put("public_level", album.getPublicLevel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void objectToPhotoValues(Object object, ContentValues initialValues) {
        Photo photo = (Photo) object;
        initialValues.put("title", photo.getTitle());
        initialValues.put("content", photo.getContent());
        initialValues.put("orientation", photo.getOrientation());
        initialValues.put("date_updated", photo.getUpdateDate());
        // The taken date must be a numeric string holding a long; it is converted to SQL date form
        // with the shared mCalendar.
        initialValues.put("date_created", CommonUtils.parserLongToSqlDate(mCalendar, Long.parseLong(photo.getTakenDate())));
        initialValues.put("width", photo.getWidth());
        initialValues.put("height", photo.getHeight());

        // Position is read as "lat lng" split on one space, e.g. "35.0 135.7" gives latitude
        // "35.0" and longitude "135.7"; an empty position leaves both columns unset.
        if (!TextUtils.isEmpty(photo.getPosition())) {
            String[] latLng = photo.getPosition().split(" ");
            initialValues.put("latitude", latLng[0]);
            initialValues.put("longitude", latLng[1]);
        }
        initialValues.put("thumbnail_url", photo.getThumbnail());
        initialValues.put("public_level", photo.getPublicLevel());
        // Location columns start as "Unknown" for every photo written here.
        initialValues.put("city", "Unknown");
        initialValues.put("country", "Unknown");
        initialValues.put("admin", "Unknown");
        initialValues.put("sub_admin", "Unknown");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void releaseData(Object object) {
        // Empties the caller's list in place rather than copying it.
        ArrayList<Content> contents = (ArrayList<Content>) object;
        contents.clear();
    }

    @Override
    public void syncUserPhotos() throws UnexpectedException, ConnectException {
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotosInFirst()..BEGIN");
        // False means no full photo load has completed for this source yet.
        if (!getSyncPhotosStatus()) {
            long begin = System.currentTimeMillis();
            long photoTime = 0;
            StringBuffer selection = new StringBuffer();
            selection.append("user_id");
            selection.append("=");
            // Matches rows by the user's normalized id, SQL-escaped into a literal, e.g.
            // user_id='…'.
            selection.append(DatabaseUtils.sqlEscapeString(normalizedId(getUserId())));
            // Every stored photo of this user is deleted first, so the reload below rebuilds the
            // table from the server for all stored albums.
            DatabaseConnection.PHOTOS_SCHEMA.delete(mDB, selection.toString());
            ArrayList<Photo> photos = new ArrayList<Photo>();
            Cursor albumCursor = mDB.query(DatabaseConnection.ALBUMS_SCHEMA.getTableName(), new String[]{"content_id"}, selection.toString(), null, null, null, null);
            int numAlbum = albumCursor.getCount();
            for (int i = 0; i < numAlbum; i++) {
                albumCursor.moveToPosition(i);
                String albumId = albumCursor.getString(0);
                // Stored album ids are normalized; the server fetch needs the denormalized form.
                albumId = denormalizedId(albumId);
                long getPhotoBegin = System.currentTimeMillis();
                final ArrayList<Photo>  tempPhotos = getPhotosByAlbum(albumId);
                long getPhotoEnd = System.currentTimeMillis();
                // Only fetch time adds to photoTime, so the final log can separate network time
                // from local write time.
                photoTime += getPhotoEnd - getPhotoBegin;
                photos.addAll(tempPhotos);
                // Example: albums of 200 and 150 photos reach 350 after the second, so all 350 are
                // written, a broadcast is attempted and the buffer restarts.
                if (photos.size() >= MAX_BUFFER_PHOTO_SIZE) {
                    syncAlbumPhotosInFirst(photos);
                    final boolean notify = sendBroadcast();
                    // A true result from sendBroadcast sets the service's pending-notify flag.
                    if (notify) {
                        PiCsService.sNofityPending.set(true);
                    }
                    photos.clear();
                }
            }
            // Writes whatever is left after the last full batch.
            if (photos.size() > 0) {
                syncAlbumPhotosInFirst(photos);
                final boolean notify = sendBroadcast();
                if (notify) {
                    PiCsService.sNofityPending.set(true);
                }
                photos.clear();
            }
            albumCursor.close();
            ContentValues initialValues = new ContentValues();
            // After a full load every album of the user is marked clean, so later calls sync only
            // albums flagged again.
            initialValues.put("photos_dirty", false);
            DatabaseConnection.ALBUMS_SCHEMA.update(mDB, selection.toString(), initialValues);
            // Set only after the full load finishes; if an exception escapes earlier, the status
            // stays false and the next call repeats the full load.
            setSyncPhotosStatus(true);
            long end = System.currentTimeMillis();
            CommonUtils.logDebug(TAG, getIdPrefix() + "_syncUserPhotos(): getPhotos: " + photoTime + ", syncAlbumPhotosInFirst: " + (end - begin - photoTime));
        } else {
            StringBuffer selection = new StringBuffer();
            selection.append("user_id");
            selection.append("=");
            selection.append(DatabaseUtils.sqlEscapeString(normalizedId(getUserId())));
            selection.append(" and ");
            // Incremental path: only albums whose photos_dirty column equals 1.
            selection.append("photos_dirty").append("=1");
            Cursor albumCursor = mDB.query(DatabaseConnection.ALBUMS_SCHEMA.getTableName(), new String[]{"content_id"}, selection.toString(), null, null, null, null);
            int numAlbum = albumCursor.getCount();
            for (int i = 0; i < numAlbum; i++) {
                albumCursor.moveToPosition(i);
                String albumId = albumCursor.getString(0);
                albumId = denormalizedId(albumId);
                // Each dirty album is synced one at a time through DataSource's syncAlbumPhotos,
                // using the server form of its id.
                syncAlbumPhotos(albumId);
            }
            albumCursor.close();
        }
        CommonUtils.logDebug(TAG, getIdPrefix() + "_syncAlbumPhotosInFirst()..END");
    }

    /**
     * Returns all albums of the account
     *
     * @throws UnexpectedException if the server response not as expected
     * @throws ConnectException    if there is a data-connection error
     * @return an ArrayList of Album
     */
    protected abstract ArrayList<Album> getAllAlbums() throws UnexpectedException, ConnectException;

    /**
     * Returns Photos of the album
     *
     * @param albumId the Id of the album
     * @throws UnexpectedException if the server response not as expected
     * @throws ConnectException    if there is a data-connection error
     * @return an ArrayList of Photo
     */
    protected abstract ArrayList<Photo> getPhotosByAlbum(String albumId) throws UnexpectedException, ConnectException;

}
