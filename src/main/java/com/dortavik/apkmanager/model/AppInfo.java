/*
 * Holds one app's table values and, once load is called, its icon as a Bitmap taken from the
 * package manager. The getters return the stored values, and getAppIcon stays null until load
 * succeeds.
 */
package com.dortavik.apkmanager.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * One row of the apps table; the icon is loaded from the package manager on demand.
 */
public class AppInfo {

	private int id;
	private String packageName;
	private String appName;
	private long apkSize;
	private String versionName;
	private int type;
	private Bitmap appIcon;

	public AppInfo(int id, String packageName, String appName, long apkSize,
			String versionName, int type) {
		this.id = id;
		this.packageName = packageName;
		this.appName = appName;
		this.apkSize = apkSize;
		this.versionName = versionName;
		this.type = type;
	}

	/**
	 * Throws NameNotFoundException for a package that is not installed, and appIcon then keeps its
	 * earlier value.
	 */
	public void load(Context context) throws PackageManager.NameNotFoundException {
		Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
		if (icon instanceof BitmapDrawable) {
			appIcon = ((BitmapDrawable) icon).getBitmap();
		} else {
			// Drawables without an intrinsic size, such as ColorDrawable, report -1, so Math.max
			// turns that into a 1x1 bitmap because createBitmap rejects sizes below 1.
			int width = Math.max(1, icon.getIntrinsicWidth());
			int height = Math.max(1, icon.getIntrinsicHeight());
			appIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, width, height);
			icon.draw(new Canvas(appIcon));
		}
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}

	public long getApkSize() {
		return apkSize;
	}

	public String getVersionName() {
		return versionName;
	}

	public Bitmap getAppIcon() {
		return appIcon;
	}
}
