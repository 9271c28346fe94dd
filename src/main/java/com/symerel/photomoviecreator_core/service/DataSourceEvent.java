package com.symerel.photomoviecreator_core.service;

import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;

/**
 * Interface for source sync.
 * 
 *
 */
public interface DataSourceEvent {
    /**
     * Sync all album for user data source.
     * 
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    void syncUserAlbums() throws UnexpectedException, ConnectException;
    
    /**
     * Sync albums with values provided.
     * 
     * @param albums information (json data, xml data, list)
     * @throws UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    void syncUserAlbums(Object albums) throws UnexpectedException, ConnectException;
    
    /**
     * Sync user's photos.
     * @throws UnexpectedException UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    void syncUserPhotos() throws UnexpectedException, ConnectException;
    
    /**
     * Sync photos for an album (update, insert and delete).
     *
     * @param albumId local album id
     * @throws UnexpectedException UnexpectedException error with unknown reason.
     * @throws ConnectException connect with internet have error.
     */
    void syncAlbumPhotos(String albumId) throws UnexpectedException, ConnectException;
    
    /**
     * Sync photos for an album (update, insert and delete).
     *
     * @param albumId local album id
     * @param photos retrieved photos
     * @throws UnexpectedException UnexpectedException error with unknow reason.
     * @throws ConnectException connect with internet have error.
     */
    void syncAlbumPhotos(String albumId, Object photos) throws UnexpectedException, ConnectException;
}
