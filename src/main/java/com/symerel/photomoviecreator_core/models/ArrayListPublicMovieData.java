package com.symerel.photomoviecreator_core.models;

import java.util.ArrayList;

/**
 * Specializes the list adapter for Movie items. It reads and writes owner name and thumbnail, the
 * template frame thumbnail and the viewing count through the typed getItem. It also lets callers
 * set or fetch the whole movie list directly.
 */
public class ArrayListPublicMovieData extends ArrayListContentData<Movie> {

    @Override
    public void setOwnerName(String userName, int position) {
        // Writes into the User object held by the movie, so anyone holding the same Movie sees the
        // change. The owner must be non-null.
        getItem(position).getOwner().setName(userName);
    }

    @Override
    public void setOwnerThumbnailUrl(String pictureUrl, int position) {
        getItem(position).getOwner().setThumbnail(pictureUrl);
    }

    @Override
    public String getOwnerThumbnail(int pos) {
        return getItem(pos).getOwner().getThumbnail();
    }

    @Override
    public String getOwnerName(int pos) {
        return getItem(pos).getOwner().getName();
    }

    @Override
    public String getTemplateThumbFrame(int pos) {
        return getItem(pos).getTemplate().getThumbnailFrame();
    }

    @Override
    public int getViewedNum(int pos) {
        return getItem(pos).getViewingNum();
    }

    /**
     * A covariant return narrows Content to Movie, so the owner, template and viewing getters
     * above need no cast.
     */
    @Override
    public Movie getItem(int position) {
        return mItems.get(position);
    }


    public void setContentData(ArrayList<Movie> mRankingMovies) {
        // Stores the given list itself, as setContent does, but already typed, so no unchecked
        // cast is needed.
        mItems = mRankingMovies;
    }

    public ArrayList<Movie> getContentData(){
        return mItems;
    }
}
