/*
 * Drives the Picasa sign-in, sync and playback flows under Robolectric. Each test starts from the
 * Settings screen that start() opens from the home screen. signIn() and handBack() move between
 * Settings and the login or logout screens by building each started activity from its recorded
 * intent and passing its result back by hand. Sync runs in PiCsService in the background, so the
 * tests and the @After step poll with waitFor, which advances the main looper until the service's
 * pending flags drop. rows() and photo() turn database rows and expected timestamps into
 * comparable strings, and holds() with dimmed() match a drawn movie frame against a downloaded
 * photo.
 */
package com.symerel.photomoviecreator_core.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.BaseActivity;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.PicasaLoginActivity;
import com.symerel.photomoviecreator_core.activity.PicasaLogoutActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.activity.SettingActivity;
import com.symerel.photomoviecreator_core.connection.DatabaseConnection;
import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.ImageOptions;
import com.symerel.photomoviecreator_core.models.Katamary;
import com.symerel.photomoviecreator_core.service.PiCsService;
import com.symerel.photomoviecreator_core.utils.ImageUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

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
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Picasa Web Albums as a user reaches them from the home screen's Settings: sign in and out, the albums'
 * photos synced into the app's photos, piled and played. Against the Google stand-in (stub.server.GoogleHandler).
 */
@RunWith(RobolectricTestRunner.class)
public class PicasaTest {
	/**
	 * The account every test signs in as; the sync test finds its albums and photos by user_id,
	 * which is this address with the PIC_ prefix.
	 */
	private static final String EMAIL = "user@photomovie.example";

	/**
	 * Both screens stay alive across a test: main is paused and stopped once Settings is up, and
	 * tests that need the home screen again destroy Settings and bring main back through restart,
	 * start and resume.
	 */
	private ActivityController<MainActivity> main;
	private ActivityController<SettingActivity> settings;

	@Before
	public void start() throws Exception {
		// The toast and the static database reset are in place before startAndAgree launches
		// MainActivity, so the new run starts with them.
		AppRun.preparePhone();
		// the phone's toast: an app targeting SDK 10 gets a toast with its view, which Robolectric's lacks
		Toast toast = Toast.makeText(RuntimeEnvironment.getApplication(), "", Toast.LENGTH_LONG);
		toast.setView(new View(RuntimeEnvironment.getApplication()));
		ReflectionHelpers.setStaticField(BaseActivity.class, "mToast", toast);
		// a new process: not the database of an earlier test, which PiCsService keeps in a static field
		ReflectionHelpers.setStaticField(PiCsService.class, "mDataConnection", null);
		// Clicking the Settings row only records the started intent in main's shadow, so
		// SettingActivity is built from that intent here. main is paused and stopped before
		// settings.setup() so the two lifecycles run in the order a real screen switch gives.
		main = AppRun.startAndAgree();
		main.get().findViewById(R.id.main_setting).performClick();
		settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity());
		main.pause().stop();
		settings.setup();
	}

	@After
	public void finishSync() throws Exception {
		// A Picasa or local-photo sync started by the test must end before the next test nulls
		// PiCsService's static database field, so both flags must be false at the same poll.
		waitFor(() -> !PiCsService.sPicasaPending.get() && !PiCsService.sLocalPending.get());
	}

	@Test
	public void signInKeptAndWrongPasswordRefused() throws Exception {
		// A wrong password keeps the login screen open with the MSG_002 toast and saves no
		// account.
		PicasaLoginActivity login = signIn("wrong");
		assertEquals(login.getText(R.string.MSG_002), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(PreferenceUtils.getPicasaAccount(login));

		// signIn builds a new login activity from Settings each time, so this retry does not reuse
		// the refused screen.
		login = signIn("secret");
		assertTrue(login.isFinishing());
		assertEquals(EMAIL, PreferenceUtils.getPicasaAccount(login).getUser());
		// Settings shows the address only after handBack has delivered the login result and
		// resumed it.
		assertTrue(AppRun.visibleTexts(settings.get()).contains(EMAIL));
		// the token signs in from now on: the password is not kept on the phone
		assertFalse(login.getSharedPreferences("PrePics", 0).getAll().containsValue("secret"));
	}

	@Test
	public void albumsAndPhotosSyncedWithDatesAndPlaces() throws Exception {
		signIn("secret");
		// Only the Picasa flag is awaited here; a local sync still running is left for finishSync
		// to wait out.
		waitFor(() -> !PiCsService.sPicasaPending.get());
		DatabaseConnection db = new DatabaseConnection(settings.get());
		db.open();
		// Each album row is title, photo count and public level joined by spaces, ordered by
		// title. The photo rows are ordered by _id, so the expected list also fixes the insert
		// order: the Hokkaido album before Kyoto, and newest first within each album (for example
		// 08-15, 08-14, 08-13). ifnull turns a photo without a place into the text null.
		assertEquals(List.of("Hokkaido summer 3 private", "Kyoto in spring 3 public"), rows(db.getDatabase(),
				"select title || ' ' || num_photos || ' ' || public_level from albums where user_id = 'PIC_" + EMAIL
						+ "' order by title"));
		// taken times in the phone's time zone, places as the feed's georss gives them
		assertEquals(List.of(
				photo("furano.jpg", "2011-08-15T13:00:00+09:00", "null null"),
				photo("otaru.jpg", "2011-08-14T11:15:00+09:00", "43.1907 140.9947"),
				photo("sapporo.jpg", "2011-08-13T18:30:00+09:00", "43.0621 141.3544"),
				photo("arashiyama.jpg", "2011-04-03T09:40:00+09:00", "35.0094 135.6668"),
				photo("kinkakuji.jpg", "2011-04-02T14:05:00+09:00", "35.0394 135.7292"),
				photo("kiyomizu.jpg", "2011-04-02T10:20:00+09:00", "34.9949 135.7850")),
				rows(db.getDatabase(), "select title || ' ' || date_created || ' ' || ifnull(latitude, 'null') || ' '"
						+ " || ifnull(longitude, 'null') from photos where user_id = 'PIC_" + EMAIL + "' order by _id"));
		db.close();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void movieOfPicasaPhotosPlaysTheirDownloadedImages() throws Exception {
		signIn("secret");
		waitFor(() -> !PiCsService.sPicasaPending.get());
		// Settings is destroyed and main resumed so the home screen's create-slideshow button is
		// clicked on a resumed activity.
		settings.pause().stop().destroy();
		main.restart().start().resume();
		main.get().findViewById(R.id.main_createslideshow).performClick();
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		GridView events = group.findViewById(R.id.pg_gv_event);
		// The piles are built in the background, so the grid is polled until the album names
		// appear.
		waitFor(() -> AppRun.visibleTexts(group).contains("Kyoto in spring"));
		assertTrue(AppRun.visibleTexts(group).contains("Hokkaido summer"));
		// Searches for the Kyoto pile by its Katamary name because this test does not fix the
		// grid's order. The wait above ensures the pile is present, so the loop ends.
		int kyoto = 0;
		while (!"Kyoto in spring".equals(((Katamary) events.getItemAtPosition(kyoto)).getName())) {
			kyoto++;
		}
		events.performItemClick(events.getChildAt(kyoto), kyoto, events.getItemIdAtPosition(kyoto));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				shadowOf(group).getNextStartedActivity()).setup().get();
		ViewGroup movie = player.findViewById(R.id.player_movie);
		waitFor(() -> movie.getChildCount() > 0);
		// Once the player has built the movie, the container's first child is the Drawer.
		Drawer drawer = (Drawer) movie.getChildAt(0);
		// Robolectric never creates the surface itself, so each callback registered on the fake
		// holder is told here that the surface exists.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(drawer)).getFakeSurfaceHolder()
				.getCallbacks()) {
			callback.surfaceCreated(drawer.getHolder());
		}
		// a frame of the movie holds the pixels of one of the album's photos, as ImageUtils downloaded them
		Bitmap frame = Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888);
		// Each poll redraws the frame and tests it against all three Kyoto photos, so the check
		// passes on whichever photo the movie shows at that moment. The ImageOptions carries the
		// public level of the Kyoto album, so getLocalPath resolves the path for a public image.
		waitFor(() -> {
			drawer.draw(new Canvas(frame));
			for (String name : new String[] {"kiyomizu", "kinkakuji", "arashiyama"}) {
				ImageOptions publicImage = new ImageOptions();
				publicImage.setPulicLevel("public");
				String file = ImageUtils.getLocalPath(player,
						"https://picasaweb.google.com/images/kyoto/" + name + ".jpg", publicImage);
				Bitmap picture = file.isEmpty() ? null : BitmapFactory.decodeFile(file);  // null while downloading
				if (picture != null && holds(frame, picture)) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void signOut() throws Exception {
		signIn("secret");
		// With an account saved, the same Settings row opens the logout screen instead of the
		// login one.
		settings.get().findViewById(R.id.ln_PicasaWebAlbum).performClick();
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		// Settings is paused as a real screen change would do, so handBack can resume it.
		settings.pause();
		PicasaLogoutActivity logout = Robolectric.buildActivity(PicasaLogoutActivity.class, intent).setup().get();
		assertTrue(AppRun.visibleTexts(logout).contains(EMAIL));
		logout.findViewById(R.id.picasa_btn_logout).performClick();
		assertTrue(logout.isFinishing());
		handBack(intent, logout);
		assertNull(PreferenceUtils.getPicasaAccount(logout));
		assertFalse(AppRun.visibleTexts(settings.get()).contains(EMAIL));
		// With the account gone, the row leads back to the login screen.
		settings.get().findViewById(R.id.ln_PicasaWebAlbum).performClick();
		assertEquals(PicasaLoginActivity.class.getName(),
				shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void syncWithATokenGoogleNoLongerKnowsBringsNothingAndEnds() throws Exception {
		// An account saved with a token the server rejects, as if left by an earlier session, so
		// the sync starts without any sign-in.
		Account stale = new Account();
		stale.setUser(EMAIL);
		stale.setPassword("secret");
		stale.setToken("expired");
		PreferenceUtils.savePicasaAccount(settings.get(), stale);
		settings.pause().stop().destroy();
		main.restart().start().resume();
		main.get().findViewById(R.id.main_createslideshow).performClick();
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// DCIM appearing shows the local photos were grouped. The Picasa flag going false shows
		// the rejected sync ended rather than kept pending.
		waitFor(() -> AppRun.visibleTexts(group).contains("DCIM") && !PiCsService.sPicasaPending.get());
		assertFalse(AppRun.visibleTexts(group).contains("Kyoto in spring"));
	}

	/** Opens the Picasa row of Settings, types the account's e-mail and the password given, and signs in. */
	private PicasaLoginActivity signIn(String password) throws Exception {
		settings.get().findViewById(R.id.ln_PicasaWebAlbum).performClick();
		Intent intent = shadowOf(settings.get()).getNextStartedActivity();
		// Settings is paused here because handBack always resumes it, whichever way the sign-in
		// ends.
		settings.pause();
		PicasaLoginActivity login = Robolectric.buildActivity(PicasaLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.lg_et_email)).setText(EMAIL);
		((EditText) login.findViewById(R.id.lg_et_pass)).setText(password);
		// Reset so only a toast from this sign-in can end the wait below.
		ShadowToast.reset();
		login.findViewById(R.id.lg_bt_login).performClick();
		// Ends on either outcome: a sign-in that succeeds finishes the activity, and a refused one
		// shows a toast.
		waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > 0);
		handBack(intent, login);
		return login;
	}

	/**
	 * Delivers a finished activity's result code and data to Settings as the system would, then
	 * resumes Settings. An activity still open, such as a refused login, passes no result, and
	 * Settings just resumes.
	 */
	private void handBack(Intent intent, Activity activity) {
		if (activity.isFinishing()) {
			shadowOf(settings.get()).receiveResult(intent, shadowOf(activity).getResultCode(),
					shadowOf(activity).getResultIntent());
		}
		settings.resume();
	}

	/** Whether the frame holds each colour of the picture shrunk to 8x6, as it is or dimmed by the theme's layers. */
	private static boolean holds(Bitmap frame, Bitmap picture) {
		// Copies every frame pixel once, so the search below reads from a plain array.
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		// Shrinking to 8x6 with filtering averages the photo into 48 colours. Each colour must
		// appear somewhere in the frame, and the scan stops at the first one that is missing. The
		// search is a linear scan of all frame pixels for each colour.
		Bitmap small = Bitmap.createScaledBitmap(picture, 8, 6, true);
		for (int x = 0; x < small.getWidth(); x++) {
			for (int y = 0; y < small.getHeight(); y++) {
				int color = small.getPixel(x, y);
				boolean found = false;
				for (int i = 0; i < pixels.length && !found; i++) {
					found = dimmed(pixels[i], color);
				}
				if (!found) {
					return false;
				}
			}
		}
		return true;
	}

	/** Whether the pixel is the colour at half to full brightness, every channel within 10. */
	private static boolean dimmed(int pixel, int color) {
		int[] p = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
		int[] c = {Color.red(color), Color.green(color), Color.blue(color)};
		// k is the least-squares scale that best maps the colour onto the pixel: the dot product
		// divided by the colour's squared length plus 1, so a black colour cannot divide by zero.
		// Example: colour (200,100,50) and pixel (150,75,38) give k = 39400/52501 ≈ 0.75, which is
		// in 0.5..1.05, and each channel is within 1 of k·c, so they match. A pure black colour
		// gives k = 0 and never matches.
		double k = (p[0] * c[0] + p[1] * c[1] + p[2] * c[2]) / (double) (c[0] * c[0] + c[1] * c[1] + c[2] * c[2] + 1);
		return k >= 0.5 && k <= 1.05 && Math.abs(p[0] - k * c[0]) <= 10 && Math.abs(p[1] - k * c[1]) <= 10
				&& Math.abs(p[2] - k * c[2]) <= 10;
	}

	private static String photo(String title, String taken, String place) {
		// The instant is formatted by SimpleDateFormat in the JVM's default time zone, so the
		// +09:00 inputs come out as wall-clock text in whatever zone the test runs, as the app
		// stores them.
		Date date = Date.from(OffsetDateTime.parse(taken).toInstant());
		return title + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + " " + place;
	}

	/**
	 * Returns column 0 of every row in cursor order; try-with-resources closes the cursor even
	 * when reading throws.
	 */
	private static List<String> rows(SQLiteDatabase db, String sql) {
		List<String> rows = new ArrayList<String>();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(0));
			}
		}
		return rows;
	}

	/** Runs the main looper (results of the app's AsyncTasks, the movie's clock) until the condition holds, 60 s at most. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 600 rounds. Each round advances the main looper's clock by 100 ms and also sleeps
		// 100 ms of real time, so background threads progress too. The condition is checked before
		// the first idle, so a condition that already holds returns at once.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		fail("still waiting after 60 s");
	}
}
