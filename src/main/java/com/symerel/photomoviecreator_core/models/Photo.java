/*
 * Holds one photo's fields as plain state: where its image is (remote content, local copy,
 * Facebook ids and url), its size and rotation, its place in a movie, and where and when it was
 * taken. Every setter stores its value as given with no checks, and every getter returns it
 * unchanged, so callers own any validation.
 */
package com.symerel.photomoviecreator_core.models;

/**
 * A photo: on the device, on Picasa or on Facebook.
 */
public class Photo extends Content {

    /**
     * Separate from mFacebookAlbumId; a photo can hold both, and neither setter changes the other.
     */
    private String mAlbumId;
    private String mCaption;
    /** The original url or the local file path of the photo. */
    private String mContent;
    /**
     * Set apart from mContent; setting one leaves the other as it was.
     */
    private String mLocalContent;
    private String mContentType;
    private String mSmallestThumb;
    private String mFacebookAlbumId;
    private String mFacebookId;
    private String mFacebookUrl;
    /**
     * Zero until set, as for every int field here, since Java starts them at 0.
     */
    private int mWidth;
    private int mHeight;
    /** The rotation of the photo, in degrees. */
    private int mOrientation;
    /** The position of the photo in its movie. */
    private int mOrderNumber;
    /** The place the photo was taken: "latitude longitude". */
    private String mPosition;
    private String mTakenDate;

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getLocalContent() {
        return mLocalContent;
    }

    public void setLocalContent(String localContent) {
        mLocalContent = localContent;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setSmallestThumb(String smallestThumb) {
        mSmallestThumb = smallestThumb;
    }

    public String getFacebookAlbumId() {
        return mFacebookAlbumId;
    }

    public void setFacebookAlbumId(String facebookAlbumId) {
        mFacebookAlbumId = facebookAlbumId;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public String getFacebookUrl() {
        return mFacebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        mFacebookUrl = facebookUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Stored as given with no folding into a range, so 450 stays 450 and does not become 90.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrderNumber() {
        return mOrderNumber;
    }

    /**
     * No uniqueness or range check, so two photos can hold the same order number.
     */
    public void setOrderNumber(int orderNumber) {
        mOrderNumber = orderNumber;
    }

    public String getPosition() {
        return mPosition;
    }

    /**
     * The whole string is kept; nothing here splits it into latitude and longitude.
     */
    public void setPosition(String position) {
        mPosition = position;
    }

    public String getTakenDate() {
        return mTakenDate;
    }

    /**
     * Kept as text, so whatever date format the caller uses passes through unparsed.
     */
    public void setTakenDate(String takenDate) {
        mTakenDate = takenDate;
    }
}
