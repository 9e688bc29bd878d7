/*
 * Keeps event definitions in "events_definitions", one row each, with permissions and predefined
 * params held as JSON text, and their params as rows in "event_params" linked by lorvivel id.
 * insertDefinition builds both row sets, passes them to DatabaseHelper.batchInsertAll and then
 * sets UserSession's event-table flag, while clearTable undoes all three. Every lookup builds its
 * result through definitionFromCursor, which runs a second query for the params. Lookups that go
 * through definitionCache return the same object on each later call until clearTable empties the
 * map.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "events_definitions" and its child "event_params" table. Lookups by event code and by
 * lorvivel id are cached in definitionCache.
 */
public final class EventDefinitionTableHandler extends BaseTableHandler {

    /* SINGLETON CODE*/
    private static EventDefinitionTableHandler instance = null;

    /**
     * This method is a singleton implementation by which you can retrieve only one instance of {@code EventDefinitionTableHandler}.
     */
    public static EventDefinitionTableHandler getInstance() {
        if (instance == null) {
            instance = new EventDefinitionTableHandler();
        }

        return instance;
    }

    private EventDefinitionTableHandler() {
    }
    /*END OF SINGLETON CODE*/

    /**
     * Received EventCode and find its event definition
     *
     * @param eventCode {@code String} event code
     * @param context   {@code android.content.Context}
     * @return {@code EventDefinition} if found, otherwise null
     */
    public final EventDefinition getDefinitionByEventId(Context context, String eventCode) {
        // On a hit, the cached object itself is returned, so a caller that changes it changes what
        // every later caller gets.
        EventDefinition outputDefinition = definitionCache.get(eventCode);

        if (outputDefinition != null) {
            return outputDefinition;
        }

        final String whereClause = "event_id = ?";
        final String[] whereArgs = new String[]{eventCode};

        Cursor cursor = DatabaseHelper.getInstance(context).query("events_definitions", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                // Only the first matching row is used if several share the event code.
                if (cursor.moveToFirst()) {
                    outputDefinition = definitionFromCursor(context, cursor);
                }
                // Misses are not cached, so every lookup of an unknown code queries the database
                // again.
                if (outputDefinition != null)
                    definitionCache.put(eventCode, outputDefinition);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return outputDefinition;
    }

    /**
     * Unlike the event-code and lorvivel-id lookups, this one never reads or fills definitionCache.
     * Each call queries the database.
     */
    public static EventDefinition getDefinitionByName(Context context, String event_name) {
        EventDefinition outputDefinition = null;

        final String whereClause = "name = ?";
        final String[] whereArgs = new String[]{event_name};

        Cursor cursor = DatabaseHelper.getInstance(context).query("events_definitions", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {

                if (cursor.moveToFirst()) {
                    outputDefinition = definitionFromCursor(context, cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return outputDefinition;
    }

    private static EventDefinition definitionFromCursor(Context context, Cursor cursor) {
        EventDefinition definition = new EventDefinition();

        definition.mDescription = cursor.getString(cursor.getColumnIndex("column_description"));
        definition.mDuplicationAvoidenceTimespan = cursor.getInt(cursor.getColumnIndex("duplication_avoidence_timespan"));
        definition.mRelevancyTimespan = cursor.getInt(cursor.getColumnIndex("relevancy_timespan"));
        definition.mCode = cursor.getString(cursor.getColumnIndex("event_id"));
        definition.mName = cursor.getString(cursor.getColumnIndex("name"));
        definition.mDisplayName = cursor.getString(cursor.getColumnIndex("column_display_name"));
        definition.mThirdBodyNotificationText = cursor.getString(cursor.getColumnIndex("column_third_body_notification_text"));
        definition.mLorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        definition.mDefaultNotificationText = cursor.getString(cursor.getColumnIndex("column_default_notification_text"));
        definition.mPushNotificationText = cursor.getString(cursor.getColumnIndex("column_push_notification_text"));
        definition.mEventType = cursor.getString(cursor.getColumnIndex("type"));
        definition.mParentEventLorvivelId = cursor.getString(cursor.getColumnIndex("parent_event_lorvivel_id"));

        // A null column leaves mAssociatedPermissions as EventDefinition sets it by default.
        // Entries for which Permission.fromJson returns null are skipped.
        String permissionsString = cursor.getString(cursor.getColumnIndex("permisisons"));

        if (permissionsString != null) {
            try {
                JSONArray permissionsArray = new JSONArray(permissionsString);
                ArrayList<Permission> permissions = new ArrayList<>();

                for (int i = 0; i < permissionsArray.length(); i++) {
                    Permission permission = Permission.fromJson(permissionsArray.getJSONObject(i));
                    if (permission != null)
                        permissions.add(permission);
                }

                // Assigned only after the whole array parses, so a JSONException leaves the field
                // unchanged instead of half filled.
                definition.mAssociatedPermissions = permissions;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String defParams = cursor.getString(cursor.getColumnIndex("predefined_params"));

        // Null or empty text leaves mPredefinedParams untouched. Text that is not a JSON object is
        // logged and also leaves it untouched.
        if (!TextUtils.isEmpty(defParams)) {
            try {
                definition.mPredefinedParams = new JSONObject(defParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String eventLorvivelId = definition.mLorvivelId;

        ArrayList<EventDefinition.EventParam> eventParams = new ArrayList<>();

        //load event params
        String where = "event_definition_lorvivel_id = ?";
        // Params are joined on lorvivel id, not on event code.
        String args[] = new String[]{eventLorvivelId};

        // One extra query for each definition built, so getAllDefinitions with n rows runs n+1
        // queries.
        Cursor paramsCursor = DatabaseHelper.getInstance(context).query("event_params", null, where, args, null, null, null);


        if (paramsCursor != null) {
            try {
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
                // skipped and mParams becomes an empty list.
                paramsCursor.moveToFirst();

                while (!paramsCursor.isAfterLast()) {
                    EventDefinition.EventParam param = new EventDefinition.EventParam();

                    param.mEventDefinitionCode = paramsCursor.getString(paramsCursor.getColumnIndex("event_code"));
                    param.mEventDefinitionLorvivelId = paramsCursor.getString(paramsCursor.getColumnIndex("event_definition_lorvivel_id"));
                    param.mName = paramsCursor.getString(paramsCursor.getColumnIndex("name"));
                    param.mType = paramsCursor.getString(paramsCursor.getColumnIndex("type"));
                    eventParams.add(param);
                    paramsCursor.moveToNext();
                }

                // Set only after the loop completes. An exception on any param row leaves mParams
                // unset, not partly filled.
                definition.mParams = eventParams;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                paramsCursor.close();
            }
        }

        return definition;
    }

    @Override
    protected final String getTableName() {
        return "events_definitions";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

    public final void clearTable(Context context) {
        // Clears "events_definitions", then "event_params", then resets the flag that
        // insertDefinition sets. Cached entries in definitionCache are removed as well.
        DatabaseHelper.getInstance(context).delete(getTableName(), null, null);

        DatabaseHelper.getInstance(context).delete("event_params", null, null);
        definitionCache.clear();
        UserSession.getInstance(context).setEventTableInitialized(false);
    }

    /**
     * Does not touch definitionCache, so a definition already cached under the same code or
     * lorvivel id keeps being returned until clearTable runs.
     */
    public static void insertDefinition(EventDefinition eventDefinition, Context context) {
        // Two entries go to the batch: the single definition row first, then its param rows.
        List<TableRows> rowsList = new ArrayList<>(2);

        //create definition payload
        List<ContentValues> eventDefinitionRows = new ArrayList<>(1);
        ContentValues eventDefinitionValues = new ContentValues();
        eventDefinitionValues.put("column_description", eventDefinition.mDescription);
        eventDefinitionValues.put("name", eventDefinition.mName);
        eventDefinitionValues.put("relevancy_timespan", eventDefinition.mRelevancyTimespan);
        eventDefinitionValues.put("duplication_avoidence_timespan", eventDefinition.mDuplicationAvoidenceTimespan);
        eventDefinitionValues.put("event_id", eventDefinition.mCode);
        eventDefinitionValues.put("column_display_name", eventDefinition.mDisplayName);
        eventDefinitionValues.put("column_third_body_notification_text", eventDefinition.mThirdBodyNotificationText);
        eventDefinitionValues.put("lorvivel_id", eventDefinition.mLorvivelId);
        eventDefinitionValues.put("column_default_notification_text", eventDefinition.mDefaultNotificationText);
        eventDefinitionValues.put("column_push_notification_text", eventDefinition.mPushNotificationText);
        eventDefinitionValues.put("type", eventDefinition.mEventType);
        eventDefinitionValues.put("parent_event_lorvivel_id", eventDefinition.mParentEventLorvivelId);
        // A null permission list is stored as an empty JSON array, which reads back as an empty
        // list instead of leaving the field unset.
        eventDefinitionValues.put("permisisons", permissionsToJson(eventDefinition.mAssociatedPermissions).toString());
        eventDefinitionValues.put("predefined_params", eventDefinition.mPredefinedParams.toString());
        eventDefinitionRows.add(eventDefinitionValues);
        rowsList.add(new TableRows("events_definitions", eventDefinitionRows));

        //create event params payload
        List<ContentValues> eventParamsRows = new ArrayList<>();

        // Each param stores its own lorvivel id and code, not the definition's.
        // definitionFromCursor selects on event_definition_lorvivel_id, so a param whose id
        // differs from the definition's mLorvivelId is not loaded with it.
        for (EventDefinition.EventParam param : eventDefinition.mParams) {
            ContentValues eventParamsValues = new ContentValues();
            eventParamsValues.put("event_definition_lorvivel_id", param.mEventDefinitionLorvivelId);
            eventParamsValues.put("event_code", param.mEventDefinitionCode);
            eventParamsValues.put("name", param.mName);
            eventParamsValues.put("type", param.mType);
            eventParamsRows.add(eventParamsValues);
        }

        rowsList.add(new TableRows("event_params", eventParamsRows));

        // The flag below is set as soon as this call returns, and no result from it is checked
        // first.
        DatabaseHelper.getInstance(context).batchInsertAll(rowsList);

        //mark the events table as initialized
        UserSession.getInstance(context).setEventTableInitialized(true);
    }


    //Definition specific serialization methods BEGIN

    private static JSONArray permissionsToJson(ArrayList<Permission> permissions) {

        JSONArray permissionArray = new JSONArray();

        // Null yields an empty array, written to the column as "[]".
        if (permissions != null) {
            for (Permission permission : permissions) {
                permissionArray.put(permission.toJson());
            }
        }

        return permissionArray;
    }

    //Definition specific serialization methods END

    public static ArrayList<EventDefinition> getAllDefinitions(Context context) {
        ArrayList<EventDefinition> list = new ArrayList<>();

        // Definitions come back in cursor order and bypass definitionCache. An exception keeps the
        // definitions built so far and drops the rest.
        Cursor cursor = DatabaseHelper.getInstance(context).query("events_definitions", null, null, null, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(definitionFromCursor(context, cursor));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    public static ArrayList<EventDefinition> getChildDefinitions(Context context, String parentEventNeureId) {
        ArrayList<EventDefinition> list = new ArrayList<>();


        // LIKE treats % and _ in the id as wildcards and, in SQLite's default, ignores ASCII case.
        // So a parent id of "ab_1" also matches children whose parent is "abx1" or "AB_1". This
        // lookup does not use definitionCache.
        String selection = "parent_event_lorvivel_id LIKE ?";
        String args[] = new String[]{parentEventNeureId};
        Cursor cursor = DatabaseHelper.getInstance(context).query("events_definitions", null, selection, args, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    list.add(definitionFromCursor(context, cursor));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Works like getDefinitionByEventId, but keyed by lorvivel id. Definitions that are not found are
     * never cached.
     */
    public final EventDefinition getDefinitionByLorvivelId(Context context, String lorvivelId) {
        // A definition cached under its event code is not found under its lorvivel id. Fetching it
        // here builds and caches a second, separate object.
        EventDefinition outputDefinition = definitionCache.get(lorvivelId);

        if (outputDefinition != null) {
            return outputDefinition;
        }

        final String whereClause = "lorvivel_id = ?";
        final String[] whereArgs = new String[]{lorvivelId};

        Cursor cursor = DatabaseHelper.getInstance(context).query("events_definitions", null, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            try {
                // As with the event-code lookup, only the first matching row is used.
                if (cursor.moveToFirst()) {
                    outputDefinition = definitionFromCursor(context, cursor);
                }

                if (outputDefinition != null)
                    definitionCache.put(lorvivelId, outputDefinition);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return outputDefinition;
    }

    /**
     * Event codes and lorvivel ids share this one map as keys. Entries are removed only by clearTable.
     */
    public HashMap<String, EventDefinition> definitionCache = new HashMap<>();
}
