package com.symerel.photomoviecreator_core.share;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for a sign-in page in the app's WebView (a WebView loads nothing under Robolectric): asks
 * the server for the page the WebView was told to load and hands its redirect to the activity's
 * WebViewClient, as the WebView would. Also follows the app's intents between its screens.
 */
final class SignInPage {

	private SignInPage() {
	}

	/** Loads the page of the activity's WebView and hands its redirect to the WebViewClient. */
	static void signIn(Activity activity, int webViewId) throws Exception {
		WebView view = (WebView) activity.findViewById(webViewId);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String location = page.getHeaderField("Location");
		page.disconnect();
		redirect(activity, webViewId, location);
	}

	/** Hands the WebViewClient a URL the page redirects to. */
	static void redirect(Activity activity, int webViewId, String url) {
		WebView view = (WebView) activity.findViewById(webViewId);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Runs the main thread until the activity finishes (its work on other threads done), 20 s at most. */
	static void waitUntilFinished(Activity activity) throws InterruptedException {
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Starts the activity the screen started last, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity the screen started last, as Android would; the screen goes to the back. */
	static <T extends Activity> T next(ActivityController<?> from) throws Exception {
		from.pause();
		return next(from.get());
	}

	/** Back to the screen that started the finished activity: its result, then the screen resumes. */
	static void handBack(ActivityController<?> to, Activity from) {
		shadowOf(to.get()).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		to.resume();
	}
}
