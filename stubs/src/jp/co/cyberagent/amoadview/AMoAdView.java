/*
 * Stand-in for the AMoAd SDK's jp.co.cyberagent.amoadview.AMoAdView (the ad SDK is not rebuilt):
 * a View that shows nothing, with only the members MainActivity calls.
 */
package jp.co.cyberagent.amoadview;

import android.content.Context;
import android.view.View;

public class AMoAdView extends View {

	public AMoAdView(Context context) {
		super(context);
	}

	public void setInterval(int interval) {
	}

	public void setSid(String sid) {
	}

	public void requestFreshAd() {
	}
}
