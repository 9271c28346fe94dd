/*
 * Stand-in for the AdMob Ads SDK's com.google.ads.AdView (the ad SDK is not rebuilt):
 * a View that shows nothing, with only the members MainActivity calls.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
