/*
 * Shows installed apps from a content provider in a sectioned list and lets the user select
 * several to back up, share, uninstall or open in system settings. A CursorLoader fetches the rows
 * through the LoaderCallbacks: the first result builds the adapter, later results swap its cursor,
 * and search text replaces the cursor with a filtered query. The adapter reports each checkbox
 * change through selectedCountChange, which starts, retitles or finishes a contextual action mode.
 * actionModeActionBar holds that mode while it is open, and its menu items act on the adapter's
 * selected package names. Finishing the mode clears the selection, so each action reads the
 * selection before it finishes the mode.
 */
package com.dortavik.apkmanager.ui.fragments;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;

import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.controller.FilesLocalExtract;
import com.dortavik.apkmanager.model.ApplicationsLoader;
import com.dortavik.apkmanager.model.AppsContentProvider;
import com.dortavik.apkmanager.ui.activities.SettingsActivity;
import com.dortavik.apkmanager.ui.views.AppsListAdapter;
import com.dortavik.apkmanager.ui.views.StickyHeaderJizzyListView;

import java.io.File;
import java.util.ArrayList;

public class AppsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AppsListAdapter.IActionModeStarter, SearchView.OnQueryTextListener {
    /**
     * Index of the first visible row, read back from the saved state and applied once when the
     * adapter is first attached.
     */
    private int firstIndexPosition;
    private String firstIndexPositionKey = "firstIndexPositionKey";
    /**
     * Loader id shared by load() and the check in onLoadFinished.
     */
    private static final int LOAD = 100;
    private AppsListAdapter adapter;
    /**
     * The column order is relied on by position in AppsListAdapter (getAppInfo and the header
     * lookups read column 5 as the type), so reordering these names breaks the list.
     */
    private String[] projection = {"_id", "package_name", "display_name", "apk_size",
            "version_name", "type"};
    /**
     * Sorting by type first keeps all rows of one type together, which the adapter's header ids
     * rely on to form one group per type.
     */
    private String orderByKey = "type desc,display_name asc";
    private StickyHeaderJizzyListView list;
    /**
     * Null whenever no action mode is open; set in onCreateActionMode and cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionModeActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            firstIndexPosition = savedInstanceState.getInt(firstIndexPositionKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_apps_list, null);
        list = (StickyHeaderJizzyListView) view.findViewById(R.id.apps_list);
        // A view made again, e.g. on return from the back stack, gets the adapter that exists.
        if (adapter != null) {
            list.setAdapter(adapter);
        }
        load();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.default_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchItem.setIcon(R.drawable.ic_action_search);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);

        } else if (item.getItemId() == R.id.action_select_all) {
            // The mode must exist before selectAll, because updateActionModeTitle writes to
            // actionModeActionBar; onCreateActionMode sets it to 1 first and selectAll then
            // retitles it with the full count.
            startActionMode(R.menu.apk_single_item_selected_menu);
            selectAll();


        } else if (item.getItemId() == R.id.action_relaod) {
            // Closing the mode first also clears the adapter's selection through
            // onDestroyActionMode.
            if (actionModeActionBar != null) {
                actionModeActionBar.finish();
            }
            new ApplicationsLoader(getActivity()).forceLoad();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void load() {
        // With a loader already under this id, initLoader reuses it and redelivers its last cursor
        // instead of querying again, which is how a recreated view gets its rows back.
        getActivity().getSupportLoaderManager().initLoader(LOAD, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), AppsContentProvider.CONTENT_URI,
                projection, null, null, orderByKey);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOAD) {
            // The first cursor builds the adapter and restores the saved scroll position; later
            // cursors only replace the data, so the selection list and scroll state are kept.
            if (adapter == null) {
                adapter = new AppsListAdapter(getActivity(), cursor, this);
                // The filter provider only calls load() and returns null.
                adapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        AppsFragment.this.load();
                        return null;
                    }
                });
                list.setAdapter(adapter);
                list.setSelectionFromTop(firstIndexPosition, 0);
            } else {
                // swapCursor does not close the old cursor, which stays owned by the loader.
                adapter.swapCursor(cursor);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The text is passed as a bound argument wrapped in % for a substring match, so empty text
     * matches every row. Calling loadInBackground directly runs the query on the calling thread.
     * Text typed before the first load has built the adapter is not applied.
     */
    public void runQuery(String filterKey) {
        if (adapter == null) {
            return;
        }
        CursorLoader cursorLoader = new CursorLoader(getActivity(), AppsContentProvider.CONTENT_URI,
                projection, "display_name LIKE ?", new String[]{"%" + filterKey + "%"}, orderByKey);
        adapter.swapCursor(cursorLoader.loadInBackground());
    }

    /**
     * The mode is started on the host activity, so getActivity() must be an ActionBarActivity or
     * the cast fails.
     */
    private void startActionMode(final int selectedActionModeID) {
        ((ActionBarActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                handleMenuItemClick(menuItem);

                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                actionMode.getMenuInflater().inflate(selectedActionModeID, menu);
                // Stored before updateActionModeTitle, which reads this field.
                actionModeActionBar = actionMode;
                updateActionModeTitle(1);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                actionModeActionBar = null;
                // Every way the mode ends, whether an action, the back key or a count of zero,
                // comes through here, so the selection is always cleared with it.
                adapter.removeAllSelections();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

        });
    }

    /**
     * Each action that finishes the mode reads adapter.getSelectedItems() before finish(), because
     * finishing clears that same list.
     */
    protected void handleMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_local_backup:
                Intent intentService = new Intent(getActivity(), FilesLocalExtract.class);
                // A copy, since finishing the mode below clears the adapter's list.
                intentService.putExtra("a", new ArrayList<String>(adapter.getSelectedItems()));
                getActivity().startService(intentService);
                actionModeActionBar.finish();
                break;


            case R.id.action_select_all:
                selectAll();
                break;
            case R.id.action_de_select_all:
                deSelectAll();
                break;
            // If any selected package can no longer be found, shareApks throws before the chooser
            // opens, so nothing is shared; the mode still closes.
            case R.id.action_Sahre:
                try {
                    shareApks(adapter.getSelectedItems());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                actionModeActionBar.finish();
                break;
            case R.id.action_uninstall:
                ArrayList<String> selectedApps = adapter.getSelectedItems();
                // One system uninstall screen is started per selected package.
                for (String app : selectedApps) {
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + app));
                    startActivity(intent);
                }
                actionModeActionBar.finish();

                break;
            case R.id.action_app_info:
                // Only reachable with exactly one selection, since updateActionModeTitle shows
                // this item only when the count is 1.
                String selectedApp = adapter.getSelectedItems().get(0);
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", selectedApp, null);
                intent.setData(uri);
                startActivity(intent);
                actionModeActionBar.finish();
                break;

            default:
                break;
        }

    }

    /**
     * The count becomes the title, and the menu items are switched by how it compares to the row
     * count. With 10 rows, a count of 3 hides app info and de-select all and shows select all, and
     * a count of 10 shows only de-select all of the three. A count of 1 only shows app info and
     * leaves the other two as they were, even when the list has a single row.
     */
    protected void updateActionModeTitle(int count) {
        actionModeActionBar.setTitle(count + "");

        if (count == 1) {
            actionModeActionBar.getMenu().findItem(R.id.action_app_info).setVisible(true);
        } else if (count < adapter.getCount()) {
            actionModeActionBar.getMenu().findItem(R.id.action_app_info).setVisible(false);
            actionModeActionBar.getMenu().findItem(R.id.action_select_all).setVisible(true);
            actionModeActionBar.getMenu().findItem(R.id.action_de_select_all).setVisible(false);

        } else if (count == adapter.getCount()) {
            actionModeActionBar.getMenu().findItem(R.id.action_select_all).setVisible(false);
            actionModeActionBar.getMenu().findItem(R.id.action_de_select_all).setVisible(true);
            actionModeActionBar.getMenu().findItem(R.id.action_app_info).setVisible(false);

        }

    }

    @Override
    public boolean onQueryTextChange(String text) {
        runQuery(text);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling.
        return false;
    }

    /**
     * After this, the next onLoadFinished builds a new adapter, since it only swaps cursors when
     * adapter is non-null.
     */
    public void nullME() {
        list = null;
        adapter = null;
    }

    @Override
    public void onDestroy() {
        nullME();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until the first load has built the adapter, so a restore before that
        // leaves the position at 0.
        if (adapter != null) {
            outState.putInt(firstIndexPositionKey, list.getFirstVisiblePosition());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by the adapter after each user checkbox change with the new selection size. Going
     * from 0 to 1 starts the mode, whose onCreateActionMode sets the title to 1. Going back to 0
     * finishes it, which also clears the selection.
     */
    @Override
    public void selectedCountChange(int count) {
        if (count == 0) {
            actionModeActionBar.finish();
        } else if (actionModeActionBar == null) {
            startActionMode(R.menu.apk_single_item_selected_menu);
        } else {
            updateActionModeTitle(count);
        }

    }

    private void selectAll() {
        adapter.setSelectAll(true);
        updateActionModeTitle(adapter.getCount());
    }
    private void deSelectAll() {
        adapter.setSelectAll(false);
        // Finishing the mode also runs onDestroyActionMode, which clears the selection again and
        // rebinds the rows.
        actionModeActionBar.finish();
    }

    private void shareApks(ArrayList<String> apps) throws PackageManager.NameNotFoundException {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String app : apps) {
            // Each package name is resolved to the path of its installed APK, and that file is
            // shared directly.
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo(app, 0);
            uris.add(Uri.fromFile(new File(info.sourceDir)));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The chooser is started from the activity with a new-task flag set on the inner intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("application/vnd.android.package-archive");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        getActivity().startActivity(Intent.createChooser(intent, getString(R.string.choose_app)));
    }

}
