package com.symerel.photomoviecreator_core.edit;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.BaseActivity;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.activity.ShareActivity;
import com.symerel.photomoviecreator_core.engine.Drawer;
import com.symerel.photomoviecreator_core.engine.RenderingEngine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper (not a test): a movie playing as a user starts it (Create slideshow, the pile of the
 * phone's photos), the screens the user opens and leaves on the way, and what the movie draws.
 */
final class MovieRun {

	/**
	 * Every screen built by a run, in the order opened. quit closes them all and empties the list.
	 */
	private static final ArrayList<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();

	final ActivityController<MainActivity> main;
	final ActivityController<GroupActivity> group;
	final ActivityController<PlayerActivity> player;

	private MovieRun(ActivityController<MainActivity> main, ActivityController<GroupActivity> group,
			ActivityController<PlayerActivity> player) {
		this.main = main;
		this.group = group;
		this.player = player;
	}

	/** The phone's photos synced, Create slideshow, the pile of the Event tab, its movie playing. */
	static MovieRun play() throws Exception {
		ActivityController<MainActivity> main = start();
		// Each wait gives the app's threads real time; the pile grid is tapped only after it has
		// loaded.
		settle(1500);
		main.get().findViewById(R.id.main_createslideshow).performClick();
		ActivityController<GroupActivity> group = open(main, GroupActivity.class);
		settle(2000);
		((GridView) group.get().findViewById(R.id.pg_gv_event)).performItemClick(null, 0, 0);
		// The player is built from the intent the grid item started.
		MovieRun run = new MovieRun(main, group, open(group, PlayerActivity.class));
		settle(1000);
		// The player's movie gets its surfaces only here, by hand.
		surfaces(run.player.get(), true);
		settle(1500);
		return run;
	}

	/** The phone with its photos and song, MainActivity started and the EULA agreed. */
	static ActivityController<MainActivity> start() throws Exception {
		AppRun.preparePhone();
		ActivityController<MainActivity> main = AppRun.startAndAgree();
		// Tracked so that quit closes it.
		OPENED.add(main);
		// the phone's toasts have a view, which the app asks whether it is shown; Robolectric's have none
		Toast toast = ReflectionHelpers.getStaticField(BaseActivity.class, "mToast");
		// The toast is static, shared through BaseActivity; a bare TextView on main's context is
		// enough for the check.
		toast.setView(new TextView(main.get()));
		return main;
	}

	RenderingEngine engine() {
		return engine(player.get());
	}

	static RenderingEngine engine(Activity activity) {
		// Reads the engine through the field mRenderingEngine; renaming that field breaks every
		// test that uses it.
		return ReflectionHelpers.getField(activity, "mRenderingEngine");
	}

	/** Shows the Controller (a tap on the movie), switches it to edit mode and taps one of its buttons. */
	<T extends Activity> ActivityController<T> edit(int button, Class<T> screen) throws Exception {
		// A touch rather than a click shows the Controller.
		tap(player.get().findViewById(R.id.player_mainlayout));
		settle(300);
		player.get().findViewById(R.id.controller_btn_edit).performClick();
		settle(300);
		tap(player.get().findViewById(button));
		return open(player, screen);
	}

	/** Back in the playing movie with the result of the screen it started. */
	void back(ActivityController<?> screen) throws Exception {
		// close hands the result to the player. The 1500 ms give the engine time to apply the
		// edit.
		close(screen, player);
		settle(1500);
	}

	/** Shows the Controller and drags its seek bar to the start of the movie. */
	void rewind() throws Exception {
		tap(player.get().findViewById(R.id.player_mainlayout));
		settle(300);
		SeekBar seekBar = (SeekBar) player.get().findViewById(R.id.pb_seek_bar);
		// x 0 is the bar's left end, the movie's start. Half the height keeps the touch inside the
		// bar.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, seekBar.getHeight() / 2, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, seekBar.getHeight() / 2, 0));
	}

	/** Save on the Controller, then Save on the share screen: the home screen comes back and keeps the movie. */
	void save() throws Exception {
		tap(player.get().findViewById(R.id.player_mainlayout));
		settle(300);
		player.get().findViewById(R.id.controller_btn_share).performClick();
		ActivityController<ShareActivity> share = open(player, ShareActivity.class);
		share.get().findViewById(R.id.sh_ll_save).performClick();
		home(share);
	}

	/** The home screen brought back (CLEAR_TOP) by a screen over the movie: the screens above it close. */
	void home(ActivityController<?> screen) throws Exception {
		// The intent the share screen started to bring the home screen back.
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		// This is Android's order: the top screen pauses, main comes back with the intent, then
		// the screens above main stop and are destroyed.
		screen.pause();
		main.newIntent(intent).restart().resume();
		screen.stop().destroy();
		// The player and group were already stopped when open left them, so destroy is all they
		// need.
		player.destroy();
		group.destroy();
		settle(1500);
		// Main's own movie views get their surfaces back.
		surfaces(main.get(), true);
		settle(1000);
	}

	/**
	 * What the movie of the activity draws now: its Drawer drawn on a canvas, which Robolectric
	 * describes (the photos' files), then the texts drawn, each followed by "|".
	 */
	static String frame(Activity activity) {
		Drawer drawer = ReflectionHelpers.getField(engine(activity), "mDrawer");
		// The canvas's description is compared, not its pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		drawer.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		// The description lists the drawn photos' files, such as "DCIM/paris_winter.jpg".
		StringBuilder frame = new StringBuilder(shadow.getDescription()).append('\n');
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			frame.append(shadow.getDrawnTextEvent(i).text).append('|');
		}
		return frame.toString();
	}

	/**
	 * The movie of the activity watched until it draws the text (at most six seconds), a frame every
	 * 50 ms so that a title shown two seconds is not missed; the frame that drew it.
	 */
	static String watch(Activity activity, String text) throws Exception {
		String frame = frame(activity);
		// 120 tries × 50 ms = 6 s. If the text never comes, the last frame is returned and the
		// caller's assert fails on it.
		for (int i = 0; i < 120 && !frame.contains(text); i++) {
			settle(50);
			frame = frame(activity);
		}
		return frame;
	}

	/** The screen an activity started comes up; the activity goes to the background. */
	static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> screen) {
		// The caller leaves the foreground and its movie loses its surfaces before the new screen
		// is built.
		from.pause().stop();
		surfaces(from.get(), false);
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		// setup takes the new screen through create, start and resume.
		ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
		OPENED.add(opened);
		return opened;
	}

	/** A finished screen hands its result (if asked for) to the activity that started it, which comes back. */
	static void close(ActivityController<?> screen, ActivityController<?> to) {
		screen.pause();
		// Only a screen started for a result leaves one to receive; otherwise this is null and the
		// caller just resumes.
		ShadowActivity.IntentForResult started = shadowOf(to.get()).getNextStartedActivityForResult();
		if (started != null) {
			// The result is delivered before the caller resumes, as Android delivers
			// onActivityResult before onResume.
			shadowOf(to.get()).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(),
					shadowOf(screen.get()).getResultIntent());
		}
		to.restart().resume();
		surfaces(to.get(), true);
		// The closed screen stops and is destroyed only after the caller resumes, as on a phone.
		screen.stop().destroy();
	}

	/** The surfaces of the movies an activity shows made or taken away (Robolectric's SurfaceView makes none). */
	static void surfaces(Activity activity, boolean created) {
		ArrayList<Drawer> drawers = new ArrayList<Drawer>();
		collect(activity.getWindow().getDecorView(), drawers);
		for (Drawer drawer : drawers) {
			// The callbacks the Drawer registered on its holder are each called with the drawer's
			// own holder.
			for (SurfaceHolder.Callback callback : shadowOf(drawer).getFakeSurfaceHolder().getCallbacks()) {
				if (created) {
					callback.surfaceCreated(drawer.getHolder());
				} else {
					callback.surfaceDestroyed(drawer.getHolder());
				}
			}
		}
	}

	private static void collect(View view, ArrayList<Drawer> drawers) {
		// A Drawer's children are not searched.
		if (view instanceof Drawer) {
			drawers.add((Drawer) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), drawers);
			}
		}
	}

	static void tap(View view) {
		// A down and an up at (1,1), with no move between, read as a tap inside any view that has
		// a size.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static void pressBack(Activity activity) {
		// Both key events are sent, because back is acted on when the key goes up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Lets the app's threads run and the main looper's clock go on for a while. */
	static void settle(long millis) throws Exception {
		// Wall-clock time lets the app's own threads run. The main looper is moved 50 ms each
		// step, so settle(500) is about 10 steps and 500 ms of looper time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Closes the screens a test left open, so that their movies stop drawing. */
	static void quit() {
		for (ActivityController<?> controller : OPENED) {
			Activity activity = controller.get();
			// Reads the activity's own state fields so that each screen only goes through the
			// steps it has not had yet.
			if (ReflectionHelpers.<Boolean>getField(activity, "mResumed")) {
				controller.pause();
			}
			if (!ReflectionHelpers.<Boolean>getField(activity, "mStopped")) {
				controller.stop();
			}
			if (!activity.isDestroyed()) {
				controller.destroy();
			}
		}
		// Emptied so the next test starts with no screens tracked.
		OPENED.clear();
	}
}
