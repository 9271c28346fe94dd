/*
 * Connects the app to the Facebook Graph API over HTTPS for accounts, photos and albums. Most
 * calls build a Graph URL with the user's access token, open a stream through
 * ServerConnectionUtils and let FaceBookParser turn the JSON reply into a model. The upload path
 * writes a multipart POST by hand, reports progress through the UploadListener in UploadInfo,
 * reads back the new photo id, then calls getPhoto to fetch the full Photo. Login is token-driven:
 * login(String) pulls the token out of a redirect URL and passes it to getCurrentAccount, which
 * stamps it onto the parsed Account so later calls can reuse it.
 */
package com.symerel.photomoviecreator_core.connection;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.symerel.photomoviecreator_core.downloader.UploadListener;
import com.symerel.photomoviecreator_core.dto.FileResgistrationInfo;
import com.symerel.photomoviecreator_core.dto.LoginInfo;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Album;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.sco.ContentSearchCondition;
import com.symerel.photomoviecreator_core.sco.LoginCondition;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.ServerConnectionUtils;
import com.symerel.photomoviecreator_core.xmlparser.FaceBookParser;
import com.symerel.photomoviecreator_core.xmlparser.PiCsParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnection extends PiCsServerConnection {
	private static final String TAG = "FacebookConnection";
	
	/**
	 * Reads the "me" node for the given token, so the result is the account that owns the token.
	 * The token is copied onto the Account because the Graph reply is parsed without it.
	 */
	public final Account getCurrentAccount(String token) 
			throws ConnectException, UnexpectedException {
		StringBuffer url = new StringBuffer();
		url.append("https://graph.facebook.com/");
		url.append("me");
		url.append("?access_token=").append(token);
		url.append("&sdk=android&format=json");
		InputStream response = ServerConnectionUtils.getStream(url.toString());
		PiCsParser csParser = new FaceBookParser();
		Account account = csParser.parseAccount(response);
		account.setToken(token);
		return account;
	}

	/**
	 * Streams one file to an album's photos edge and returns the Photo as fetched back from the
	 * Graph API. A null info returns null before any listener call. A stop request returns null
	 * and skips onPostUpload. The normal callback order is onPreUpload,
	 * onWriteOutputStreamBegin(size), onWriteOutputStreamFinish, onGetInputStreamFinish, then
	 * onPostUpload(true).
	 */
	@Override
    public final Photo upload(FileResgistrationInfo info, UploadInfo uploadInfo) 
    		throws ConnectException, UnexpectedException {
        if (info == null) {
        	return null;
        }

        CommonUtils.logDebug(TAG, "upload()..BEGIN");
        CommonUtils.logDebug(TAG, "photo local path url = " + info.getFileName());
        // Start to upload
        long begin = System.currentTimeMillis();
        UploadListener listener = uploadInfo.listener;
        listener.onPreUpload();
        
        int length = 0;
        Photo   photo   = null;
        HttpsURLConnection conn = null;
        OutputStream out = null;
        InputStream  in  = null;
        
        byte[] line = EncodingUtils.getAsciiBytes("\r\n");
        byte[] prefix = EncodingUtils.getAsciiBytes("--");
        // The multipart boundary must not appear inside the file bytes, since the server splits
        // the parts on it.
        byte[] boundary = EncodingUtils.getAsciiBytes("j9u8u89w789vhu4y8947gh4iuhv7847t89437f893fh7");
        byte[] quote = EncodingUtils.getAsciiBytes("\"");
        StringBuffer contentType = new StringBuffer("multipart/form-data; boundary="
                + EncodingUtils.getAsciiString(boundary));
        try {
            // 1. Get connection for a URL
        	StringBuffer url = new StringBuffer();
        	url.append("https://graph.facebook.com/");
        	url.append(info.getAlbumId()).append("/");
    		url.append("photos").append("?");
    		url.append("access_token").append("=");
    		// Only the token is URL-encoded here; the album id is put into the path as it stands.
    		url.append(URLEncoder.encode(info.getAccount().getToken()));
        
            URL connectTo = new URL(url.toString());
            conn = (HttpsURLConnection) connectTo.openConnection();
            
            // 2. Set allows input, output and headers
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            
            // 3. Request method
            conn.setRequestMethod("POST");
            
            // 4. Set headers
            conn.setRequestProperty("Content-Type", contentType.toString());
            // Chunk length 0 lets HttpsURLConnection pick its default chunk size, so the body
            // streams without a precomputed Content-Length.
            conn.setChunkedStreamingMode(0);
            
            // 5. Call server
            conn.connect();

            // 6. Write data to server
            out = new BufferedOutputStream(conn.getOutputStream());
            // The opening boundary is written by CommonUtils before the part headers that follow.
            CommonUtils.writeBoundaryExtra(out, prefix, boundary, line);
            
            // 7. Write title
        	String imageTitle = "Content-Disposition: form-data; filename=";
        	out.write(EncodingUtils.getAsciiBytes(imageTitle));
            out.write(quote);
            out.write(EncodingUtils.getAsciiBytes(info.getFileName()));
            out.write(quote);
            out.write(line);
            
            // 8. Write content type
            String line1 = "Content-Type: content/unknown";
            out.write(EncodingUtils.getAsciiBytes(line1));
            out.write(line);
            // Two CRLFs in a row end the part's header block; the raw bytes start right after the
            // blank line.
            out.write(line);
            
            // 9. Write body
            listener.onWriteOutputStreamBegin(info.getByteArray().length);
            out.write(info.getByteArray());
            // The stop flag is checked only once the whole byte array has been written, so a stop
            // request cannot cut a write short. Returning here still runs the finally block, which
            // closes the streams and disconnects.
            if (uploadInfo.isStop) {
            	CommonUtils.logDebug(TAG, "upload()..END. Cause stopped by user");
                return photo;
            }
            out.write(line);
            // The closing delimiter is "--" + boundary + "--" followed by CRLF, and it marks the
            // end of the multipart body.
            out.write(prefix);
            out.write(boundary);
            out.write(prefix);
            out.write(line);
            out.flush();
            listener.onWriteOutputStreamFinish();
            
            CommonUtils.logDebug(TAG, "upload()..End write bytes to ouputstream");
            
            // 10. Get response from input
            in = new BufferedInputStream(conn.getInputStream());
            listener.onGetInputStreamFinish();
            
            CommonUtils.logDebug(TAG, "upload()..End upload file to facebook");
            long endGetInputStream = System.currentTimeMillis();
            String respons = CommonUtils.convertStreamToString(in);
            
            // 11. Close stream
            if (in != null) {
            	// The stream is closed and set to null here so the finally block does not close it
            	// a second time.
            	try {
            		in.close();
            	} catch (IOException e) {
            		CommonUtils.logError(TAG, "IOException close stream: message: " + e.getMessage());
            	}
            	in = null;
            }
            
            // 12. Parse response to jsonObject
            JSONObject jsonObject = CommonUtils.parseJson(respons);
            // The reply carries only the new object's id, so a missing "id" key raises
            // JSONException and ends in UnexpectedException.
            String photoId =jsonObject.getString("id");
            
            CommonUtils.logDebug(TAG, "upload()..End parse to uploaded file info");
            long endParseUploading = System.currentTimeMillis();
            CommonUtils.logInfo(TAG, "upload()..Photo size: " + length + ", upload time: " 
            		+ (endGetInputStream - begin) + ", parse uploading result time: " 
            		+ (endParseUploading - endGetInputStream));
            
            // 13. Get photo info
            ContentSearchCondition condition = new ContentSearchCondition();
            condition.setPhotoId(photoId);
            condition.setAccount(info.getAccount());
            // A second GET fills in the Photo details for the id the upload returned. Its own
            // exceptions pass through to the caller unchanged.
            photo = getPhoto(condition);
            
        } catch (IOException e) {
        	CommonUtils.logError(TAG, "IOException: message: " + e.getMessage());
            throw new UnexpectedException();
        } catch (JSONException e) {
        	CommonUtils.logError(TAG, "JSONException: message: " + e.getMessage());
        	throw new UnexpectedException();
        } finally {
            // Cleanup runs on success, early return and exception alike; close failures are
            // ignored so they cannot hide the original outcome.
            if (out != null) {
            	try {
            		out.close();
            	} catch (IOException e) {
            	}
            	out = null;
            }
            if (in != null) {
            	try {
            		in.close();
            	} catch (IOException e) {
            	}
            	in = null;
            }
            if (conn != null) {
            	conn.disconnect();
            	conn = null;
            }
        }
        
        // 14. Notify uploading result
        if (!uploadInfo.isStop) {
        	listener.onPostUpload(true);
        }
        // 15. Return the upload photo
        long endTime = System.currentTimeMillis();
        CommonUtils.logError(TAG, "upload()..Photo size: " + length + " bytes, total upload time " + (endTime - begin));
        CommonUtils.logDebug(TAG, "upload()..END");
        return photo;
    }

	/**
	 * Calls the older REST endpoint, with the method name and token encoded as query parameters by
	 * encodeUrl. The reply is read and discarded, so only connection errors reach the caller.
	 */
	@Override
	public final void logout(Account user) throws UnexpectedException, ConnectException {
		// 1. Make params
		Bundle params = new Bundle();
		StringBuffer url = new StringBuffer();
		params.putString("method", "auth.exprireSession");
		params.putString("access_token", user.getToken());
		url.append("https://api.facebook.com/restserver.php");
		url.append("?");
		url.append(ServerConnectionUtils.encodeUrl(params));
		
		// 2. Read from url
		ServerConnectionUtils.readStream(url.toString());
	}

	@Override
	public final Movie getMovie(String movieId) {
		return null;
	}

	@Override
	public final ArrayList<Movie> getMovies() {
		return null;
	}

	@Override
	public final ArrayList<Photo> getPhotos(ContentSearchCondition condition) {
		return null;
	}

	/**
	 * Returns null when the condition or its account is null. The photo id is not checked and goes
	 * into the path as given.
	 */
	public final Photo getPhoto(ContentSearchCondition condition) throws ConnectException, UnexpectedException {
		CommonUtils.logInfo(TAG, "start getPhoto()");
		long begin = System.currentTimeMillis();
		Photo photo = null;
		if (condition == null || condition.getAccount() == null) {
			return null;
		}
		
		StringBuffer url = new StringBuffer();
		url.append("https://graph.facebook.com/");
		url.append(condition.getPhotoId()).append("?");
		url.append("access_token").append("=");
		url.append(URLEncoder.encode(condition.getAccount().getToken()));

		InputStream in = ServerConnectionUtils.performGet(url.toString(), null, null, null);
		// A null stream from performGet yields a null Photo rather than an exception.
		if (in != null) {
			FaceBookParser parser = new FaceBookParser();
			photo = parser.parsePhoto(in);
			
			try {
				in.close();
			} catch (IOException e) {
				CommonUtils.logError(TAG, "message: " + e.getMessage());
			}
		}
		long end = System.currentTimeMillis();
		CommonUtils.logError(TAG, "getPhoto()..time: " + (end - begin));
		return photo;
	}

	@Override
	public final LoginInfo login(LoginCondition condition) throws UnexpectedException {
		return null;
	}
	
	/**
	 * Expects an OAuth redirect URL that holds "access_token=" followed somewhere later by
	 * "&expires_in". An empty or null string returns null.
	 */
	public final Account login(String urlStr) 
			throws ConnectException, UnexpectedException {
		if (TextUtils.isEmpty(urlStr)) {
			return null;
		} else {
			// Token starts after "access_token=" and ends before "&expires_in"
			int indexStart = urlStr.indexOf("access_token") + 13;
			int indexEnd = urlStr.indexOf("&expires_in");
			String token = urlStr.substring(indexStart, indexEnd);
			Account account = getCurrentAccount(token);
			return account;
		}
	}

	/**
	 * Posts a form-encoded request to the "me/albums" edge, so the album is created under the
	 * token's owner, and returns the new album id.
	 */
	@Override
	public String createAlbum(Album album, String token) throws UnexpectedException, ConnectException {
		HashMap<String, String> entities = new HashMap<String, String>();
		entities.put("access_token", token);
		entities.put("name", album.getTitle());

		InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded", 
									"https://graph.facebook.com/me/albums", null, null, null, entities);
		String respons = CommonUtils.convertStreamToString(is);
		String id = "";
		JSONObject json = CommonUtils.parseJson(respons);

		// Close stream
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				CommonUtils.logError(TAG, "Can't close stream");
			}
		}
		// A reply without "id" (such as an error object) becomes UnexpectedException. If getString
		// still fails below, the method logs it and returns the empty string.
		if (!json.has("id")) {
			CommonUtils.logError(TAG, "message: the json has not album id ");
			throw new UnexpectedException();
		}
		try {
			id = json.getString("id");
		} catch (JSONException e) {
			CommonUtils.logError(TAG, "[createAlbum]: can't parse json!!!");
		}
		return id;
	}

	@Override
	public ArrayList<Album> getAlbums(ContentSearchCondition condition) throws UnexpectedException, ConnectException {
		return null;
	}

	/**
	 * Fetches one album by id using the token carried in the condition. The condition must be
	 * non-null, and the token is appended without URL encoding.
	 */
	@Override
	public Album getAlbum(ContentSearchCondition condition) throws UnexpectedException, ConnectException {
		StringBuffer url = new StringBuffer();
		url.append("https://graph.facebook.com/");
		url.append(condition.getAlbumId());
		url.append("?access_token=").append(condition.getToken());
		url.append("&sdk=android&format=json");

		InputStream is = ServerConnectionUtils.getStream(url.toString());
		PiCsParser csParser = new FaceBookParser();
		Album album = csParser.parseAlbum(is);
		return album;
	}
	
	/**
	 * Get account info for other friend by id
	 * @param id id of other friend
	 * @return Account
	 * @throws UnexpectedException
	 * @throws ConnectException
	 */
	public Account getAccountInfo(String id) throws UnexpectedException, ConnectException {
		// No access token is sent, so only the fields the Graph API exposes without one can come
		// back; the fields parameter limits the reply to name and picture.
		Log.v(TAG, "getAccountInfo : id = " + id);
		Account account = null;
		StringBuffer url = new StringBuffer();
		url.append("https://graph.facebook.com/");
		url.append(id);
		url.append("?fields=name,picture"); // just get name and picture fields
		url.append("&sdk=android&format=json");
		
		Log.d(TAG, "url = " + url.toString());
		InputStream in = ServerConnectionUtils.getStreamHttps(url.toString());
		// A null stream from getStreamHttps leaves the account null, so callers must handle a null
		// result.
		if (in != null) {
    		PiCsParser csParser = new FaceBookParser();
    		account = csParser.parseAccount(in);
	    }
		return account;
	}
}
