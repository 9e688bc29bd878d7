/*
 * A singleton handler for the "subscriptions" table that reads stored rows back as Rule objects.
 * findByLorvivelId asks DatabaseHelper for the rows matching a lorvivel_id and hands each cursor
 * row to fromCursor. fromCursor copies the plain columns onto Rule fields and rebuilds the
 * condition and the map of related nodes from their JSON text columns. The table reports
 * HIGH_NEVER_ERASE as its priority to BaseTableHandler.
 */
package com.lorvivel.command;

import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionTable extends BaseTableHandler {
	// TABLE NAME
	@Override
	protected final String getTableName() {
		return "subscriptions";
	}

	@Override
	protected final Priority getPriority() {
		return Priority.HIGH_NEVER_ERASE;
	}

	/**
	 * Builds the single instance on the first call. The private constructor stops other code from
	 * creating another one.
	 */
	public static SubscriptionTable getInstance() {
		if (instance == null) {
			instance = new SubscriptionTable();
		}

		return instance;
	}

	// ------------------------------------------------------------|| VARIABLES ||-------------------------------------------------
	private static SubscriptionTable instance = null;

	// ------------------------------------------------------------|| FUNCTIONS ||-------------------------------------------------
	// - Private [Instantiation] -
	private SubscriptionTable() {
		super();
	}

	/**
	 * Returns the row stored for lorvivelId, or null when no row matches or the query gives no
	 * cursor. Every matching row is read in turn under the updated_at DESC order, and the one
	 * returned is the last row visited.
	 */
	public static Rule findByLorvivelId(Context context, String lorvivelId) {
		Rule subscription = null;

		String selection = "lorvivel_id = ?";
		String[] selectionArgs = new String[] { lorvivelId };

		Cursor cursor = null;
		// Every column is requested, and the lorvivelId is bound to the ? placeholder instead of
		// being joined into the SQL text.
		if ((cursor = DatabaseHelper.getInstance(context).query("subscriptions", null, selection, selectionArgs, null, "updated_at DESC", null)) != null) {
			try {
				// On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs
				// and null is returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					subscription = fromCursor(cursor);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed in finally, so the cursor is released both on normal exit and after an
				// exception.
				cursor.close();
			}
		}

		return subscription;
	}

	private static Rule fromCursor(Cursor cursor) {
		Rule subscription = new Rule();

		subscription.userId = cursor.getString(cursor.getColumnIndex("ownerId"));
		subscription.eventCode = cursor.getString(cursor.getColumnIndex("ownerType"));
		subscription.name = cursor.getString(cursor.getColumnIndex("subscriberType"));
		subscription.nodeId = cursor.getString(cursor.getColumnIndex("subscriberId"));
		subscription.key = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
		subscription.contactId = cursor.getString(cursor.getColumnIndex("resourceId"));
		// Any positive integer in the column gives true, and 0 or a negative value gives false.
		subscription.enabled = cursor.getInt(cursor.getColumnIndex("mute")) > 0;
		subscription.description = cursor.getString(cursor.getColumnIndex("note"));
		subscription.source = cursor.getString(cursor.getColumnIndex("resourceType"));
		subscription.updatedAt = cursor.getLong(cursor.getColumnIndex("created_at"));
		subscription.createdAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
		subscription.ruleName = cursor.getString(cursor.getColumnIndex("state"));
		subscription.ownerName = cursor.getString(cursor.getColumnIndex("source"));
		subscription.category = cursor.getString(cursor.getColumnIndex("adaptive_message"));
		subscription.lastFiredAt = cursor.getLong(cursor.getColumnIndex("last_notificaiton_seen"));
		subscription.fireCount = cursor.getInt(cursor.getColumnIndex("sum_appearances"));

		// Condition parsing has its own try, so a bad condition does not stop the related nodes
		// from being read. An empty object {} leaves condition unassigned.
		try {
			String strCondition = cursor.getString(cursor.getColumnIndex("column_condition"));
			if (strCondition != null) {
				JSONObject condition = new JSONObject(strCondition);
				if (condition.length() > 0) {
					subscription.condition = Condition.fromJson(condition);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String json = cursor.getString(cursor.getColumnIndex("column_json_bundle"));

		// actions is always given a map. The map is empty when the column is null or its JSON
		// cannot be parsed.
		HashMap<String, Rule.RelatedNode> map = new HashMap<>();
		if (json != null) {
			try {
				JSONObject relatedNodes = new JSONObject(json);

				@SuppressWarnings("unchecked")
				Iterator<String> itr = relatedNodes.keys();

				while (itr.hasNext()) {
					String key = itr.next();
					// Each key is tried on its own. A value that is not a JSON object is skipped
					// and the other keys are still read. Example: {"a":{},"b":5} yields a map
					// holding only "a".
					try {
						JSONObject relatedNode = relatedNodes.getJSONObject(key);
						// Each RelatedNode gets its JSON, its key and the owning Rule.
						map.put(key, new Rule.RelatedNode(relatedNode, key, subscription));
					} catch (JSONException ignored) {
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		subscription.actions = map;

		return subscription;
	}
}
