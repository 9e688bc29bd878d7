/*
 * Saves event definitions with their params and reads them back as EventDefinition objects.
 * saveDefinition writes one row through definitionToValues, with permissions and predefined params
 * stored as JSON text, and one row for each param. Every read path (all rows, children of a
 * parent, or lookup by event id, name or lorvivel id) passes its cursor rows to
 * definitionFromCursor, which parses the JSON columns and queries the params. The transaction
 * methods go straight to the shared database, so a caller saving many definitions can call
 * beginTransaction, then the saves, then setTransactionSuccessful, then endTransaction. Only a
 * transaction marked successful is committed.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores event definitions in events_definitions and their params in event_params, linked by lorvivel
 * id. Lookups by event id and by lorvivel id are cached in memory.
 */
public class EventDefinitionStore extends BaseSyncHandler {

    /**
     * Created by getInstance on first use; the private constructor keeps other classes from making
     * more instances.
     */
    private static EventDefinitionStore instance = null;

    public static EventDefinitionStore getInstance() {
        if (instance == null) {
            instance = new EventDefinitionStore();
        }

        return instance;
    }

    private EventDefinitionStore() {

    }

    @Override
    public String getTableName() {
        return "events_definitions";
    }

    /**
     * Writes the definition row, then one row per param. mParams must be non-null. Each param
     * stores its own lorvivel id field, which is what definitionFromCursor later matches on.
     */
    public void saveDefinition(EventDefinition def, Context ctx){
        ContentValues contentValues = definitionToValues(def);
        SQLiteDatabase dataBase = DatabaseManager.getInstance(ctx).getDatabase();

        dataBase.insert(getTableName(), null, contentValues);

        // The row id returned by the definition insert is not used; params are tied to the
        // definition only through the lorvivel id each param carries.
        for (EventDefinition.EventParam param : def.mParams) {
            ContentValues paramValues = paramToValues(param);
            dataBase.insert("event_params", null, paramValues);
        }
    }

    private ContentValues paramToValues(EventDefinition.EventParam param) {
        ContentValues values = new ContentValues();
        values.put("event_definition_lorvivel_id", param.mEventDefinitionLorvivelId);
        values.put("event_code", param.mEventDefinitionCode);
        values.put("name", param.mName);
        values.put("type", param.mType);
        return values;
    }

    /**
     * mPredefinedParams must be non-null because toString is called on it, while a null
     * permissions list is saved as []. definitionFromCursor reads each column back under the same
     * name.
     */
    private ContentValues definitionToValues(EventDefinition def) {
        ContentValues values = new ContentValues();
        values.put("column_description", def.mDescription);
        values.put("name", def.mName);
        values.put("relevancy_timespan", def.mRelevancyTimespan);
        values.put("duplication_avoidence_timespan", def.mDuplicationAvoidenceTimespan);
        values.put("event_id", def.mCode);
        values.put("column_display_name", def.mDisplayName);
        values.put("column_third_body_notification_text", def.mThirdBodyNotificationText);
        values.put("lorvivel_id", def.mLorvivelId);
        values.put("column_default_notification_text", def.mDefaultNotificationText);
        values.put("column_push_notification_text", def.mPushNotificationText);
        values.put("type", def.mEventType);
        values.put("parent_event_lorvivel_id", def.mParentEventLorvivelId);
        values.put("permisisons", permissionsToJson(def.mAssociatedPermissions).toString());
        values.put("predefined_params", def.mPredefinedParams.toString());
        return values;
    }

    private JSONArray permissionsToJson(ArrayList<Permission> permissions){
        JSONArray res = new JSONArray();
        if (permissions != null) {
            for (Permission perm : permissions) {
                res.put(perm.toJson());
            }
        }
        return res;

    }

    /**
     * An empty table gives an empty list, because isAfterLast is true on an empty cursor and the
     * loop never runs.
     */
    public ArrayList<EventDefinition> getAllDefinitions(Context ctx) {
        ArrayList<EventDefinition> defs = new ArrayList<EventDefinition>();
        Cursor cur = DatabaseManager.getInstance(ctx).getDatabase().query(getTableName(), null, null, null, null, null, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            defs.add(definitionFromCursor(ctx, cur));
            cur.moveToNext();
        }
        cur.close();
        return defs;
    }

    public ArrayList<EventDefinition> getChildDefinitions(Context ctx, String parentEventLorvivelId) {
        ArrayList<EventDefinition> defs = new ArrayList<EventDefinition>();
        // LIKE treats % and _ in the given id as wildcards and ignores ASCII case in SQLite, so it
        // can match more rows than an exact comparison would. String.valueOf turns a null id into
        // the text null.
        String where = "parent_event_lorvivel_id LIKE ?";
        String[] whereArgs = new String[]{String.valueOf(parentEventLorvivelId)};
        Cursor cur = DatabaseManager.getInstance(ctx).getDatabase().query(getTableName(), null, where, whereArgs, null, null, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            defs.add(definitionFromCursor(ctx, cur));
            cur.moveToNext();
        }
        cur.close();
        return defs;
    }

    /**
     * Each definition costs one extra query to load its params by lorvivel_id.
     */
    private EventDefinition definitionFromCursor(Context ctx, Cursor cur) {
        EventDefinition def = new EventDefinition();
        def.mDescription = cur.getString(cur.getColumnIndex("column_description"));
        def.mDuplicationAvoidenceTimespan = cur.getInt(cur.getColumnIndex("duplication_avoidence_timespan"));
        def.mRelevancyTimespan = cur.getInt(cur.getColumnIndex("relevancy_timespan"));
        def.mCode = cur.getString(cur.getColumnIndex("event_id"));
        def.mName= cur.getString(cur.getColumnIndex("name"));
        def.mDisplayName= cur.getString(cur.getColumnIndex("column_display_name"));
        def.mThirdBodyNotificationText= cur.getString(cur.getColumnIndex("column_third_body_notification_text"));
        def.mLorvivelId= cur.getString(cur.getColumnIndex("lorvivel_id"));
        def.mDefaultNotificationText= cur.getString(cur.getColumnIndex("column_default_notification_text"));
        def.mPushNotificationText= cur.getString(cur.getColumnIndex("column_push_notification_text"));
        def.mEventType= cur.getString(cur.getColumnIndex("type"));
        def.mParentEventLorvivelId = cur.getString(cur.getColumnIndex("parent_event_lorvivel_id"));
        // A null column leaves mAssociatedPermissions as the new object had it. The list is
        // assigned only after every item has parsed, so a JSON error also leaves it unchanged.
        // Items for which fromJson returns null are dropped.
        String permissions = cur.getString(cur.getColumnIndex("permisisons"));
        if (permissions != null) {
            try {
                JSONArray jsonArray = new JSONArray(permissions);
                ArrayList<Permission> perms = new ArrayList<Permission>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Permission permission = Permission.fromJson(jsonArray.getJSONObject(i));

                    if (permission != null) {
                        perms.add(permission);
                    }
                }
                def.mAssociatedPermissions = perms;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String predefinedParams = cur.getString(cur.getColumnIndex("predefined_params"));
        // Null or empty text, or text that is not a JSON object, leaves mPredefinedParams as the
        // new object had it; a parse error is only printed.
        if (!TextUtils.isEmpty(predefinedParams)) {
            try {
                def.mPredefinedParams = new JSONObject(predefinedParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Params are matched on the definition's lorvivel id, not its event code, so each param
        // must have been saved with that same value in mEventDefinitionLorvivelId.
        String event_id = (def.mLorvivelId);

        ArrayList<EventDefinition.EventParam> paramList = new ArrayList<EventDefinition.EventParam>();
        String where = "event_definition_lorvivel_id = ?";
        String[] whereArgs = new String[]{String.valueOf(event_id)};
        Cursor curParams = DatabaseManager.getInstance(ctx).getDatabase().query("event_params", null, where, whereArgs, null, null, null);
        curParams.moveToFirst();
        while (!curParams.isAfterLast()) {
            paramList.add(paramFromCursor(curParams));
            curParams.moveToNext();
        }
        curParams.close();
        def.mParams = paramList;

        return def;
    }

    /**
     * Reverses paramToValues column by column.
     */
    private EventDefinition.EventParam paramFromCursor(Cursor cursor) {
        EventDefinition.EventParam param = new EventDefinition.EventParam();
        param.mEventDefinitionCode = cursor.getString(cursor.getColumnIndex("event_code"));
        param.mEventDefinitionLorvivelId = cursor.getString(cursor.getColumnIndex("event_definition_lorvivel_id"));
        param.mName = cursor.getString(cursor.getColumnIndex("name"));
        param.mType = cursor.getString(cursor.getColumnIndex("type"));
        return param;
    }

    /**
     * One map holds results from getByEventId and getByLorvivelId, each keyed by the id that was
     * asked for. Only found definitions are cached, so a miss queries again every time. clearTable
     * does not empty this map; clearCache does.
     */
    private HashMap<String, EventDefinition> definitionCache = new HashMap<String, EventDefinition>();

    /**
     * A cache hit returns the same object handed out before, so a caller that changes it also
     * changes what later calls see. On a miss, only the first matching row is read.
     */
    public EventDefinition getByEventId(Context ctx, String eventId) {
        EventDefinition definition = definitionCache.get(eventId);
        if (definition != null) {
            return definition;
        }
        String selection = "event_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        Cursor cursor = DatabaseManager.getInstance(ctx).getDatabase().query(getTableName(), null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            definition = definitionFromCursor(ctx, cursor);
        }
        cursor.close();
        if (definition !=null) {
            definitionCache.put(eventId, definition);
        }
        return definition;
    }

    /**
     * Unlike the id lookups, this always queries and never uses the cache. If several rows share
     * the name, only the first is returned.
     */
    public EventDefinition getByName(Context ctx, String eventName) {
        EventDefinition res = null;
        String selection = "name = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventName)};
        Cursor cursor = DatabaseManager.getInstance(ctx).getDatabase().query(getTableName(), null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            res = definitionFromCursor(ctx, cursor);
        }
        cursor.close();
        return res;
    }

    /**
     * Follows the same steps as getByEventId, but matches the lorvivel_id column and caches under
     * lorvivelId.
     */
    public EventDefinition getByLorvivelId(Context ctx, String lorvivelId) {
        EventDefinition definition = definitionCache.get(lorvivelId);
        if (definition != null) {
            return definition;
        }
        String selection = "lorvivel_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(lorvivelId)};
        Cursor cursor = DatabaseManager.getInstance(ctx).getDatabase().query(getTableName(), null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            definition = definitionFromCursor(ctx, cursor);
        }
        cursor.close();
        if (definition != null) {
            definitionCache.put(lorvivelId, definition);
        }
        return definition;
    }

    /**
     * Needed after clearTable or after rows change, since cached definitions are otherwise still
     * returned.
     */
    public void clearCache() {
        definitionCache.clear();
    }

    @Override
    public void clearTable(Context context) {
        // Also deletes every param row, so no params remain for definitions that were removed.
        super.clearTable(context);
        DatabaseManager.getInstance(context).getDatabase().delete("event_params", null, null);
    }

    /**
     * Must be paired with endTransaction on the same database, and setTransactionSuccessful must
     * be called before it for the changes to be kept.
     */
    public void beginTransaction(Context appContext){
        DatabaseManager.getInstance(appContext).getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful(Context context){
        DatabaseManager.getInstance(context).getDatabase().setTransactionSuccessful();
    }

    public void endTransaction(Context context){
        DatabaseManager.getInstance(context).getDatabase().endTransaction();
    }

}
