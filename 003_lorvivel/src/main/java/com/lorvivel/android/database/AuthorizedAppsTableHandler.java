package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps one row per app id. Hash keys and permissions are stored as JSON array text.
 */
public class AuthorizedAppsTableHandler extends BaseTableHandler{


    private AuthorizedAppsTableHandler(){
        super();
    }

    private static AuthorizedAppsTableHandler instance = null;

    public static AuthorizedAppsTableHandler getInstance() {
        if(instance == null){
            instance = new AuthorizedAppsTableHandler();
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        return "authorized_apps";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    public AuthorizedAppData getByAppId(Context context, String appId) {
        String selection = "app_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(appId));
        return queryOne(context, selection);
    }

    public AuthorizedAppData getByPackage(Context context) {
        // Matches the calling app's own package name.
        String selection = "package_name = '" + context.getPackageName() + "'";
        return queryOne(context, selection);
    }
    public AuthorizedAppData queryOne(Context context, String selection) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor cursor = db.query2(getTableName(), null, selection,
                null, null, null, null, null);

        AuthorizedAppData app = null;
        // Only the first matching row is read. No match returns null.
        if(cursor.moveToFirst()){
            try {
                app = readApp(cursor);
            } catch (JSONException e) {
                e.printStackTrace();
                //Failed to pars
                return null;
            }
        }

        cursor.close();
        return app;
    }

    public void deleteByAppId(Context context, String appId) {
        String sql = "DELETE FROM " + getTableName() + " WHERE " + "app_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(appId));
        try {
            DatabaseHelper.getInstance(context).execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(Context context, AuthorizedAppData data) {
        // Deleting before inserting keeps at most one row per app id.
        deleteByAppId(context, data.mAppId);

        ContentValues values = buildContentValues(data);

        DatabaseHelper.getInstance(context).insert2(getTableName(), values);
    }

    private ContentValues buildContentValues(AuthorizedAppData app) {
        ContentValues values = new ContentValues();
        values.put("app_id", app.mAppId);
        values.put("receiver_name", app.mBroadcastReceiverName);
        values.put("package_name", app.mPackageName);
        values.put("name", app.getName());
        // The column names "image_ur" and "permisisons" must stay spelled as readApp reads them.
        values.put("image_ur", app.mImageUrl);

        JSONArray hashesArray = new JSONArray();
        for(String hashKey: app.mApprovedHashKeys){
            hashesArray.put(hashKey);
        }
        values.put("hash_keys", hashesArray.toString());

        JSONArray permissionsArray = new JSONArray();
        for(Permission permission: app.mPermissions){
            permissionsArray.put(permission.toJson());
        }
        values.put("permisisons", permissionsArray.toString());

        return values;
    }

    private AuthorizedAppData readApp(Cursor cursor) throws JSONException {
        AuthorizedAppData app = new AuthorizedAppData();

        app.mImageUrl = cursor.getString(cursor.getColumnIndex("image_ur"));
        app.mAppId = cursor.getString(cursor.getColumnIndex("app_id"));
        app.setName(cursor.getString(cursor.getColumnIndex("name")));
        app.mPackageName = cursor.getString(cursor.getColumnIndex("package_name"));
        app.mBroadcastReceiverName = cursor.getString(cursor.getColumnIndex("receiver_name"));

        // If the hash_keys text is not a JSON array, JSONException propagates to queryOne.
        JSONArray hashesArray = new JSONArray(cursor.getString(cursor.getColumnIndex("hash_keys")));
        ArrayList<String> hashes = new ArrayList<String>();
        for(int i = 0;i < hashesArray.length(); i++){
            hashes.add(hashesArray.getString(i));
        }
        app.mApprovedHashKeys = hashes;


        JSONArray permissionsArray = new JSONArray(cursor.getString(cursor.getColumnIndex("permisisons")));
        ArrayList<Permission> permissions = new ArrayList<Permission>();
        for(int i = 0; i < permissionsArray.length(); i++){
            // Permissions for which fromJson returns null are dropped, and the rest keep their
            // order.
            Permission p = Permission.fromJson(permissionsArray.getJSONObject(i));
            if(p != null) {
                permissions.add(p);
            }
        }
        app.mPermissions = permissions;

        return app;
    }

}
