package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.util.ArrayList;

/**
 * Links an event and app pair to subscription identifiers.
 */
public class EventSubscribersTableHandler extends BaseTableHandler {

    public static EventSubscribersTableHandler getInstance() {
        if(instance == null){
            instance = new EventSubscribersTableHandler();
        }
        return instance;
    }

    private EventSubscribersTableHandler(){
        super();
    }

    private static EventSubscribersTableHandler instance = null;


    @Override
    protected String getTableName() {
        return "event_subsribers";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    public void insert(Context context, String eventId, String appId, String subscriptionId, String description, String lorvivelId) {
        // Replaces whatever is stored for this event and app, so each pair keeps only the newest
        // row written here.
        deleteForEvent(context, eventId, appId);
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("app_id", appId);
        values.put("subscription_identifier", subscriptionId);
        values.put("column_description", description);
        values.put("lorvivel_id", lorvivelId);

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.insert2(getTableName(), values);

    }

    public void deleteForEvent(Context context, String eventId, String appId) {
        // Values are escaped with sqlEscapeString, and String.valueOf turns null into the text
        // "null". SQL errors are printed and swallowed.
        String sql = "DELETE FROM " + getTableName() + " WHERE " + "event_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(eventId)) + " AND " + "app_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(appId));
        try {
            DatabaseHelper.getInstance(context).execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteForSubscription(Context context, String identifier) {
        // Removes every row with this identifier regardless of event or app. SQL errors are
        // printed and swallowed.
        String sql = "DELETE FROM " + getTableName() + " WHERE " + "subscription_identifier" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(identifier));
        try {
            DatabaseHelper.getInstance(context).execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when nothing matches.
     */
    public ArrayList<String> getSubscriptionIds(Context context, String eventId, String appId) {
        ArrayList<String> ids = new ArrayList<String>();

        String selection = "event_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(eventId)) + " AND " + "app_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(appId));

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor cursor = db.query2(getTableName(), null, selection,
                null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
                ids.add(cursor.getString(cursor.getColumnIndex("subscription_identifier")));
            cursor.moveToNext();
        }
        cursor.close();
        return ids;
    }

}
