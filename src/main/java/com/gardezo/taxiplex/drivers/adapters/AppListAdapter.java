/*
 * Shows a list of apps from an array of package names. getCount and getItem index straight into
 * the array. getView inflates the platform's activity_list_item row only when no recycled row is
 * given, then fills its icon and text1 from ForbiddenAppHelper for the package at that position.
 */
package com.gardezo.taxiplex.drivers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.forbidden.ForbiddenAppHelper;

/**
 * Rows show the icon and label of each package; getItem returns the package name.
 */
public class AppListAdapter extends BaseAdapter {

    private Context context;
    private String[] apps;

    public AppListAdapter(Context context, String[] apps) {
        this.context = context;
        this.apps = apps;
    }

    public int getCount() {
        return apps.length;
    }

    public Object getItem(int i) {
        return apps[i];
    }

    /**
     * The position doubles as the id, and the array reference is set only in the constructor.
     */
    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        // Only a null view is inflated, but the icon and label are always rebound below, since a
        // recycled row may still show another package.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(android.R.layout.activity_list_item, viewgroup, false);
        }

        ImageView appIcon = (ImageView)view.findViewById(android.R.id.icon);
        appIcon.setImageDrawable(ForbiddenAppHelper.getAppIcon(context, apps[i]));

        TextView appLabel = (TextView)view.findViewById(android.R.id.text1);
        appLabel.setText(ForbiddenAppHelper.getAppLabel(context, null, apps[i]));

        return view;
    }
}
