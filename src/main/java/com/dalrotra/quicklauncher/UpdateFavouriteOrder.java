/*
 * Saves a list's display order to the database in the background: each app's position in the list
 * becomes the favorder value of the app row with the same name.
 */
package com.dalrotra.quicklauncher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.List;

//save favourite order of the given apps
class UpdateFavouriteOrder extends AsyncTask<Integer, Object, Integer>  {
        private Context context;
    List<Object> apps ;
      MainActivity activity;
        public UpdateFavouriteOrder(Context context,List<Object> apps) {
            this.context = context;
            this.apps=apps;
            // The constructor throws ClassCastException if the context is not a MainActivity.
            this.activity = (MainActivity)context;
        }



    @Override
    protected Integer doInBackground(Integer... params) {
        AppDbHelper dbHelper = new AppDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {

            for(int i=0;i<apps.size();i++)
            {
                App app = (App)apps.get(i);
                String name = app.getName();
                // The index is the stored order, so the third app gets 2; every row sharing that
                // name gets it.
                db.execSQL("UPDATE app SET favorder = "+i+" WHERE name = ?", new Object[]{name});

            }

        } finally {
            try {
                // Closing in finally releases the database even when an update throws.
                db.close();
            } catch (Exception ignore) {
            }
        }
        return 0;
    }
}
