/*
 * Specializes the list adapter for Music items so the two artist getters read each item's artist
 * names, returning null when the list is null or empty.
 */
package com.symerel.photomoviecreator_core.models;

public class ArrayListMusicData extends ArrayListContentData<Music> {

    @Override
    public String getArtistJp(int position) {

        return mItems == null || mItems.size() == 0 ? null : mItems.get(position).getArtistJp();
    }

    @Override
    public String getArtist(int position) {

        return mItems == null || mItems.size() == 0 ? null : mItems.get(position).getArtist();
    }

}
