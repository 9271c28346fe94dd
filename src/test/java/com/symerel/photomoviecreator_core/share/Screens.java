package com.symerel.photomoviecreator_core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.models.Movie;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/** The user's way through the app's screens: the intents it starts, the results handed back. */
final class Screens {

	private Screens() {
	}

	/** Starts the activity the screen started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the queue, so a second call sees the one
		// before. If nothing was started, or the intent names no component, this line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the screen comes back resumed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity the screen started last; the screen goes to the back. */
	static <T extends Activity> T next(ActivityController<?> from) throws Exception {
		// The old screen pauses before the new one is created, in Android's order.
		from.pause();
		return next(from.get());
	}

	/** Back to the screen that started the finished activity: its result, then the screen resumes. */
	static void handBack(ActivityController<?> to, Activity from) {
		// The result reaches the screen before it resumes, as Android delivers onActivityResult
		// ahead of onResume.
		shadowOf(to.get()).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		to.resume();
	}

	/** Runs the main thread until the condition holds (the app's threads at work), 30 s at most. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 100 ms is about 30 s. The condition is checked first, so one already true
		// returns without idling. A timeout does not fail here: false is returned and the next
		// step meets the unmet state.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			// Work the app's threads post to the main thread only runs when the looper is idled.
			ShadowLooper.idleMainLooper();
		}
		return condition.getAsBoolean();
	}

	/**
	 * Home, Create, the first pile of photos once the phone's photos are synced: the movie plays. Needs
	 * ShadowView.setUseRealViewAnimations(true): the engine starts view animations from its own
	 * threads, which Robolectric's stand-in animations refuse (they need a Looper on that thread).
	 */
	static ActivityController<PlayerActivity> playMovie() throws Exception {
		AppRun.preparePhone();
		return playMovie(AppRun.startAndAgree());
	}

	/** From the home screen: Create, the first pile of photos, the movie plays. */
	static ActivityController<PlayerActivity> playMovie(ActivityController<MainActivity> home) throws Exception {
		home.get().findViewById(R.id.main_createslideshow).performClick();
		// Home pauses before the group screen is built, in Android's order.
		home.pause();
		ActivityController<GroupActivity> group = Robolectric.buildActivity(GroupActivity.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		// The lambda can only capture effectively final locals, so the found grid goes into this
		// one-slot array.
		GridView[] piles = new GridView[1];
		waitFor(() -> {
			// The loop does not stop at a match, so the last shown, non-empty grid in this order
			// wins.
			for (int id : new int[] {R.id.pg_gv_term, R.id.pg_gv_event, R.id.pg_gv_location}) {
				GridView grid = (GridView) group.get().findViewById(id);
				if (grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() > 0) {
					piles[0] = grid;
				}
			}
			return piles[0] != null;
		});
		piles[0].performItemClick(piles[0].getChildAt(0), 0, piles[0].getItemIdAtPosition(0));
		group.pause();
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
				shadowOf(group.get()).getNextStartedActivity()).setup();
		// The group screen stops only once the player is up, as Android does.
		group.stop();
		showSurface((ViewGroup) player.get().findViewById(R.id.player_movie));
		return player;
	}

	/** The phone's display makes the surface of the movie's view once the app puts it in its place. */
	static void showSurface(ViewGroup place) throws InterruptedException {
		// The app adds the movie's SurfaceView later, so this waits for a child.
		waitFor(() -> place.getChildCount() > 0);
		SurfaceView movie = (SurfaceView) place.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(movie).getFakeSurfaceHolder();
		// No surface is created on its own, so each registered callback gets surfaceCreated by
		// hand. Callbacks added later get no call.
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
		}
	}

	/** Taps the playing movie and its Share button: the share screen. */
	static ActivityController<ShareActivity> share(ActivityController<PlayerActivity> player) throws Exception {
		View share = player.get().findViewById(R.id.controller_btn_share);
		View screen = player.get().findViewById(R.id.player_mainlayout);
		// Each round taps again at (10, 10) until Share shows. The tap is inside the condition, so
		// at least one tap always happens.
		waitFor(() -> {
			screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			ShadowLooper.idleMainLooper();
			return share.isShown();
		});
		share.performClick();
		// Pause before the share screen is built, stop after: Android's order.
		player.pause();
		ActivityController<ShareActivity> shareScreen = Robolectric.buildActivity(ShareActivity.class,
				shadowOf(player.get()).getNextStartedActivity()).setup();
		player.stop();
		return shareScreen;
	}

	/**
	 * The pictures of a movie kept on the server (its thumbnail, each Source's originalURL and
	 * thumbnailURL) are served at the site, for any phone to show.
	 */
	static void assertPicturesAt(String site, Movie movie) throws Exception {
		List<String> pictures = new ArrayList<String>();
		pictures.add(movie.getThumbnail());
		// Group 2 is the quoted value of each originalURL or thumbnailURL. The values are
		// URL-encoded, so each is decoded as UTF-8, and a '+' turns into a space.
		Matcher source = Pattern.compile("(originalURL|thumbnailURL)=\"([^\"]*)\"").matcher(movie.getTimeLineContent());
		while (source.find()) {
			pictures.add(URLDecoder.decode(source.group(2), "UTF-8"));
		}
		// The thumbnail plus at least two timeline URLs, for example one source's originalURL and
		// thumbnailURL: 3.
		assertTrue(pictures.size() > 2);
		for (String picture : pictures) {
			assertTrue(picture, picture.startsWith(site));
			// getContentType makes the request. A failed request gives null, so the assert names
			// that picture.
			HttpURLConnection served = (HttpURLConnection) new URL(picture).openConnection();
			assertEquals(picture, "image/jpeg", served.getContentType());
		}
	}
}
