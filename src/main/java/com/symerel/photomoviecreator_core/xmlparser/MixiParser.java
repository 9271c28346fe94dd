/*
 * Parses Mixi JSON responses into Account and Photo models; the other PiCsParser operations return
 * null. Each parse first reads the whole stream into a string and turns any JSONException into
 * UnexpectedException.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.graphics.Movie;
import android.text.TextUtils;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the Mixi JSON responses.
 */
public class MixiParser extends PiCsParser {
    @Override
    public final Account parseAccount(InputStream is) throws UnexpectedException {
        Account account = new Account();
        try {
            // Expects an "entry" object holding "displayName" and "id"; a missing key or a
            // non-object entry throws JSONException, which is rethrown as UnexpectedException.
            JSONObject jsonObject = new JSONObject(CommonUtils.convertStreamToString(is));
            account.setUser(jsonObject.getJSONObject("entry").getString("displayName"));
            account.setId(jsonObject.getJSONObject("entry").getString("id"));
        } catch (JSONException e) {
            throw new UnexpectedException();
        }
        return account;
    }

    @Override
    public final Movie parseMovie(InputStream is) {
        // Movie here is android.graphics.Movie, from the import, and callers get null.
        return null;
    }

    @Override
    public final ArrayList<Movie> parseMovies(InputStream is) {
        return null;
    }

    @Override
    public final ArrayList<Album> parseAlbums(InputStream is) {
        return null;
    }

    @Override
    public final ArrayList<Photo> parsePhotos(InputStream is) {
        return null;
    }

    @Override
    public final Photo parsePhoto(InputStream is) throws UnexpectedException {
        Photo photo = new Photo();
        // A null stream gives null rather than an exception.
        if (null != is) {
            try {
                String urlString = CommonUtils.convertStreamToString(is);
                JSONObject jsonObject = new JSONObject(urlString);
                JSONArray names = jsonObject.names();
                // toJSONArray(names) returns the values in the same order as names, so index n in
                // itemsArray holds the value of the key at index n in names.
                JSONArray itemsArray = jsonObject.toJSONArray(names);
                JSONObject entryJSONObject = null;

                for (int n = 0; n < names.length(); n++) {
                    if (TextUtils.equals(names.getString(n), "entry")) {
                        // The "entry" value must be a JSON array, and only its first object is
                        // used; for example, {"entry":[{"id":"1",...}]} yields the photo with id
                        // "1".
                        entryJSONObject = itemsArray.getJSONArray(n).getJSONObject(0);
                        break;
                    }
                }

                // A response with no "entry" key is treated as a failure, the same as malformed
                // JSON.
                if (null == entryJSONObject) {
                    throw new UnexpectedException();
                }
                photo.setId(entryJSONObject.getString("id"));
                photo.setContent(entryJSONObject.getString("url"));
                photo.setThumbnail(entryJSONObject.getString("thumbnailUrl"));
                return photo;
            } catch (JSONException e) {
                throw new UnexpectedException();
            }
        }
        return null;
    }

    @Override
    public Album parseAlbum(InputStream is) throws UnexpectedException {
        return null;
    }
}
