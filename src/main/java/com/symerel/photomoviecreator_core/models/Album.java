/*
 * Adds to Content a photo count kept as text and a flag marking the album's photos as dirty. Both
 * are plain stored values, each read and written through one getter and one setter.
 */
package com.symerel.photomoviecreator_core.models;

public class Album extends Content {

    private String mNumberPhoto;
    private boolean mPhotosDirty;

    public String getNumberPhoto() {
        return mNumberPhoto;
    }

    public void setNumberPhotos(String numberPhotos) {
        this.mNumberPhoto = numberPhotos;
    }

    public boolean getPhotosDirty() {

        return mPhotosDirty;
    }

    public void setPhotosDirty(boolean value) {
        mPhotosDirty = value;
    }
}
