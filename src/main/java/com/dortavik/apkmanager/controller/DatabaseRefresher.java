/*
 * Keeps the apps content provider in step with package broadcasts. The package name comes from the
 * "pkg" extra: an added package is inserted, a replaced one is updated by package_name, and a
 * removed one is deleted. Row values are read from PackageManager: the label, the version name, a
 * system or third-party type, and the APK size. If any step throws, the SHOULD_REFRESH_APPS
 * preference is set to true.
 */
package com.dortavik.apkmanager.controller;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.model.Constants;
import com.dortavik.apkmanager.model.SharedPreferenceManager;

import java.io.File;

public class DatabaseRefresher extends IntentService{
	
	public DatabaseRefresher() {
		super("DatabaseRefresher");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
				
		Bundle extras = intent.getExtras();
		final String pkg = extras.getString("pkg");
		try { 
			// The app's own package is never written or deleted here. A null "pkg" extra throws at
			// this line and lands in the general catch below, which sets the refresh flag.
			if(!pkg.equalsIgnoreCase(getPackageName())){
			if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())||Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction())||Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
			{

				final PackageManager pm = getApplicationContext()
				    .getPackageManager();
				// Throws NameNotFoundException if the package is gone by the time this runs, for
				// example when it is removed right after its add broadcast.
				final PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
				final ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
				final  String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
				ContentValues contentValues=new ContentValues();
				contentValues.put("package_name", pkg);
				contentValues.put("display_name",applicationName);
				// Failures in this block are only printed, so the row is still written with
				// whatever columns were put before the failure.
				try {
					contentValues.put("version_name", packageInfo.versionName);
					contentValues.put("type",isSystemPackage(packageInfo)?Constants.SYSTEM_APP:Constants.THIRD_PARTY_APP);
					
					// File.length() returns 0 for a file that does not exist, so a missing APK is
					// stored with size 0.
					contentValues.put("apk_size", new File(ai.sourceDir).length());
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
					getContentResolver().insert(AppsContentProvider.CONTENT_URI,contentValues);
				else if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
					getContentResolver().update(AppsContentProvider.CONTENT_URI,contentValues,"package_name=?",new String[]{pkg});	
				
			}else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
				getContentResolver().delete(AppsContentProvider.CONTENT_URI,"package_name=?",new String[]{pkg});
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			SharedPreferenceManager.getInstance(DatabaseRefresher.this).putBoolean(Constants.SHOULD_REFRESH_APPS, true);
		} catch (Exception e) {
			e.printStackTrace();
			SharedPreferenceManager.getInstance(DatabaseRefresher.this).putBoolean(Constants.SHOULD_REFRESH_APPS, true);
		}

	}
	private boolean isSystemPackage(PackageInfo pkgInfo) {

		// Tests the FLAG_SYSTEM bit of the application flags; any nonzero result marks a system
		// app.
		return (pkgInfo.applicationInfo.flags& ApplicationInfo.FLAG_SYSTEM) != 0 ;

	}
	

}
