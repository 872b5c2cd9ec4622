/*
 * Searches stored launcher entries by title on a background thread and hands the result to
 * MainActivity. doInBackground opens the database, selects titles containing the lowercased query,
 * and passes each hit to the activity's addApp with a flag marking prefix matches; onPostExecute
 * then calls showApps on the UI thread with the collected list.
 */
package com.dalrotra.quicklauncher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Async Task to Search and query database
 */
class FindMatchingApps extends AsyncTask<String, Object, List<App>> {

    MainActivity activity;
    private Context context;

    public FindMatchingApps(Context context) {
        this.context = context;
        // The context must be a MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) context;
    }

    @Override
    protected List<App> doInBackground(String... text) {
        List<App> match = new ArrayList<>();

        // An empty query returns an empty list without opening the database.
        if (text[0].length() != 0) {
            AppDbHelper mDbHelper = new AppDbHelper(context);
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            String searchText = text[0].toLowerCase();

            try {
                // The query is bound as a LIKE parameter wrapped in %; SQLite LIKE ignores ASCII
                // case, and the Java checks below still decide which rows are added.
                Cursor c = db.rawQuery("select * from " + AppContract.AppEntry.TABLE_NAME + " where " + AppContract.AppEntry.COLUMN_TITLE + " LIKE ?", new String[]{"%" + searchText + "%"});
                try {

                    if (c.moveToFirst()) {
                        while (true) {
                            int titleIndex = c.getColumnIndex(AppContract.AppEntry.COLUMN_TITLE);
                            String title = c.getString(titleIndex);
                            // For query "cam", Camera is added with true as a prefix match, Webcam
                            // with false, and a row passing neither check is skipped.
                            if (title.toLowerCase().startsWith(searchText)) {
                                activity.addApp(match, c, true, title, -1);
                            } else if (title.toLowerCase().contains(searchText)) {
                                activity.addApp(match, c, false, title, -1);
                            }

                            if (!c.moveToNext()) {
                                break;
                            }
                        }
                    }

                } finally {
                    try {
                        c.close();
                    } catch (Exception ignore) {
                    }

                }
            } finally {
                try {
                    db.close();
                } catch (Exception ignore) {
                }
            }
        }

        return match;
    }

    @Override
    protected void onPostExecute(List<App> apps) {
        activity.showApps(apps, false);
    }
}
