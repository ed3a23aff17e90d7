/*
 * Stand-in for the Google Mobile Ads SDK (not served from a registry): no ad service is
 * contacted. loadAd marks the ad loaded at once; show() counts as the user closing it.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		if (adListener != null) {
			adListener.onAdClosed();
		}
	}
}
