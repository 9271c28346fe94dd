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
 * This class has methods to parse the information received 
 * responding from server for data requirement.
 */
public class FaceBookParser extends PiCsParser {

    private static final String FB_ALBUM_NAME_KEY = "name";
    private static final String FB_ALBUM_ID_KEY = "id";
    private static final String FB_ALBUM_EMAIL_KEY = "email";
    private static final String FB_ALBUM_PHOTO_NUM_KEY = "count";
    private static final int ORGINAL_PHOTO_INDEX = 0;
    /**
     * Index 0 of "images" is used as the full-size source and index 3 as the thumbnail. The array
     * needs at least four entries, or getJSONObject throws JSONException, which surfaces as
     * UnexpectedException.
     */
    private static final int THUMBNAIL_PHOTO_INDEX = 3;

    /**
     * Parse InputStream and return an account
     * @param instream The input stream need to be parsed to get account information.
     * @return The Account has been parsed.
     * @throws UnexpectedException 
     */
    public final Account parseAccount(InputStream instream) throws UnexpectedException {
        // Fields absent from the response are left unset on the account and are not an error.
        Account account = new Account();
        try {
            String response = CommonUtils.convertStreamToString(instream);
            JSONObject json = CommonUtils.parseJson(response);
            if (json.has(FB_ALBUM_ID_KEY)) {
                account.setId(json.getString(FB_ALBUM_ID_KEY));
            }
            if (json.has(FB_ALBUM_NAME_KEY)) {
                account.setUser(json.getString(FB_ALBUM_NAME_KEY));
            }
            if (json.has(FB_ALBUM_EMAIL_KEY)) {
                account.setEmail(json.getString(FB_ALBUM_EMAIL_KEY));
            }
            return account;
        } catch (JSONException e) {
            throw new UnexpectedException();
        }
    }

    /**
     * Parse InputStream and return a movie.
     * @param instream The input stream need to be parsed to get movie information for download
     * @return Returns null because do not met logic of this class
     */
    public final Movie parseMovie(InputStream instream) {
        return null;
    }

    /**
     * Parse InputStream and return list of movies.
     * @param instream The input stream need to be parsed to get movies information for download.
     * @return Returns null because do not met logic of this class.
     */
    public final ArrayList<Movie> parseMovies(InputStream instream) {
        return null;
    }

    /**
     * Parse InputStream and return list albums.
     * @param instream The input stream need to be parsed to get album information for download.
     * @return Return the album has been parsed. 
     * @throws UnexpectedException 
     */
    public final ArrayList<Album> parseAlbums(InputStream instream) throws UnexpectedException {
        ArrayList<Album> albums = new ArrayList<Album>();
        String response = CommonUtils.convertStreamToString(instream);
        JSONObject object = CommonUtils.parseJson(response);

        JSONArray names = null;
        try {
            names = object.getJSONArray("data");
            for (int i = 0; i < names.length(); i++) {
                JSONObject albumObject = names.getJSONObject(i);
                Album album = new Album();
                // Missing id, count or name become empty strings, so every entry of "data" still
                // yields an album. A missing "data" array raises UnexpectedException.
                if (albumObject.has(FB_ALBUM_ID_KEY)) {
                    album.setId(albumObject.getString(FB_ALBUM_ID_KEY));
                } else {
                    album.setId("");
                }
                if (albumObject.has(FB_ALBUM_PHOTO_NUM_KEY)) {
                    // The photo count is kept as the string from the response and is not parsed to
                    // a number.
                    album.setNumberPhotos(albumObject.getString(FB_ALBUM_PHOTO_NUM_KEY));
                } else {
                    album.setNumberPhotos("");
                }
                if (albumObject.has(FB_ALBUM_NAME_KEY)) {
                    album.setTitle(albumObject.getString(FB_ALBUM_NAME_KEY));
                } else {
                    album.setTitle("");
                }
                albums.add(album);
            }
        } catch (JSONException e) {
            throw new UnexpectedException();
        }

        return albums;
    }

    /**
      * Parse InputStream and return a list photos.
      * @param instream The input stream need to be parsed to get photos information for download.
      * @return Returns null because do not met logic of this class
      */
    public final ArrayList<Photo> parsePhotos(InputStream instream) {
        return null;
    }

    /**
     * Parse InputStream and return photo.
     * @param instream The input stream need to be parsed to get photo information for download.
     * @return Returns the photo has been parsed.
     * @throws UnexpectedException 
     */
    public final Photo parsePhoto(InputStream instream) throws UnexpectedException {
        try {
            String response = CommonUtils.convertStreamToString(instream);
            Photo photo = null;
            // An empty body or the literal text "false" returns null without an error. Otherwise
            // "id", "images" and both "source" fields are required.
            if(!TextUtils.isEmpty(response) && !TextUtils.equals(response, "false")) {
                JSONObject json = CommonUtils.parseJson(response);
                JSONArray images = json.getJSONArray("images");
                JSONObject orginalLink = images.getJSONObject(ORGINAL_PHOTO_INDEX);
                JSONObject thumbLink = images.getJSONObject(THUMBNAIL_PHOTO_INDEX);
                
                photo = new Photo();
                photo.setId(json.getString(FB_ALBUM_ID_KEY));
                photo.setThumbnail(thumbLink.getString("source"));
                photo.setContent(orginalLink.getString("source"));
            } else {
                photo = null;
            }
            
            return photo;
        } catch (JSONException e) {
            throw new UnexpectedException();
        }
        
    }

	@Override
	public Album parseAlbum(InputStream instream) throws UnexpectedException {
		Album album = null;
        String response = CommonUtils.convertStreamToString(instream);
        // A literal "false" response, or one without "id", gives null. A missing count becomes "0"
        // here, while parseAlbums uses "".
        if (TextUtils.equals(response, "false")) {
            album = null;
        } else {
            JSONObject json = CommonUtils.parseJson(response);
            try
            {
                if(json.has(FB_ALBUM_ID_KEY)) {
                	album = new Album();
                    album.setId(json.getString(FB_ALBUM_ID_KEY));
                    if (json.has(FB_ALBUM_NAME_KEY)) {
                        album.setTitle(json.getString(FB_ALBUM_NAME_KEY));
                    }
                    if (json.has(FB_ALBUM_PHOTO_NUM_KEY)) {
                        album.setNumberPhotos(json.getString(FB_ALBUM_PHOTO_NUM_KEY));
                    } else {
                        album.setNumberPhotos("0");
                    }
                }
            } catch (JSONException e) {
                throw new UnexpectedException();
            }
        }
        return album;
	}
}
