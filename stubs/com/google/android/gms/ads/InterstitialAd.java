/*
 * Stand-in for the mobile ads service's full-screen ad, which no package registry serves: an ad is
 * loaded once loadAd is called, and no longer once it was shown. It shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
	}
}
