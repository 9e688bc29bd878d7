/*
 * Turns EventDefinition objects into rows and back, loading each definition's parameter list with
 * a second query on "event_params". getByEventId and getByLorvivelId keep found definitions in one
 * in-memory map. getByName, getAll and getByParentId always go to the database and never fill that
 * map. saveDefinition writes the definition and its parameters in one batchInsertList call, then
 * marks definitions dirty in SettingsStore. clearAll empties both tables and clears that flag, but
 * it leaves the cache untouched, so clearCache must be called as well for lookups to stop
 * returning removed definitions.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.command.SettingsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes event definitions in "events_definitions" and their parameters in
 * "event_params". Rows are joined on the definition's lorvivel_id.
 */
public class EventDefinitionHandler extends BaseTableHandler {

    private static EventDefinitionHandler instance = null;

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    private EventDefinitionHandler() {
    }

    public static EventDefinitionHandler getInstance() {
        if( instance == null ){
            // Created lazily on the first getInstance call and then reused.
            instance = new EventDefinitionHandler();
        }

        return instance;
    }

    /**
     * Tries the cache first, then the first row whose event_id matches. Only found definitions are
     * cached, so an unknown id queries the database on every call.
     */
    public EventDefinition getByEventId( Context context, String eventId) {
        EventDefinition result = cache.get(eventId);
        if( result != null )
            return result;

        String selection = "event_id = ?";
        // String.valueOf turns a null eventId into the text "null", which is then searched for as
        // a literal value.
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, selection, new String[]{String.valueOf(eventId)}, null, null, null, null);
        if( cursor.moveToFirst() )
            result = buildDefinitionFromCursor(context, cursor);
        cursor.close();

        if( result != null )
            cache.put(eventId,result);
        return result;
    }

    /**
     * No caching here, and only the first matching row is used when several share a name.
     */
    public EventDefinition getByName( Context context, String name) {
        String selection = "name = ?";
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, selection, new String[]{String.valueOf(name)}, null, null, null, null);
        EventDefinition result = null;
        if( cursor.moveToFirst() )
            result = buildDefinitionFromCursor(context, cursor);
        cursor.close();

        return result;
    }

    /**
     * Reads the cursor's current row without moving it. It runs one extra query for that
     * definition's parameters, so getAll and getByParentId issue one parameter query per
     * definition row.
     */
    private EventDefinition buildDefinitionFromCursor( Context context, Cursor cursor ) {
        EventDefinition eventDefinition = new EventDefinition();

        eventDefinition.mDescription = cursor.getString(cursor.getColumnIndex("column_description"));
        eventDefinition.mDuplicationAvoidenceTimespan = cursor.getInt(cursor.getColumnIndex("duplication_avoidence_timespan"));
        eventDefinition.mRelevancyTimespan = cursor.getInt(cursor.getColumnIndex("relevancy_timespan"));
        eventDefinition.mCode = cursor.getString(cursor.getColumnIndex("event_id"));
        eventDefinition.mName = cursor.getString(cursor.getColumnIndex("name"));
        eventDefinition.mDisplayName = cursor.getString(cursor.getColumnIndex("column_display_name"));
        eventDefinition.mThirdBodyNotificationText = cursor.getString(cursor.getColumnIndex("column_third_body_notification_text"));
        eventDefinition.mLorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        eventDefinition.mDefaultNotificationText = cursor.getString(cursor.getColumnIndex("column_default_notification_text"));
        eventDefinition.mPushNotificationText = cursor.getString(cursor.getColumnIndex("column_push_notification_text"));
        eventDefinition.mEventType = cursor.getString(cursor.getColumnIndex("type"));
        eventDefinition.mParentEventLorvivelId = cursor.getString(cursor.getColumnIndex("parent_event_lorvivel_id"));

        // The column name "permisisons" is spelled the same way in definitionToValues, and the two
        // must stay in step.
        String permissionsString = cursor.getString(cursor.getColumnIndex("permisisons"));
        if( permissionsString != null ){
            try{
                // Malformed JSON leaves mAssociatedPermissions unset. An array element that is not
                // an object makes getJSONObject throw, which drops the whole list. Permissions
                // that fromJson returns as null are skipped one by one.
                JSONArray permissionsJson = new JSONArray(permissionsString);
                ArrayList<Permission> permissionList = new ArrayList<Permission>();
                for (int i = 0; i < permissionsJson.length(); i++){
                    Permission nextPermission = Permission.fromJson(permissionsJson.getJSONObject(i));
                    if( nextPermission != null )
                        permissionList.add(nextPermission);
                }
                eventDefinition.mAssociatedPermissions = permissionList;
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        String predefinedParams = cursor.getString(cursor.getColumnIndex("predefined_params"));
        // A null or empty value leaves mPredefinedParams as the new EventDefinition holds it.
        // Unparseable text is logged and likewise left unset.
        if( !TextUtils.isEmpty(predefinedParams) ){
            try {
                eventDefinition.mPredefinedParams = new JSONObject(predefinedParams);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }


        String eventLorvivelId = eventDefinition.mLorvivelId;
        ArrayList<EventDefinition.EventParam> params = new ArrayList<EventDefinition.EventParam>();
        String selection = "event_definition_lorvivel_id = ?";
        // Parameters are matched by the definition's lorvivel_id, not by its event_id code.
        Cursor paramCursor = DatabaseHelper.getInstance(context).query2("event_params", null, selection, new String[]{String.valueOf(eventLorvivelId)}, null, null, null, null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and mParams becomes an empty list rather than null.
        paramCursor.moveToFirst();
        while (!paramCursor.isAfterLast()){
            EventDefinition.EventParam nextParam = buildParamFromCursor(paramCursor);
            params.add(nextParam);
            paramCursor.moveToNext();
        }
        paramCursor.close();

        eventDefinition.mParams = params;

        return eventDefinition;
    }

    private EventDefinition.EventParam buildParamFromCursor(Cursor cursor) {
        EventDefinition.EventParam eventParam = new EventDefinition.EventParam();

        eventParam.mEventDefinitionCode = cursor.getString(cursor.getColumnIndex("event_code"));
        eventParam.mEventDefinitionLorvivelId = cursor.getString(cursor.getColumnIndex("event_definition_lorvivel_id"));
        eventParam.mName = cursor.getString(cursor.getColumnIndex("name"));
        eventParam.mType = cursor.getString(cursor.getColumnIndex("type"));

        return eventParam;
    }

    @Override
    protected String getTableName() {
        return "events_definitions";
    }

    @Override
    public void clearAll( Context context) {
        // After the inherited clear, every event_params row is removed too. The dirty flag is then
        // reset, which undoes what saveDefinition sets.
        super.clearAll(context);

        DatabaseHelper.getInstance(context).delete("event_params",null,null);
        SettingsStore.getInstance(context).setDefinitionsDirty(false);
    }

    /**
     * Requires mParams and mPredefinedParams to be non-null: the for loop and definitionToValues
     * dereference them, throwing NullPointerException otherwise.
     */
    public void saveDefinition(EventDefinition eventDefinition, Context context) {

        List<TableWriteOperation> operations = new ArrayList<TableWriteOperation>(2);

        List<ContentValues> definitionValues = new ArrayList<ContentValues>(1);
        definitionValues.add(definitionToValues(eventDefinition));

        // The definition row is queued before its parameter rows, and both go to batchInsertList
        // in one call.
        operations.add(new TableWriteOperation(getTableName(), definitionValues));

        ArrayList<EventDefinition.EventParam> params = eventDefinition.mParams;
        List<ContentValues> paramsContentValues = new ArrayList<ContentValues>();
        for (EventDefinition.EventParam nextParam :
                params) {
            paramsContentValues.add(paramToValues(nextParam));
        }

        operations.add(new TableWriteOperation("event_params",paramsContentValues));

        DatabaseHelper.getInstance(context).batchInsertList(operations);
        // Marked only after batchInsertList returns; an exception from the insert leaves the flag
        // unchanged.
        SettingsStore.getInstance(context).setDefinitionsDirty(true);
    }

    private ContentValues paramToValues(EventDefinition.EventParam nextParam) {
        ContentValues values = new ContentValues();

        values.put("event_definition_lorvivel_id", nextParam.mEventDefinitionLorvivelId);
        values.put("event_code", nextParam.mEventDefinitionCode);
        values.put("name", nextParam.mName);
        values.put("type", nextParam.mType);

        return values;
    }

    private ContentValues definitionToValues(EventDefinition eventDefinition) {
        ContentValues values = new ContentValues();

        values.put("column_description", eventDefinition.mDescription);
        values.put("name", eventDefinition.mName);
        values.put("relevancy_timespan", (long) eventDefinition.mRelevancyTimespan);
        values.put("duplication_avoidence_timespan", (long) eventDefinition.mDuplicationAvoidenceTimespan);
        values.put("event_id",eventDefinition.mCode);
        values.put("column_display_name",eventDefinition.mDisplayName);
        values.put("column_third_body_notification_text",eventDefinition.mThirdBodyNotificationText);
        values.put("lorvivel_id", eventDefinition.mLorvivelId);
        values.put("column_default_notification_text",eventDefinition.mDefaultNotificationText);
        values.put("column_push_notification_text",eventDefinition.mPushNotificationText);
        values.put("type",eventDefinition.mEventType);
        values.put("parent_event_lorvivel_id", eventDefinition.mParentEventLorvivelId);
        // A null permission list is stored as "[]", which buildDefinitionFromCursor reads back as
        // an empty list, not null.
        values.put("permisisons", permissionsToJson(eventDefinition.mAssociatedPermissions).toString());
        values.put("predefined_params", eventDefinition.mPredefinedParams.toString());

        return values;
    }

    private JSONArray permissionsToJson(ArrayList<Permission> associatedPermissions) {
        JSONArray json = new JSONArray();

        if( associatedPermissions != null) {
            for (Permission nextPermission :
                    associatedPermissions) {
                json.put(nextPermission.toJson());
            }
        }

        return json;
    }

    /**
     * Loads every definition row, each with its parameters, in the table's natural order.
     */
    public ArrayList<EventDefinition> getAll(Context context) {

        ArrayList<EventDefinition> results = new ArrayList<EventDefinition>();

        Cursor allDefinitionsCursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, null, null, null, null, null, null);
        allDefinitionsCursor.moveToFirst();

        while( !allDefinitionsCursor.isAfterLast() ){
            EventDefinition nextDefinition = buildDefinitionFromCursor(context, allDefinitionsCursor);
            results.add(nextDefinition);
            allDefinitionsCursor.moveToNext();
        }

        allDefinitionsCursor.close();

        return results;
    }

    public ArrayList<EventDefinition> getByParentId(Context context, String lorvivelId) {
        ArrayList<EventDefinition> results = new ArrayList<EventDefinition>();

        // LIKE with no wildcard still matches letters case-insensitively in SQLite. A '%' or '_'
        // inside lorvivelId acts as a wildcard.
        String selection = "parent_event_lorvivel_id LIKE ?";
        Cursor allDefinitionsCursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, selection, new String[]{String.valueOf(lorvivelId)}, null, null, null, null);
        allDefinitionsCursor.moveToFirst();

        while( !allDefinitionsCursor.isAfterLast() ){
            EventDefinition nextDefinition = buildDefinitionFromCursor(context, allDefinitionsCursor);
            results.add(nextDefinition);
            allDefinitionsCursor.moveToNext();
        }

        allDefinitionsCursor.close();

        return results;
    }

    // definitions already read, keyed by event id or lorvivel id
    private HashMap<String, EventDefinition> cache = new HashMap<String, EventDefinition>();

    /**
     * Entries leave the cache only here, so definitions changed in the database after a lookup are
     * returned stale until this is called.
     */
    public void clearCache(){
        cache.clear();
    }

    /**
     * Uses the same map as getByEventId, so an event id and a lorvivel id with equal text return the
     * same cached entry.
     */
    public EventDefinition getByLorvivelId(Context context, String code) {
        // Looks up by lorvivel_id, caching only found definitions under the code as given.
        EventDefinition result = cache.get(code);
        if( result != null )
            return result;

        EventDefinition eventDefinition = null;
        String selection = "lorvivel_id = ?";
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, selection, new String[]{String.valueOf(code)}, null, null, null, null);
        if( cursor.moveToFirst() )
            eventDefinition = buildDefinitionFromCursor(context, cursor);
        cursor.close();

        if( eventDefinition != null )
            cache.put(code,eventDefinition);
        return eventDefinition;
    }
}
