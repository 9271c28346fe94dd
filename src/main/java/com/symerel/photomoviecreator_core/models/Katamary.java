package com.symerel.photomoviecreator_core.models;

/**
 * A katamary is a group of consecutive photos in the photo cursor, shown with up to three thumbnails.
 */
public class Katamary {

    /** The most thumbnails shown for a katamary. */
    private static final int MAX_THUMBNAILS = 3;

    private final String mName;
    private final int mBeginIndex;
    private final int mEndIndex;
    private final String[] mThumbnails;

    /**
     * @param name The name of the group.
     * @param beginIndex The cursor position of the first photo (inclusive).
     * @param endIndex The cursor position of the last photo (inclusive).
     * @param thumbnails The paths of the thumbnails, or null to start with empty ones.
     */
    public Katamary(String name, int beginIndex, int endIndex, String[] thumbnails) {
        mName = name;
        mBeginIndex = beginIndex;
        mEndIndex = endIndex;
        mThumbnails = thumbnails != null ? thumbnails
                : new String[Math.min(getNumsPhoto(), MAX_THUMBNAILS)];
    }

    public String getName() {
        return mName;
    }

    public int getBeginIndex() {
        return mBeginIndex;
    }

    public int getNumsPhoto() {
        return mEndIndex - mBeginIndex + 1;
    }

    public String[] getThumbnails() {
        return mThumbnails;
    }

    public void setThumbnail(int index, String path) {
        mThumbnails[index] = path;
    }
}
