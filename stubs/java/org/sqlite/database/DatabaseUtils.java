// Stand-in for the unserved SQLite Android bindings (org.sqlite.database, a bundled-SQLite copy of
// android.database): database helpers, done through the platform SQLite.
package org.sqlite.database;

import android.database.Cursor;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class DatabaseUtils {

    private DatabaseUtils() {
    }

    /** Number of rows in the table, as "select count(*) from table". */
    public static long queryNumEntries(SQLiteDatabase db, String table) {
        Cursor cursor = db.query(table, new String[]{"count(*)"}, null, null, null, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
        }
    }
}
