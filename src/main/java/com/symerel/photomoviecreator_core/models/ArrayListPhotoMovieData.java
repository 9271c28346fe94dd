/*
 * Specializes the list adapter for Photo items: the original URL is each photo's content value,
 * and the local content path and orientation come from the photo as well, with no null-list check
 * on any of them.
 */
package com.symerel.photomoviecreator_core.models;

public class ArrayListPhotoMovieData extends ArrayListContentData<Photo> {

    @Override
    public String getOriginalUrl(int position) {

        return mItems.get(position).getContent();
    }


    @Override
    public String getLocalContent(int position) {

        return mItems.get(position).getLocalContent();
    }

    @Override
    public int getOrientation(int position) {

        return mItems.get(position).getOrientation();
    }

}
