/*
 * Checks the settings screen reached from the home screen. One test saves a movie so that the home
 * screen shows it, turns the auto movie off in settings, and sees that view hidden after
 * returning. The other taps each settings row and checks the page it starts, the dialog it shows
 * or the screen it opens.
 */
package com.symerel.photomoviecreator_core.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.AboutBoxActivity;
import com.symerel.photomoviecreator_core.activity.EulaActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings: the home screen's movie turned off, and the pages the other rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void quit() {
		MovieRun.quit();
	}

	@Test
	public void autoPlayTurnedOff() throws Exception {
		MovieRun run = MovieRun.play();
		// The player asks for landscape, while the settings screen below leaves the orientation
		// unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.player.get().getRequestedOrientation());
		run.save();
		View autoMovie = run.main.get().findViewById(R.id.fr_autoMovie);
		// After saving, the home screen's auto movie frame is visible.
		assertEquals(View.VISIBLE, autoMovie.getVisibility());

		run.main.get().findViewById(R.id.main_setting).performClick();
		ActivityController<SettingActivity> settings = MovieRun.open(run.main, SettingActivity.class);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, settings.get().getRequestedOrientation());
		// One tap turns the auto movie box off. The home screen applies the choice only when it
		// comes back, so visibility is checked after close() and a settle.
		settings.get().findViewById(R.id.cb_automovie).performClick();
		MovieRun.pressBack(settings.get());
		MovieRun.close(settings, run.main);
		MovieRun.settle(2000);
		assertEquals(View.GONE, autoMovie.getVisibility());
	}

	@Test
	public void settingsRowsOpenTheirPages() throws Exception {
		ActivityController<MainActivity> main = MovieRun.start();
		main.get().findViewById(R.id.main_setting).performClick();
		ActivityController<SettingActivity> settings = MovieRun.open(main, SettingActivity.class);
		SettingActivity screen = settings.get();
		screen.findViewById(R.id.ln_question).performClick();
		// The FAQ row starts an activity whose data is the FAQ page's address.
		assertEquals("http://www.vendor.example/products/e/photomoviecreator/faq/",
				shadowOf(screen).getNextStartedActivity().getDataString());
		screen.findViewById(R.id.ln_form).performClick();
		Intent form = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, form.getAction());
		// The inquiry form's address ends with the Android version, so only its fixed start is
		// compared.
		assertTrue(form.getDataString(), form.getDataString().startsWith(
				"https://www.vendor.example/e/products/m/inquiry.html?recTypeName=sdna2&lang=en&uosver=Android%20"));
		screen.findViewById(R.id.ln_moveData).performClick();
		// With no trial data, moving data shows a dialog instead of starting anything.
		assertEquals("There is no trial version data to move.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		screen.findViewById(R.id.ln_version).performClick();
		ActivityController<AboutBoxActivity> about = MovieRun.open(settings, AboutBoxActivity.class);
		// The version row opens the about screen, and its app link starts a page in turn.
		assertTrue(AppRun.visibleTexts(about.get()).contains("Version: 1.0"));
		about.get().findViewById(R.id.tv_aboutApp).performClick();
		assertEquals("http://www.vendor.example/products/e/app/index.html",
				shadowOf(about.get()).getNextStartedActivity().getDataString());
		MovieRun.pressBack(about.get());
		MovieRun.close(about, settings);

		// Restart opens the EULA screen again.
		screen.findViewById(R.id.tv_restartApp).performClick();
		ActivityController<EulaActivity> eula = MovieRun.open(settings, EulaActivity.class);
		// the EULA page loads (Robolectric's WebView loads nothing): its progress reaches 100
		WebView page = (WebView) eula.get().findViewById(R.id.eula_wv1);
		// The load is completed by hand through the page's chrome client. After that only the
		// title is visible, and the agree button stays gone.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(List.of("End User License Agreement"), AppRun.visibleTexts(eula.get()));
		assertEquals(View.GONE, eula.get().findViewById(R.id.btn_agree).getVisibility());
	}
}
