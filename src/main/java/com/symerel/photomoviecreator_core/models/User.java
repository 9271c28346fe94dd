package com.symerel.photomoviecreator_core.models;

import java.io.Serializable;

/**
 * The owner of a content. It is not a Content itself: each Content creates its User.
 */
public class User implements Serializable {

    private String mId;
    private String mName;
    private String mThumbnail;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }
}
