/*
 * Runs the app's movie-server flows end to end under Robolectric. playMovie() builds a pile and
 * starts the player, and shareTo() goes through the share screen, signing in to Facebook when
 * asked, then waits for the upload notification. The tests check the result through
 * AzureConnection, the public movie lists, links, mail, mixi, overwrite and delete. Every activity
 * built by start() or play() is recorded in started and closed after each share and at the end of
 * the test. endProcess clears the static database and uploader around each test, and waitFor
 * drives the main looper while the app's AsyncTasks run.
 */
package com.symerel.photomoviecreator_core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.BaseActivity;
import com.symerel.photomoviecreator_core.activity.EditTitleActivity;
import com.symerel.photomoviecreator_core.activity.FaceBookLoginActivity;
import com.symerel.photomoviecreator_core.activity.FinishUploadingActivity;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.ListMoviesActivity;
import com.symerel.photomoviecreator_core.activity.ListPublicMoviesActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.MaskActivity;
import com.symerel.photomoviecreator_core.activity.MixiLoginActivity;
import com.symerel.photomoviecreator_core.activity.NotifyScreenActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.connection.AzureConnection;
import com.symerel.photomoviecreator_core.decoder.FrameDecoder;
import com.symerel.photomoviecreator_core.downloader.MovieUploader;
import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.exception.ServerException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Filter;
import com.symerel.photomoviecreator_core.models.Katamary;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's own movie server (its stand-in at cloud.photomovie.example) as a user reaches it from the
 * home screen: sharing a playing movie to the web, the public movies, a movie link, overwrite and
 * delete, and no network.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerShareTest {

	/**
	 * In openMovieLink this is replaced by a MainActivity built from the link intent; closeScreens
	 * closes whichever home screen is current.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Controllers to close at the end. shareTo closes and clears them early, because the upload
	 * brings the home screen back to the top.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void startApp() throws Exception {
		// a fresh app process (no database or uploader of an earlier test): Android runs the AsyncTasks of
		// an app for SDK 10 in parallel, and its toasts have a view (BaseActivity looks at it)
		endProcess(AsyncTask.THREAD_POOL_EXECUTOR);
		Toast toast = Toast.makeText(RuntimeEnvironment.getApplication(), "", Toast.LENGTH_LONG);
		toast.setView(new View(RuntimeEnvironment.getApplication()));
		ReflectionHelpers.setStaticField(BaseActivity.class, "mToast", toast);
		AppRun.preparePhone();
		// the user switched off the home screen's auto-play movie in Settings
		PreferenceUtils.setShouldPlayAutoMovie(RuntimeEnvironment.getApplication(), false);
		main = AppRun.startAndAgree();
	}

	@After
	public void closeScreens() {
		// main joins the list so one forEach closes it along with every other recorded screen.
		started.add(main);
		started.forEach(ActivityController::close);
		// Clears the static database and uploader again and puts AsyncTask's default executor back
		// to the serial one, undoing startApp's switch to the pool.
		endProcess(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Nulls the static fields that would carry a database connection and uploader from one test
	 * into the next in the same JVM, and sets AsyncTask's default executor by reflection through
	 * setDefaultExecutor.
	 */
	private static void endProcess(Executor tasks) {
		ReflectionHelpers.setStaticField(PiCsService.class, "mDataConnection", null);
		ReflectionHelpers.setStaticField(MovieUploader.class, "sUploader", null);
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, tasks));
	}

	@Test
	public void shareToTheWeb() throws Exception {
		ActivityController<PlayerActivity> player = playMovie();
		// The title is read before sharing because shareTo closes the player.
		String title = ((TextView) player.get().findViewById(R.id.player_slideshowtitle)).getText().toString();
		shareTo(player, R.id.sh_ll_server);

		// the upload ran in the background; the home screen and the notification tell its end
		MainActivity home = main.get();
		assertTrue(AppRun.visibleTexts(home).contains(home.getString(R.string.string_153)));
		// shareTo cancelled all notifications before the upload, so only ones posted since remain.
		// The first must open FinishUploadingActivity.
		Notification done = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(FinishUploadingActivity.class.getName(),
				shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());

		// the phone's photos went to Facebook: any phone shows the server's copy
		String id = MovieUploader.getInstance(home).getMovieId();
		Screens.assertPicturesAt("https://graph.facebook.com/", new AzureConnection().getMovie(id));

		NotifyScreenActivity notify = linkScreen(title);
		String link = "http://cloud.photomovie.example/?id=" + id;
		assertTrue(link, AppRun.visibleTexts(notify).contains(link));

		// the phone's mail app
		ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		mail.addDataType("message/rfc822");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(mailer);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(mailer, mail);
		notify.findViewById(R.id.sh_ll_mail).performClick();
		// The started intent must name the registered mail activity and carry the movie link as
		// EXTRA_TEXT.
		Intent sent = shadowOf(notify).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(mailer, sent.getComponent());
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tellMixiFriendsAboutTheUploadedMovie() throws Exception {
		ActivityController<PlayerActivity> player = playMovie();
		String title = ((TextView) player.get().findViewById(R.id.player_slideshowtitle)).getText().toString();
		shareTo(player, R.id.sh_ll_server);
		String link = "http://cloud.photomovie.example/?id=" + MovieUploader.getInstance(main.get()).getMovieId();

		// the link screen's mixi button asks for the mixi sign-in, then posts a mixi voice
		NotifyScreenActivity notify = linkScreen(title);
		// Without a saved mixi account, the mixi button first starts the mixi sign-in screen.
		notify.findViewById(R.id.sh_ll_mixi).performClick();
		Intent signIn = shadowOf(notify).getNextStartedActivity();
		MixiLoginActivity login = start(MixiLoginActivity.class, signIn);
		SignInPage.signIn(login, R.id.wv_mixi);
		waitFor(login::isFinishing);
		// The sign-in result goes back to the link screen, which then posts. The wait is for the
		// link screen to show the string_153 text as a toast after the post.
		shadowOf(notify).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		waitFor(() -> notify.getString(R.string.string_153).equals(ShadowToast.getTextOfLatestToast()));

		Account mixi = PreferenceUtils.getMixiAccount(notify);
		// Reads the user's timeline with the token the sign-in saved. The last element is taken as
		// the voice just posted.
		JSONArray voices = new JSONArray(new String(new URL("https://api.mixi-platform.com/2/voice/statuses/@me/user_timeline?oauth_token="
				+ mixi.getToken()).openStream().readAllBytes(), "UTF-8"));
		JSONObject voice = voices.getJSONObject(voices.length() - 1);
		assertEquals(mixi.getId(), voice.getJSONObject("user").getString("id"));
		assertTrue(voice.getString("text"), voice.getString("text").contains(title) && voice.getString("text").contains(link));
	}

	@Test
	public void uploadRightAfterSavingOnTheShareScreenSendsTheNewMovie() throws Exception {
		// a movie kept from its share screen, then played from My movies with a new main title and kept
		// over the old one from its share screen
		ShareActivity share = shareScreen(playMovie());
		share.findViewById(R.id.sh_ll_save).performClick();
		main.newIntent(shadowOf(share).getNextStartedActivity()).restart().resume();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(share.getString(R.string.string_166)));
		ListMoviesActivity movies = myMovies();
		((ListView) movies.findViewById(R.id.list_movies)).getChildAt(0).performClick();
		ActivityController<PlayerActivity> player = play(shadowOf(movies).getNextStartedActivity());
		newTitle(player.get(), "Paris at Christmas");
		ShareActivity again = shareScreen(player);
		again.findViewById(R.id.sh_ll_save).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);

		// another movie to the web: the server gets that one
		player = playMovie();
		String title = ((TextView) player.get().findViewById(R.id.player_slideshowtitle)).getText().toString();
		shareTo(player, R.id.sh_ll_server);
		assertEquals(title, new AzureConnection().getMovie(MovieUploader.getInstance(main.get()).getMovieId()).getTitle());
	}

	@Test
	public void publicMovies() throws Exception {
		ActivityController<PlayerActivity> player = playMovie();
		// Title plus the seek bar's maximum, compared later against the same pair shown by a
		// player opened from the list.
		String movie = shown(player.get());
		shareTo(player, R.id.sh_ll_facebook);
		String id = MovieUploader.getInstance(main.get()).getMovieId();

		// The ranking tab is shown first. The New button switches to the arrivals list, whose
		// first row must be the movie just shared.
		main.get().findViewById(R.id.main_public).performClick();
		ListPublicMoviesActivity lists = start(ListPublicMoviesActivity.class, shadowOf(main.get()).getNextStartedActivity());
		ListView ranking = lists.findViewById(R.id.list_public_ranking);
		assertTrue(rowsOpen(lists, ranking).contains(id));
		lists.findViewById(R.id.btn_public_new).performClick();
		ListView arrivals = lists.findViewById(R.id.list_public_new);
		assertEquals(id, rowsOpen(lists, arrivals).get(0));

		// Opening the first arrival starts a player, which must show the same title and length as
		// the one shared.
		arrivals.performItemClick(arrivals.getChildAt(0), 0, 0);
		PlayerActivity opened = play(shadowOf(lists).getNextStartedActivity()).get();
		assertEquals(movie, shown(opened));
	}

	@Test
	public void publicMovieFramesAfterOneTheAppLacks() throws Exception {
		// a public movie of a theme this app has no frame for, listed before one of a theme it has
		List<String> decoded = new CopyOnWriteArrayList<String>();  // written by the decode thread
		// The first path names a theme with no frame asset. The test passes once the second path
		// is decoded, so the decoder must carry on past the one it cannot load.
		FrameDecoder decoder = new FrameDecoder(main.get(), items -> decoded.add(items[0]), 2);
		decoder.updateItems(new ArrayList<String>(List.of("ThumbnailFrame/T999_thumbnail_frame.png",
				"ThumbnailFrame/T001_thumbnail_frame.png")), true);
		decoder.execute();
		waitFor(() -> decoded.contains("ThumbnailFrame/T001_thumbnail_frame.png"));
		// Stops the decode thread so it does not outlive the test.
		decoder.setStop(true);
	}

	@Test
	public void openMovieLink() throws Exception {
		ActivityController<PlayerActivity> player = playMovie();
		String movie = shown(player.get());
		shareTo(player, R.id.sh_ll_server);
		String id = MovieUploader.getInstance(main.get()).getMovieId();

		// the link, as the browser hands it to the app
		start(MaskActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("photomoviecreator://?id=" + id)));
		deliverToManifestReceivers();
		// The receiver starts the home screen from the application context, so the intent is taken
		// from the application's shadow.
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The running home screen is closed, and a new one is built from the link intent. It then
		// opens My movies, which opens the linked movie's player.
		main.close();
		main = Robolectric.buildActivity(MainActivity.class, link).setup();
		ListMoviesActivity movies = start(ListMoviesActivity.class, shadowOf(main.get()).getNextStartedActivity());
		PlayerActivity opened = play(shadowOf(movies).getNextStartedActivity()).get();
		assertEquals(movie, shown(opened));
	}

	@Test
	public void overwriteUploadedMovie() throws Exception {
		shareTo(playMovie(), R.id.sh_ll_server);
		String id = MovieUploader.getInstance(main.get()).getMovieId();

		// My movies: play the uploaded movie, give it a new main title and keep it over the old one
		ListMoviesActivity movies = myMovies();
		((ListView) movies.findViewById(R.id.list_movies)).getChildAt(0).performClick();
		ActivityController<PlayerActivity> player = play(shadowOf(movies).getNextStartedActivity());
		newTitle(player.get(), "Paris at Christmas");
		// Back, pressed and released after a title change, brings up a dialog. Its positive button
		// keeps the edit over the old movie, and the server copy must then carry the new title.
		player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> player.get().isFinishing());

		// the next read of the movie from the server
		assertEquals("Paris at Christmas", new AzureConnection().getMovie(id).getTitle());
	}

	@Test
	public void deleteUploadedMovies() throws Exception {
		// from the web only: the movie stays on the phone, no more uploaded
		shareTo(playMovie(), R.id.sh_ll_server);
		String webOnly = MovieUploader.getInstance(main.get()).getMovieId();
		ListMoviesActivity movies = myMovies();
		ListView list = movies.findViewById(R.id.list_movies);
		// The onlylocal choice of the delete dialog, as this test shows, removes the server copy
		// only: the row stays, its uploaded mark is hidden, and the server answers with
		// ServerException.
		list.getChildAt(0).findViewById(R.id.list_movies_item_fldelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_movie_onlylocal).performClick();
		View uploaded = list.getChildAt(0).findViewById(R.id.list_movies_item_imguploaded);
		waitFor(() -> uploaded.getVisibility() != View.VISIBLE);
		assertThrows(ServerException.class, () -> new AzureConnection().getMovie(webOnly));

		// from the web and the phone
		shareTo(playMovie(), R.id.sh_ll_server);
		String both = MovieUploader.getInstance(main.get()).getMovieId();
		movies = myMovies();
		ListView rows = movies.findViewById(R.id.list_movies);
		// Two rows: the movie kept on the phone from the first part and the one just shared.
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.list_movies_item_fldelete).performClick();
		// The bold choice removes the movie from both places: the row goes and the server no
		// longer has it.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_movie_bold).performClick();
		waitFor(() -> rows.getChildCount() == 1);
		assertThrows(ServerException.class, () -> new AzureConnection().getMovie(both));
	}

	@Test
	public void failedWebDeleteKeepsTheMovieAndSaysSo() throws Exception {
		shareTo(playMovie(), R.id.sh_ll_server);
		String id = MovieUploader.getInstance(main.get()).getMovieId();
		// the movie is gone from the web already (deleted with the edit key the phone holds)
		Cursor saved = PhotoMovieApplication.mPiCsService.getMovies();
		// The loop's condition does the work, advancing the cursor until its content_id is the
		// uploaded id. That row's edit_id is then used to delete the movie on the server directly.
		while (saved.moveToNext() && !id.equals(saved.getString(saved.getColumnIndex("content_id")))) {
		}
		new AzureConnection().deleteMovie(id, saved.getString(saved.getColumnIndex("edit_id")), 0, null);
		saved.close();

		ShadowToast.reset();
		ListView rows = myMovies().findViewById(R.id.list_movies);
		rows.getChildAt(0).findViewById(R.id.list_movies_item_fldelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_movie_bold).performClick();
		// The wait ends on either a toast or an emptied list. The test then requires the MSGC_002
		// toast and the row kept, because the server delete fails for a movie already gone.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || rows.getChildCount() == 0);
		assertEquals(main.get().getString(R.string.MSGC_002), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows.getChildCount());
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		shareTo(playMovie(), R.id.sh_ll_server);
		String id = MovieUploader.getInstance(main.get()).getMovieId();
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the app see no connection from here on. AzureConnection in
		// the last assertion still reaches the server directly.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String noNetwork = app.getString(R.string.MSGC_001);

		NotifyScreenActivity notify = linkScreen(MovieUploader.getInstance(app).getMovie().getTitle());
		notify.findViewById(R.id.sh_ll_mixi).performClick();
		assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
		// Offline, the mixi button shows the MSGC_001 toast and starts no sign-in.
		assertNull(shadowOf(notify).getNextStartedActivity());  // no mixi sign-in

		main.get().findViewById(R.id.main_public).performClick();
		ListPublicMoviesActivity lists = start(ListPublicMoviesActivity.class, shadowOf(main.get()).getNextStartedActivity());
		assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
		// The public lists stay empty: no adapter is set and the New button is disabled.
		assertFalse(lists.findViewById(R.id.btn_public_new).isEnabled());
		assertNull(((ListView) lists.findViewById(R.id.list_public_ranking)).getAdapter());

		ShadowToast.reset();
		ListMoviesActivity movies = myMovies();
		ListView rows = movies.findViewById(R.id.list_movies);
		rows.getChildAt(0).findViewById(R.id.list_movies_item_fldelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_delete_movie_bold).performClick();
		// Offline delete is refused with the same toast, and the row and the server copy both
		// stay.
		assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows.getChildCount());
		assertEquals(id, new AzureConnection().getMovie(id).getId());
	}

	/** A movie of the first pile playing, started as GroupActivity starts it once the phone's photos are synced. */
	private ActivityController<PlayerActivity> playMovie() throws Exception {
		// Builds the first pile as GroupActivity would, through PiCsService: a filter from main,
		// every photo matching '%', and the first Katamary; the intent names that pile for the
		// player.
		PiCsService service = PhotoMovieApplication.mPiCsService;
		Filter.Type term = service.createFilter(main.get(), 0, 0);
		Cursor photos = service.getPhotos("%", term);
		Katamary pile = service.createKatamary(photos, term).get(0);
		Intent intent = new Intent(main.get(), PlayerActivity.class);
		intent.putExtra(Constants.KATAMARY_NAME, pile.getName());
		main.pause().stop();
		// the player listens before the pile's photos are saved and it is told (GroupActivity tells it again
		// at its onStop when they were saved sooner)
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		service.createMoviePhoto(photos, pile,
				result -> main.get().sendBroadcast(new Intent(GroupActivity.MOVIE_PHOTO_ACTION)));
		return play(player);
	}

	private ActivityController<PlayerActivity> play(Intent intent) throws Exception {
		return play(Robolectric.buildActivity(PlayerActivity.class, intent).setup());
	}

	/** Brings up the started player's surface (Robolectric's never comes up) and waits until the movie plays. */
	private ActivityController<PlayerActivity> play(ActivityController<PlayerActivity> player) throws Exception {
		// Recorded so that shareTo or closeScreens closes the player.
		started.add(player);
		View screen = player.get().getWindow().getDecorView();
		// The Drawer is added some time after setup, so the whole view tree is searched until it
		// appears.
		waitFor(() -> drawer(screen) != null);
		Drawer drawer = drawer(screen);
		// Robolectric never creates the surface, so each callback on the fake holder is told here
		// that it exists.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(drawer)).getFakeSurfaceHolder()
				.getCallbacks()) {
			callback.surfaceCreated(drawer.getHolder());
		}
		SeekBar progress = player.get().findViewById(R.id.pb_seek_bar);
		// A progress above zero shows the movie's clock has started advancing.
		waitFor(() -> progress.getProgress() > 0);
		return player;
	}

	/**
	 * Shares the playing movie through ShareActivity's row (the web, or Facebook for everyone), signing in to
	 * Facebook as it asks, and waits on the home screen for the end of the upload.
	 */
	private void shareTo(ActivityController<PlayerActivity> player, int row) throws Exception {
		ShareActivity share = shareScreen(player);
		// Cleared first so the wait below can only match this upload's notification.
		notifications().cancelAll();
		share.findViewById(row).performClick();
		// The Facebook row opens a chooser dialog, and its first item is taken.
		if (row == R.id.sh_ll_facebook) {
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		}
		// peekNextStartedActivity leaves the intent in place, so signInToFacebook can take it when
		// the Facebook login screen is next.
		if (FaceBookLoginActivity.class.getName().equals(
				shadowOf(share).peekNextStartedActivity().getComponent().getClassName())) {
			signInToFacebook(share);
		}

		// the upload starts and the home screen comes back to the top
		Intent home = shadowOf(share).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Every recorded screen is closed before main gets the new intent and is restarted and
		// resumed, as the home screen returns to the top.
		started.forEach(ActivityController::close);
		started.clear();
		main.newIntent(home).restart().resume();
		String uploaded = main.get().getString(R.string.string_153);
		// The upload has ended once a notification's ticker text equals string_153.
		waitFor(() -> shadowOf(notifications()).getAllNotifications().stream()
				.anyMatch(notification -> uploaded.equals(String.valueOf(notification.tickerText))));
	}

	/** The playing movie's share screen. */
	private ShareActivity shareScreen(ActivityController<PlayerActivity> player) {
		player.get().findViewById(R.id.controller_btn_share).performClick();
		Intent intent = shadowOf(player.get()).getNextStartedActivity();
		// The player is paused and stopped before the share screen is built, in the order a real
		// screen switch gives.
		player.pause().stop();
		return start(ShareActivity.class, intent);
	}

	/** The player's Edit title: a new main title, Done. */
	private void newTitle(PlayerActivity player, String title) {
		View editTitle = player.findViewById(R.id.btn_edit_title);
		// A touch down and up at (0,0) make a full press on the Edit title button.
		editTitle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		editTitle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent edit = shadowOf(player).getNextStartedActivity();
		EditTitleActivity titles = start(EditTitleActivity.class, edit);
		((EditText) titles.findViewById(R.id.tt_ed_title_value)).setText(title);
		titles.findViewById(R.id.btn_done).performClick();
		// Passes the edit screen's result back to the player, which then takes the new title.
		shadowOf(player).receiveResult(edit, shadowOf(titles).getResultCode(), shadowOf(titles).getResultIntent());
	}

	/** The home screen's end of upload, then Share: the link screen of the uploaded movie, shown without an error. */
	private NotifyScreenActivity linkScreen(String title) {
		main.get().findViewById(R.id.main_upload_view).performClick();
		FinishUploadingActivity finish = start(FinishUploadingActivity.class, shadowOf(main.get()).getNextStartedActivity());
		assertTrue(AppRun.visibleTexts(finish).contains(title));
		// Reset so that any toast raised while the link screen opens can be caught by the check
		// below.
		ShadowToast.reset();
		finish.findViewById(R.id.sh_btn_share).performClick();
		NotifyScreenActivity notify = start(NotifyScreenActivity.class, shadowOf(finish).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
		return notify;
	}

	private ListMoviesActivity myMovies() {
		main.get().findViewById(R.id.main_slideshow).performClick();
		return start(ListMoviesActivity.class, shadowOf(main.get()).getNextStartedActivity());
	}

	private NotificationManager notifications() {
		return (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The phone hands the app's last broadcast to the receivers its manifest declares (Robolectric does not). */
	private static void deliverToManifestReceivers() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Takes the last broadcast the app sent and asks the package manager for the manifest
		// receivers that match it. Each one is built through its no-arg constructor and has
		// onReceive called directly.
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent broadcast = broadcasts.get(broadcasts.size() - 1);
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app, broadcast);
		}
	}

	/** The movie's title and length (its theme's), as its player shows them. */
	private static String shown(PlayerActivity player) {
		return ((TextView) player.findViewById(R.id.player_slideshowtitle)).getText() + " "
				+ ((SeekBar) player.findViewById(R.id.pb_seek_bar)).getMax();
	}

	/** The movie ids that the list's rows open, once the rows show their thumbnails. */
	private static List<String> rowsOpen(Activity screen, ListView list) throws Exception {
		// Waits until the first row's thumbnail bitmap is loaded. Then it clicks each row that
		// exists as a child view and reads the movie_id extra of the intent that click starts.
		waitFor(() -> list.getChildCount() > 0 && ((BitmapDrawable) ((ImageView) list.getChildAt(0)
				.findViewById(R.id.movie_iv_thumb)).getDrawable()).getBitmap() != null);
		List<String> ids = new ArrayList<String>();
		for (int row = 0; row < list.getChildCount(); row++) {
			list.performItemClick(list.getChildAt(row), row, row);
			ids.add(shadowOf(screen).getNextStartedActivity().getStringExtra("movie_id"));
		}
		return ids;
	}

	/** Facebook's sign-in page, whose stand-in hands the page's redirect (with the token) to its WebViewClient. */
	private void signInToFacebook(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		FaceBookLoginActivity login = start(FaceBookLoginActivity.class, intent);
		// The sign-in address from the intent is fetched without following redirects, so the
		// Location header holds the redirect. It is handed to the login WebView's client as a
		// navigation, and the login's result goes back to the calling screen.
		HttpURLConnection dialog = (HttpURLConnection) new URL(intent.getStringExtra("URL")).openConnection();
		dialog.setInstanceFollowRedirects(false);
		WebView page = login.findViewById(R.id.webauth);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, dialog.getHeaderField("Location"));
		shadowOf(from).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// Builds and runs setup, then records the controller so the screen is closed later.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds, each sleeping 50 ms of real time and then idling the main looper. The
		// final assert checks once more, so a condition that turns true in the last round still
		// passes.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("waited 20 s", condition.getAsBoolean());
	}

	private static Drawer drawer(View view) {
		// Searches depth first and returns the first Drawer among the children. A view whose
		// subtree has no Drawer is checked last itself, and a non-group view is checked directly.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Drawer drawer = drawer(((ViewGroup) view).getChildAt(i));
			if (drawer != null) {
				return drawer;
			}
		}
		return view instanceof Drawer ? (Drawer) view : null;
	}
}
