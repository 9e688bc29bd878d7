/*
 * Keeps authorized application records in the authorized_apps SQLite table reached through
 * DatabaseManager, converting each AuthorizedAppData to a row and back. save replaces any row with
 * the same app id by deleting and then inserting, and lookups return the first matching row. Hash
 * keys and permissions are stored as JSON array text in single columns and rebuilt on read.
 * Callers grouping several writes call beginTransaction, markTransactionSuccessful and
 * endTransaction in that order on the same shared database.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthorizedAppStore {
    /**
     * Created by getInstance on first use; the store keeps no other state, and every call fetches
     * the database from DatabaseManager.
     */
    private static AuthorizedAppStore instance = null;

    private AuthorizedAppStore() {

    }

    public void beginTransaction(Context context) {
        // get database
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.beginTransaction();
    }

    public void endTransaction(Context context) {
        // get database
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        // Under SQLiteDatabase rules, ending a transaction that was not marked successful rolls
        // back its changes.
        db.endTransaction();
    }

    public void markTransactionSuccessful(Context context) {
        // get database
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.setTransactionSuccessful();
    }

    public static AuthorizedAppStore getInstance() {
        if (instance == null)
            instance = new AuthorizedAppStore();
        return instance;
    }

    public AuthorizedAppData getByAppId(Context context, String appId) {
        // String.valueOf turns a null id into the text null, and sqlEscapeString quotes the value,
        // e.g. ab'c becomes 'ab''c'.
        return queryApp(context, "app_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(appId)));
    }

    public AuthorizedAppData getByPackageName(Context context) {
        // Looks up the row for the calling context's own package name, placed inside single
        // quotes.
        return queryApp(context, "package_name = '" + context.getPackageName() + "'");
    }

    /**
     * Returns the first row matching the where clause, or null when no row matches or its stored
     * JSON cannot be parsed.
     */
    public AuthorizedAppData queryApp(Context context, String where) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();

        Cursor cursor = db.query("authorized_apps", null, where, null, null, null, null);
        AuthorizedAppData application = null;
        if (cursor.moveToFirst()) {
            try {
                application = fromCursor(cursor);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        cursor.close();
        return application;
    }

    public void deleteByAppId(Context context, String appId) {
        // The app id is bound as an argument rather than pasted into the text; SQL errors are
        // printed and swallowed, so save still goes on to insert.
        String sql = "DELETE FROM authorized_apps WHERE app_id = ?";
        try {
            // get database
            SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
            db.execSQL(sql, new Object[]{appId});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(Context context, AuthorizedAppData application) {
        // Deleting first keeps one row per app id for rows written through save.
        deleteByAppId(context, application.mAppId);
        ContentValues values = toContentValues(application);
        SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
        db.insert("authorized_apps", null, values);
    }

    private ContentValues toContentValues(AuthorizedAppData application) {
        ContentValues values = new ContentValues();
        values.put("app_id", application.mAppId);
        values.put("receiver_name", application.mBroadcastReceiverName);
        values.put("package_name", application.mPackageName);
        values.put("name", application.getName());
        values.put("image_ur", application.mImageUrl);

        JSONArray appKeysArray = new JSONArray();
        // Both mApprovedHashKeys and mPermissions must be non-null, because a for-each loop over
        // null throws.
        for (String key : application.mApprovedHashKeys) {
            appKeysArray.put(key);
        }
        // Keys are stored as JSON array text, e.g. ["k1","k2"], which fromCursor parses back into
        // a list.
        values.put("hash_keys", appKeysArray.toString());

        JSONArray permissionsKeysArray = new JSONArray();
        for (Permission permission : application.mPermissions) {
            // Each Permission is stored as its toJson object and read back through
            // Permission.fromJson.
            permissionsKeysArray.put(permission.toJson());
        }
        values.put("permisisons", permissionsKeysArray.toString());
        return values;
    }

    private AuthorizedAppData fromCursor(Cursor cursor) throws JSONException {
        AuthorizedAppData application = new AuthorizedAppData();
        // Column names here must match those written by toContentValues exactly, or getColumnIndex
        // will not find them.
        application.mImageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
        application.mAppId = cursor.getString(cursor.getColumnIndex("app_id"));
        application.setName(cursor.getString(cursor.getColumnIndex("name")));
        application.mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
        application.mBroadcastReceiverName = cursor.getString(cursor.getColumnIndex("receiver_name"));

        String keys = cursor.getString(cursor.getColumnIndex("hash_keys"));
        // A stored value that is not a JSON array throws JSONException, which queryApp turns into
        // a null result.
        JSONArray jsonArray = new JSONArray(keys);

        ArrayList<String> hashKeys = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            hashKeys.add(jsonArray.getString(i));
        }
        application.mApprovedHashKeys = hashKeys;

        String permissions = cursor.getString(cursor.getColumnIndex("permisisons"));
        jsonArray = new JSONArray(permissions);
        ArrayList<Permission> permissionsList = new ArrayList<Permission>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Entries for which Permission.fromJson returns null are dropped, so the list can be
            // shorter than the stored array.
            Permission permission = Permission.fromJson(jsonArray.getJSONObject(i));
            if (permission != null)
                permissionsList.add(permission);
        }
        application.mPermissions = permissionsList;
        return application;
    }
}
