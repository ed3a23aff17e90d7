/*
 * Small replacement for the AppRater library (not served from a registry): the Google Play
 * market page of the running app.
 */
package org.codechimp.apprater;

import android.content.Context;
import android.net.Uri;

public class GoogleMarket {

	public Uri getMarketURI(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}
}
