/*
 * Drives the app under Robolectric through sharing a played movie to Facebook or mixi, then checks
 * the result from outside the app. The app's database must mark the movie uploaded, notification
 * 101 must carry the upload ticker, and the movie server's JSON must hold the owner and a
 * timeline. Facebook photos are matched by comparing the fbID attributes of that timeline with the
 * photos the Graph API lists in albums named "photo movie creator". uploadedMovie polls, so it
 * must come after the sign-in is handed back to the share screen. Its n counts every movie marked
 * uploaded since newProcess cleared the static uploader and database connection.
 */
package com.symerel.photomoviecreator_core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import android.app.Activity;
import android.app.NotificationManager;
import android.database.Cursor;
import android.view.ViewGroup;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.FaceBookLoginActivity;
import com.symerel.photomoviecreator_core.activity.ListPublicMoviesActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.MixiLoginActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowView;

/** Sharing a playing movie to Facebook and to mixi, and the public list of shared movies. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Request paths and query strings are appended to these by plain concatenation, so each base
	 * keeps its trailing slash.
	 */
	private static final String GRAPH = "https://graph.facebook.com/";
	private static final String MOVIES = "https://cloud.photomovie.example/api/movies/";
	private static final String MIXI = "https://api.mixi-platform.com/2/";

	@Before
	public void newProcess() throws Exception {
		// each run of the app is a new process: no uploader nor database kept from an earlier test's run
		for (Field singleton : new Field[] {MovieUploader.class.getDeclaredField("sUploader"),
				PiCsService.class.getDeclaredField("mDataConnection")}) {
			// The fields are written reflectively whatever their access; set(null, null) works
			// here only because both fields are static, where a null target is allowed.
			singleton.setAccessible(true);
			singleton.set(null, null);
		}
		// Lets view animations run for real in this class's tests; robolectricDefaults switches
		// this and log capture back after each test.
		ShadowView.setUseRealViewAnimations(true);
		// the public list's downloader logs as it spins; a phone's log drops old lines, Robolectric's keeps all
		ShadowLog.setCaptureLogsEnabled(false);
	}

	@After
	public void robolectricDefaults() {
		ShadowView.setUseRealViewAnimations(false);
		ShadowLog.setCaptureLogsEnabled(true);
	}

	@Test
	public void facebookShareAsksForSignInThenPutsThePhotosInTheAppsAlbumAndTheMovieOnTheServer() throws Exception {
		ActivityController<ShareActivity> share = shareToFacebook();
		JSONObject movie = uploadedMovie(share.get(), 1);
		assertEquals("100000000000001", movie.getJSONObject("owner").getString("id"));
		assertEquals("Photo Movie User", movie.getJSONObject("owner").getString("name"));

		List<String> photos = facebookPhotos(movie);
		assertFalse(photos.isEmpty());
		// List.equals needs the same ids in the same order, so some app album, as Facebook lists
		// it, must match the timeline's fbID order exactly.
		assertTrue(appAlbums(share.get()).values().stream().anyMatch(album -> album.equals(photos)));
	}

	@Test
	public void nextFacebookShareAsksForSignInAgainWhenTheTokenIsStaleAndReusesTheAlbumAndThePhotos()
			throws Exception {
		ActivityController<ShareActivity> first = shareToFacebook();
		List<String> photos = facebookPhotos(uploadedMovie(first.get(), 1));
		Map<String, List<String>> albums = appAlbums(first.get());
		Account account = PreferenceUtils.getFacebookAccount(first.get());
		// Prefixing the saved token makes it stale, so the next share has to sign in again instead
		// of reusing it.
		account.setToken("expired" + account.getToken());
		PreferenceUtils.saveFacebookAccount(first.get(), account);

		// The home is built from the intent the finished share screen started, as a user returning
		// home would reach it.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
				shadowOf(first.get()).getNextStartedActivity()).setup();
		Screens.showSurface((ViewGroup) home.get().findViewById(R.id.fr_player));  // the home plays the first movie
		ActivityController<ShareActivity> next = Screens.share(Screens.playMovie(home));
		next.get().findViewById(R.id.sh_ll_facebook).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // Everyone
		FaceBookLoginActivity login = Screens.next(next);
		SignInPage.signIn(login, R.id.webauth);
		Screens.handBack(next, login);
		Set<String> both = new HashSet<String>(photos);
		// The set joins both shares' photo ids; for example, three photos reused by the second
		// share still give a set of three.
		both.addAll(facebookPhotos(uploadedMovie(next.get(), 2)));
		Map<String, List<String>> albumsNow = appAlbums(next.get());
		// Equal album ids mean the second share made no new app album.
		assertEquals(albums.keySet(), albumsNow.keySet());
		// get() throws if no app album contains every photo of the first share, which fails the
		// test at this point.
		List<String> album = albumsNow.values().stream().filter(p -> p.containsAll(photos)).findFirst().get();
		// An album holding the union once per id has exactly both.size() entries; re-uploading
		// three reused photos would give six and fail.
		assertEquals(both.size(), album.size());  // each photo once
		assertTrue(album.containsAll(both));
	}

	@Test
	public void mixiShareAsksForSignInThenPutsTheMovieOnTheServer() throws Exception {
		ActivityController<ShareActivity> share = Screens.share(Screens.playMovie());
		share.get().findViewById(R.id.sh_ll_mixi).performClick();
		MixiLoginActivity login = Screens.next(share);
		SignInPage.signIn(login, R.id.wv_mixi);
		Screens.waitFor(login::isFinishing);
		Screens.handBack(share, login);
		assertEquals("Photo Movie User", PreferenceUtils.getMixiAccount(share.get()).getUser());
		JSONObject movie = uploadedMovie(share.get(), 1);
		assertEquals("DCIM", movie.getString("title"));
		Account mixi = PreferenceUtils.getMixiAccount(share.get());
		assertEquals(mixi.getId(), movie.getJSONObject("owner").getString("id"));
		assertEquals(mixi.getUser(), movie.getJSONObject("owner").getString("name"));

		// the phone's photos went to the app's album on mixi, and are no Facebook photos
		Screens.assertPicturesAt("https://mixi.jp/photo/", new AzureConnection().getMovie(movie.getString("id")));
		Set<String> photos = new HashSet<String>();
		// originalURL values are gathered into a set, so a source used twice in the timeline
		// counts once.
		Matcher source = Pattern.compile("originalURL=\"([^\"]*)\"").matcher(movie.getString("timeLineContent"));
		while (source.find()) {
			photos.add(source.group(1));
		}
		JSONArray albums = get(MIXI + "photo/albums/@me/@self?oauth_token=" + mixi.getToken()).getJSONArray("entry");
		// Some mixi album titled "photo movie creator" must report as many media items as there
		// are distinct sources; for example, three distinct originalURLs need numMediaItems of 3.
		assertTrue(IntStream.range(0, albums.length()).mapToObj(albums::optJSONObject).anyMatch(album ->
				"photo movie creator".equals(album.optString("title")) && album.optInt("numMediaItems") == photos.size()));
		// No fbID attribute may appear in a movie shared to mixi.
		assertTrue(facebookPhotos(movie).isEmpty());
	}

	@Test
	public void publicListShowsTheOwnersName() throws Exception {
		ActivityController<ShareActivity> share = shareToFacebook();
		uploadedMovie(share.get(), 1);
		// The home reached from the share screen starts the public list, which is built here from
		// the intent that home started.
		MainActivity home = Screens.next(share.get());
		home.findViewById(R.id.main_public).performClick();
		ActivityController<ListPublicMoviesActivity> list = Robolectric.buildActivity(ListPublicMoviesActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		try {
			// The list's downloader fills it in over time, so the test waits for the movie's title
			// before checking the owner's name on the same screen.
			assertTrue(Screens.waitFor(() -> AppRun.visibleTexts(list.get()).contains("DCIM")));
			assertTrue(AppRun.visibleTexts(list.get()).contains("Photo Movie User"));
		} finally {
			list.pause().stop();  // the user leaves: the list's downloader stops
		}
	}

	/** Plays a movie and shares it to Facebook for everyone, signing in when the app asks. */
	private static ActivityController<ShareActivity> shareToFacebook() throws Exception {
		ActivityController<ShareActivity> share = Screens.share(Screens.playMovie());
		share.get().findViewById(R.id.sh_ll_facebook).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // Everyone
		FaceBookLoginActivity login = Screens.next(share);
		SignInPage.signIn(login, R.id.webauth);
		Screens.handBack(share, login);
		return share;
	}

	/** Waits for the n-th movie's upload to end: marked uploaded, the notification, the movie the server keeps. */
	private static JSONObject uploadedMovie(Activity activity, int n) throws Exception {
		PiCsService app = new PiCsService(activity);
		// Exactly n rows must be marked uploaded; the second share waits for 2 because the first
		// movie's row stays marked.
		assertTrue(Screens.waitFor(() -> uploaded(app).size() == n));
		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		assertTrue(Screens.waitFor(() -> notifications.getNotification(101) != null));
		// The ticker must be the app's string_153 text, and it is checked only after the
		// notification exists.
		assertEquals(activity.getText(R.string.string_153), notifications.getNotification(101).tickerText);
		// Ids are compared as numbers: between "9" and "10" this picks "10", where string order
		// would pick "9".
		return get(MOVIES + Collections.max(uploaded(app), Comparator.comparingLong(Long::parseLong)));  // the newest
	}

	/** The server ids of the movies marked uploaded. */
	private static List<String> uploaded(PiCsService app) {
		List<String> ids = new ArrayList<String>();
		Cursor movies = app.getMovies();
		while (movies.moveToNext()) {
			// The uploaded column is read as text and only "1" counts; a null or any other value
			// skips the row.
			if ("1".equals(movies.getString(movies.getColumnIndex("uploaded")))) {
				// content_id is the server's movie id, which uploadedMovie appends to MOVIES to
				// fetch the movie.
				ids.add(movies.getString(movies.getColumnIndex("content_id")));
			}
		}
		// The cursor is closed before the ids are returned, so each poll from uploadedMovie opens
		// and releases its own cursor.
		movies.close();
		return ids;
	}

	/** The Facebook photos the movie's timeline plays. */
	private static List<String> facebookPhotos(JSONObject movie) throws Exception {
		List<String> photos = new ArrayList<String>();
		// Only all-digit fbID values match; ids keep timeline order and duplicates, which the
		// order-sensitive album comparison relies on.
		Matcher source = Pattern.compile("fbID=\"(\\d+)\"").matcher(movie.getString("timeLineContent"));
		while (source.find()) {
			photos.add(source.group(1));
		}
		return photos;
	}

	/** The Facebook albums of the app's name and their photos, as Facebook lists them. */
	private static Map<String, List<String>> appAlbums(Activity activity) throws Exception {
		String token = "?access_token=" + PreferenceUtils.getFacebookAccount(activity).getToken();
		JSONArray albums = get(GRAPH + "me/albums" + token).getJSONArray("data");
		Map<String, List<String>> photos = new HashMap<String, List<String>>();
		for (int i = 0; i < albums.length(); i++) {
			String id = albums.getJSONObject(i).getString("id");
			// A prefix match also takes albums whose names continue after "photo movie creator".
			if (albums.getJSONObject(i).getString("name").startsWith("photo movie creator")) {
				JSONArray data = get(GRAPH + id + "/photos" + token).getJSONArray("data");
				// Every matching album gets an entry even with no photos, so the key sets compare
				// albums and not their contents.
				photos.put(id, new ArrayList<String>());
				for (int j = 0; j < data.length(); j++) {
					photos.get(id).add(data.getJSONObject(j).getString("id"));
				}
			}
		}
		return photos;
	}

	private static JSONObject get(String url) throws Exception {
		// Reads the whole body as UTF-8 and parses it as one JSON object; a body that is not an
		// object throws JSONException.
		return new JSONObject(new String(new URL(url).openStream().readAllBytes(), "UTF-8"));
	}
}
