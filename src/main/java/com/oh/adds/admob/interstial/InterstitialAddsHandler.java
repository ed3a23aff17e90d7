/*
 * Rate-limits and shows AdMob interstitial ads through one shared instance. checkInterestials must
 * run first: it keeps the context weakly, stores the ad unit id and a SharedPreferenceManager for
 * the given key, and compares a stored timestamp with the allowed period. loadInterstitial then
 * builds a fresh InterstitialAd with a listener and requests an ad. showInterstitial shows the ad
 * only once it has loaded and records the time. nullAll drops the held objects and the shared
 * instance.
 */
package com.oh.adds.admob.interstial;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.oh.adds.admob.SharedPreferenceManager;

import java.lang.ref.WeakReference;

public class InterstitialAddsHandler {

	// Google admob

	private SharedPreferenceManager sharedPreferenceManager;
	private String addUnitID;
	private static final String LOG_TAG = "InterstitialAddsHandler";

	private WeakReference<Context> context;
	private InterstitialAd interstitialAd;
	public static InterstitialAddsHandler instance;
	private InterstitialAd mInterstitialAd;
	private boolean sholdShowAdd = false;
	private InterestialAddsCloseListner closeListner;

	private InterstitialAddsHandler() {

	}

	public static InterstitialAddsHandler getInstance() {
		if (instance == null) {
			instance = new InterstitialAddsHandler();
		}

		return instance;
	}

	public boolean checkInterestials(Context context, String addUnitID,
			String settingKey, long period_between_adds) {

		boolean check=false;
		// Below API 9 nothing is stored and false is returned, so later calls find context,
		// addUnitID and sharedPreferenceManager unset.
		if (android.os.Build.VERSION.SDK_INT > 8) {


			this.context = new WeakReference<Context>(context);
			this.addUnitID = addUnitID;
			sharedPreferenceManager = new SharedPreferenceManager(settingKey,
					context);

			long last_successfull_loaded_add = sharedPreferenceManager.getLong("com.adds.interrestialslast_successfull_loaded_add");

			// On the first call the stored value is 0. The current time is saved, but the check
			// below still compares against the 0 already read, so the first call returns true.
			if (last_successfull_loaded_add == 0) {

				sharedPreferenceManager.putLong(
						"com.adds.interrestialslast_successfull_loaded_add",
						System.currentTimeMillis());

			}

			// Example: with a period of 60000 and a stored time 30000 ms ago, the result is false;
			// a stored time 60000 ms or more ago gives true.
			if (System.currentTimeMillis()
					- last_successfull_loaded_add >= period_between_adds) {

				sholdShowAdd = true;
			} else {

				sholdShowAdd = false;
			}
		check=sholdShowAdd;
		}
		return check;

	}

	public void init() {

		// Each call makes a new ad object, so loadInterstitial discards any ad already loaded.
		interstitialAd = new InterstitialAd(context.get());

		interstitialAd.setAdUnitId(addUnitID);

		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {

				Log.d(LOG_TAG, "onAdLoaded");

			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				String message = String.format(
						"onAdFailedToLoad (%s)",
						getErrorReason(errorCode));
				Log.d(LOG_TAG, message);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();

				// Runs the listener passed to the latest successful showInterstitial.
				if (closeListner != null) {
					closeListner.close();
				}

			}

		});

	}

	public void loadInterstitial() {

		init();

		AdRequest adRequest = new AdRequest.Builder().build();

		interstitialAd.loadAd(adRequest);

	}

	public void showInterstitial(InterestialAddsCloseListner closeListner) {

		if (interstitialAd != null && interstitialAd.isLoaded()) {
			this.closeListner = closeListner;
			interstitialAd.show();
			// The timestamp is taken when an ad is shown, not when it loads, and it is what
			// checkInterestials compares against next time.
			sharedPreferenceManager.putLong(
					"com.adds.interrestialslast_successfull_loaded_add",
					System.currentTimeMillis());
		} else {
			Log.d(LOG_TAG, "Interstitial ad was not ready to be shown.");
		}
	}

	public boolean isAddLoaded() {

		return interstitialAd != null && interstitialAd.isLoaded();
	}

	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		// Codes not listed return an empty string.
		return errorReason;
	}

	public boolean isSholdShowAdd() {
		return sholdShowAdd;
	}

	public void setSholdShowAdd(boolean sholdShowAdd) {
		this.sholdShowAdd = sholdShowAdd;
	}

	public void nullAll() {

		try {
			interstitialAd = null;
			// If checkInterestials never ran, context is null and this line throws. The exception
			// is swallowed, and the fields below, including instance, keep their values.
			context.clear();
			context = null;
			sharedPreferenceManager.nullAll();
			sharedPreferenceManager = null;
			instance = null;
			closeListner = null;
		} catch (Exception e) {

		}
	}
}
