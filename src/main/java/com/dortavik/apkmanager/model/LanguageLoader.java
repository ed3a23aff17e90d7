/*
 * Applies the language stored as SELECTED_LANG to the default Locale and to the context's
 * resources. Index -1 means nothing has been chosen yet: the device language is saved as
 * SYSTEM_LANG and no locale is changed. Index 0 restores that saved code, falling back to English,
 * and indexes 1 to 3 map to fixed codes from Constants.
 */
package com.dortavik.apkmanager.model;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LanguageLoader {

	/**
	 * Reads from SharedPreferences and loads the app's language
	 */
	public static void loadLang(Context context) {

		// reading the option position from preferences
		int langToLoad = SharedPreferenceManager.getInstance(context).getInt(
				Constants.SELECTED_LANG, -1);

		// update systemLang
		if (langToLoad == -1) {
			final String lang = Locale.getDefault().getLanguage();
			SharedPreferenceManager.getInstance(context).putString(
					Constants.SYSTEM_LANG, lang);
		}

		String lang = null;
		if (langToLoad != -1) {

			switch (langToLoad) {

			case 0:
				lang = SharedPreferenceManager.getInstance(context).getString(
						Constants.SYSTEM_LANG, Constants.ENGLISH_CODE);
				break;
			case Constants.ENGLISH_LANG_INDEX:
				lang = Constants.ENGLISH_CODE;
				break;

			case Constants.ARABIC_LANG_INDEX:
				lang = Constants.ARABIC_CODE;
				break;

			case Constants.SPAIN_LANG_INDEX:
				lang = Constants.SPAIN_CODE;
				break;

			}

			// An index outside 0 to 3 leaves lang null, and new Locale(null) throws; the empty
			// catch swallows that, so the locale stays as it was.
			try {
				final Locale appLoc = new Locale(lang);
				Locale.setDefault(appLoc);
				final Configuration appConfig = new Configuration();
				appConfig.locale = appLoc;
				context.getResources().updateConfiguration(appConfig,
						context.getResources().getDisplayMetrics());
			} catch (Exception e) {

			}
		}

	}

}
