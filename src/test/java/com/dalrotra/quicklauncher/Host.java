/*
 * Plays the device and the home screen around MainActivity in Robolectric tests. install and
 * dropLaunchIntent shape what the shadow package manager reports, launch starts the activity, and
 * sync runs the service the activity started. launch must come before sync, since sync takes the
 * next started service. favourite writes straight into the app table, so it needs rows from an
 * earlier sync, and a later launch to show them. idle, finishTasks and tap drain pending work so
 * the test reads settled views.
 */
package com.dalrotra.quicklauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Does the host's part: installs apps, launches the activity, runs what Robolectric leaves idle. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent launcherIntent(String packageName) {
        // Adding and removing a launcher entry use this same intent shape, so both refer to the
        // same entry.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
    }

    /** Installs a package with a bitmap icon; with a launcher activity when launchable. */
    static void install(String packageName, String title, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = title;
        shadowOf(app().getPackageManager()).installPackage(info);
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.DKGRAY);
        shadowOf(app().getPackageManager()).setUnbadgedApplicationIcon(packageName,
                new BitmapDrawable(app().getResources(), icon));
        if (launchable) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = packageName;
            resolve.activityInfo.name = packageName + ".Main";
            // Only launchable packages answer the launcher query; the others stay installed but
            // have no activity to start.
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcherIntent(packageName), resolve);
        }
    }

    static void dropLaunchIntent(String packageName) {
        // The package stays installed; only its launcher entry is removed.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(launcherIntent(packageName), packageName);
    }

    /** Opens MainActivity as the launcher does. */
    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the service the activity started, then delivers its broadcast. */
    static InstalledAppsService sync() {
        Intent started = shadowOf(app()).getNextStartedService();
        InstalledAppsService service = Robolectric.buildService(InstalledAppsService.class, started)
                .create().startCommand(0, 1).get();
        // Work from the started command runs on the looper of the handler stored in the service's
        // mServiceHandler field, not on the main looper. That looper is drained first, and the
        // main looper afterwards, so the broadcast sent by that work reaches the activity.
        Handler handler = ReflectionHelpers.getField(service, "mServiceHandler");
        shadowOf(handler.getLooper()).idle();
        idle();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks queued so far, then runs their results on the main thread. */
    static void finishTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in queue order, so this marker runs only
        // after every task queued before it. The assertion fails if that takes more than ten
        // seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idle();
    }

    /** Marks the given packages as favourites, in this order. */
    static void favourite(String... names) {
        SQLiteDatabase db = new AppDbHelper(app()).getWritableDatabase();
        for (int i = 0; i < names.length; i++) {
            // Favourites are numbered from 0 in argument order: favourite(x, y) gives x order 0
            // and y order 1.
            db.execSQL("UPDATE app SET recent = 1, favorder = ? WHERE name = ?", new Object[]{i, names[i]});
        }
        db.close();
    }

    static List<String> gridTitles(MainActivity activity) {
        ListAdapter adapter = ((GridView) activity.findViewById(R.id.installed_app_grid)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((App) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the grid cell that shows the given title. */
    static void tap(MainActivity activity, String title) {
        idle();
        GridView grid = (GridView) activity.findViewById(R.id.installed_app_grid);
        int position = gridTitles(activity).indexOf(title);
        // getChildAt counts only the cells laid out on screen, so the adapter position is shifted
        // by the first visible one; the title must be in the grid.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        idle();
    }
}
