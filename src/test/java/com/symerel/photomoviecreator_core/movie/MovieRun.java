package com.symerel.photomoviecreator_core.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.PlayerActivity;
import com.symerel.photomoviecreator_core.engine.Drawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * What the movie tests do as the user and as the phone: tap, wait for the app's threads, follow the
 * started player, give its movie view a surface (the window does it on a phone) and look at a frame.
 */
final class MovieRun {

	private MovieRun() {
	}

	/** Lets the app's threads work while the main thread handles what they post. */
	static void settle() throws InterruptedException {
		// 40 rounds of 50 ms give about 2 s of real time. The sleeps let background threads run,
		// and idling the main looper handles what they posted in between.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Lets the movie play on for the given time of the phone's clock. */
	static void playFor(long millis) throws InterruptedException {
		// This moves the main looper's clock on in 100 ms steps, and times that are not a multiple
		// of 100 round up. For example, 250 gives three steps, or 300 ms. The 30 ms of real sleep
		// per step let the engine's threads keep up with the clock.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
	}

	/** Lets the movie play until the view's text changes, for at most five seconds. */
	static void playUntilChanged(TextView view) throws InterruptedException {
		CharSequence before = view.getText();
		// There are at most 50 steps of 100 ms, or 5 s of the phone's clock. It returns quietly if
		// the text never changes, so the caller's assert decides.
		for (int i = 0; i < 50 && before.equals(view.getText()); i++) {
			playFor(100);
		}
	}

	/** The MediaStore address of the phone's picture name, as the gallery shares it. */
	static Uri mediaUri(String name) {
		// Only a DATA path ending in "/name.jpg" matches, so a picture with any other extension is
		// not found.
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID },
				MediaStore.Images.ImageColumns.DATA + " like ?", new String[] { "%/" + name + ".jpg" }, null)) {
			// When no picture matches there is no first row, and reading the id fails the test
			// rather than returning an address.
			cursor.moveToFirst();
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
		}
	}

	/** Taps the visible button or text that reads text. */
	static void tapText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + AppRun.visibleTexts(activity));
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// A view that is not VISIBLE is skipped together with all its children, so a hidden
		// control with the same text is never tapped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the characters, whether the view holds a String or styled text.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// The search is depth-first, and the first match in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** What each pile of the shown grid reads ("name: count"), in view or scrolled to. */
	static List<String> piles(GridView grid) {
		assertTrue(grid.isShown());
		List<String> piles = new ArrayList<String>();
		// Every adapter item is built, not just the children on screen, so piles scrolled out of
		// view are listed too.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View pile = grid.getAdapter().getView(i, null, grid);
			piles.add(((TextView) pile.findViewById(R.id.tv_katamary_name)).getText() + ": "
					+ ((TextView) pile.findViewById(R.id.tv_katamary_num_photo)).getText());
		}
		return piles;
	}

	/** Taps the pile of the grid whose name is name. */
	static void tapPile(GridView grid, String name) {
		List<String> piles = piles(grid);
		for (int i = 0; i < piles.size(); i++) {
			if (piles.get(i).startsWith(name + ": ")) {
				// getChildAt counts only the children on screen, so the adapter position is
				// shifted by the first visible one.
				grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
				return;
			}
		}
		throw new AssertionError("no pile " + name + " in " + piles);
	}

	/** A finger down and up on the middle of the view. */
	static void touch(View view) {
		touch(view, view.getWidth() / 2f);
	}

	static void touch(View view, float x) {
		long now = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// Down and up at the same point 50 ms apart make a tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The click that the up event posts runs only when the main looper is idled.
		ShadowLooper.idleMainLooper();
	}

	/** Follows the PlayerActivity that from started, gives its movie a surface and lets it play a second. */
	static ActivityController<PlayerActivity> openPlayer(Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// This fails unless the activity's last start was the player.
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		settle();
		// Robolectric gives the movie view no surface on setup, so the callbacks are called by
		// hand. The settles before and after let what the threads post be handled in order.
		createSurface(drawer(player.get()));
		settle();
		playFor(1000);
		return player;
	}

	/** The window gives the movie view its surface, which starts the engine's movie. */
	static void createSurface(Drawer drawer) {
		ShadowSurfaceView surfaceView = Shadow.extract(drawer);
		// Every callback registered on the fake holder is told, as the window would tell them on a
		// phone.
		for (SurfaceHolder.Callback callback : surfaceView.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(drawer.getHolder());
		}
	}

	static Drawer drawer(Activity activity) {
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		// The search is breadth-first, so the Drawer nearest the decor view is returned.
		while (!views.isEmpty()) {
			View view = views.remove(0);
			if (view instanceof Drawer) {
				return (Drawer) view;
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		throw new AssertionError("no movie on " + activity);
	}

	/** The frame the movie shows now, drawn as the drawer thread draws it on the surface. */
	static Bitmap frame(Drawer drawer) {
		// ARGB_8888 keeps 8 bits per channel for the colour checks. A view not yet laid out has
		// width 0, and creating the bitmap then fails.
		Bitmap bitmap = Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888);
		drawer.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Whether a good part of the frame has the colour of one of the test photos (java.awt RGB). */
	static boolean shows(Bitmap frame, int rgb) {
		int count = 0;
		// Every fourth pixel in each direction is sampled, which is one pixel in sixteen.
		for (int y = 0; y < frame.getHeight(); y += 4) {
			for (int x = 0; x < frame.getWidth(); x += 4) {
				int pixel = frame.getPixel(x, y);
				// java.awt's getRGB packs the channels as Android's Color reads them. Channel
				// differences are summed: red 255,0,0 against 230,20,10 gives 25+20+10 = 55, which
				// counts.
				if (Math.abs(Color.red(pixel) - Color.red(rgb)) + Math.abs(Color.green(pixel) - Color.green(rgb))
						+ Math.abs(Color.blue(pixel) - Color.blue(rgb)) < 60) {
					count++;
				}
			}
		}
		// More than 100 sampled pixels stand for about 1600 pixels of the frame.
		return count > 100;
	}

	/** The phone's geocoding service (stand-in): the town of each test photo from its coordinates. */
	@Implements(Geocoder.class)
	public static class TownGeocoder {

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// The method always returns exactly one address and ignores maxResults.
			Address address = new Address(Locale.US);
			// Latitude above 40 is Paris, France. Otherwise longitude above 137 is Tokyo and the
			// rest is Osaka: 35.69, 139.69 gives Tokyo.
			address.setCountryName(latitude > 40 ? "France" : "Japan");
			address.setLocality(latitude > 40 ? "Paris" : longitude > 137 ? "Tokyo" : "Osaka");
			List<Address> addresses = new ArrayList<Address>();
			addresses.add(address);
			return addresses;
		}
	}
}
