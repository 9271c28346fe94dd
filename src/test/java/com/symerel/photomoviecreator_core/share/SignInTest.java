package com.symerel.photomoviecreator_core.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
		FaceBookLoginActivity login = SignInPage.next(settings);
		SignInPage.signIn(login, R.id.webauth);
		assertTrue(login.isFinishing());
		SignInPage.handBack(settings, login);
		assertEquals("Photo Movie User", PreferenceUtils.getFacebookAccount(login).getUser());
		assertTrue(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));

		settings.get().findViewById(R.id.ln_faceBookShare).performClick();
		FacebookLogoutActivity logout = SignInPage.next(settings);
		assertTrue(AppRun.visibleTexts(logout).contains("Photo Movie User"));
		logout.findViewById(R.id.picasa_btn_logout).performClick();
		SignInPage.handBack(settings, logout);
		assertNull(PreferenceUtils.getFacebookAccount(logout));
		assertFalse(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));
	}

	@Test
	public void mixiSignInKeepsTheAccountAndSignOutForgetsIt() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		settings.get().findViewById(R.id.ln_mixiShare).performClick();
		MixiLoginActivity login = SignInPage.next(settings);
		SignInPage.signIn(login, R.id.wv_mixi);
		SignInPage.waitUntilFinished(login);
		SignInPage.handBack(settings, login);
		assertEquals("Photo Movie User", PreferenceUtils.getMixiAccount(login).getUser());
		assertTrue(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));

		settings.get().findViewById(R.id.ln_mixiShare).performClick();
		MixiLogoutActivity logout = SignInPage.next(settings);
		assertTrue(AppRun.visibleTexts(logout).contains("Photo Movie User"));
		logout.findViewById(R.id.mixi_btn_logout).performClick();
		SignInPage.handBack(settings, logout);
		assertNull(PreferenceUtils.getMixiAccount(logout));
		assertFalse(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));
	}

	@Test
	public void refusedMixiSignInKeepsNoAccount() throws Exception {
		ActivityController<SettingActivity> settings = openSettings();
		settings.get().findViewById(R.id.ln_mixiShare).performClick();
		MixiLoginActivity login = SignInPage.next(settings);
		SignInPage.redirect(login, R.id.wv_mixi,
				"http://www.photomovie.example/connect/login_success.html?error=access_denied");
		assertTrue(login.isFinishing());
		SignInPage.handBack(settings, login);
		assertNull(PreferenceUtils.getMixiAccount(login));
		assertFalse(AppRun.visibleTexts(settings.get()).contains("Photo Movie User"));
	}

	/** Home screen, then Settings. */
	static ActivityController<SettingActivity> openSettings() throws Exception {
		AppRun.preparePhone();
		MainActivity home = AppRun.startAndAgree().get();
		home.findViewById(R.id.main_setting).performClick();
		return Robolectric.buildActivity(SettingActivity.class,
				org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup();
	}
}
