package com.symerel.photomoviecreator_core.share;

import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Stand-in for a sign-in page in the app's WebView (a WebView loads nothing under Robolectric): asks
 * the server for the page the WebView was told to load and hands its redirect to the activity's
 * WebViewClient, as the WebView would.
 */
final class SignInPage {

	private SignInPage() {
	}

	/** Loads the page of the activity's WebView and hands its redirect to the WebViewClient. */
	static void signIn(Activity activity, int webViewId) throws Exception {
		WebView view = (WebView) activity.findViewById(webViewId);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
		// Reads the first response's Location header. Following the redirect would skip the URL
		// the WebViewClient must see.
		page.setInstanceFollowRedirects(false);
		// Returns null when the server answers without a redirect. That null then goes to the
		// WebViewClient.
		String location = page.getHeaderField("Location");
		page.disconnect();
		redirect(activity, webViewId, location);
	}

	/** Hands the WebViewClient a URL the page redirects to. */
	static void redirect(Activity activity, int webViewId, String url) {
		WebView view = (WebView) activity.findViewById(webViewId);
		// The client's return value is ignored. Only its side effects on the activity count.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}
}
