/*
 * Talks to mixi's token endpoint and Graph API. login trades the authorization code from the
 * sign-in redirect for an access token, and the other calls send that token in an Authorization
 * header with the "OAuth" scheme, except getAlbum, which puts it in the query. getCurrentAccount
 * stores the token on the parsed account, and upload later reads it back from the account inside
 * FileResgistrationInfo. upload sends the raw JPEG bytes to an album, reports each step to the
 * UploadInfo listener and checks the shared isStop flag between steps. logout does nothing, and
 * getMovie, getMovies, getPhotos, getAlbums and login(LoginCondition) return null.
 */
package com.symerel.photomoviecreator_core.connection;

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
import com.symerel.photomoviecreator_core.xmlparser.MixiParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to the mixi Graph API (OAuth 2.0, "Authorization: OAuth <token>").
 */
public class MixiConnection extends PiCsServerConnection {
	private static final String TAG = "MixiConnection";
	private static final String TOKEN_URL = "https://secure.mixi-platform.com/2/token";
	private static final String API_URL = "https://api.mixi-platform.com/2";
	private static final String CLIENT_ID = "YOUR_MIXI_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_MIXI_CLIENT_SECRET";
	private static final String REDIRECT_URI = "http://www.photomovie.example/connect/login_success.html";
	private static final String AUTH_SCHEME = "OAuth";

	/**
	 * Exchange the authorization code of the sign-in page for an access token.
	 * @param authorizationCode the code given to the redirect uri
	 * @return the access token
	 */
	public final String login(String authorizationCode) throws ConnectException, UnexpectedException {
		// The form sends the code together with the client id, secret and redirect uri, and the
		// redirect uri has to match the one the code was issued for.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("grant_type", "authorization_code");
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);
		params.put("code", authorizationCode);
		params.put("redirect_uri", REDIRECT_URI);

		InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded",
				TOKEN_URL, null, null, null, params);
		// getString throws JSONException when the answer has no access_token, and the catch logs
		// it and turns it into UnexpectedException.
		JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
		try {
			return json.getString("access_token");
		} catch (JSONException e) {
			CommonUtils.logError(TAG, "[login]: no access token");
			throw new UnexpectedException();
		}
	}

	/**
	 * Get the signed-in user.
	 * @param token the access token
	 * @return the account with id, display name and token
	 */
	public final Account getCurrentAccount(String token) throws ConnectException, UnexpectedException {
		InputStream is = ServerConnectionUtils.performGet(API_URL + "/people/@me/@self",
				AUTH_SCHEME, token, null);
		// The profile answer does not hold the token, so it is set on the parsed account; later
		// calls such as upload read the token from the account.
		Account account = new MixiParser().parseAccount(is);
		account.setToken(token);
		return account;
	}

	/**
	 * Post a mixi voice (a short status) of the signed-in user.
	 * @param status the text of the voice
	 * @param token the access token
	 * @return the id of the voice
	 */
	public final String postVoice(String status, String token) throws ConnectException, UnexpectedException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("status", status);

		InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded",
				API_URL + "/voice/statuses", AUTH_SCHEME, token, null, params);
		JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
		try {
			return json.getString("id");
		} catch (JSONException e) {
			CommonUtils.logError(TAG, "[postVoice]: the json has not voice id");
			throw new UnexpectedException();
		}
	}

	@Override
	public final Photo upload(FileResgistrationInfo info, UploadInfo uploadInfo)
			throws ConnectException, UnexpectedException {
		// A null info returns null before onPreUpload, so the listener hears nothing about this
		// upload.
		if (info == null) {
			return null;
		}
		UploadListener listener = uploadInfo.listener;
		listener.onPreUpload();

		Photo photo = null;
		HttpsURLConnection conn = null;
		try {
			// The album id is the last path segment, so the photo goes into that album of the
			// signed-in user.
			URL url = new URL(API_URL + "/photo/mediaItems/@me/@self/" + info.getAlbumId());
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The token is taken from info's account, not from a parameter, so that account must
			// already carry a token.
			conn.setRequestProperty("Authorization", AUTH_SCHEME + " " + info.getAccount().getToken());
			conn.setRequestProperty("Content-Type", "image/jpeg");
			// With fixed-length streaming the connection does not buffer the whole body, and the
			// number of bytes written below must equal this length or the write fails with an
			// IOException.
			conn.setFixedLengthStreamingMode(info.getByteArray().length);

			listener.onWriteOutputStreamBegin(info.getByteArray().length);
			OutputStream out = conn.getOutputStream();
			out.write(info.getByteArray());
			out.close();
			// The stop flag is checked only after the whole body is sent. A stopped upload returns
			// null without onWriteOutputStreamFinish or onPostUpload, and the finally block still
			// disconnects.
			if (uploadInfo.isStop) {
				return null;
			}
			listener.onWriteOutputStreamFinish();

			// getInputStream waits for the server's answer and throws IOException on an error
			// status, which the catch turns into ConnectException.
			InputStream in = conn.getInputStream();
			listener.onGetInputStreamFinish();
			photo = new MixiParser().parsePhoto(in);
		} catch (IOException e) {
			// Every IOException, whether from opening, writing or reading, becomes a
			// ConnectException with the same message.
			CommonUtils.logError(TAG, "[upload]: message: " + e.getMessage());
			throw new ConnectException(e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// The flag is checked again because it can change while the answer is read, and
		// onPostUpload(true) is sent only when the upload was not stopped.
		if (!uploadInfo.isStop) {
			listener.onPostUpload(true);
		}
		return photo;
	}

	@Override
	public final void logout(Account user) {
		// mixi has no session to end: signing out clears the cookies and the saved account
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

	@Override
	public final LoginInfo login(LoginCondition condition) {
		return null;
	}

	@Override
	public String createAlbum(Album album, String token) throws UnexpectedException, ConnectException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", album.getTitle());

		InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded",
				API_URL + "/photo/albums/@me/@self", AUTH_SCHEME, token, null, params);
		JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
		try {
			return json.getString("id");
		} catch (JSONException e) {
			CommonUtils.logError(TAG, "[createAlbum]: the json has not album id");
			throw new UnexpectedException();
		}
	}

	@Override
	public ArrayList<Album> getAlbums(ContentSearchCondition condition) {
		return null;
	}

	@Override
	public Album getAlbum(ContentSearchCondition condition) throws UnexpectedException, ConnectException {
		// The token goes in the query as oauth_token here, not in the Authorization header.
		InputStream is = ServerConnectionUtils.getStream(API_URL + "/photo/albums/@me/@self/"
				+ condition.getAlbumId() + "?oauth_token=" + condition.getToken());
		// A null stream is taken to mean a deleted album, so the method returns null instead of
		// throwing.
		if (is == null) {
			// the album is deleted
			return null;
		}
		JSONObject json = CommonUtils.parseJson(CommonUtils.convertStreamToString(is));
		try {
			JSONObject entry = json.getJSONObject("entry");
			Album album = new Album();
			album.setId(entry.getString("id"));
			album.setTitle(entry.optString("title"));
			// entry.id is required, because getString throws and the catch turns that into
			// UnexpectedException. A missing numMediaItems gives 0 from optInt, so the count
			// becomes "0".
			album.setNumberPhotos(String.valueOf(entry.optInt("numMediaItems")));
			return album;
		} catch (JSONException e) {
			throw new UnexpectedException();
		}
	}
}
