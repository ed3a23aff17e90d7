/*
 * Robolectric tests for work outside the list screen: package added and removed broadcasts keeping
 * the apps table current, the interstitial ad shown on back and its minimum period, and the rate
 * prompt. Broadcasts are handed straight to the receiver, the service it starts is run on the test
 * thread, and the table is then read through AppsContentProvider. The ad tests compare a time
 * stored in the interstitial preferences file.
 */
package com.dortavik.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.dortavik.apkmanager.controller.DatabaseRefresher;
import com.dortavik.apkmanager.controller.IntstallUnInstallReceiver;
import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.model.Constants;
import com.dortavik.apkmanager.model.SharedPreferenceManager;
import com.dortavik.apkmanager.ui.activities.MainActivity;
import com.oh.adds.admob.interstial.InterstitialAddsHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Jobs 11 to 13: package broadcasts, the interstitial ad and the rate prompt. */
public class BackgroundJobsTest extends AppTestBase {

    private static final String AD_KEY = "com.adds.interrestialslast_successfull_loaded_add";

    /**
     * Delivers the broadcast to the receivers that the host registered from the manifest (it keeps
     * their actions but not the data scheme, so its own matching refuses package: URIs), then runs
     * the service that the receiver starts.
     */
    private void broadcast(String action, String pkg) {
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // The first receiver must be the app's package receiver, and it is called directly.
        assertEquals(IntstallUnInstallReceiver.class, receivers.get(0).getClass());
        receivers.get(0).onReceive(app, intent);
        // The receiver must have started DatabaseRefresher, which is then run on the test thread.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DatabaseRefresher.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(DatabaseRefresher.class, service).create().handleIntent();
    }

    private String row(String pkg) {
        // Queries the provider by package name and returns the display name, version, type and
        // size joined by spaces, or null when the package has no row.
        Cursor cursor = app.getContentResolver().query(AppsContentProvider.CONTENT_URI,
                new String[] {"display_name", "version_name", "type", "apk_size"},
                "package_name=?", new String[] {pkg}, null);
        String row = cursor.moveToFirst() ? cursor.getString(0) + " " + cursor.getString(1) + " "
                + cursor.getInt(2) + " " + cursor.getLong(3) : null;
        cursor.close();
        return row;
    }

    @Test
    public void packageBroadcastsKeepTheTableInStep() throws Exception {
        install("com.example.sys", "Alpha Sys", "1.0", true, true, 100);
        MainActivity main = startMain(null).get();
        waitForRows(main, "Alpha Sys");

        install("com.example.user", "Beta User", "2.5", false, true, 5000);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.user");
        // The added package is stored with type 2, as a non-system app, and its size equals the
        // 5000-byte APK file.
        assertEquals("Beta User 2.5 2 5000", row("com.example.user"));
        // The provider's change notice makes the open list reload and show the new row.
        waitForRows(main, "Beta User");

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.user");
        assertNull(row("com.example.user"));

        // A removal broadcast for this app's own package leaves its row in place.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, app.getPackageName());
        assertNotNull(row(app.getPackageName()));

        // An added package that the package manager does not know sets the refresh flag.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.unknown");
        assertTrue(SharedPreferenceManager.getInstance(app).getBoolean(Constants.SHOULD_REFRESH_APPS));
    }

    @Test
    public void backShowsTheLoadedAdAndClosingItEndsTheActivity() throws Exception {
        MainActivity main = startMain(null).get();
        // An ad is loaded as soon as the activity starts.
        assertTrue(InterstitialAddsHandler.getInstance().isAddLoaded());
        long before = new com.oh.adds.admob.SharedPreferenceManager("apk_extractor_interstitial", app)
                .getLong(AD_KEY);
        // The 5 ms pause makes the time stored after back strictly greater than the one read
        // before.
        Thread.sleep(5);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(new com.oh.adds.admob.SharedPreferenceManager("apk_extractor_interstitial", app)
                .getLong(AD_KEY) > before);
    }

    @Test
    public void backEndsTheActivityAtOnceWithinThePeriod() throws Exception {
        new com.oh.adds.admob.SharedPreferenceManager("apk_extractor_interstitial", app)
                .putLong(AD_KEY, System.currentTimeMillis() + 60000); // inside the period on a slow start
        MainActivity main = startMain(null).get();
        // Within the period no ad is loaded, so back finishes the activity straight away.
        assertFalse(InterstitialAddsHandler.getInstance().isAddLoaded());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void interstitialPeriodRule() throws Exception {
        InterstitialAddsHandler ads = InterstitialAddsHandler.getInstance();
        long day = 24 * 3600 * 1000;
        // The first call with a one-day period returns true, and a second call made at once
        // returns false; after a 5 ms pause a 2 ms period has elapsed, so the third call returns
        // true.
        assertTrue(ads.checkInterestials(app, "unit", "rule", day));
        assertFalse(ads.checkInterestials(app, "unit", "rule", day));
        Thread.sleep(5);
        assertTrue(ads.checkInterestials(app, "unit", "rule", 2));
    }

    @Test
    public void rateDialogOpensTheMarketOnceDue() throws Exception {
        AlertDialog dialog = null;
        // Each launch runs the full activity lifecycle until a prompt appears, which must happen
        // within ten launches.
        for (int launch = 1; dialog == null; launch++) {
            assertTrue("no prompt after " + launch + " launches", launch <= 10);
            ActivityController<MainActivity> main = startMain(null);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            main.pause().stop().destroy();
        }
        assertEquals("APK Manager", shadowOf(dialog).getTitle());
        // The positive button starts an ACTION_VIEW intent for this app's market details page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.dortavik.apkmanager", market.getDataString());

        // After the prompt is accepted, ten more launches must show no dialog.
        ShadowAlertDialog.reset();
        for (int launch = 0; launch < 10; launch++) {
            startMain(null).pause().stop().destroy();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
