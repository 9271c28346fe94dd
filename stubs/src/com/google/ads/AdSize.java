/*
 * Stand-in for the AdMob Ads SDK's com.google.ads.AdSize: only the size MainActivity asks for.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
