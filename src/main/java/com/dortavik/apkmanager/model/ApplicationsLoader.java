/*
 * Rebuilds the apps table behind AppsContentProvider from the package manager's list of installed
 * packages. loadInBackground runs insert, which first deletes every row and then inserts one row
 * per kept package. A package is kept when it has a launch intent, or when the show-hidden
 * preference is on. The loader's result is always null, so the rows it writes through the
 * provider's URI are its only output.
 */
package com.dortavik.apkmanager.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.List;

public class ApplicationsLoader extends AsyncTaskLoader<Void> {

	public ApplicationsLoader(Context context) {
		super(context);
	}

	@Override
	public Void loadInBackground() {
		// Any exception from the scan is printed and swallowed, so a failure leaves whatever rows
		// were written before it.
		try {
			insert(getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void insert(Context context) {
		PackageManager pkgMgr = getContext().getPackageManager();
		List<PackageInfo> packages = pkgMgr.getInstalledPackages(0);

		// delete all entries
		context.getContentResolver().delete(AppsContentProvider.CONTENT_URI,
				null, null);

		boolean showHidden = SharedPreferenceManager.getInstance(getContext())
				.getBoolean(Constants.SHOW_HIDDEN_APPS);

		for (PackageInfo packageInfo : packages) {
			// A package without a launch intent counts as hidden and is skipped unless
			// SHOW_HIDDEN_APPS is true.
			if (showHidden
					|| pkgMgr.getLaunchIntentForPackage(packageInfo.packageName) != null) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(
						"package_name",
						packageInfo.packageName);
				contentValues.put(
						"display_name", ""
								+ packageInfo.applicationInfo.loadLabel(pkgMgr));
				contentValues.put(
						"version_name",
						packageInfo.versionName);
				contentValues.put("type",
						isSystemPackage(packageInfo) ? Constants.SYSTEM_APP
								: Constants.THIRD_PARTY_APP);

				// If this lookup fails, the row is still inserted, just without apk_size; the size
				// is the byte length of the APK file at sourceDir.
				try {
					ApplicationInfo setting = context.getPackageManager()
							.getApplicationInfo(packageInfo.packageName, 0);
					contentValues.put("apk_size",
							new File(setting.sourceDir).length());
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				context.getContentResolver().insert(
						AppsContentProvider.CONTENT_URI, contentValues);
			}
		}
	}

	private boolean isSystemPackage(PackageInfo pkgInfo) {
		// Tests only the FLAG_SYSTEM bit of the flags mask; any other set bits do not change the
		// answer.
		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
