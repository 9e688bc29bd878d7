package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Singleton handler for the "authorized_apps" table. save keeps one row per app_id by deleting
 * before inserting.
 */
public final class AuthorizedAppsTableHandler extends BaseTableHandler {

    private static AuthorizedAppsTableHandler instance = null;

    private AuthorizedAppsTableHandler() {
    }

    @Override
    protected final String getTableName() {
        return "authorized_apps";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH;
    }

    public static AuthorizedAppsTableHandler getInstance() {
        if (instance == null) {
            instance = new AuthorizedAppsTableHandler();
        }
        return instance;
    }

    public static AuthorizedAppData queryByAppId(Context context, String appId) {
        // appId is bound as an argument rather than concatenated into the SQL.
        final String selection = "app_id = ?";
        final String[] selectionArgs = new String[]{appId};
        return queryAuthorizedApps(context, selection, selectionArgs);

    }

    public static AuthorizedAppData queryAuthorizedApps(Context context, String selection, String[] selectionArgs) {
        // Returns only the first matching row. Returns null when nothing matches or any column
        // fails to parse.
        final Cursor cursor = DatabaseHelper.getInstance(context).query("authorized_apps", null, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    AuthorizedAppData authorizedAppData = new AuthorizedAppData();
                    // These column names, including "image_ur" and "permisisons", must match the
                    // keys written in save exactly.
                    authorizedAppData.mImageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
                    authorizedAppData.mAppId = cursor.getString(cursor.getColumnIndex("app_id"));
                    authorizedAppData.mName = cursor.getString(cursor.getColumnIndex("name"));
                    authorizedAppData.mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
                    authorizedAppData.mBroadcastReceiverName = cursor.getString(cursor.getColumnIndex("receiver_name"));
                    final String jsonHashKeys = cursor.getString(cursor.getColumnIndex("hash_keys"));
                    // hash_keys holds a JSON array of strings, e.g. ["k1","k2"].
                    final JSONArray hashKeysArray = new JSONArray(jsonHashKeys);
                    final ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < hashKeysArray.length(); i++) {
                        list.add(hashKeysArray.getString(i));
                    }
                    authorizedAppData.mApprovedHashKeys = list;
                    final String jsonPermissions = cursor.getString(cursor.getColumnIndex("permisisons"));
                    final JSONArray permissionsArray = new JSONArray(jsonPermissions);
                    final ArrayList<Permission> permissionList = new ArrayList<Permission>();
                    for (int i = 0; i < permissionsArray.length(); i++) {
                        final Permission permission = Permission.fromJson(permissionsArray.getJSONObject(i));
                        // Entries that Permission.fromJson cannot turn into a Permission are
                        // dropped.
                        if (permission != null) {
                            permissionList.add(permission);
                        }
                    }
                    authorizedAppData.mPermissions = permissionList;
                    return authorizedAppData;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the early return.
                cursor.close();
            }
        }
        return null;
    }

    public static void save(final Context context, final AuthorizedAppData authorizedAppData) {
        final String selection = "app_id = ?";
        final String[] selectionArgs = {authorizedAppData.mAppId};
        try {
            // A failed delete is only printed, and the insert still runs.
            DatabaseHelper.getInstance(context).delete("authorized_apps", selection, selectionArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("app_id", authorizedAppData.mAppId);
        contentValues.put("receiver_name", authorizedAppData.mBroadcastReceiverName);
        contentValues.put("package_name", authorizedAppData.mPackageName);
        contentValues.put("name", authorizedAppData.mName);
        contentValues.put("image_ur", authorizedAppData.mImageUrl);
        final JSONArray hashKeys = new JSONArray();
        // mApprovedHashKeys and mPermissions are iterated directly; empty lists are stored as
        // "[]".
        for (final String hashKey : authorizedAppData.mApprovedHashKeys) {
            hashKeys.put(hashKey);
        }
        contentValues.put("hash_keys", hashKeys.toString());
        final JSONArray permissions = new JSONArray();
        for (final Permission permission : authorizedAppData.mPermissions) {
            // Stored as an array of Permission.toJson objects and read back through
            // Permission.fromJson.
            permissions.put(permission.toJson());
        }
        contentValues.put("permisisons", permissions.toString());
        DatabaseHelper.getInstance(context).insert("authorized_apps", contentValues);
    }
}
