/*
 * Opens the on-device SQLite database of launcher entries and keeps its schema current. Creating a
 * fresh database runs the create statement and then the version 1 to 2 upgrade step, so fresh and
 * upgraded databases end with the same columns. That step adds favorder and numbers the rows whose
 * recent value is 1. Downgrades are routed back through the same upgrade method.
 */
package com.dalrotra.quicklauncher;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "App.db";
    public static final int DATABASE_VERSION = 2;
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String BLOB_TYPE = " BLOB";
    private static final String COMMA_SEP = ",";
    /**
     * Builds the version 1 layout: _id, name, title, opencount, recent and icon; favorder is left
     * to the upgrade step.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + AppContract.AppEntry.TABLE_NAME + " (" +
                    AppContract.AppEntry._ID + INT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                    AppContract.AppEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    AppContract.AppEntry.COLUMN_TITLE + TEXT_TYPE + COMMA_SEP +
                    AppContract.AppEntry.COLUMN_OPEN_COUNT + INT_TYPE + COMMA_SEP +
                    AppContract.AppEntry.COLUMN_RECENT + INT_TYPE + COMMA_SEP +
                    AppContract.AppEntry.COLUMN_ICON + BLOB_TYPE +
                    " )";


    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + AppContract.AppEntry.TABLE_NAME;

    public AppDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //CREATE APPS DB ON INITIAL BUILD
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
        // Passing 1 as the old version makes onUpgrade add the favorder column; a new table has no
        // rows yet, so no order numbers are written.
        onUpgrade(db, 1, DATABASE_VERSION);
    }

    // UPGRADE APP DB IF SCHEMA CHANGES AFTER PRODUCTION BUILD
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only when upgrading from version 1; 0 is excluded and any higher old version skips
        // the body.
        if (oldVersion < 2 && oldVersion != 0) {
            // add column for 2nd version, order manually arranged data
            db.execSQL("ALTER TABLE " + AppContract.AppEntry.TABLE_NAME + " ADD COLUMN favorder INT");

            //manually arranged fav apps are those that were marked recent in version 1
            int order = 0;
            Cursor cursor = db.rawQuery("select * from " + AppContract.AppEntry.TABLE_NAME + " where recent = 1", null);
            try {
                if (cursor.moveToFirst()) {
                    while (true) {
                        int nameIndex = cursor.getColumnIndex(AppContract.AppEntry.COLUMN_NAME);
                        String name = cursor.getString(nameIndex);

                        //allocate a number to these app from 0,1,2....
                        db.execSQL("UPDATE " + AppContract.AppEntry.TABLE_NAME + " SET favorder = " + order + " WHERE name = '" + name + "'");
                        // Rows get order numbers in cursor order: with three recent rows, they
                        // receive favorder 0, 1 and 2.
                        order++;

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding replaces the base class behaviour, which throws on downgrade; here the old
        // version is above 1, so onUpgrade changes nothing.
        onUpgrade(db, oldVersion, newVersion);
    }
}
