/*
 * Exposes one SQLite table through a ContentProvider. Every call ignores the path of the Uri it is
 * given and runs against the apps table of the database returned by the helper singleton. Each
 * write notifies CONTENT_URI, and each query cursor is registered on that same Uri, so any write
 * tells open cursors watching it to reload.
 */
package com.dortavik.apkmanager.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the apps table of DBFromAssetsOpenHelper. Every change notifies CONTENT_URI, which the
 * cursors it returns watch.
 */
public class AppsContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.dortavik.apkmanager.apps";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/apps");
	private static final String TABLE = "apps";

	@Override
	public boolean onCreate() {
		return true;
	}

	private SQLiteDatabase getDatabase() {
		return DBFromAssetsOpenHelper.getInstance(getContext()).getDatabase();
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = getDatabase().query(TABLE, projection, selection,
				selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, so the returned Uri then ends in /-1, and
		// the change is notified either way.
		long id = getDatabase().insert(TABLE, null, values);
		notifyChange();
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// The change is notified even when no row matched and count is 0.
		int count = getDatabase().update(TABLE, values, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = getDatabase().delete(TABLE, selection, selectionArgs);
		notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
