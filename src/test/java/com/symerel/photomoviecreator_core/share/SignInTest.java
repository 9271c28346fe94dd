/*
 * Opens Settings from the home screen, signs in to Facebook or mixi through the login activity's
 * WebView, and signs out through the logout activity. After each step it checks the account
 * PreferenceUtils keeps and whether Settings shows the user's name. SignInPage.signIn fetches the
 * page the WebView last loaded without following redirects and hands its Location header to the
 * WebViewClient. SignInPage.redirect hands a chosen URL straight over, which is how the refused
 * sign-ins are fed their error redirects. Each login or logout activity is handed back to Settings
 * before the checks.
 */
package com.symerel.photomoviecreator_core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.symerel.photomoviecreator_core.AppRun;
import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.activity.FaceBookLoginActivity;
import com.symerel.photomoviecreator_core.activity.FacebookLogoutActivity;
import com.symerel.photomoviecreator_core.activity.MainActivity;
import com.symerel.photomoviecreator_core.activity.MixiLoginActivity;
import com.symerel.photomoviecreator_core.activity.MixiLogoutActivity;
import com.symerel.photomoviecreator_core.activity.SettingActivity;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Signing in to Facebook and mixi from Settings, and out again. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void facebookSignInKeepsTheAccountAndSignOutForgetsIt() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		settings.get().findViewById(R.id.ln_faceBookShare).performClick();
		FaceBookLoginActivity login = Screens.next(settings);
		SignInPage.signIn(login, R.id.webauth);
		// The Facebook login is already finishing once its client has seen the redirect, with no
		// waiting.
		assertTrue(login.isFinishing());
		Screens.handBack(settings, login);
		assertEquals("Photo Movie User", PreferenceUtils.getFacebookAccount(login).getUser());
		assertTrue(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));

		// With an account saved, the same row now opens the logout activity instead of the login.
		settings.get().findViewById(R.id.ln_faceBookShare).performClick();
		FacebookLogoutActivity logout = Screens.next(settings);
		assertTrue(AppRun.visibleTexts(logout).contains("Photo Movie User"));
		logout.findViewById(R.id.picasa_btn_logout).performClick();
		Screens.handBack(settings, logout);
		// Signing out must remove the saved account as a whole, so the getter returns null.
		assertNull(PreferenceUtils.getFacebookAccount(logout));
		assertFalse(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));
	}

	@Test
	public void mixiSignInKeepsTheAccountAndSignOutForgetsIt() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		settings.get().findViewById(R.id.ln_mixiShare).performClick();
		MixiLoginActivity login = Screens.next(settings);
		SignInPage.signIn(login, R.id.wv_mixi);
		// Unlike the Facebook login, the mixi login is waited on until it finishes.
		Screens.waitFor(login::isFinishing);
		Screens.handBack(settings, login);
		assertEquals("Photo Movie User", PreferenceUtils.getMixiAccount(login).getUser());
		assertTrue(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));

		settings.get().findViewById(R.id.ln_mixiShare).performClick();
		MixiLogoutActivity logout = Screens.next(settings);
		assertTrue(AppRun.visibleTexts(logout).contains("Photo Movie User"));
		logout.findViewById(R.id.mixi_btn_logout).performClick();
		Screens.handBack(settings, logout);
		assertNull(PreferenceUtils.getMixiAccount(logout));
		assertFalse(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));
	}

	@Test
	public void refusedSignInsKeepNoAccount() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		settings.get().findViewById(R.id.ln_faceBookShare).performClick();
		FaceBookLoginActivity facebook = Screens.next(settings);
		// No page is fetched: the WebViewClient gets the callback URL directly, carrying
		// error=access_denied as a refused sign-in would.
		SignInPage.redirect(facebook, R.id.webauth,
				"fbconnect://success?error_reason=user_denied&error=access_denied");
		assertTrue(facebook.isFinishing());
		Screens.handBack(settings, facebook);
		assertNull(PreferenceUtils.getFacebookAccount(facebook));

		settings.get().findViewById(R.id.ln_mixiShare).performClick();
		MixiLoginActivity mixi = Screens.next(settings);
		// mixi's refusal arrives on the app's login_success callback URL with only an error
		// parameter.
		SignInPage.redirect(mixi, R.id.wv_mixi,
				"http://www.photomovie.example/connect/login_success.html?error=access_denied");
		assertTrue(mixi.isFinishing());
		Screens.handBack(settings, mixi);
		assertNull(PreferenceUtils.getMixiAccount(mixi));
		// Neither refusal may leave the user's name shown in Settings.
		assertFalse(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));
	}

	/** Home screen, then Settings. */
	static ActivityController<SettingActivity> openSettings() throws Exception {
		// The phone is prepared before the app starts, and Settings is built from the intent that
		// the home's Settings button started.
		AppRun.preparePhone();
		MainActivity home = AppRun.startAndAgree().get();
		home.findViewById(R.id.main_setting).performClick();
		return Robolectric.buildActivity(SettingActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
	}
}
