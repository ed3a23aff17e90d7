/*
 * Shared Robolectric setup for the app's tests. install registers a package whose sourceDir points
 * at a real file of a chosen size, startMain runs MainActivity through setup, and the other
 * helpers read the list the activity shows. Loaders and services run on real threads, so waitFor
 * and busy poll the main looper and those threads until results settle. After each test,
 * resetSingletons waits for that work to end, closes the database and clears the singletons so the
 * next test starts fresh.
 */
package com.dortavik.apkmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import com.dortavik.apkmanager.model.DBFromAssetsOpenHelper;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.activities.MainActivity;
import com.dortavik.apkmanager.ui.fragments.AppsFragment;
import com.oh.adds.admob.interstial.InterstitialAddsHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** Installs packages with real APK files, starts MainActivity and reads the rows its list shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The locale is captured once when the class loads, so a test that changes the default locale
     * does not leak it into later tests.
     */
    private static final Locale START_LOCALE = Locale.getDefault();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();

    /** Installs a package whose APK file holds size bytes; launchable ones get a launcher activity. */
    protected File install(String pkg, String label, String version, boolean system,
            boolean launchable, int size) throws IOException {
        File apk = folder.newFile(pkg + ".apk");
        // The byte pattern depends on the length of the package name, so packages of the same size
        // still get different files; for example, byte 0 is 15 for com.example.sys and 16 for
        // com.example.user.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + pkg.length());
        }
        FileOutputStream out = new FileOutputStream(apk);
        out.write(bytes);
        out.close();

        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A ColorDrawable has no intrinsic size, so AppInfo.load draws it into a 1x1 bitmap.
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        if (launchable) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = pkg;
            launcher.activityInfo.name = pkg + ".Main";
            // Only packages with a launcher activity are listed, so a package installed with
            // launchable set to false is left out of the list.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
        }
        return apk;
    }

    protected ActivityController<MainActivity> startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds; the loaders run on their own threads. */
    protected <T> T waitFor(Callable<T> condition) throws Exception {
        // Each round advances main-looper time by 20 ms, then sleeps 20 ms of real time so
        // background threads can progress; the limit is 10 seconds of real time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T result = condition.call();
            // Any non-null result other than Boolean.FALSE ends the wait, so the same method
            // serves both boolean checks and value lookups.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    protected static StickyListHeadersListView list(MainActivity activity) {
        return (StickyListHeadersListView) activity.findViewById(R.id.apps_list);
    }

    /** Each row the list shows as "header | name | size | version". */
    protected static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<String>();
        StickyListHeadersListView list = list(activity);
        // If there is no list or adapter yet, the result is an empty list rather than an error.
        StickyListHeadersAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Fresh views are built for each position with no recycled view, so rows off screen
            // are read too.
            View row = adapter.getView(i, null, list);
            rows.add(text(adapter.getHeaderView(i, null, list), R.id.textView1) + " | "
                    + text(row, R.id.app_name_tv) + " | " + text(row, R.id.app_size_tv) + " | "
                    + text(row, R.id.app_version_tv));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Whether a thread of the app's, a loader or the main looper has work, asked twice a little
     * apart, in the order in which each hands work on to the next.
     */
    protected static boolean busy() throws Exception {
        // Reflection reaches the support library's shared executor on which its loaders run.
        Field field = Class.forName("android.support.v4.content.ModernAsyncTask")
                .getField("THREAD_POOL_EXECUTOR");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        for (int check = 0; check < 2; check++) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // Any other thread whose stack holds a frame from the app's own package counts as
                // busy.
                if (thread.getKey() != Thread.currentThread()
                        && Arrays.toString(thread.getValue()).contains("com.dortavik")) {
                    return true;
                }
            }
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
            Thread.sleep(30);
        }
        return false;
    }

    /** Waits until the list shows a row for each name, and returns those rows. */
    protected List<String> waitForRows(MainActivity activity, String... names) throws Exception {
        return waitFor(() -> {
            // Rows are read only while nothing is busy, so a half-finished load is never accepted.
            List<String> rows = busy() ? null : rows(activity);
            for (int i = 0; rows != null && i < names.length; i++) {
                // Matching between separators requires a whole name column, so Alpha would not
                // match Alpha Sys.
                if (!rows.toString().contains(" | " + names[i] + " | ")) {
                    rows = null;
                }
            }
            return rows;
        });
    }

    /** Taps the row the list shows for that name. */
    protected void tapRow(MainActivity activity, String name) {
        row(activity, name).performClick();
    }

    /** The row view the list shows for that name. */
    protected View row(MainActivity activity, String name) {
        StickyListHeadersListView list = list(activity);
        // The list has no window in tests, so it is measured and laid out by hand at 480 by 4000
        // pixels to create its child views; only rows within that height can be found.
        list.getWrappedList().measure(0, 0);
        list.getWrappedList().layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getListChildCount(); i++) {
            // Each child is a WrapperView around the row and its sticky header, and getItem
            // returns the row.
            View row = ((WrapperView) list.getListChildAt(i)).getItem();
            if (name.equals(text(row, R.id.app_name_tv))) {
                return row;
            }
        }
        fail("no row " + name);
        return null;
    }

    protected static ActionMode actionMode(MainActivity activity) throws Exception {
        // The fragment keeps its action mode in a private field, read here by reflection; null
        // means no action mode is active.
        Field field = AppsFragment.class.getDeclaredField("actionModeActionBar");
        field.setAccessible(true);
        return (ActionMode) field.get(activity.getSupportFragmentManager()
                .findFragmentById(R.id.large_fragments_container));
    }

    @After
    public void resetSingletons() throws Exception {
        // The database is closed only after loaders and services have stopped, so none of them is
        // still using it.
        waitFor(() -> !busy());
        DBFromAssetsOpenHelper.closeDatabase();
        // These are cleared so the next test builds them against its own application.
        SharedPreferenceManager.instance = null;
        InterstitialAddsHandler.instance = null;
        Locale.setDefault(START_LOCALE);
    }
}
