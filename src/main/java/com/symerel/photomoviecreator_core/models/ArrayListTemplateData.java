/*
 * Specializes the list adapter for Template items. It maps album name to category title and adds
 * photo count and duration getters. Each is guarded against a null list or a position at or beyond
 * the size.
 */
package com.symerel.photomoviecreator_core.models;

public class ArrayListTemplateData extends ArrayListContentData<Template> {

    @Override
    public String getAlbumName(int pos) {

        // With three templates, pos 3 gives null and pos 2 reads the item; a negative pos is not
        // caught and throws.
        return mItems == null || mItems.size() <= pos ? null : mItems.get(pos).getCategoryTitle();
    }

    @Override
    public String getDescription(int pos) {

        return mItems == null || mItems.size() <= pos ? null : mItems.get(pos).getDescription();
    }

    @Override
    public String getTitle(int pos) {

        return mItems == null || mItems.size() <= pos ? null : mItems.get(pos).getTitle();
    }

    public int getPhotoNumber(int pos) {

        return mItems == null || mItems.size() <= pos ? 0 : mItems.get(pos).getNumberPhotos();
    }

    public String getDuration(int pos) {

        // Duration is a string, so the fallback is the text "0" rather than a number.
        return mItems == null || mItems.size() <= pos ? "0" : mItems.get(pos).getDuration();
    }
}
