/*
 * Declares what the adapters read and change in a list of rows picked by position. Most accessors
 * take a row position and return one field of that row, mostly as a string. Implementations decide
 * what backs the rows.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * A list of contents (photos, movies, music, templates, ...) shown by the adapters,
 * held either in an array list or in a database cursor.
 */
public interface ListData {

    void add(Object object);

    void remove(int position);

    Object getItem(int position);

    /**
     * The item comes before the position, as in setStatus, setCaption, setOwnerName and
     * setOwnerThumbnailUrl; setThumbUrl alone takes the position first.
     */
    void setItem(Object item, int position);

    /**
     * An int argument calls remove(int), so an element is only removed by value when it is passed
     * as an object, such as a boxed Integer.
     */
    void remove(Object object);

    String getId(int position);

    String getTitle(int position);

    /**
     * Overloads the one-argument getTitle with a language code, as getAlbumName and getDescription
     * do.
     */
    String getTitle(int index, String languageCode);

    String getTitleJp(int position);

    String getUserId(int position);

    String getAlbumName(int position);

    String getAlbumName(int index, String languageCode);

    String getDescription(int position);

    String getDescription(int index, String languageCode);

    String getDateCreated(int position);

    String getDateModify(int index);

    String getDateLastUpdated(int pos);

    String getDateLastViewed(int index);

    int getViewedNum(int pos);

    void setContent(Object items);

    Object getContent();

    int getNumberItems();

    String getThumbUrl(int position);

    void setThumbUrl(int index, String content);

    String getLocalThumb(int position);

    String getTemplateThumbFrame(int position);

    String getOriginalUrl(int position);

    String getLocalContent(int pos);

    String getArtist(int position);

    String getArtistJp(int position);

    int getStatus(int position);

    void setStatus(int status, int position);

    int getOrientation(int pos);

    String getIsFriend(int pos);

    String getIsUploaded(int index);

    String getPublicLevel(int position);

    String getCaption(int pos);

    void setCaption(String caption, int pos);

    String getOwnerThumbnail(int pos);

    String getOwnerName(int pos);

    void setOwnerName(String userName, int position);

    void setOwnerThumbnailUrl(String pictureUrl, int position);

    /** Frees the memory held by the list. */
    void releaseMemory();
}
