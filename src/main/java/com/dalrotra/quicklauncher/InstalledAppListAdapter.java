/*
 * Feeds App entries to a grid, with each cell showing an app's icon and title. Drag moves arrive
 * as reorderItems calls, which shift the shared list and then ask the grid to redraw.
 */
package com.dalrotra.quicklauncher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of the app grid; reorders the very list it is given, so the caller's list follows the
 * grid.
 */
public class InstalledAppListAdapter extends BaseAdapter implements DynamicGridAdapterInterface {
    private final Context context;
    private final List<App> apps;
    private final int columnCount;

    public InstalledAppListAdapter(Context context, List<App> apps, PackageManager packageManager, int columnCount) {
        this.context = context;
        this.apps = apps;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever it is moved.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        // A recycled cell still holds the previous app's icon and title until both are set below.
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.installed_apps_layout, parent, false);
        }
        App app = apps.get(position);
        ((ImageView) cell.findViewById(R.id.appIcon)).setImageBitmap(app.icon);
        ((TextView) cell.findViewById(R.id.text)).setText(app.getTitle());
        return cell;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // The item ends at newPosition because remove shifts later items left before add inserts:
        // moving 0 to 2 in A,B,C gives B,C,A.
        apps.add(newPosition, apps.remove(originalPosition));
        notifyDataSetChanged();
    }

    @Override
    public boolean canReorder(int position) {
        // Every cell may be moved, and every cell may be a drop target.
        return true;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    public List<Object> getItems() {
        // A copy, so changing the returned list leaves the grid's list alone.
        return new ArrayList<Object>(apps);
    }
}
