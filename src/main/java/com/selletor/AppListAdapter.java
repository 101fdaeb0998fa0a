/*
 * List adapter that shows AppInfo rows and supports filtering by label. allApps holds the full
 * list and filteredApps the visible one; both start as the same list reference. The filter builds
 * a new list in performFiltering, and publishResults swaps it in and refreshes the list. Each
 * row's selector view carries its AppInfo as a tag, so a single shared click listener can tell
 * which app was tapped.
 */
package com.selletor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletor.files.FileSizeFormatter;

import java.util.ArrayList;

import selletor.apkextractor.generator.R;

public class AppListAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private ArrayList<AppInfo> allApps;
    private ArrayList<AppInfo> filteredApps;
    private AppFilter filter;
    private View.OnClickListener clickListener;

    public AppListAdapter(Context context, ArrayList<AppInfo> apps, View.OnClickListener listener) {
        allApps = apps;
        filteredApps = apps;
        this.context = context;
        clickListener = listener;
        // Creates the filter up front so it exists before any filtering request.
        getFilter();
    }

    @Override
    public int getCount() {
        return filteredApps.size();
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new AppFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return filteredApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every field, the tag and the click listener are set again on each
        // call rather than only at inflation.
        View itemView = convertView;

        if(itemView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = layoutInflater.inflate(R.layout.item_app, parent, false);
        }

        AppInfo appInfo = (AppInfo) getItem(position);

        ImageView ivLogo = itemView.findViewById(R.id.ivLogo);
        TextView tvAppNameTitle = itemView.findViewById(R.id.tvAppNameTitle);

        TextView tvAppSelector = itemView.findViewById(R.id.tvAppSelector);
        // The key R.string.app_name is only used as a tag slot; the click listener must read the
        // tag with the same key.
        tvAppSelector.setTag(R.string.app_name, appInfo);
        tvAppSelector.setOnClickListener(clickListener);

        TextView tvAppName = itemView.findViewById(R.id.tvAppName);
        TextView tvAppVersion = itemView.findViewById(R.id.tvAppVersion);
        TextView tvAppSize = itemView.findViewById(R.id.tvAppSize);
        View tvTypeBackground = itemView.findViewById(R.id.tvTypeBackground);

        // Status colour, label, size and icon all come from lazily cached AppInfo getters, so the
        // first bind of a row may hit the package manager and the file system.
        tvTypeBackground.setBackgroundColor(appInfo.getStatusColor());
        tvAppNameTitle.setText(appInfo.getLabel());

        tvAppName.setText(appInfo.getPackageName());
        tvAppVersion.setText(appInfo.getVersionName());

        String appSize = FileSizeFormatter.formatSize(appInfo.getApkSize());
        tvAppSize.setText(appSize);

        ivLogo.setImageDrawable(appInfo.getIcon());

        return itemView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private class AppFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The match is a case-insensitive substring test; an empty constraint matches every
            // app, and "cal" matches "Calculator".
            String constraintString = constraint.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();

            ArrayList<AppInfo> allAppItems = allApps;
            int allAppCount = allAppItems.size();

            // Reads allApps, never filteredApps, so each new constraint filters the full list
            // rather than the previous result.
            ArrayList<AppInfo> filteredAppItems = new ArrayList<AppInfo>(allAppCount);
            for (int i = 0; i < allAppCount; i++) {
                AppInfo appInfo = allAppItems.get(i);
                if(appInfo.getLabel().toLowerCase().contains(constraintString)) {
                    filteredAppItems.add(allAppItems.get(i));
                }
            }

            filterResults.values = filteredAppItems;
            filterResults.count = filteredAppItems.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results here on the UI thread; the new list replaces the shown one,
            // and the full list stays untouched.
            filteredApps = (ArrayList<AppInfo>) results.values;
            notifyDataSetChanged();
        }
    }
}
