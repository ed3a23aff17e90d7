/*
 * Stand-in for the Google Mobile Ads SDK (not served from a registry): the callbacks
 * InterstitialAdsHandler overrides. No ad service is contacted.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
