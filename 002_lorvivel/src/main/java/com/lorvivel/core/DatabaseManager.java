package com.lorvivel.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.command.DatabaseHelper;

/**
 * The 002 tables' access point to the program's one database, the_lorvivel.db, whose schema
 * command.LorvivelDatabaseHelper keeps behind command.DatabaseHelper. The 002 tables work on the
 * platform SQLiteDatabase, so this opens the same file through it.
 */
public class DatabaseManager {
    private static DatabaseManager instance = null;
    private final Context context;
    private SQLiteDatabase database;

    private DatabaseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            String path = DatabaseHelper.getInstance(context).getDatabasePath();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    /**
     * Closes this connection and deletes the database through command.DatabaseHelper; the next
     * getDatabase call opens the new one.
     */
    public synchronized void reset(Context context) {
        if (database != null) {
            database.close();
            database = null;
        }
        DatabaseHelper.reset(context);
    }
}
