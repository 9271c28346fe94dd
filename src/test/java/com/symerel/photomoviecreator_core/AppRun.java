package com.symerel.photomoviecreator_core;

import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.activity.EulaActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import phone.Phone;

/** A run of the app as a user starts it: the phone with its photos and music, then MainActivity. */
public final class AppRun {

	/**
	 * Holds only static helpers and is never built.
	 */
	private AppRun() {
	}

	/** The phone: SD card mounted, four photos of different dates and places, one song. */
	public static void preparePhone() throws Exception {
		// Robolectric moves the clock a frame's delay each time a view asks for a frame: with the
		// default delay a spinning progress bar ran a movie's clock seconds ahead between two looks
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		// The card is mounted before any photo or the song is written to the phone.
		Phone.mountSdCard();
		// EditMovieTest and KeepMovieTest rely on these four photos: their names, the count of
		// four, and Paris's date.
		Phone.takePicture("tokyo_spring", Color.RED, "2012:04:01 10:00:00", 35.6895, 139.6917);
		Phone.takePicture("tokyo_spring2", Color.GREEN, "2012:04:01 15:00:00", 35.6896, 139.6918);
		Phone.takePicture("osaka_summer", Color.BLUE, "2012:08:15 12:00:00", 34.6937, 135.5023);
		Phone.takePicture("paris_winter", Color.YELLOW, "2012:12:24 18:00:00", 48.8566, 2.3522);
		// The song comes from the app's own music asset and is named so that the music picker
		// lists it as "My Song".
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("BGM/T001.m4a");
				OutputStream out = new FileOutputStream(new File(Phone.music(), "My Song.m4a"))) {
			in.transferTo(out);
		}
		// Started last, once every photo and the song are in place.
		Phone.startMediaStore();
	}

	/** Starts MainActivity and, on the first run, agrees to the EULA as a user would. */
	public static ActivityController<MainActivity> startAndAgree() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent eula = shadowOf(main.get()).getNextStartedActivity();
		// The EULA is started only on a first run. Otherwise the next started activity can be null
		// or another screen, and nothing is agreed.
		if (eula != null && EulaActivity.class.getName().equals(eula.getComponent().getClassName())) {
			EulaActivity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
			eulaActivity.findViewById(R.id.btn_agree).performClick();
			// Hands the EULA's result back to MainActivity, as Android does when the EULA
			// finishes.
			shadowOf(main.get()).receiveResult(eula, shadowOf(eulaActivity).getResultCode(),
					shadowOf(eulaActivity).getResultIntent());
		}
		// Runs what the result queued on the main looper before the caller looks at the screen.
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** The texts a user sees on the activity's screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden or gone view hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. Clickable ones get "[button] ", which the tests' exact lists
		// expect.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add((view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's screen into a PNG file. */
	public static void saveScreen(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A view not yet laid out measures 0, which Bitmap.createBitmap rejects. A size of at
		// least 1 keeps the call valid.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
