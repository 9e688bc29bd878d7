package com.lorvivel.android.database.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.wtf.DatabaseFileChecker;
import com.lorvivel.wtf.DatabaseWriter;
import com.lorvivel.command.LorvivelDatabaseHelper;
import com.lorvivel.wtf.UriQueryParams;

import java.io.File;

/**
 * Provider over the SDK's SQLite database. Every data operation returns null or -1 when the helper
 * is missing or ConfigManager reports the database unavailable.
 */
public class LorvivelContentProvider extends ContentProvider {

    /**
     * Both are static, so they are cached once per process and shared by every provider instance.
     */
    private static String authority;
    private static Uri contentUri;
    // guards database initialization
    private final Object dbLock = new Object();
    public LorvivelDatabaseHelper dbHelper;
    Logger logger;

    @Override
    public boolean onCreate() {
        // The database opens here only if config enables it. Otherwise dbHelper stays null until a
        // call with INIT_DB.
        if (ConfigManager.getInstance(getContext().getApplicationContext()).isDbEnabled()) {
            initDb(getContext());
        }
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (!isDbReady()) {
            return null;
        }

        // The table, group-by, having and limit come from the URI. Projection, selection and sort
        // order come from the caller.
        UriQueryParams params = DatabaseWriter.parse(uri);

        Cursor cursor = null;
        // An SQLiteException is logged and null is returned, the same as when the database isn't
        // ready.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(
                    params.table,             // The table name to compile the query against.
                    projection,                 // A list of which columns to return.
                    selection,                  // The columns for the WHERE clause.
                    selectionArgs,              // The values for the WHERE clause.
                    params.groupBy,             // The GROUP BY clause
                    params.having,              // The HAVING clause
                    sortOrder,                  // The sort order
                    params.limit                // limit the number of rows
            );
        } catch (SQLiteException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "LorvivelContentProvider", "query", e);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // INIT_DB skips the config enabled check. The reply holds true when a helper exists
        // afterwards.
        if (method.equals("INIT_DB")) {
            initDb(getContext());
            Bundle outBundle = new Bundle();
            outBundle.putBoolean("INIT_DB", dbHelper != null);
            return outBundle;
        } else if ("CLOSE_DB".equals(method)) {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            Bundle outBundle = new Bundle();
            outBundle.putBoolean("CLOSE_DB", dbHelper == null);
            return outBundle;
        }
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        if (!isDbReady()) {
            return null;
        }

        UriQueryParams params = DatabaseWriter.parse(uri);

        Context context = this.getContext();
        Uri result = null;
        // Built lazily from the authority. Insert returns null while it can't be built.
        if (contentUri == null) {
            String authority = getAuthority(context);
            if (authority != null) {
                contentUri = Uri.parse("content://" + authority);
            }
        }
        if (contentUri == null) {
            //error in getting content authority
            logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "LorvivelContentProvider", "insert", "Content URI is null - cannot execute insert.");
            return null;
        }

        // Null values give a null result and no insert.
        if (values != null) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db.isReadOnly()) {
                    logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "LorvivelContentProvider", "insert", "DB is readable only, cannot insert values");
                    return null;
                }

                // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in
                // "/-1" rather than being null.
                long rowId = db.insert(params.table, null, values);
                result = Uri.withAppendedPath(contentUri, String.valueOf(rowId));
            } catch (SQLiteException e) {
                logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "LorvivelContentProvider", "insert", e);
                return null;
            }
        }
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (!isDbReady()) {
            // -1 separates "not ready or failed" from a count of zero affected rows.
            return -1;
        }
        UriQueryParams params = DatabaseWriter.parse(uri);

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isReadOnly()) {
                logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "LorvivelContentProvider", "delete", "DB is readable only, cannot delete values");
                return -1;
            }
            return db.delete(params.table, selection, selectionArgs);
        } catch (SQLiteException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "LorvivelContentProvider", "delete", e);
            return -1;
        }
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        if (!isDbReady()) {
            return -1;
        }
        if (values == null) {
            return -1;
        }

        UriQueryParams params = DatabaseWriter.parse(uri);

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isReadOnly()) {
                logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, Logger.Type.DEFAULT, "LorvivelContentProvider", "update", "DB is readable only, cannot update values");
                return -1;
            }

            return db.update(params.table, values, selection, selectionArgs);
        } catch (SQLiteException e) {
            logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "LorvivelContentProvider", "update", e);
            return -1;
        }
    }

    /**
     * Unlike CLOSE_DB, this keeps the helper reference, so isDbReady still sees a helper.
     */
    public void shutdown() {
        if (isDbReady()) {
            dbHelper.close();
        }
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "ConstantConditions"})
    private boolean isDbReady() {
        // Both must hold: a helper was created, and config reports the database available.
        return dbHelper != null && ConfigManager.getInstance(getContext()).isDbAvailable();
    }

    private void initDb(Context context) {
        // dbLock serializes onCreate and INIT_DB calls, so file deletion and helper creation never
        // interleave.
        synchronized (dbLock) {
            logger = Logger.getInstance(context);
            try {

                SharedPreferences pref = context.getSharedPreferences("lorvivel_preferences",
                        Context.MODE_PRIVATE);
                // The older versions' database files are wiped before the helper opens; the_lorvivel.db,
                // the program's one database, stays. Storing 103 stops the forced wipe on later starts,
                // leaving only the file-validity check.
                if (needsDbUpgrade(pref)) {
                    context.deleteDatabase("lorvivel.db");
                    context.deleteDatabase("lorvivel_db.db");
                    pref.edit().putInt("ON_UPGRADE_DB_DELETION_VERSION", 103).apply();
                }


                // The databases directory is created first so the helper can create its file
                // inside it.
                File lorvivelDbDir = context.getDatabasePath("lorvivel_db.db").getParentFile();
                if (!lorvivelDbDir.exists()) {
                    lorvivelDbDir.mkdirs();
                }

                dbHelper = new LorvivelDatabaseHelper(context);
            } catch (SQLException e) {
                logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "LorvivelContentProvider", "initDB()", e);
            } catch (UnsatisfiedLinkError e) {
                logger.log(Logger.Level.ERROR, Logger.Category.DATABASE, "LorvivelContentProvider", "initDB()", e);
            }
        }
    }

    /**
     * With no stored value the read gives 97, which is below 98, so the first init deletes. Once
     * 103 is stored, deletion happens only when DatabaseFileChecker rejects the file or the check
     * throws.
     */
    private boolean needsDbUpgrade(SharedPreferences pref) {
        int onUpgradeDBVersion = pref.getInt("ON_UPGRADE_DB_DELETION_VERSION", 97);
        if (onUpgradeDBVersion < 98) {
            return true;
        }
        try {
            String dbPath = getContext().getApplicationContext().getDatabasePath("lorvivel_db.db").getPath();
            boolean isValid = DatabaseFileChecker.isValid(dbPath);
            if (!isValid) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Package name plus ".provider.LorvivelContentProvider", e.g.
     * "com.example.app.provider.LorvivelContentProvider". It is cached after the first non-null
     * context. Before that, a null context returns null.
     */
    public static String getAuthority(Context context) {
        if (authority == null && context != null) {
            authority = context.getPackageName() + ".provider.LorvivelContentProvider";
        }
        return authority;
    }
}
