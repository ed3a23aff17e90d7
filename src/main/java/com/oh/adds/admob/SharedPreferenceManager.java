/*
 * Wraps one private-mode SharedPreferences file opened by name and reads longs with 0 as the
 * default for a missing key.
 */
package com.oh.adds.admob;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One preferences file, opened by name.
 */
public class SharedPreferenceManager {

	protected SharedPreferences preferences;

	public SharedPreferenceManager(String name, Context context) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0);
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	/**
	 * After this call, every accessor throws NullPointerException.
	 */
	public void nullAll() {
		preferences = null;
	}
}
