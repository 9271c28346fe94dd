/*
 * Adapts an ArrayList of Content items to the ListData interface, so callers can read item fields
 * by position without knowing the item type. setContent, or a subclass setter, installs the list.
 * The getters then index into it, and fields the generic Content lacks answer null or zero until a
 * subclass overrides them. Some getters return null when the list is null or empty, but even these
 * still index directly once the list has items; others index without any check. After
 * releaseMemory the list is null again, so setContent must run before any unchecked getter is
 * called.
 */
package com.symerel.photomoviecreator_core.models;

import java.util.ArrayList;

public class ArrayListContentData<T extends Content> implements ListData {

    /**
     * Null until setContent or a subclass assigns it; releaseMemory sets it back to null.
     */
    protected ArrayList<T> mItems;

    @Override
    public void add(Object object) {

        // The cast to T is unchecked because of erasure, so an item of the wrong type is stored
        // here without error and fails only when it is later read through a T reference.
        mItems.add((T) object);
    }

    @Override
    public void remove(int position) {

        mItems.remove(position);
    }

    @Override
    public Content getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public void setItem(Object item, int position) {

        // Inserts rather than replaces: the item goes in at position and later items shift up by
        // one. For example, with three items, setItem(x, 1) leaves four items with x at index 1. A
        // position equal to the size appends.
        mItems.add(position, (T) item);
    }

    @Override
    public void remove(Object object) {

        // Removes the first element that equals the argument and does nothing if none matches;
        // Content does not override equals, so this matches by reference.
        mItems.remove(object);
    }

    @Override
    public final String getId(int position) {

        // Null or empty yields null, but a position past the end of a non-empty list still throws
        // IndexOutOfBoundsException.
        return mItems == null || mItems.size() == 0 ? null : mItems.get(position).getId();
    }

    @Override
    public String getTitle(int position) {

        return mItems == null || mItems.size() == 0 ? null : mItems.get(position).getTitle();
    }

    @Override
    public final String getUserId(int position) {

        String userId = null;

        // userId stays null when the list is null or empty, or when the item has no owner.
        if (mItems != null && mItems.size() != 0) {

            User owner = mItems.get(position).getOwner();
            if (owner != null)
                userId = owner.getId();
        }

        return userId;
    }

    @Override
    public String getAlbumName(int position) {

        return null;
    }

    @Override
    public String getDescription(int position) {

        return null;
    }

    @Override
    public final String getDateCreated(int position) {

        return mItems == null || mItems.size() == 0 ? null : mItems.get(position).getPublishDate();
    }

    @Override
    public String getDateModify(int index) {
        return null;
    }

    @Override
    public String getDateLastUpdated(int pos) {
        return null;
    }

    @Override
    public String getDateLastViewed(int index) {
        return null;
    }

    @Override
    public int getViewedNum(int pos) {
        return 0;
    }

    @Override
    public final void setContent(Object items) {

        // Keeps the caller's own list, not a copy, so later changes made through either reference
        // are seen by both. The cast is unchecked.
        mItems = (ArrayList<T>) items;
    }

    @Override
    public Object getContent() {
        return mItems;
    }

    @Override
    public final int getNumberItems() {

        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public final String getThumbUrl(int position) {


        return mItems == null || mItems.size() == 0 ? null : mItems.get(position).getThumbnail();
    }

    @Override
    public String getLocalThumb(int position) {
        // No null or empty check here, unlike getThumbUrl: the list must be set and position in
        // range.
        return mItems.get(position).getLocalThumbnail();
    }

    @Override
    public String getTemplateThumbFrame(int position) {

        return null;
    }

    @Override
    public String getOriginalUrl(int position) {

        return null;
    }

    @Override
    public String getArtist(int position) {

        return null;
    }

    @Override
    public String getArtistJp(int position) {

        return null;
    }

    @Override
    public final int getStatus(int position) {
        // The status is the item's mSelected value, which setStatus below writes.
        return mItems.get(position).getSelected();
    }

    @Override
    public void setStatus(int isMusicSelected, int position) {
        // The parameter name aside, this stores any int into the selected field of any item type.
        mItems.get(position).setSelected(isMusicSelected);
    }

    @Override
    public String getLocalContent(int position) {

        return null;
    }

    @Override
    public int getOrientation(int position) {
        return 0;
    }

    @Override
    public String getAlbumName(int index, String langugeCode) {
        return null;
    }

    @Override
    public String getDescription(int index, String langugeCode) {
        return null;
    }

    @Override
    public String getTitle(int index, String langugeCode) {
        return null;
    }

    @Override
    public String getIsFriend(int index) {
        return null;
    }

    @Override
    public String getIsUploaded(int index) {
        return null;
    }

    @Override
    public void releaseMemory() {

        if (mItems != null) {

            // Clearing empties the very list that was passed to setContent, so the caller's list
            // is emptied too, not just this reference.
            mItems.clear();
            mItems = null;
        }
    }

    @Override
    public String getPublicLevel(int position) {

        return mItems.get(position).getPublicLevel();
    }

    @Override
    public String getTitleJp(int position) {

        return mItems.get(position).getTitleJp();
    }

    @Override
    public void setThumbUrl(int index, String content) {
        mItems.get(index).setThumbnail(content);
    }

    @Override
    public String getCaption(int pos) {

        // Every item must be a Photo; any other Content subclass makes this cast throw
        // ClassCastException.
        return ((Photo) mItems.get(pos)).getCaption();
    }

    @Override
    public void setCaption(String caption, int pos) {

        ((Photo) mItems.get(pos)).setCaption(caption);
    }

    @Override
    public String getOwnerThumbnail(int pos) {
        return null;
    }

    @Override
    public String getOwnerName(int pos) {
        return null;
    }

    @Override
    public void setOwnerName(String userName, int position) {

    }

    @Override
    public void setOwnerThumbnailUrl(String pictureUrl, int position) {

    }
}
