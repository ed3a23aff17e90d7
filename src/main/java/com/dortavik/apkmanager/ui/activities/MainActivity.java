/*
 * Hosts the app list screen. It applies the saved language before the views are built, shows
 * AppsFragment, starts the rating prompt and may load an interstitial. On each resume it makes
 * sure the apps table is filled, running ApplicationsLoader when settings asked for a refresh or
 * when the table is empty. Back on the root fragment shows a loaded interstitial, or finishes when
 * none is loaded; close, the listener method, finishes the activity.
 */
package com.dortavik.apkmanager.ui.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.oh.adds.admob.baners.AdsFragmentActivity;
import com.oh.adds.admob.interstial.InterestialAddsCloseListner;
import com.oh.adds.admob.interstial.InterstitialAddsHandler;
import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.ApplicationsLoader;
import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.model.Constants;
import com.dortavik.apkmanager.model.LanguageLoader;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.fragments.AppsFragment;

import org.codechimp.apprater.AppRater;
import org.codechimp.apprater.GoogleMarket;

public class MainActivity extends AdsFragmentActivity implements
		InterestialAddsCloseListner {

	private static final int NONE = 0;
	private static final int GOOGLE = 1;
	private static final int AMAZON = 2;
	private static final int SLIDE_ME = 3;
	private static final int MOBILE_1 = 4;
	private static final int SAMASUNG = 5;

	private int market;
	private boolean shouldShowInterstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Runs before super.onCreate and setContentView so the inflated layout and strings use the
		// chosen locale.
		LanguageLoader.loadLang(getApplicationContext());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// replaceFragment always adds to the back stack, so this first fragment makes the count 1,
		// which onBackPressed treats as the root. A recreated activity gets it back from its state.
		if (savedInstanceState == null) {
			replaceFragment(new AppsFragment());
		}
		market = GOOGLE;
		checkRating();
		getSupportActionBar().setElevation(0);

		// An interstitial is loaded only when checkInterestials returns true for this id, name and
		// interval.
		shouldShowInterstitial = InterstitialAddsHandler.getInstance()
				.checkInterestials(this, Constants.ADMOB_INTERSTITIAL_ID,
						"apk_extractor_interstitial", Constants.ONE_HOUR);
		if (shouldShowInterstitial) {
			InterstitialAddsHandler.getInstance().loadInterstitial();
		}

	}

	/**
	 * Only GOOGLE selects a market, so any other value other than NONE reaches app_launched
	 * without a market set; any exception from the rater is swallowed, so it cannot stop onCreate.
	 */
	private void checkRating() {
		try {
			if (market != NONE) {
				AppRater.setAppName(getString(R.string.app_name));

				AppRater.setLightTheme();
				switch (market) {
				case GOOGLE:
					AppRater.setMarket(new GoogleMarket());

					break;

				}
				AppRater.app_launched(this);

			}
		} catch (Exception e) {

		}
	}

	/**
	 * The fragment's class name serves as both its tag and its back stack name, so two fragments
	 * of the same class share one name.
	 */
	public void replaceFragment(Fragment targetFragment) {
		String backStateName = targetFragment.getClass().getName();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.replace(R.id.large_fragments_container, targetFragment,
				backStateName);
		ft.addToBackStack(backStateName);
		ft.commit();
	}

	@Override
	public void onResume() {
		// Runs before super.onResume, so the table check happens before the fragments resume.
		loadData();
		super.onResume();
	}

	private void loadData() {
		boolean shouldRefreshApps = SharedPreferenceManager.getInstance(
				getApplicationContext()).getBoolean(
				Constants.SHOULD_REFRESH_APPS);
		// The flag is cleared before reloading, so each refresh requested in settings triggers one
		// reload.
		if (shouldRefreshApps) {
			SharedPreferenceManager.getInstance(getApplicationContext())
					.putBoolean(Constants.SHOULD_REFRESH_APPS, false);
			new ApplicationsLoader(this).forceLoad();
		} else {
			Cursor countCursor = getContentResolver().query(
					AppsContentProvider.CONTENT_URI,
					new String[] { "package_name" }, null, null,
					null);

			// The count comes from getCount, so the result of moveToFirst does not matter; an
			// empty table gives 0.
			countCursor.moveToFirst();
			int count = countCursor.getCount();
			countCursor.close();
			if (count == 0) {
				// data needs to be inserted to the DB for the first time.
				Thread doLoad = new Thread(new Runnable() {
					public void run() {
						load(false);
						new ApplicationsLoader(MainActivity.this).forceLoad();
					}
				});
				doLoad.start();
			}
		}
	}

	/**
	 * Synchronized on the activity, so two overlapping calls to load run their scans one after the
	 * other.
	 */
	private synchronized void load(boolean showMessage) {
		new ApplicationsLoader(MainActivity.this).loadInBackground();

	}

	@Override
	public void onBackPressed() {
		// A count of 1 means only the first AppsFragment is on the stack; popping it would leave
		// the container empty.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			if (InterstitialAddsHandler.getInstance().isAddLoaded())
				InterstitialAddsHandler.getInstance().showInterstitial(this);
			else
				finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void close() {
		finish();
	}

}
