/*
 * Names the SQLite table and columns that hold launcher entries; AppEntry inherits _ID from
 * BaseColumns, and the helper, search task and sync service use these constants in their SQL.
 */
package com.dalrotra.quicklauncher;

import android.provider.BaseColumns;

/**
 * Database
 */
public final class AppContract {

    public static abstract class AppEntry implements BaseColumns {
        public static final String TABLE_NAME = "app";
        public static final String COLUMN_ENTRY_ID = "appid";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_OPEN_COUNT = "opencount";
        public static final String COLUMN_RECENT = "recent";
        public static final String COLUMN_ICON = "icon";
        public static final String COLUMN_ORDER = "favorder";
    }
}
