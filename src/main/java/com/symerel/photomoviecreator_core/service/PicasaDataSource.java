/*
 * Supplies the Picasa-specific parts of a server-backed data source: an id prefix, two sync tags,
 * and remote fetches of albums and photos through a PicasaConnection. Each fetch builds a
 * ContentSearchCondition from the account, adding the album id for photos, calls the connection
 * and logs the elapsed milliseconds. ServerDataSource calls these fetches from its getAlbums,
 * getPhotos and syncUserPhotos. No music is offered: getMusics returns null.
 */
package com.symerel.photomoviecreator_core.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.symerel.photomoviecreator_core.connection.PicasaConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.util.ArrayList;

public class PicasaDataSource extends ServerDataSource {
    /**
     * Returned by getIdPrefix and placed at the start of this source's timing log lines.
     */
    private static final String PICASA_PREFIX = "PIC_";
    private static final String TAG = "PicasaDataSource";

    public static final String PICASA_SYNC_ALBUM_TAG = "picasa_sync_album";
    public static final String PICASA_SYNC_PHOTO_TAG = "picasa_sync_photo";

    /**
     * One connection per data source instance, created with it and reused by every fetch.
     */
    private PicasaConnection mPicasaConnection = new PicasaConnection();

    public PicasaDataSource(Context context,SQLiteDatabase DB, Account account) {
        super(context, DB, account);
    }

    @Override
    public final String getIdPrefix() {
        return PICASA_PREFIX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final ArrayList<Album> getAllAlbums() throws UnexpectedException, ConnectException {
        final long begin = System.currentTimeMillis();
        ContentSearchCondition contentSearchCondition = new ContentSearchCondition();
        // Both the account and its user name go into the condition, so the query is scoped to this
        // account's user.
        contentSearchCondition.setAccount(mAccount);
        contentSearchCondition.setUserId(mAccount.getUser());
        final ArrayList<Album> albums = mPicasaConnection.getAlbums(contentSearchCondition);
        final long end = System.currentTimeMillis();
        // The prefix already ends in an underscore, so the line reads like "PIC__getAlbums(): 120"
        // for a 120 ms fetch.
        CommonUtils.logError(TAG, getIdPrefix() + "_getAlbums(): " + (end - begin));

        return albums;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final ArrayList<Photo> getPhotosByAlbum(String albumId) throws UnexpectedException, ConnectException {
        final long begin = System.currentTimeMillis();
        ContentSearchCondition condition = new ContentSearchCondition();
        condition.setAccount(mAccount);
        condition.setUserId(mAccount.getUser());
        // In syncUserPhotos this id has already been denormalized from its stored form before it
        // reaches here.
        condition.setAlbumId(albumId);
        final ArrayList<Photo>  photos = mPicasaConnection.getPhotos(condition);
        final long end = System.currentTimeMillis();
        // Unlike getAllAlbums, the name goes into the tag, giving tag
        // "PicasaDataSourcePIC__getPhotos()" and a message holding only the millisecond count.
        CommonUtils.logError(TAG + getIdPrefix() + "_getPhotos()", "" + (end - begin));

        return photos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getAlbumSyncTag(){
        return PICASA_SYNC_ALBUM_TAG;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPhotoSyncTag(){
        return PICASA_SYNC_PHOTO_TAG;
    }

    /**
     * {@inheritDoc}
     * returns {@code null}
     */
    @Override
    protected Object getMusics() throws UnexpectedException, ConnectException {
        // Null tells callers this source has no music.
        return null;
    }
}
