/*
 * Syncs the launcher database with installed packages that have a launch intent. Each start
 * request is posted, with its start id, to a handler on a background thread, so requests run one
 * at a time off the UI thread. The handler opens the database, inserts new launchable packages
 * with their icon as PNG bytes, deletes rows whose package has no launch intent, closes the
 * database and broadcasts APP_LIST_UPDATED before stopping for that start id.
 */
package com.dalrotra.quicklauncher;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppsService extends Service {
    final Context context = this;
    IBinder mBinder;
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    @Override
    public void onCreate() {
        // Background priority lets the sync yield to the UI thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        // All messages run on this single worker looper, which onDestroy quits.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onDestroy() {
        // Each creation starts its own worker thread, so it ends with the service.
        mServiceLooper.quit();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start requests.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        // The start id travels with the message so the handler can stop for exactly this request.
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // START_STICKY asks the system to recreate the service if it is killed after starting.
        return START_STICKY;
    }

    // SEED DATABASE WITH INSTALLED LAUNCHABLE APPS
    private void seedDatabase(SQLiteDatabase db) {
        List<ApplicationInfo> packages;
        PackageManager pm = context.getPackageManager();
        packages = pm.getInstalledApplications(0);
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo packageInfo = packages.get(i);
            String name = packageInfo.packageName;
            // Packages with no launchable activity return null here and are not inserted.
            Intent intent = getPackageManager().getLaunchIntentForPackage(name);

            //make sure entry only added if table doesnot has this entry
            Cursor existApp = db.rawQuery("select * from " + AppContract.AppEntry.TABLE_NAME + " where name=" + "'" + name + "'", null);
            try {
                // Both a launch intent and no existing row with this name are needed, so repeated
                // syncs do not duplicate entries.
                if (intent != null && existApp.getCount() == 0) {
                    Drawable drawable = packageInfo.loadIcon(getPackageManager());
                    // The fallback bitmap is at least 1 x 1 because a drawable without an
                    // intrinsic size reports -1 and createBitmap rejects non-positive sizes, so -1
                    // x -1 becomes 1 x 1.
                    Bitmap bitmap;
                    if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    } else {
                        // Adaptive and vector icons hold no bitmap, so they are drawn into one.
                        bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality 100 argument has no effect; the bytes go
                    // into the icon BLOB column.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageInByte = stream.toByteArray();

                    ContentValues values = new ContentValues();
                    values.put(AppContract.AppEntry.COLUMN_TITLE, packageInfo.loadLabel(getPackageManager()).toString());
                    values.put(AppContract.AppEntry.COLUMN_NAME, name);
                    values.put(AppContract.AppEntry.COLUMN_OPEN_COUNT, 0);
                    values.put(AppContract.AppEntry.COLUMN_RECENT, 0);
                    values.put(AppContract.AppEntry.COLUMN_ICON, imageInByte);

                    db.insert(AppContract.AppEntry.TABLE_NAME, "null", values);
                }
            } finally {
                try {
                    existApp.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    //REMOVE DIRTY ENTRIES like deleted apps
    private void cleanDatabase(SQLiteDatabase db) {
        // Reads every row first and only collects names, so the scan finishes before any row is
        // deleted.
        Cursor c = db.rawQuery("select * from " + AppContract.AppEntry.TABLE_NAME, null);
        List<String> delete = new ArrayList<>();

        try {
            if (c.moveToFirst()) {
                while (true) {
                    int nameIndex = c.getColumnIndex(AppContract.AppEntry.COLUMN_NAME);
                    String name = c.getString(nameIndex);

                    //queue entries whose package no longer has a launch intent
                    Intent intent = getPackageManager().getLaunchIntentForPackage(name);
                    if (intent == null) {
                        delete.add(name);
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

        // Deletion waits until the cursor is closed; each collected name removes all rows with
        // that name.
        for (int i = 0; i < delete.size(); i++) {
            db.delete(AppContract.AppEntry.TABLE_NAME, AppContract.AppEntry.COLUMN_NAME + "=" + "'" + delete.get(i) + "'", null);
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message opens its own helper and writable connection and closes it when done.
            AppDbHelper mDbHelper = new AppDbHelper(context);
            final SQLiteDatabase db = mDbHelper.getWritableDatabase();

            try {
                // Seeding runs before cleaning, so a row inserted now is checked at once; since
                // both use the same launch-intent test, it stays.
                seedDatabase(db);
                cleanDatabase(db);
            } finally {
                // If seeding or cleaning throws, the database is still closed but the broadcast
                // and stopSelf below are skipped.
                try {
                    db.close();
                } catch (Exception ignore) {
                }
            }
            //Tell Activity list is changed
            sendBroadcast(new Intent().setAction("APP_LIST_UPDATED"));
            // Stop the service using the startId, so that we do not stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }
}
