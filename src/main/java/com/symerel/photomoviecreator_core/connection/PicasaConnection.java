package com.symerel.photomoviecreator_core.connection;

import android.text.TextUtils;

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
import com.symerel.photomoviecreator_core.xmlparser.PicasaParser;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Connection to Google: ClientLogin for the sign-in, Picasa Web Albums Data API (GData 2) for the feeds.
 */
public class PicasaConnection extends PiCsServerConnection {
	private static final String TAG = "PicasaConnection";
	private static final String LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
	private static final String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/";
	private static final String AUTH_SCHEME = "GoogleLogin";

	/** Error codes of {@link LoginInfo}. */
	private static final int LOGIN_SUCCESS = 1;
	private static final int LOGIN_FAILED = -1;
	private static final int LOGIN_CAPTCHA_REQUIRED = 2;

	/**
	 * Sign in with e-mail, password and, when Google asked for it, the captcha.
	 * @return the account (user, e-mail, password, token) with code 1, or code 2 when Google
	 *         requires a captcha, -1 when the sign-in is refused
	 */
	@Override
	public final LoginInfo login(LoginCondition condition) throws UnexpectedException, ConnectException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accountType", "HOSTED_OR_GOOGLE");
		params.put("Email", condition.getUsername());
		params.put("Passwd", condition.getPassword());
		params.put("service", "lh2");
		params.put("source", "symerel-photomoviecreator");
		if (!TextUtils.isEmpty(condition.getCaptcha()) && !TextUtils.isEmpty(condition.getTokenCaptcha())) {
			params.put("logintoken", condition.getTokenCaptcha());
			params.put("logincaptcha", condition.getCaptcha());
		}

		InputStream is = ServerConnectionUtils.performPost("application/x-www-form-urlencoded",
				LOGIN_URL, null, null, null, params);
		// The answer is lines of key=value: "Auth=..." on success, "Error=..." on failure
		String auth = null;
		String error = null;
		for (String line : CommonUtils.convertStreamToString(is).split("\n")) {
			if (line.startsWith("Auth=")) {
				auth = line.substring("Auth=".length()).trim();
			} else if (line.startsWith("Error=")) {
				error = line.substring("Error=".length()).trim();
			}
		}

		if (!TextUtils.isEmpty(auth)) {
			Account account = new Account();
			account.setUser(condition.getUsername());
			account.setEmail(condition.getUsername());
			account.setPassword(condition.getPassword());
			account.setToken(auth);
			account.setType(1);
			return new LoginInfo(account, LOGIN_SUCCESS);
		}
		CommonUtils.logError(TAG, "[login]: error = " + error);
		if (TextUtils.equals(error, "CaptchaRequired")) {
			return new LoginInfo(null, LOGIN_CAPTCHA_REQUIRED);
		}
		return new LoginInfo(null, LOGIN_FAILED);
	}

	/**
	 * Get the albums of the user: the album feed of condition.getUserId().
	 */
	@Override
	public ArrayList<Album> getAlbums(ContentSearchCondition condition) throws UnexpectedException, ConnectException {
		String url = FEED_URL + URLEncoder.encode(condition.getUserId()) + "?kind=album";
		return new PicasaParser().parseAlbums(getFeed(url, condition.getAccount()));
	}

	/**
	 * Get the photos of an album: the photo feed of condition.getAlbumId().
	 */
	@Override
	public final ArrayList<Photo> getPhotos(ContentSearchCondition condition)
			throws UnexpectedException, ConnectException {
		String url = FEED_URL + URLEncoder.encode(condition.getUserId())
				+ "/albumid/" + condition.getAlbumId() + "?kind=photo";
		return new PicasaParser().parsePhotos(getFeed(url, condition.getAccount()));
	}

	private InputStream getFeed(String url, Account account) throws UnexpectedException, ConnectException {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("GData-Version", "2");
		InputStream is = ServerConnectionUtils.performGet(url, AUTH_SCHEME, "auth=" + account.getToken(), headers);
		if (is == null) {
			throw new UnexpectedException();
		}
		return is;
	}

	@Override
	public final Photo upload(FileResgistrationInfo info, UploadInfo uploadInfo) {
		return null;
	}

	@Override
	public final void logout(Account user) {
		// a ClientLogin token can not be revoked: signing out forgets the saved account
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
	public String createAlbum(Album album, String token) {
		return null;
	}

	@Override
	public Album getAlbum(ContentSearchCondition condition) {
		return null;
	}
}
