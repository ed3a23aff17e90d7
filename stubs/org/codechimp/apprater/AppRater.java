/*
 * Small replacement for the AppRater library (not served from a registry): counts launches and,
 * once LAUNCHES_UNTIL_PROMPT are reached, asks the user to rate the app on its market page.
 */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final String PREFS = "apprater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dont_show_again";

	private static String appName;
	private static boolean lightTheme;
	private static GoogleMarket market = new GoogleMarket();

	public static void setAppName(String name) {
		appName = name;
	}

	public static void setLightTheme() {
		lightTheme = true;
	}

	public static void setMarket(GoogleMarket newMarket) {
		market = newMarket;
	}

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}
		int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(LAUNCH_COUNT, launches).commit();
		// Only the launch count decides when the prompt appears here, whereas the AppRater library
		// also waits a number of days after the first launch before prompting.
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context, lightTheme ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
				: AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle(appName)
				.setMessage("If you enjoy " + appName + ", please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								market.getMarketURI(context)));
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				})
				.show();
	}
}
