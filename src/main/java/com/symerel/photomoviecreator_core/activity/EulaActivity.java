/*
 * Shows the license text for the device's locale from the app's assets in a WebView and records
 * the user's choice. onCreate picks the HTML file from the device's language and country and hides
 * the page and buttons. The progress callback reveals them once loading reaches
 * LOAD_WEB_FINISH_PERCENT. When the activity is launched with fromUISet01 the buttons stay hidden.
 * Otherwise Agree stores the current date and the agreed status in preferences and returns
 * RESULT_OK, while Disagree returns RESULT_CANCELED. Back steps through the WebView history before
 * leaving the screen.
 */
package com.symerel.photomoviecreator_core.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.PreferenceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * EulaActivity
 */
public class EulaActivity extends BaseActivity {

    /**
     * Stays invisible until the page reports full progress, so no choice can be made before the
     * text is shown.
     */
    private Button mBtAgree;

    private Button mBtDisAgree;

    /**
     * Text for displaying information on the top of the screen.
     */
    private TextView mNavibarText;

    /**
     * Progress bar of eula processing
     */
    private ProgressBar loadingProgressBar;

    /**
     * Layout of Progress bar
     */
    private View mPGlayout;

    /**
     * Web view to show Eula file
     */
    private WebView webView;

    /**
     * Progress value at which the page has finished loading.
     */
    private static final int LOAD_WEB_FINISH_PERCENT = 100;
    /*
     * (non-Javadoc)
     * @see com.symerel.photomoviecreator_core.activity.BaseActivity#onCreate(android
     * .os.Bundle)
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both window features are requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.setProgressBarVisibility(true);

        setContentView(R.layout.eula);

        mBtAgree = (Button) findViewById(R.id.btn_agree);
        mBtDisAgree = (Button) findViewById(R.id.btn_disagree);
        mNavibarText = (TextView) findViewById(R.id.navi_bar);
        webView = (WebView) findViewById(R.id.eula_wv1);
        loadingProgressBar = (ProgressBar) findViewById(R.id.pg_wv_loading);
        mPGlayout = findViewById(R.id.ly_ll_loading);

        webView.setVisibility(View.INVISIBLE);
        mBtAgree.setVisibility(View.INVISIBLE);
        mBtDisAgree.setVisibility(View.INVISIBLE);

        // When true, the buttons are hidden for good and the navigation bar shows string_162
        // instead.
        final boolean isFromUiSet01 = getIntent().getBooleanExtra("fromUISet01", false);

        String language = getResources().getConfiguration().locale.getLanguage();
        String country = getResources().getConfiguration().locale.getCountry();

        webView.getSettings().setJavaScriptEnabled(true);
        // Language is checked first, then country: ja, en_US, en_CA, fr_CA, any other fr, and de
        // each have their own file. Every other locale, such as en_GB or es_ES, falls through to
        // AppEula_en.html.
        if ("ja".equals(language)) {
            webView.loadUrl("file:///android_asset/Eula/AppEula_ja.html");
        } else if ("en".equals(language)
                && ("US".equals(country))) {
            webView.loadUrl("file:///android_asset/Eula/AppEula_en_US.html");
        } else if ("en".equals(language)
                && "CA".equals(country)) {
            webView.loadUrl("file:///android_asset/Eula/AppEula_ca.html");
        } else if ("fr".equals(language)) {
            if ("CA".equals(country)) {
                webView.loadUrl("file:///android_asset/Eula/AppEula_fr_CA.html");
            } else {
                webView.loadUrl("file:///android_asset/Eula/AppEula_fr.html");
            }
        } else if ("de".equals(language)) {
            webView.loadUrl("file:///android_asset/Eula/AppEula_de.html");
        } else
        // both of default and en is English
        {
            webView.loadUrl("file:///android_asset/Eula/AppEula_en.html");
        }
        // Keeps link clicks inside this WebView instead of handing them to another app.
        webView.setWebViewClient(new EulaWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingProgressBar.setProgress(newProgress);
                // Below the finish value the loading layout stays visible; reaching it swaps the
                // loader for the page.
                if (newProgress == LOAD_WEB_FINISH_PERCENT) {
                    if (isFromUiSet01) {
                        mBtAgree.setVisibility(View.GONE);
                        mBtDisAgree.setVisibility(View.GONE);
                        mNavibarText.setText(R.string.string_162);
                    } else {
                        mBtAgree.setVisibility(View.VISIBLE);
                        mBtDisAgree.setVisibility(View.VISIBLE);
                        int iBntAgreeWidth = mBtAgree.getWidth();
                        int iBntDisAgreeWidth = mBtDisAgree.getWidth();
                        int iBntAgreeHeight = mBtAgree.getHeight();
                        int iBntDisAgreeHeight = mBtDisAgree.getHeight();
                        // Both buttons take the larger width and the larger height so they match;
                        // for example, 120x48 and 150x40 both become 150x48.
                        int iWidth = Math.max(iBntAgreeWidth, iBntDisAgreeWidth);
                        int iHeight = Math.max(iBntAgreeHeight, iBntDisAgreeHeight);
                        CommonUtils.logError("EulaActivity", "max width = " +  iWidth + "; max height = " + iHeight);
                        mBtAgree.setWidth(iWidth);
                        mBtAgree.setHeight(iHeight);
                        mBtDisAgree.setWidth(iWidth);
                        mBtDisAgree.setHeight(iHeight);
                    }
                    webView.setVisibility(View.VISIBLE);
                    mPGlayout.setVisibility(View.GONE);
                } else {
                    mPGlayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mBtAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The agreement date is stored as a dot-separated year.month.day string, formatted
                // with the device's default locale.
                SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
                String sCurrentDate = df.format(new Date());
                // Date and agreed status are saved before the result is set, so they are already
                // stored when the caller receives RESULT_OK.
                PreferenceUtils.setInitDateSetting(EulaActivity.this, sCurrentDate);
                PreferenceUtils.saveStatusAgree(EulaActivity.this);
                // Set result is RESULT_OK.
                setResult(RESULT_OK);
                // Finish the current Activity.
                finish();
            }
        });


        mBtDisAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set result is RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                // Finish the current Activity.
                finish();
            }
        });

    }

    /**
     * Loads every requested URL in the same view and returns true, so the system does not open it
     * elsewhere.
     */
    private class EulaWebViewClient extends WebViewClient {
        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            view.loadUrl(url);
            return true;
        }
    }
    
    /* (non-Javadoc)
     * @see com.symerel.photomoviecreator_core.activity.BaseActivity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first walks the WebView history, for example after following a link in the license
        // text; only when there is no history does it fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see com.symerel.photomoviecreator_core.activity.BaseActivity#releaseMemory()
     */
    @Override
    void releaseMemory() {
        // Clears every view reference this activity holds.
        mBtAgree = null;
        mBtDisAgree = null;
        mNavibarText = null;
        loadingProgressBar = null;
        mPGlayout = null;
        webView = null;
    }
}
