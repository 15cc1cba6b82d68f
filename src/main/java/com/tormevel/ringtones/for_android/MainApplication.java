package com.tormevel.ringtones.for_android;

import android.app.Application;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Sets the URL patterns at start and holds the interstitial ad.
 */
public class MainApplication extends Application {
	private static MainApplication instance;
	private InterstitialAd mInterstitialAd;

	public static MainApplication get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Utils.initPrivateKey(null);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(Utils.INTERSTITIAL_AD_UNIT_ID);
		mInterstitialAd.loadAd(buildAdRequest());
	}

	public static AdRequest buildAdRequest() {
		return new AdRequest.Builder().build();
	}

	/**
	 * Shows the interstitial when one is loaded, then asks for the next.
	 */
	public void showMInterstitialAd() {
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
		mInterstitialAd.loadAd(buildAdRequest());
	}

	public InterstitialAd getInterstitialAd() {
		return mInterstitialAd;
	}
}
