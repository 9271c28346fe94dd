/*
 * Holds the fields that every listed item shares: id, titles, description, public level, owner,
 * thumbnails, dates, a selection status and a total record count. All fields are protected, so
 * subclasses and the list adapters in this package reach them directly or through the plain
 * getters and setters here. Dates and the public level are kept as strings with no parsing. The
 * class is Serializable, so its field values, the owner included, can be written out as a whole.
 */
package com.symerel.photomoviecreator_core.models;

import java.io.Serializable;

public class Content implements Serializable {

    protected String mId;
    protected String mTitle;
    protected String mDescription;
    protected String mPublicLevel;
    protected String mTitleJp;

    /**
     * Starts as an empty User, so getOwner returns non-null unless setOwner(null) is called.
     * Because the owner is serialized with the item, its User must be serializable too.
     */
    protected User mOwner = new User();
    protected String mThumbnail;
    protected String mLocalThumbnail;
    protected String mPublishDate;
    protected String mUpdateDate;
    protected String mLastViewedDate;
    /**
     * Stored as an int, not a boolean, and read and written by the list adapters' getStatus and
     * setStatus.
     */
    protected int mSelected;
    protected int mTotalRecord;

    public int getTotalRecord() {
        return mTotalRecord;
    }

    public void setTotalRecord(int totalRecord) {
        mTotalRecord = totalRecord;
    }

    public int getSelected() {
        return mSelected;
    }

    public void setSelected(int selected) {
        mSelected = selected;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public User getOwner() {
        return mOwner;
    }

    public void setOwner(User owner) {
        this.mOwner = owner;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public String getLocalThumbnail() {
        return mLocalThumbnail;
    }

    public void setLocalThumbnail(String localThumbnail) {
        this.mLocalThumbnail = localThumbnail;
    }

    public String getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(String publishDate) {
        this.mPublishDate = publishDate;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.mUpdateDate = updateDate;
    }

    public String getLastViewedDate() {
        return mLastViewedDate;
    }

    public void setLastViewedDate(String mLastViewedDate) {
        this.mLastViewedDate = mLastViewedDate;
    }

    public String getPublicLevel() {
        return mPublicLevel;
    }

    public void setPublicLevel(String publicLevel) {
        this.mPublicLevel = publicLevel;
    }

    public String getTitleJp() {
        return mTitleJp;
    }

    public void setTitleJp(String titleJp) {
        this.mTitleJp = titleJp;
    }
}
