/*
 * Binds app rows from a cursor to list items with a selection checkbox, and supplies sticky group
 * headers and section data for the list. Each bind builds an AppInfo from the row's six columns by
 * position, so the cursor's columns must come in the order id, package name, display name, APK
 * size, version name, type. Checked rows are kept as package names in selectedItems, which is not
 * touched by view recycling or cursor swaps. Each user change is reported to the
 * IActionModeStarter with the new count. setSelectAll and removeAllSelections rewrite that list
 * and rebind the visible rows.
 */
package com.dortavik.apkmanager.ui.views;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dortavik.apkmanager.R;
import com.dortavik.apkmanager.model.AppInfo;
import com.dortavik.apkmanager.model.Constants;

import java.text.NumberFormat;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AppsListAdapter extends CursorAdapter implements StickyListHeadersAdapter, SectionIndexer {

    /**
     * Package names of checked rows, without duplicates. getSelectedItems hands out this same
     * list, so callers see later changes.
     */
    private ArrayList<String> selectedItems = new ArrayList<String>();
    private IActionModeStarter actionModeStarter;
    /**
     * While false, checkbox changes are ignored. bindView clears it around its own setChecked
     * calls.
     */
    private boolean apply;
    private NumberFormat formatter;
    public interface IActionModeStarter {
        void selectedCountChange(int count);

    }

    public AppsListAdapter(Context context, Cursor c, IActionModeStarter actionModeStarter) {
        // Flags of 0 register no content observer, so new data arrives only through swapCursor.
        super(context, c, 0);
        this.actionModeStarter = actionModeStarter;
        formatter = NumberFormat.getNumberInstance();
        // Sizes show at most two decimal places.
        formatter.setMaximumFractionDigits(2);

        headers = new String[] { context.getString(R.string.system_app), context.getString(R.string.third_party_app) };
        // Fixed section start positions, independent of the cursor's contents.
        mSectionIndices = new int[] { 1, 2 };
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // A fresh AppInfo is built for every bind, so the icon is loaded again each time a row is
        // bound; a failed load is only printed.
        final AppInfo appInfo = getAppInfo(cursor);
        try {
            if (appInfo.getAppIcon() == null) {
                appInfo.load(context);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        ImageView appIconIv = (ImageView) view.findViewById(R.id.app_icon_iv);
        TextView appNameTv = (TextView) view.findViewById(R.id.app_name_tv);
        TextView appSizeTv = (TextView) view.findViewById(R.id.app_size_tv);
        TextView appVersionTv = (TextView) view.findViewById(R.id.app_version_tv);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.select_app_checkbox);

        appNameTv.setText(appInfo.getAppName());
        appSizeTv.setText(context.getString(R.string.apk_size, "" + formatAppSize(appInfo.getApkSize())));
        appVersionTv.setText(context.getString(R.string.verson_name, appInfo.getVersionName()));
        try {
            appIconIv.setImageBitmap(appInfo.getAppIcon());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restore the checked state without reporting it as a user selection
        if (selectedItems.contains(appInfo.getPackageName())) {
            apply = false;
            checkBox.setChecked(true);
            apply = true;
        } else {
            apply = false;
            checkBox.setChecked(false);
            apply =true;
        }

        // A new listener per bind captures this row's appInfo, so a later click updates the right
        // package.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(apply){
                if (isChecked) {

                    if (!selectedItems.contains(appInfo.getPackageName())) {
                        selectedItems.add(appInfo.getPackageName());

                    }
                } else {
                    if (selectedItems.contains(appInfo.getPackageName())) {
                        selectedItems.remove(appInfo.getPackageName());
                    }
                }
                // The size is reported after every user change, including one that leaves the list
                // unchanged.
                actionModeStarter.selectedCountChange(selectedItems.size());
                }

            }

        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox box = (CheckBox) v.findViewById(R.id.select_app_checkbox);
                // Toggling the checkbox fires the listener above, so a row click selects exactly
                // as a checkbox tap does.
                box.setChecked(box.isChecked() ? false : true);
            }
        });
    }

    private String formatAppSize(long sizeInBytes) {
        String size;
        // Anything below one KB is shown as 1 KB rather than 0. Each larger unit divides as a
        // float, so half a KB above one MB shows as about 1 followed by the MB label.
        if (sizeInBytes < Constants.KB) {
            size = "1 " + mContext.getString(R.string.kb);
        } else if (sizeInBytes >= Constants.KB && sizeInBytes < Constants.MB) {
            size = (formatter.format(sizeInBytes / (float) Constants.KB) + " " + mContext.getString(R.string.kb));
        } else if (sizeInBytes >= Constants.MB && sizeInBytes < Constants.GB) {
            size = (formatter.format(sizeInBytes / (float) Constants.MB) + " " + mContext.getString(R.string.mb));
        } else {
            size = (formatter.format(sizeInBytes / (float) Constants.GB) + " " + mContext.getString(R.string.gb));
        }
        return size;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.backup_list_item, null, false);
    }

    public void removeAllSelections() {
        // notifyDataSetChanged rebinds the visible rows, and since the list is empty, bindView
        // unchecks every box.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public Object[] getSections() {

        return headers;
    }

    /**
     * Out-of-range sections are clamped. For example, 5 becomes 1 and returns 2, and -1 becomes 0
     * and returns 1.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    /**
     * Returns the section before the first start above the position. Position 0 gives -1, position
     * 1 gives 0, and 2 or more gives 1.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.header_sticky, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.textView1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Column 5 is the type. getItem moves the shared cursor to this position before the read.
        final int type = ((Cursor) getItem(position)).getInt(5);
        holder.text.setText(type == Constants.SYSTEM_APP ? headers[0] : headers[1]);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same id share one sticky header, so system apps get id 0 and every other
        // type gets id 1.
        return ((Cursor) getItem(position)).getInt(5) == Constants.SYSTEM_APP ? 0 : 1;
    }

    class HeaderViewHolder {
        TextView text;
    }

    private String[] headers;
    private int[] mSectionIndices;

    public void setSelectAll(boolean selectAll) {
        if(selectAll){
            // Cleared before filling so repeated select-all adds no duplicates; each getItem moves
            // the adapter's cursor across every row.
            selectedItems.clear();
            for(int i = 0; i <getCount();i++){
                Cursor cursor = (Cursor) this.getItem(i);
                selectedItems.add(getAppInfo(cursor).getPackageName());
            }
        }else{
            selectedItems.clear();
        }
        notifyDataSetChanged();
    }
    private AppInfo getAppInfo(Cursor cursor) {
        // Column indexes follow the projection order set by the fragment's loader.
        return new AppInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getString(4),
                cursor.getInt(5));
    }
}
