/*
 * Shows the settings screen from R.xml.settings and copies two of its preferences into
 * SharedPreferenceManager. Changing the language stores the chosen list index as SELECTED_LANG,
 * sends CLOSE_ACTIVITY as a local broadcast, and relaunches the app's launch activity so
 * LanguageLoader can apply the new locale. Toggling show hidden apps stores SHOW_HIDDEN_APPS and
 * sets SHOULD_REFRESH_APPS, which MainActivity reads on its next resume to rebuild the apps table.
 * onPreferenceChange always returns false, so the framework never persists the new value itself.
 */
package com.dortavik.apkmanager.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.Constants;
import com.dortavik.apkmanager.model.SharedPreferenceManager;

public class SettingsActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, OnPreferenceChangeListener {

	private ListPreference languageListPreference;
	private CheckBoxPreference showHiddenAppsCheckBoxPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		languageListPreference = (ListPreference) findPreference("pref_app_language");
		languageListPreference.setOnPreferenceChangeListener(this);
		languageListPreference.setPersistent(true);

		int langToLoad = SharedPreferenceManager.getInstance(this).getInt(
				Constants.SELECTED_LANG, -1);

		// -1 means no choice is saved yet; it is shown as index 0, the system-language entry that
		// LanguageLoader treats as following the device.
		if (langToLoad == -1) {
			languageListPreference.setValueIndex(0);
		} else {
			languageListPreference.setValueIndex(langToLoad);
		}
		languageListPreference.setOnPreferenceChangeListener(this);

		showHiddenAppsCheckBoxPreference = (CheckBoxPreference) findPreference("showHiddenApps");

		// The checkbox state is read from SharedPreferenceManager, not from the screen's own
		// preference storage.
		showHiddenAppsCheckBoxPreference.setChecked(SharedPreferenceManager
				.getInstance(this).getBoolean(Constants.SHOW_HIDDEN_APPS));
		showHiddenAppsCheckBoxPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while the screen is resumed and removed in onPause; the handler itself
		// takes no action.
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == languageListPreference) {
			// newValue is the chosen entry's value string, and findIndexOfValue turns it into a
			// position: the third entry gives 2, which LanguageLoader maps to Arabic, and a value
			// with no matching entry gives -1.
			int optionIndex = ((ListPreference) preference)
					.findIndexOfValue(newValue.toString());
			SharedPreferenceManager.getInstance(this).putInt(
					Constants.SELECTED_LANG, optionIndex);
			LocalBroadcastManager
					.getInstance(getApplicationContext())
					.sendBroadcast(new Intent(Constants.CLOSE_ACTIVITY));
			// This activity finishes first; the launch intent with CLEAR_TOP then brings the
			// launch activity up fresh, so its onCreate rereads SELECTED_LANG.
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.finish();
			startActivity(i);
		} else if (preference == showHiddenAppsCheckBoxPreference) {
			SharedPreferenceManager.getInstance(this).putBoolean(
					Constants.SHOW_HIDDEN_APPS, (Boolean) newValue);
			// The checkbox is set by hand because returning false below stops the framework from
			// updating it.
			showHiddenAppsCheckBoxPreference.setChecked((Boolean) newValue);
			SharedPreferenceManager.getInstance(getApplicationContext())
					.putBoolean(Constants.SHOULD_REFRESH_APPS, true);
		}

		return false;
	}
}
