/*
 * Persists Subscription objects in the subscriptions table, with one extra row per metadata entry
 * in subscription_metadatas, and rebuilds them from cursor rows. save replaces any stored
 * subscription with the same lorvivel_id. It reads the old counters first, deletes the old rows
 * and inserts new ones, so the notification-seen time and an appearance counter survive each
 * update. The begin, mark and end transaction helpers act on the shared DatabaseManager database
 * and must be called in that order for the changes in between to be committed. clearTable and
 * deleteById keep both tables in step.
 */
package com.lorvivel.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.object.Subscription.NodeMetadata;
import com.lorvivel.android.object.subscriptioncondition.Condition;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTable extends BaseSyncHandler {
	public static SubscriptionTable getInstance() {
		if (instance == null) {
			instance = new SubscriptionTable();
		}
		return instance;
	}

	private static SubscriptionTable instance = null;

	private SubscriptionTable() {
	}

	public void beginTransaction3(Context context) {
		DatabaseManager.getInstance(context).getDatabase().beginTransaction();
	}

	@Override
	public String getTableName() {
		return "subscriptions";
	}

	@Override
	public void clearTable(Context context) {
		// Clears subscriptions through the base handler, then empties subscription_metadatas too
		// so no metadata rows are left behind.
		super.clearTable(context);
		DatabaseManager.getInstance(context).getDatabase()
				.delete("subscription_metadatas", null, null);
	}

	public void endTransaction3(Context context) {
		DatabaseManager.getInstance(context).getDatabase().endTransaction();
	}

	/**
	 * Returns the stored sum_appearances (loaded into retryCount) for the id, or 0 when no row
	 * exists, so a first save records 1.
	 */
	private int getSumAppearances(Context context, String id) {
		Subscription subscription = findById(context, id);
		if (subscription != null) {
			return subscription.retryCount;
		}
		return 0;
	}

	/**
	 * Returns the stored last_notificaiton_seen value (loaded into smsSentAt), or 0 when no row
	 * exists.
	 */
	private long getLastSeen(Context context, String id) {
		Subscription subscription = findById(context, id);
		if (subscription != null) {
			return subscription.smsSentAt;
		}
		return 0;
	}

	public void save(Context context, Subscription subscription) {
		// Both values must be read before deleteSubscription removes the old row; reading them
		// afterwards would yield 0 and reset the counters. For example, a stored sum_appearances
		// of 4 is saved as 5.
		int sumAppearances = getSumAppearances(context, subscription.lorvivelId);
		long lastSeen = getLastSeen(context, subscription.lorvivelId);
		// Deletes by lorvivel_id in both tables, so re-saving does not duplicate rows or metadata.
		deleteSubscription(context, subscription);
		ContentValues contentValues = buildValues(subscription, lastSeen,
				sumAppearances);
		SQLiteDatabase database = DatabaseManager.getInstance(context)
				.getDatabase();
		database.insert(getTableName(), null, contentValues);
		// One metadata row per map entry; buildValues also serializes the same entries as a JSON
		// bundle in the main row.
		for (String key : subscription.metadata.keySet()) {
			NodeMetadata metadata = subscription.metadata.get(key);
			ContentValues metadataValues = buildMetadataValues(subscription,
					metadata);
			database.insert("subscription_metadatas", null, metadataValues);
		}
	}

	private ContentValues buildMetadataValues(Subscription subscription,
			NodeMetadata metadata) {
		ContentValues metadataValues = new ContentValues();
		metadataValues.put("nodeName", metadata.nodeName);
		metadataValues.put("node_id", metadata.nodeId);
		metadataValues.put("metadata_name", metadata.key);
		metadataValues.put("subscription_id", subscription.lorvivelId);
		metadataValues.put("event_definition_lorvivel_id", subscription.resourceId);
		metadataValues.put("subscriberId", subscription.subscriberId);
		metadataValues.put("ownerId", subscription.ownerId);
		return metadataValues;
	}

	/**
	 * Rows come sorted by updated_at descending, and the loop keeps the last one read. With
	 * several rows for the id, the one with the smallest updated_at is returned; the result is
	 * null when none match.
	 */
	public Subscription findById(Context context, String id) {
		Subscription subscription = null;
		String whereClause = "lorvivel_id = ?";
		SQLiteDatabase database = DatabaseManager.getInstance(context)
				.getDatabase();
		Cursor cursor = database.query(getTableName(), null, whereClause,
				new String[] { String.valueOf(id) }, null, null,
				"updated_at DESC");
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			subscription = fromCursor(cursor);
		}
		cursor.close();
		return subscription;
	}

	/**
	 * Removes the subscription rows for the id and their metadata rows matched by subscription_id.
	 */
	public void deleteById(Context context, String id) {
		String whereClause = "lorvivel_id = ?";
		SQLiteDatabase database = DatabaseManager.getInstance(context)
				.getDatabase();
		database.delete(getTableName(), whereClause,
				new String[] { String.valueOf(id) });
		database.delete("subscription_metadatas", "subscription_id = ?",
				new String[] { String.valueOf(id) });
	}

	public void deleteSubscription(Context context, Subscription subscription) {
		if (subscription == null) {
			return;
		}
		deleteById(context, subscription.lorvivelId);
	}

	/**
	 * Marks the transaction opened by beginTransaction3 so that endTransaction3 commits it;
	 * without this call endTransaction3 rolls the changes back.
	 */
	public void markTransactionSuccessful(Context context) {
		DatabaseManager.getInstance(context).getDatabase()
				.setTransactionSuccessful();
	}

	private ContentValues buildValues(Subscription subscription,
			long lastSeen, int sumAppearances) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("ownerId", subscription.ownerId);
		contentValues.put("ownerType", subscription.ownerType);
		contentValues.put("subscriberType", subscription.subscriberType);
		contentValues.put("subscriberId", subscription.subscriberId);
		contentValues.put("resourceId", subscription.resourceId);
		contentValues.put("resourceType", subscription.resourceType);
		contentValues.put("lorvivel_id", subscription.lorvivelId);
		contentValues.put("note", subscription.message);
		contentValues.put("mute", subscription.mute ? 1 : 0);
		contentValues.put("created_at", subscription.createdAt);
		contentValues.put("updated_at", subscription.updatedAt);
		contentValues.put("state", subscription.state);
		contentValues.put("source", subscription.source);
		contentValues.put("adaptive_message",
				subscription.adaptiveMessage);
		try {
			if (subscription.condition != null) {
				// Stored only when a condition exists; if serializing fails, the error is printed
				// and the column is left out.
				contentValues.put("column_condition", subscription.condition
						.toJson().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		contentValues.put("last_notificaiton_seen", lastSeen);
		contentValues.put("sum_appearances", sumAppearances + 1);
		// The bundle maps each metadata key to its node JSON. fromCursor rebuilds the metadata map
		// from this column, not from subscription_metadatas.
		if (subscription.metadata != null) {
			JSONObject json = new JSONObject();
			for (String key : subscription.metadata.keySet()) {
				JSONObject nodeJson = subscription.metadata.get(key).toJson();
				try {
					json.put(key, nodeJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			contentValues.put("column_json_bundle", json.toString());
		}
		return contentValues;
	}

	private Subscription fromCursor(Cursor cursor) {
		Subscription subscription = new Subscription();
		subscription.ownerId = cursor.getString(cursor
				.getColumnIndex("ownerId"));
		subscription.ownerType = cursor.getString(cursor
				.getColumnIndex("ownerType"));
		subscription.subscriberType = cursor.getString(cursor
				.getColumnIndex("subscriberType"));
		subscription.subscriberId = cursor.getString(cursor
				.getColumnIndex("subscriberId"));
		subscription.lorvivelId = cursor.getString(cursor
				.getColumnIndex("lorvivel_id"));
		subscription.resourceId = cursor.getString(cursor
				.getColumnIndex("resourceId"));
		// Any positive stored value counts as muted; buildValues writes 1 or 0.
		subscription.mute = cursor.getInt(cursor.getColumnIndex("mute")) > 0;
		subscription.message = cursor.getString(cursor
				.getColumnIndex("note"));
		subscription.resourceType = cursor.getString(cursor
				.getColumnIndex("resourceType"));
		subscription.createdAt = cursor.getLong(cursor
				.getColumnIndex("created_at"));
		subscription.updatedAt = cursor.getLong(cursor
				.getColumnIndex("updated_at"));
		subscription.state = cursor.getString(cursor
				.getColumnIndex("state"));
		subscription.source = cursor.getString(cursor
				.getColumnIndex("source"));
		subscription.adaptiveMessage = cursor.getString(cursor.
				getColumnIndex("adaptive_message"));
		subscription.smsSentAt = cursor.getLong(cursor.
				getColumnIndex("last_notificaiton_seen"));
		subscription.retryCount = cursor.getInt(cursor.
				getColumnIndex("sum_appearances"));
		try {
			String conditionString = cursor.getString(cursor
					.getColumnIndex("column_condition"));
			// A parse error is printed and leaves condition unset, and an empty JSON object also
			// leaves it unset.
			if (conditionString != null) {
				JSONObject conditionJson = new JSONObject(conditionString);
				if (conditionJson != null && conditionJson.length() > 0) {
					subscription.condition = Condition.fromJson(conditionJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String json = cursor.getString(cursor
				.getColumnIndex("column_json_bundle"));
		// Always assigned, so callers get an empty map when the bundle is missing or cannot be
		// parsed.
		HashMap<String, NodeMetadata> metadata = new HashMap<String, NodeMetadata>();
		if (json != null) {
			try {
				JSONObject inBundle = new JSONObject(json);
				Iterator<String> keys = inBundle.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					try {
						JSONObject object = inBundle.getJSONObject(key);
						metadata.put(key, new NodeMetadata(object, key,
								subscription));
					} catch (JSONException e) {
						// Entries whose value is not a JSON object are skipped, and the rest are
						// kept.
						continue;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		subscription.metadata = metadata;
		return subscription;
	}
}
