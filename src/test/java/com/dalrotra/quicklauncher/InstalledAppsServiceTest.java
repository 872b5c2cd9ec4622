/*
 * Checks what a sync writes to the app table. It adds one row per installed package with a
 * launcher activity, and the service stops itself when done. A later sync keeps the values of rows
 * already there and deletes rows whose package lost its launcher entry.
 */
package com.dalrotra.quicklauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsServiceTest {

    private static List<String> rows() {
        SQLiteDatabase db = new AppDbHelper(Host.app()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT name, opencount, recent, favorder FROM app ORDER BY name", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // favorder is read as a string so an unset value shows as null.
            rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void syncAddsLaunchableAppsOnceKeepsFavouritesAndDropsUnlaunchableOnes() {
        Host.install("com.example.mail", "Mail", true);
        Host.install("com.example.maps", "Maps", true);
        Host.install("com.example.helper", "Helper", false);
        Host.install("com.example.clock", "Clock", true);
        // Clock gets an adaptive icon instead of a bitmap, so the sync is also run on a layered
        // icon.
        shadowOf(Host.app().getPackageManager()).setUnbadgedApplicationIcon("com.example.clock",
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        Host.launch();
        InstalledAppsService service = Host.sync();
        // The launcher's own package is listed too; Helper is left out because it has no launcher
        // activity.
        assertEquals(Arrays.asList("com.dalrotra.quicklauncher 0 0 null", "com.example.clock 0 0 null",
                "com.example.mail 0 0 null", "com.example.maps 0 0 null"), rows());
        // The service stops itself once the sync has run.
        assertTrue(shadowOf(service).isStoppedBySelf());

        SQLiteDatabase db = new AppDbHelper(Host.app()).getWritableDatabase();
        db.execSQL("UPDATE app SET opencount = 7, recent = 1, favorder = 4 WHERE name = ?",
                new Object[]{"com.example.mail"});
        db.close();
        // Maps stays installed but loses its launcher entry. The next sync removes its row, while
        // Mail keeps the opencount, recent and favorder written above.
        Host.dropLaunchIntent("com.example.maps");
        Host.launch();
        Host.sync();
        assertEquals(Arrays.asList("com.dalrotra.quicklauncher 0 0 null", "com.example.clock 0 0 null",
                "com.example.mail 7 1 4"), rows());
    }
}
