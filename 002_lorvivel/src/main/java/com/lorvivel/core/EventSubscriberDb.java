/*
 * Stores event subscriptions in the SQLite table "event_subsribers" through the shared database
 * from DatabaseManager, keyed by event id and app id. saveSubscriber first deletes any row with
 * the same pair, so saving the same pair again replaces the earlier row. Rows can also be removed
 * by subscription identifier, and getSubscriptionIds lists the identifiers stored for a pair.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class EventSubscriberDb {

	private static EventSubscriberDb instance = null;

	private EventSubscriberDb() {
	}

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static EventSubscriberDb getInstance(){
		if(instance == null){
			instance = new EventSubscriberDb();
		}
		return instance;
	}

	/**
	 * Replaces any existing subscriber with the same event id and app id.
	 */
	public void saveSubscriber(Context context, String eventName, String appId, String subscriptionIdentifier, String columnDescription, String lorvivelId){
		deleteSubscriber(context, eventName, appId);
		ContentValues values = new ContentValues();
		values.put("event_id",eventName);
		values.put("app_id",appId);
		values.put("subscription_identifier",subscriptionIdentifier);
		values.put("column_description",columnDescription);
		values.put("lorvivel_id",lorvivelId);
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		// SQLiteDatabase.insert reports a failure by returning -1 rather than by throwing.
		db.insert("event_subsribers",null,values);
	}

	public void deleteSubscriber(Context context, String eventName, String appId){
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM ");
		sb.append("event_subsribers");
		sb.append(" WHERE ");
		sb.append("event_id");
		sb.append(" = ");
		sb.append("?");
		sb.append(" AND ");
		sb.append("app_id");
		sb.append(" = ");
		sb.append("?");

		try {
			// The ids are bound to the ? placeholders rather than written into the SQL text; an
			// SQLException is only logged.
			DatabaseManager.getInstance(context).getDatabase().execSQL(sb.toString(),
					new Object[]{String.valueOf(eventName), String.valueOf(appId)});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteBySubscriptionId(Context context, String subscriptionid){
		String sql = "DELETE FROM event_subsribers" +
				" WHERE subscription_identifier" +
                " = ?";

        try {
			// Removes every row carrying this subscription identifier, whatever its event or app
			// id.
			DatabaseManager.getInstance(context).getDatabase().execSQL(sql, new Object[]{String.valueOf(subscriptionid)});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<String> getSubscriptionIds(Context context, String eventId, String appId){
		ArrayList<String> subscriptionIds = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance(context).getDatabase();
		String selection = "event_id = ? AND app_id = ?";
		// All columns are queried, but only subscription_identifier is read from each row.
		Cursor cursor = db.query("event_subsribers", null, selection,
				new String[]{String.valueOf(eventId), String.valueOf(appId)}, null, null, null);
		String identifier;

		// On an empty result, isAfterLast is already true, so the loop does not run and an empty
		// list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			identifier = cursor.getString(cursor.getColumnIndex("subscription_identifier"));
			subscriptionIds.add(identifier);
			cursor.moveToNext();
		}
		cursor.close();

		return subscriptionIds;
	}

}
