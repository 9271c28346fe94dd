package com.symerel.photomoviecreator_core.models;

/**
 * Options to get an image: its size, rotation, public level and whether a thumbnail is wanted.
 */
public class ImageOptions {

    private int mWidth;
    private int mHeight;
    private int mOrientation;
    private String mPulicLevel;
    private boolean mIsThumb;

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

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /** The public level: "public", "private", "protected" or "only_you". */
    public String getPulicLevel() {
        return mPulicLevel;
    }

    public void setPulicLevel(String pulicLevel) {
        mPulicLevel = pulicLevel;
    }

    public boolean isThumb() {
        return mIsThumb;
    }

    public void setThumb(boolean isThumb) {
        mIsThumb = isThumb;
    }
}
