/*
 * Keeps the rows that link an event id and an app id to a subscription id in the
 * "event_subsribers" table, with static helpers to replace, remove and look them up. The class
 * itself is a lazily created single instance that gives its table name and HIGH priority to
 * BaseTableHandler.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.lorvivel.android.database.BaseTableHandler;

import java.util.ArrayList;

public final class EventSubscribersTable extends BaseTableHandler {

	private static EventSubscribersTable instance = null; 
	
	private EventSubscribersTable() {}
	
	public static EventSubscribersTable getInstance() {
		if (instance == null)
			instance = new EventSubscribersTable();
		return instance;
	}
	
	@Override
	protected final String getTableName() {
		return "event_subsribers";
	}

	@Override
	protected final Priority getPriority() {
		return Priority.HIGH;
	}
	
	/**
	 * Deleting every row for the event and app pair before inserting keeps one row per pair when
	 * writes go through here. A delete that throws SQLException is printed and the insert still
	 * runs.
	 */
	public static void replaceSubscriber(Context context, String eventId, String appId, String subscriptionId, String description, String lorvivelId) {
		final String where = "event_id = ? AND app_id = ?";
		final String[] params = new String[] { eventId, appId };
		
		try {
			DatabaseHelper.getInstance(context).delete("event_subsribers", where, params);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
		
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("app_id", appId);
		values.put("subscription_identifier", subscriptionId);
		values.put("column_description", description);
		values.put("lorvivel_id", lorvivelId);
		
		DatabaseHelper.getInstance(context).insert("event_subsribers", values);
	}
	
	/**
	 * Removes all rows with this subscription id, whatever event or app they belong to; an
	 * SQLException is printed and swallowed.
	 */
	public static void removeSubscriber(Context context, String subscriptionId) {
		
		final String where = "subscription_identifier = ?";
		final String[] params = new String[] {subscriptionId};
		
		try {
			DatabaseHelper.getInstance(context).delete("event_subsribers", where, params);
		} catch (SQLException sqle) {
			sqle.printStackTrace();
		}
	}
	
	/**
	 * On an empty result moveToFirst leaves the cursor after the last row, so the loop never runs
	 * and an empty list comes back. Any exception while reading stops the loop, keeps the ids read
	 * so far and still closes the cursor.
	 */
	public static ArrayList<String> getSubscriptionIds(Context context, String eventId, String appId) {
		
		ArrayList<String> df = new ArrayList<String>();

		final String where = "event_id = ? AND app_id = ?"; 
		final String[] params = new String[] {eventId, appId};
		Cursor cr = DatabaseHelper.getInstance(context).query("event_subsribers", null, where, params, null, null, null);
		if (cr != null) {
			try {
				cr.moveToFirst();
				
				while (cr.isAfterLast() == false) {
					df.add(cr.getString(cr.getColumnIndex("subscription_identifier")));
					cr.moveToNext();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				cr.close();
			}
		}
		
		return df;
	}

	/**
	 * The ids of the apps subscribed to an event (the ids a locally detected event is
	 * broadcast to).
	 */
	public static ArrayList<String> getSubscribedAppIds(Context context, String eventName) {
		ArrayList<String> appIds = new ArrayList<String>();
		Cursor cr = DatabaseHelper.getInstance(context).query("event_subsribers", new String[] {"app_id"}, "event_id = ?", new String[] {eventName}, null, null, null);
		if (cr != null) {
			try {
				while (cr.moveToNext()) {
					appIds.add(cr.getString(0));
				}
			} finally {
				cr.close();
			}
		}
		return appIds;
	}
}
