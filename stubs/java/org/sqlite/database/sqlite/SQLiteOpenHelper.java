// Stand-in for the unserved SQLite Android bindings (org.sqlite.database.sqlite, a bundled-SQLite
// copy of android.database.sqlite): an android.database.sqlite.SQLiteOpenHelper does the work and
// calls this helper's onConfigure/onCreate/onUpgrade with the database wrapped.
package org.sqlite.database.sqlite;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final Delegate delegate;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        delegate = new Delegate(context, name, factory, version);
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(delegate.getWritableDatabase());
    }

    public synchronized void close() {
        delegate.close();
        wrapped = null;
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (db == null) {
            return null;
        }
        if (wrapped == null || wrapped.db != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    private final class Delegate extends android.database.sqlite.SQLiteOpenHelper {

        Delegate(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }
    }
}
