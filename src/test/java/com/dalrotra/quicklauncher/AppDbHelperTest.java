/*
 * Checks the schema AppDbHelper leaves in three cases: a fresh install, an upgrade from version 1,
 * and a file marked with a newer version than its own. writeVersion1Database writes an old-layout
 * file under the helper's database name before the helper opens it. getReadableDatabase then runs
 * the helper's upgrade or downgrade on that file, and the tests read back the version, the column
 * list and the favourite numbering.
 */
package com.dalrotra.quicklauncher;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDbHelperTest {

    /** Writes a database of the version 1 schema, with the given version number. */
    private static void writeVersion1Database(int version) {
        SQLiteDatabase db = Host.app().openOrCreateDatabase(AppDbHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE app (_id INTEGER PRIMARY KEY, name TEXT, title TEXT, opencount INTEGER,"
                + " recent INTEGER, icon BLOB)");
        String[] names = {"a", "b", "c"};
        // Rows a and c are favourites (recent 1) and b is not; INTEGER PRIMARY KEY gives them _id
        // 1, 2 and 3 in insert order.
        int[] recent = {1, 0, 1};
        for (int i = 0; i < names.length; i++) {
            ContentValues values = new ContentValues();
            values.put("name", names[i]);
            values.put("recent", recent[i]);
            db.insert("app", null, values);
        }
        // The version stamped here decides whether the helper upgrades the file (1) or downgrades
        // it (3).
        db.setVersion(version);
        db.close();
    }

    private static List<String> columns(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT * FROM app", null);
        // Column names come back in table order, so the assertions check order as well as names.
        List<String> columns = Arrays.asList(c.getColumnNames());
        c.close();
        return columns;
    }

    @Test
    public void freshInstallIsVersion2WithFavorder() {
        SQLiteDatabase db = new AppDbHelper(Host.app()).getReadableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals(Arrays.asList("_id", "name", "title", "opencount", "recent", "icon", "favorder"), columns(db));
    }

    @Test
    public void upgradeFromVersion1NumbersTheFavourites() {
        writeVersion1Database(1);
        SQLiteDatabase db = new AppDbHelper(Host.app()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT name, favorder FROM app ORDER BY _id", null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        // Only recent rows get a number, counted from 0 in _id order: a gets 0 and c gets 1. b
        // keeps null, which string concatenation prints as null.
        assertEquals(Arrays.asList("a 0", "b null", "c 1"), rows);
    }

    @Test
    public void downgradeLeavesTheSchema() {
        writeVersion1Database(3);
        // A file stamped version 3 opens as version 2, and its table keeps the old columns with no
        // favorder added.
        SQLiteDatabase db = new AppDbHelper(Host.app()).getReadableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals(Arrays.asList("_id", "name", "title", "opencount", "recent", "icon"), columns(db));
    }
}
