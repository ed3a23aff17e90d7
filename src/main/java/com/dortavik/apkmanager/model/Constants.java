/*
 * Holds shared keys and values as interface constants, so each is implicitly static and final and
 * is read as Constants.X. The string keys name SharedPreferences entries and a local broadcast
 * action. The int values are written into preferences or the apps table, so renumbering them
 * changes how stored values are read.
 */
package com.dortavik.apkmanager.model;

public interface Constants {

	public static final String PKG_NAME = "com.dortavik.apkmanager.model";
	public static final long MB = 1024 * 1024;
	public static final long KB = 1024;
	/**
	 * GB is MB times KB, 1024 * 1024 * 1024 = 1,073,741,824; all three are long, so sizes
	 * multiplied by them stay in long arithmetic.
	 */
	public static final long GB = MB * KB;

	public static final long ONE_HOUR = 1000;

	public static final String ENGLISH_CODE = "en";
	public static final String SPAIN_CODE = "es";
	public static final String ARABIC_CODE = "ar";

	/**
	 * Keys are PKG_NAME with the suffix appended and no separator, e.g.
	 * "com.dortavik.apkmanager.modelCLOSE_ACTIVITY".
	 */
	public static final String CLOSE_ACTIVITY = PKG_NAME + "CLOSE_ACTIVITY";
	public static final String NO_ANIMATION = PKG_NAME + "NO_ANIMATION";

	public static final String FRAGMENT_TYPE = PKG_NAME + "FRAGMENT_TYPE";
	public static final String SELECTED_LANG = PKG_NAME + "SELECTED_LANG";
	public static final String SYSTEM_LANG = PKG_NAME + "SYSTEM_LANG";

	public static final String SHOW_HIDDEN_APPS = PKG_NAME
			+ "SHOW_HIDDEN_APPS";
	public static final String SHOULD_REFRESH_APPS = PKG_NAME
			+ "SHOULD_REFRESH_APPS";
	
	 public static final String LOADING_DONE = PKG_NAME + "LOADING_DONE";

	/**
	 * Positions in the settings language list, where 0 means follow the system language;
	 * LanguageLoader maps each index to a language code.
	 */
	public static final int ENGLISH_LANG_INDEX = 1;
	public static final int ARABIC_LANG_INDEX = 2;
	public static final int SPAIN_LANG_INDEX = 3;

	/**
	 * Written to the apps table's type column by ApplicationsLoader.
	 */
	public static final int SYSTEM_APP = 1;
	public static final int THIRD_PARTY_APP = 2;

	final static public String ACCESS_KEY_NAME = PKG_NAME + "ACCESS_KEY_NAME";
	final static public String ACCESS_SECRET_NAME = PKG_NAME
			+ "ACCESS_SECRET_NAME";

	public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String SETTINGS_KEY = PKG_NAME + "SETTINGS";

}
