/*
 * Robolectric tests for the action-mode jobs (local backup, share, uninstall and app details) and
 * for the adapter's size and header text. Most tests install two launchable packages, start
 * MainActivity, wait for its rows and tap rows to select them. They then pick an action-mode item
 * and check the intent, service run, files, notifications or toasts that follow. FilesLocalExtract
 * is run directly as an intent service, so its copying happens on the test thread.
 */
package com.dortavik.apkmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dortavik.apkmanager.controller.FilesLocalExtract;
import com.dortavik.apkmanager.ui.activities.MainActivity;
import com.dortavik.apkmanager.ui.views.AppsListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 5 to 8, started from the action mode, and the rules they rest on. */
public class ActionsTest extends AppTestBase {

    private File sysApk;
    private File userApk;

    /**
     * Alpha Sys is a system app of 3000 bytes and Beta User a third-party app of 5000 bytes; rows
     * are tapped in the order given, so the selection is built in that order.
     */
    private MainActivity startAndSelect(String... names) throws Exception {
        sysApk = install("com.example.sys", "Alpha Sys", "1.0", true, true, 3000);
        userApk = install("com.example.user", "Beta User", "2.5", false, true, 5000);
        MainActivity activity = startMain(null).get();
        waitForRows(activity, "Alpha Sys", "Beta User");
        for (String name : names) {
            tapRow(activity, name);
        }
        return activity;
    }

    /**
     * Picking an item must also end the action mode, so the fragment's action-mode field reads
     * null afterwards.
     */
    private void choose(MainActivity activity, int item) throws Exception {
        actionMode(activity).getMenu().performIdentifierAction(item, 0);
        assertNull(actionMode(activity));
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private FilesLocalExtract extract(Intent intent) {
        // create and handleIntent run onHandleIntent on the test thread, so the copy has finished
        // when this returns.
        return Robolectric.buildIntentService(FilesLocalExtract.class, intent).create().handleIntent().get();
    }

    private FilesLocalExtract extract(String... packages) {
        return extract(new Intent(app, FilesLocalExtract.class)
                .putExtra("a", new ArrayList<String>(Arrays.asList(packages))));
    }

    @Test
    public void extractCopiesEachSelectedApkToTheBackupFolder() throws Exception {
        MainActivity activity = startAndSelect("Alpha Sys", "Beta User");
        choose(activity, R.id.action_local_backup);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FilesLocalExtract.class.getName(), started.getComponent().getClassName());

        FilesLocalExtract service = extract(started);
        File backup = new File(Environment.getExternalStorageDirectory(), "Apps_Backup");
        // Each copy is named after the app label plus .apk and must match the installed file byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(sysApk.toPath()),
                Files.readAllBytes(new File(backup, "Alpha Sys.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(userApk.toPath()),
                Files.readAllBytes(new File(backup, "Beta User.apk").toPath()));
        assertEquals("Extracting 2 files / 100% 2 out of 2",
                title(shadowOf(service).getLastForegroundNotification()));
        List<String> posted = new ArrayList<String>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            posted.add(title(notification));
        }
        assertTrue(posted.toString(), posted.contains("Apps extraction finished / 100% 2 out of 2"));
        // Two seconds of main-looper time let queued toasts show; two toasts appear, and the last
        // names the backup folder with a trailing slash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Backup saved in " + backup.getAbsolutePath() + "/", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheSelectedApkFiles() throws Exception {
        MainActivity activity = startAndSelect("Alpha Sys", "Beta User");
        choose(activity, R.id.action_Sahre);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND_MULTIPLE intent whose streams are the file Uris of both APKs,
        // Alpha's first.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(Uri.fromFile(sysApk), Uri.fromFile(userApk)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void uninstallAsksOnceForEachSelectedPackage() throws Exception {
        MainActivity activity = startAndSelect("Beta User", "Alpha Sys");
        choose(activity, R.id.action_uninstall);
        // Because started activities come back newest first, finding the sys package first means
        // its delete intent was started last, as its row was tapped last. The null check after the
        // loop shows there is exactly one intent per package.
        for (String pkg : new String[] {"com.example.sys", "com.example.user"}) {
            Intent delete = shadowOf(app).getNextStartedActivity(); // the latest first
            assertEquals(Intent.ACTION_DELETE, delete.getAction());
            assertEquals("package:" + pkg, delete.getDataString());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appInfoOpensTheDetailsOfTheSelectedPackage() throws Exception {
        MainActivity activity = startAndSelect("Beta User");
        choose(activity, R.id.action_app_info);
        Intent details = shadowOf(app).getNextStartedActivity();
        // With a single row selected, the action opens the system's app details screen for that
        // package.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.user", details.getDataString());
    }

    @Test
    public void extractSkipsMissingPackagesAndCountsFiles() throws Exception {
        install("com.example.user", "Beta User", "2.5", false, true, 10);
        FilesLocalExtract one = extract("com.example.user");
        assertEquals("Extracting 1 file / 100% 1 out of 1",
                title(shadowOf(one).getLastForegroundNotification()));

        // The missing package still counts toward the total of 2 but is not copied, so progress
        // stops at 1 of 2, which is 50%.
        FilesLocalExtract two = extract("com.example.gone", "com.example.user");
        assertEquals("Extracting 2 files / 50% 1 out of 2",
                title(shadowOf(two).getLastForegroundNotification()));
        // Both runs copy to Beta User.apk under the same name, so the folder holds that single
        // file.
        assertEquals("[Beta User.apk]", Arrays.toString(
                new File(Environment.getExternalStorageDirectory(), "Apps_Backup").list()));
    }

    @Test
    public void adapterShowsSizeUnitsHeadersAndSections() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "package_name", "display_name",
                "apk_size", "version_name", "type"});
        // The sizes sit at unit edges: 0 and 1023 bytes both show 1 KB, 1048575 falls just under 1
        // MB and shows 1,024 KB, 1048576 shows 1 MB, and 1610612736 shows 1.5 GB.
        long[] sizes = {0, 1023, 1536, 1048575, 1048576, 1610612736L};
        for (int i = 0; i < sizes.length; i++) {
            // Only the first row has type 1, which the adapter heads System with header id 0; type
            // 2 rows are headed Third party with id 1.
            cursor.addRow(new Object[] {i, "p" + i, "n" + i, sizes[i], "v", i == 0 ? 1 : 2});
        }
        AppsListAdapter adapter = new AppsListAdapter(app, cursor, null);
        FrameLayout parent = new FrameLayout(app);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < sizes.length; i++) {
            View row = adapter.getView(i, null, parent);
            View header = adapter.getHeaderView(i, null, parent);
            shown.add(((TextView) row.findViewById(R.id.app_size_tv)).getText() + " "
                    + ((TextView) header.findViewById(R.id.textView1)).getText() + " "
                    + adapter.getHeaderId(i));
        }
        // The expected text uses a comma for thousands and a point for decimals, as in the locale
        // the run starts in, which AppTestBase restores after each test.
        assertEquals(Arrays.asList("Size: 1 KB System 0", "Size: 1 KB Third party 1",
                "Size: 1.5 KB Third party 1", "Size: 1,024 KB Third party 1",
                "Size: 1 MB Third party 1", "Size: 1.5 GB Third party 1"), shown);
        // Lookups are also checked with out-of-range input: sections 5 and -1 and position 9 still
        // map to values rather than failing.
        assertEquals(Arrays.asList(2, 1, 0, 1), Arrays.asList(adapter.getPositionForSection(5),
                adapter.getPositionForSection(-1), adapter.getSectionForPosition(1),
                adapter.getSectionForPosition(9)));
    }
}
