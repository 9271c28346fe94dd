/*
 * Shows the about screen with no title bar and a version label read from the app's own package
 * info. Tapping the about-app text opens one of two product web pages in a browser, chosen by the
 * device locale's language. The link is hidden when the app runs under one fixed package name.
 */
package com.symerel.photomoviecreator_core.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.symerel.photomoviecreator_core.R;

public class AboutBoxActivity extends BaseActivity {
    private TextView mTvAgreement;
    private TextView   mTvAboutApp;
    private TextView tvVersionName;

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_box);

        mTvAgreement = (TextView) findViewById(R.id.tv_agreement);
        mTvAboutApp = (TextView) findViewById(R.id.tv_aboutApp);
        tvVersionName = (TextView)findViewById(R.id.tv_versionName);
		// The version comes from this app's own installed package info; if that lookup fails, only
		// a toast is shown and the label keeps the text set in the layout.
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersionName.setText(getResources().getText(R.string.string_253) + ": " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
            showToastMessage(R.string.MSGC_002);
		}

        mTvAboutApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	String language = getResources().getConfiguration().locale.getLanguage();
                // The exact language code is compared, so "ja" from ja_JP opens the first page;
                // en_US, any other language, or a null language opens the second.
                if (TextUtils.equals("ja", language)) {
                	Intent browserIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://www.vendor.example/products/app/"));
                    startActivity(browserIntent);
                } else {
                	Intent browserIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://www.vendor.example/products/e/app/index.html"));
                    startActivity(browserIntent);
                }
            }
        });

        // This runs after the listener is attached; setting the view to GONE removes it from the
        // layout, so the listener can no longer be tapped.
        hideLinkForAu();
    }

    @Override
    void releaseMemory() {
        // memory related to AboutBoxActivity not found to be released.
    }

    private void hideLinkForAu() {
        // Only an exact match on this package name hides the link; every other package keeps it
        // visible.
        boolean isAu = TextUtils.equals("com.symerel.photomoviecreator_mkau", getPackageName());
        if (isAu) {
            findViewById(R.id.tv_aboutApp).setVisibility(View.GONE);
        }
    }
}
