// Stand-in for the ad service's full-screen ad: the ad service can't be had here. A loaded ad
// counts as shown when show() is called; nothing is displayed or fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private boolean loaded = false;
	private int shownCount = 0;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		loaded = adUnitId != null;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			shownCount++;
			loaded = false;
		}
	}

	public int getShownCount() {
		return shownCount;
	}
}
