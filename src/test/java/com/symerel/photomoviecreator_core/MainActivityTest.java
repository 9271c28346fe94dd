/*
 * Drives the app's start through Robolectric. Each test builds MainActivity, takes the EULA intent
 * it started, clicks a button on an EulaActivity built from that intent, and hands that activity's
 * result code back to MainActivity with receiveResult. The last test never calls
 * AppRun.preparePhone, so Phone.mountSdCard is not run before MainActivity is created.
 */
package com.symerel.photomoviecreator_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.symerel.photomoviecreator_core.activity.EulaActivity;
import com.symerel.photomoviecreator_core.activity.GroupActivity;
import com.symerel.photomoviecreator_core.activity.ListMoviesActivity;
import com.symerel.photomoviecreator_core.activity.ListPublicMoviesActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The app's start: the first run's EULA, the home screen and its four buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void agreedEulaLeadsToHomeScreenWhoseButtonsOpenTheirScreens() throws Exception {
		AppRun.preparePhone();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The intent MainActivity started during setup; the assert below needs it to be the EULA,
		// so each test must start from a first run.
		Intent eula = shadowOf(main).getNextStartedActivity();
		assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
		EulaActivity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
		eulaActivity.findViewById(R.id.btn_agree).performClick();
		// A null result intent is passed, so the result code alone must carry the agreement.
		shadowOf(main).receiveResult(eula, shadowOf(eulaActivity).getResultCode(), null);
		assertFalse(main.isFinishing());
		assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.string_9)));

		// The buttons and screens are paired by index: both arrays must keep the same length and
		// order.
		int[] buttons = { R.id.main_createslideshow, R.id.main_slideshow, R.id.main_public, R.id.main_setting };
		Class<?>[] screens = { GroupActivity.class, ListMoviesActivity.class, ListPublicMoviesActivity.class,
				SettingActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Read right after each click, so the intent taken is the one this button started.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Building the screen from that intent checks it does not finish itself during setup.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
			assertFalse(screens[i].getSimpleName(), screen.isFinishing());
		}
	}

	@Test
	public void declinedEulaClosesTheApp() throws Exception {
		AppRun.preparePhone();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent eula = shadowOf(main).getNextStartedActivity();
		EulaActivity eulaActivity = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
		eulaActivity.findViewById(R.id.btn_disagree).performClick();
		shadowOf(main).receiveResult(eula, shadowOf(eulaActivity).getResultCode(), null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void missingSdCardClosesTheApp() {
		// a real phone goes from a finish() in onCreate straight to onDestroy
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(main.isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MSG_005),
				ShadowToast.getTextOfLatestToast());
	}
}
