/*
 * Gives one shared SQLiteDatabase, kept as apps.sqlite in the app's files directory and seeded
 * from an asset of the same name. The constructor tries to open that file and copies the asset
 * over only when opening fails, so an existing file is kept. getDatabase opens the file lazily and
 * caches the handle. closeDatabase closes it and drops the singleton, so the next getInstance
 * builds a fresh helper and reopens the file. onCreate and onUpgrade are empty, so the schema
 * comes from the asset.
 */
package com.dortavik.apkmanager.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBFromAssetsOpenHelper extends SQLiteOpenHelper {
	private SQLiteDatabase database;
	private static String dbName = "apps.sqlite";
	private String dbFullPath;
	private Context context;
	public static DBFromAssetsOpenHelper instance;

	
	   /**
	    * Synchronized, since the list's loader and the main thread ask for it at the same start. The
	    * first caller's context is kept until closeDatabase.
	    */
	   public static synchronized DBFromAssetsOpenHelper getInstance(Context context) {
	        if (instance == null) {
	            instance = new DBFromAssetsOpenHelper(context);
	        }
	        return instance;
	    }
	
	DBFromAssetsOpenHelper(Context context) {
	
		super(context, dbName, null, 1);
	    dbFullPath = context.getFilesDir().getAbsolutePath() + "/" + dbName;
		this.context = context;
		// A successful check also caches the open handle in database; after a copy, database is
		// still null and the next getDatabase call opens the new file.
		if (!checkDB()) {
			copyDB();
		}
	}

	private boolean checkDB() {
		return getDatabase() != null;
	}

	private void copyDB() {
		InputStream is = null;
		FileOutputStream fos = null;
		try {

			is = context.getAssets().open(dbName);
			fos = new FileOutputStream(dbFullPath);

			// Copies in 1 KB chunks; read returns -1 at the end of the stream, which ends the
			// loop.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0) {

				fos.write(buffer, 0, len);

			}

			fos.flush();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public SQLiteDatabase getDatabase() {
		if (database == null) {
			try {
				// A failure to open is swallowed and leaves database null, which checkDB reads as
				// a missing file; a later call tries again.
				database = SQLiteDatabase.openDatabase(dbFullPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
			}
		}

		return database;
	}

	
	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}
	
	public static void closeDatabase(){
		try{
			// If instance or its database is null, the exception is swallowed and instance is
			// still cleared below.
			instance.database.close();
			instance.database = null;
			instance.context = null;
		}catch(Exception e){
			
		}
		
		instance = null;
	}
}
