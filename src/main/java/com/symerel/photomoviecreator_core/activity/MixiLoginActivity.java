/*
 * Signs the user in to mixi through an embedded WebView and reports the outcome to the calling
 * activity. onCreate installs a client that watches every navigation and then opens the mixi
 * authorization page. When the redirect reaches the app's login-success page, the authorization
 * code is cut from the URL and passed to the application's shared service, whose listener saves
 * the returned account in preferences. The activity finishes with RESULT_OK only after that save,
 * and with RESULT_CANCELED on a denied or code-less redirect.
 */
package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.application.PhotoMovieApplication;
import com.symerel.photomoviecreator_core.models.Account;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.service.AsyncTaskListener;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

/**
 * Mixi Login Activity 
 */

public class MixiLoginActivity extends BaseActivity {

    private WebView mWebView;
    private static final String TAG_LOG ="MixiLoginActivity";

    @Override
    final protected void onCreate(Bundle savedInstanceState) {
        CommonUtils.logInfo(TAG_LOG, "[onCreate] starts...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mixiwebview);
        mWebView = (WebView) findViewById(R.id.wv_mixi);
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			    CommonUtils.logDebug(TAG_LOG, "Url is "+url);
				// The denial check must come first, because a denied redirect also starts with the
				// plain success-page prefix tested next.
				if (!TextUtils.isEmpty(url)
						&& url.startsWith("http://www.photomovie.example/connect/login_success.html?error=access_denied")) {
					MixiLoginActivity.this.setResult(RESULT_CANCELED);
		            finish();
				} else if (url.startsWith("http://www.photomovie.example/connect/login_success.html")) {
				    // The code is whatever follows the first "code=" up to any later one, so
				    // trailing parameters stay attached; e.g. "...?code=abc&x=1" gives "abc&x=1".
				    String[] splitUrl = url.split("code=");
				    if (splitUrl.length < 2) {
				        MixiLoginActivity.this.setResult(RESULT_CANCELED);
				        finish();
				        return true;
				    }
				    CommonUtils.logDebug(TAG_LOG, "Mixi token received");
					showProgressDialog(MixiLoginActivity.this, R.string.MSG_003);
					PhotoMovieApplication.mPiCsService.loginMixi(splitUrl[1],
							new AsyncTaskListener() {

                                @Override
                                public void onNotify(Result result) {
                                    cancelProgressDialog();
                                    // An error result only shows a toast and leaves the user on
                                    // the WebView, and a null result only closes the progress
                                    // dialog; in both cases no result is set.
                                    if (result != null) {
                                        if (result.getError() != null) {
                                            showToastMessage(result.getError().getMessage());
                                        } else {
                                            PreferenceUtils.saveMixiAccount(getBaseContext(),
                                                    (Account) result.getResult());
                                            MixiLoginActivity.this.setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                }

							});
				} else {
					// other URL, do nothing
					return false;
				}
				return true;
			}
		});
		// load URL to login to mixi
		mWebView.loadUrl("https://mixi.jp/connect_authorize.pl?client_id=YOUR_MIXI_CLIENT_ID&response_type=code&scope=r_photo%20w_photo%20r_profile&display=smartphone");
        CommonUtils.logInfo(TAG_LOG, "[onCreate] ends...");

	}

    @Override
    void releaseMemory() {
        
    }

}
