/*
 * Runs a Facebook sign-in page in a WebView and turns its final redirect into a saved account.
 * onCreate loads the address passed in the URL extra, and FacebookWebViewClient intercepts each
 * navigation. Addresses starting with http are loaded in place, while any other scheme is treated
 * as the redirect that carries the access token. The token is cut out of the raw URL and exchanged
 * through FacebookConnection for the account. That account is stored in preferences before the
 * activity finishes with RESULT_OK.
 */
package com.symerel.photomoviecreator_core.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.connection.FacebookConnection;
import com.symerel.photomoviecreator_core.exception.ConnectException;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * Activity for login to Facebook
 */
public class FaceBookLoginActivity extends BaseActivity {

    /** Debug log.*/
    private static final String TAG_LOG  = "FaceBookLoginActivity";

    /** Facebook account. */
    private Account mAccount;

    /** Facebook web view. */
    private WebView mWebView;

    /*
     * (non-Javadoc)
     * @see com.symerel.photomoviecreator_core.activity.BaseActivity#onCreate(android
     * .os.Bundle)
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_auth);

        mWebView = (WebView) findViewById(R.id.webauth);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new FacebookWebViewClient(this));

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a URL extra.
        String url = bundle.getString("URL");

        mWebView.loadUrl(url);
    }
    

	/* (non-Javadoc)
	 * @see com.symerel.photomoviecreator_core.activity.BaseActivity#releaseMemory()
	 */
	@Override
	void releaseMemory() {
		
	}
	
	
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
     * WebView client of FaceBookActivity.
     */
    private class FacebookWebViewClient extends WebViewClient {
        /** Activity .*/
        private Activity context;

        /**
         * Constructor.
         * @param context Activity
         */
        FacebookWebViewClient(final Activity context) {
            this.context = context;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A non-web scheme marks the redirect back from the sign-in flow.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                Uri uri = Uri.parse(url);
                mAccount = new Account();

                String token = uri.getQueryParameter("access_token");
                // The token is the text between "access_token=" and "&expires_in"; for a URL
                // ending "access_token=abc&expires_in=60" that gives abc. Without an "&expires_in"
                // marker the activity finishes without setting a result, so the caller gets
                // RESULT_CANCELED.
                int tokenStart = url.indexOf("access_token") + "access_token".length() + 1;
                int tokenStop = url.indexOf("&expires_in");
                if (tokenStart >= 0 && tokenStop >= 0) {
                    token = url.substring(tokenStart, tokenStop);
                } else {
                    context.finish();
                    return true;
                }

                FacebookConnection connection = new FacebookConnection();
                try {
                    // On a connection or unexpected failure a toast is shown and the activity
                    // stays open on the current page.
                    mAccount = connection.getCurrentAccount(token);
                    PreferenceUtils.saveFacebookAccount(getBaseContext(), mAccount);
                    context.setResult(RESULT_OK);
                    context.finish();
                } catch (ConnectException e) {
                    showToastMessage(R.string.MSGC_005);
                } catch (UnexpectedException e) {
                    showToastMessage(R.string.MSGC_002);
                }
            } else {
                view.loadUrl(url);
            }
            // Always returns true, so the WebView never handles a navigation by itself.
            return true;
        }

    }

}
