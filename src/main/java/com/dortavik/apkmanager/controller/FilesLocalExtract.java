/*
 * Copies the APK files of the packages listed in the "a" extra into an Apps_Backup folder on
 * external storage, while running as a foreground service with a progress notification.
 * onHandleIntent calls checkFolder first, which sets BACKUP_LOC and allocates the mData buffer
 * that extractAPP needs. It then reposts the foreground notification after each package and posts
 * a separate finished notice when the count reaches the total. getTitle, getProgress and
 * getProgressInt build the notification text from totalFilesCount and finishedFilesCount, and
 * result toasts go through the Handler made in onCreate.
 */
package com.dortavik.apkmanager.controller;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dortavik.apkmanager.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FilesLocalExtract extends IntentService {
	/**
	 * Copy buffer size in bytes; extractAPP reads and writes through mData in chunks of at most
	 * this many.
	 */
	private static final int BUFFER= 256;
	private byte mData[];
	private File mDir;
	private String BACKUP_LOC;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationsBuilder;
	private int totalFilesCount;
	private int finishedFilesCount;
	/**
	 * The same id is reused, so each startForeground() call replaces the progress notification
	 * instead of adding one.
	 */
	protected int notificationID = 11234567;
	private Handler mHandler;
	
	public FilesLocalExtract() {
		super("FilesLocalExtract");
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notificationsBuilder = new NotificationCompat.Builder(this);
		mHandler=new Handler();
		super.onCreate();
	}

	/**
	 * Tapping either notification starts an ACTION_GET_CONTENT activity with the backup folder
	 * path as data and text/csv as type, so BACKUP_LOC must already be set by checkFolder.
	 */
	private PendingIntent getOnClickIntent(){
		
		Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
        Uri uri = Uri.parse(BACKUP_LOC);
        intent.setDataAndType(uri, "text/csv");	
        return PendingIntent.getActivity(FilesLocalExtract.this, 0,intent, 0);
	}
	private void startForeground() {

		notificationsBuilder
				.setContentTitle(getTitle())
				.setContentText(getProgress())
				.setSmallIcon(R.drawable.ic_launcher);

		notificationsBuilder.setContentText(getProgress());
		notificationsBuilder.setTicker(getText(R.string.apps_extraction_progress));
		// The progress bar's max is 100, so getProgressInt can be passed directly as a percentage.
		notificationsBuilder.setProgress(100, getProgressInt(), false);
		notificationsBuilder.setContentIntent(getOnClickIntent());
		this.startForeground(notificationID, notificationsBuilder.getNotification());
	}

	private void notifyExtractionFinished() {

		
		NotificationCompat.Builder notificationsBuilder = new NotificationCompat.Builder(this);

		notificationsBuilder.setContentTitle(getText(R.string.apps_extraction_finished))
				.setContentText(getProgress())
				.setSmallIcon(R.drawable.ic_launcher);
	
		notificationsBuilder.setTicker(getText(R.string.apps_extraction_finished));

		notificationsBuilder.setContentIntent(getOnClickIntent());	
	
			
		// Pass the Notification to the NotificationManager:
		notificationManager.notify((int) System.currentTimeMillis(),
				notificationsBuilder.build());

	}

	private CharSequence getTitle() {

		return getText(R.string.extracting) + " " + this.totalFilesCount + " "
				+ (this.totalFilesCount == 1 ? getText(R.string.file): getText(R.string.files));
	}

	private CharSequence getProgress() {

		return getProgressInt() + "% " + this.finishedFilesCount + " "
				+ getText(R.string.out_of) + " "
				+ this.totalFilesCount;
	}

	private int getProgressInt() {

		// Float division avoids integer truncation to 0: 3 of 8 gives 0.375, which shows as 37. An
		// empty list gives 0/0, which is NaN and casts to 0.
		float progress = ((float) this.finishedFilesCount / this.totalFilesCount);
		return (int) (progress * 100);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		checkFolder();
		Bundle extras = intent.getExtras();
		@SuppressWarnings("unchecked")
		ArrayList<String> newApps =(ArrayList<String>) extras.getSerializable("a");
	
		this.totalFilesCount=newApps.size();
		
		startForeground();
		for(String pkg:newApps){
			try {
				
				extractAPP(pkg);
					// Only packages whose lookup succeeds are counted. A NameNotFoundException
					// skips the increment, so finishedFilesCount then never reaches the total and
					// the finished notice is not posted. Copy errors inside extractAPP are caught
					// there, so such a package still counts.
					this.finishedFilesCount++;
				startForeground();
				if (this.finishedFilesCount == this.totalFilesCount) {
						notifyExtractionFinished();
					}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// The Handler was created in onCreate on the main thread, so the toasts run there rather
		// than on this worker thread. The same message is shown again one second later.
		mHandler.post(new DisplayToast(getString(R.string.packup_success)+BACKUP_LOC));
		mHandler.postDelayed(new DisplayToast(getString(R.string.packup_success)+BACKUP_LOC), 1000*1);
		
	}
	
	private class DisplayToast implements Runnable {
		String mText;

		public DisplayToast(String text) {
			mText = text;
		}

		public void run() {
			Toast.makeText(FilesLocalExtract.this, mText, Toast.LENGTH_LONG)
					.show();
		}
	}

	
	private void checkFolder() {

		BACKUP_LOC = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Apps_Backup/";
		mDir = new File(BACKUP_LOC);
		mData = new byte[BUFFER];
		// d and mDir name the same path; mkdir creates only the last level, Apps_Backup, under the
		// external storage root.
		File d = new File(BACKUP_LOC);
		if (!d.exists()) {
			d.mkdir();
			mDir.mkdir();
			return;
		}

		if (!mDir.exists()) {
			mDir.mkdir();
		}
	}
	
	private void extractAPP(String pkgName) throws PackageManager.NameNotFoundException {
		ApplicationInfo info = getPackageManager().getApplicationInfo(pkgName, 0);
		String appName = (String) info.loadLabel(getPackageManager());
		String source_dir = info.sourceDir;

		// The file is named after the app label, so an existing backup or another app with the
		// same label at that name is overwritten.
		String out_file = appName + ".apk";
		File file = new File(BACKUP_LOC);
		if (!file.exists()) {
			file.mkdir();
		}

		BufferedInputStream mBuffIn = null;
		BufferedOutputStream mBuffOut = null;

		try {
			File outFile = new File(file, out_file);
			// Rejects a label that resolves outside the backup folder, such as one containing
			// "../". The thrown FileNotFoundException is caught below, so that package is skipped
			// and no file is written.
			if (!outFile.getCanonicalPath().startsWith(
					file.getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(outFile.getPath());
			}
			mBuffIn = new BufferedInputStream(new FileInputStream(source_dir));
			mBuffOut = new BufferedOutputStream(new FileOutputStream(outFile));
			int len;
			// Copies in chunks of up to 256 bytes until read returns -1 at the end of the file.
			while ((len = mBuffIn.read(mData, 0, BUFFER)) != -1) {
				mBuffOut.write(mData, 0, len);
			}
			mBuffOut.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (mBuffIn != null) mBuffIn.close();
				if (mBuffOut != null) mBuffOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
