/*
 * Robolectric tests of the main list: launchable apps shown under System and Third party headers,
 * reload from the package manager, filtering by search text, and the action mode driven by row
 * taps. Most tests start from two installed packages and wait until the list shows both before
 * acting.
 */
package com.dortavik.apkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.dortavik.apkmanager.model.DBFromAssetsOpenHelper;
import com.dortavik.apkmanager.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 4: the list, search, reload and selection. */
public class AppsListTest extends AppTestBase {

    private MainActivity startWithTwoApps() throws Exception {
        // 2048 bytes show as 2 KB, and 1572864 bytes as 1.5 MB.
        install("com.example.sys", "Alpha Sys", "1.0", true, true, 2048);
        install("com.example.user", "Beta User", "2.5", false, true, 1572864);
        MainActivity activity = startMain(null).get();
        waitForRows(activity, "Alpha Sys", "Beta User");
        return activity;
    }

    @Test
    public void openingTheAppListsLaunchableAppsUnderTheirHeaders() throws Exception {
        // This package is not launchable, so it must not appear among the rows.
        install("com.example.hidden", "Hidden Svc", "1", false, false, 10);
        MainActivity activity = startWithTwoApps();
        List<String> rows = rows(activity);
        int user = rows.indexOf("Third party | Beta User | Size: 1.5 MB | Version: 2.5");
        int sys = rows.indexOf("System | Alpha Sys | Size: 2 KB | Version: 1.0");
        // Third party rows come before System rows.
        assertTrue(rows.toString(), user >= 0 && sys > user);
        assertFalse(rows.toString().contains("Hidden Svc"));
        // The resume's count query leaves no cursor open.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            String trace = Arrays.toString(open.getStackTrace());
            assertFalse(trace, trace.contains("AbstractCursor") && trace.contains("MainActivity.loadData"));
        }
        ImageView icon = (ImageView) row(activity, "Alpha Sys").findViewById(R.id.app_icon_iv);
        // A drawable shows that the row's icon was loaded and set.
        assertNotNull(icon.getDrawable());

        // The fragment's view is made anew, as on return from the back stack, and shows the rows again.
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.large_fragments_container);
        // Each transaction runs at once, so the rows are read right after the view is remade, with
        // no wait.
        manager.beginTransaction().detach(fragment).commit();
        manager.executePendingTransactions();
        manager.beginTransaction().attach(fragment).commit();
        manager.executePendingTransactions();
        assertEquals(rows, rows(activity));
    }

    @Test
    public void reloadRebuildsTheTableFromThePackageManager() throws Exception {
        MainActivity activity = startWithTwoApps();
        // The package is installed after the first load, so only a reload can list it; its 100
        // bytes show as 1 KB.
        install("com.example.late", "Gamma Late", "3", false, true, 100);
        shadowOf(activity).clickMenuItem(R.id.action_relaod);
        assertTrue(waitForRows(activity, "Gamma Late").contains(
                "Third party | Gamma Late | Size: 1 KB | Version: 3"));
    }

    @Test
    public void searchShowsOnlyMatchingNames() throws Exception {
        install("com.example.sys", "Alpha Sys", "1.0", true, true, 2048);
        install("com.example.user", "Beta User", "2.5", false, true, 1572864);
        MainActivity activity;
        // Typing before the first load ends: the list's loader waits for the database helper.
        synchronized (DBFromAssetsOpenHelper.class) {
            activity = startMain(null).get();
            searchView(activity).setQuery("Alpha", false);
        }
        // Both rows show once the first load ends, so the text typed before then does not filter
        // that load.
        waitForRows(activity, "Alpha Sys", "Beta User");
        // Filtering takes effect without waiting, since the rows are read right after the query
        // changes.
        searchView(activity).setQuery("Beta", false);
        assertEquals("[Third party | Beta User | Size: 1.5 MB | Version: 2.5]", rows(activity).toString());
        searchView(activity).setQuery("", false);
        // Clearing the text lists all rows again.
        assertTrue(rows(activity).size() >= 2);
    }

    private SearchView searchView(MainActivity activity) throws Exception {
        // Rebuilding the options menu and idling the looper makes sure the toolbar's menu holds
        // the search item.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search));
    }

    @Test
    public void selectingRowsDrivesTheActionMode() throws Exception {
        MainActivity activity = startWithTwoApps();
        tapRow(activity, "Alpha Sys");
        ActionMode mode = actionMode(activity);
        // The action-mode title is the count of selected rows.
        assertEquals("1", mode.getTitle());
        // App info shows when a single row is selected.
        assertTrue(mode.getMenu().findItem(R.id.action_app_info).isVisible());

        tapRow(activity, "Beta User");
        assertEquals("2", mode.getTitle());
        // App info is hidden once two rows are selected.
        assertFalse(mode.getMenu().findItem(R.id.action_app_info).isVisible());

        // The action mode is read again after select all; its title equals the number of rows,
        // select all is then hidden and deselect all is shown.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        mode = actionMode(activity);
        int all = rows(activity).size();
        assertEquals("" + all, mode.getTitle());
        assertFalse(mode.getMenu().findItem(R.id.action_select_all).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.action_de_select_all).isVisible());

        // Deselecting everything ends the action mode.
        mode.getMenu().performIdentifierAction(R.id.action_de_select_all, 0);
        assertNull(actionMode(activity));

        // A second tap on the same row deselects it, and with nothing selected the action mode
        // ends.
        tapRow(activity, "Beta User");
        tapRow(activity, "Beta User");
        assertNull(actionMode(activity));
    }
}
