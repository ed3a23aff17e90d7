/*
 * A process-wide singleton over the settings preferences file that adds typed getters and putters
 * to the base class's long accessors. Every put commits synchronously, so the value is on disk
 * when the call returns.
 */
package com.dortavik.apkmanager.model;

import android.content.Context;

/**
 * The app's settings, kept in the preferences file named Constants.SETTINGS_KEY.
 */
public class SharedPreferenceManager extends com.oh.adds.admob.SharedPreferenceManager {

	/**
	 * This field is public so tests can reset it to null, and the next getInstance call then
	 * builds a fresh instance.
	 */
	public static SharedPreferenceManager instance;

	private SharedPreferenceManager(Context context) {
		super(Constants.SETTINGS_KEY, context);
	}

	public static SharedPreferenceManager getInstance(Context context) {
		if (instance == null) {
			// Only the application context is kept, so the singleton holds no activity.
			instance = new SharedPreferenceManager(context.getApplicationContext());
		}
		return instance;
	}

	public boolean getBoolean(String key) {
		return preferences.getBoolean(key, false);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
