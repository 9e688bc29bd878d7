package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.object.Subscription.NodeMetadata;
import com.lorvivel.android.object.subscriptioncondition.Condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one row per subscription id in "subscriptions". Metadata is kept both as a JSON bundle
 * column and as rows in "subscription_metadatas".
 */
public class SubscriptionsTableHandler extends BaseTableHandler{

	private static SubscriptionsTableHandler instance = null;

	private SubscriptionsTableHandler(){
	}
	
	public static SubscriptionsTableHandler getInstance(){
		
		if(instance == null){
			instance = new SubscriptionsTableHandler();
		}
		
		return instance;
	}

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

	@Override
    protected String getTableName() {
        return "subscriptions";
    }

    private int getSumAppearances(Context context, String id) {
        int sum = 0;
        Subscription prev = getSubscription(context, id);
        if(prev != null){
            sum = prev.sumAppearances;
        }
        return sum;
    }

    private long getLastNotificationSeen(Context context, String id) {
        long lastNotificationSeen = 0;
        Subscription prev = getSubscription(context, id);
        if(prev != null){
            lastNotificationSeen = prev.lastNotificationSeen;
        }
        return lastNotificationSeen;
    }

    public void save(Context context, Subscription subscription){
        // Read before the delete below, which removes the stored counter and last-notification
        // time. Each getter runs its own query.
        int prevCount = getSumAppearances(context, subscription.lorvivelId);
        long prevLastNotification = getLastNotificationSeen(context, subscription.lorvivelId);
        // Deletes from "subscriptions" only. The replacement row is written in the batch below.
        delete(context, subscription);

        List<TableWriteOperation> operations = new ArrayList<TableWriteOperation>(2);

        //Subscription properties, no lists nor objects
        ContentValues basicContentValues = buildValues(subscription, prevLastNotification, prevCount);
        // The basic row goes first in the batch, followed by one metadata row per entry.
        List<ContentValues> inserts = new ArrayList<ContentValues>(1);
        inserts.add(basicContentValues);
        operations.add(new TableWriteOperation("subscriptions", inserts));

        //Subscription metadata
        HashMap<String, NodeMetadata> map = subscription.metadata;
        List<ContentValues> metadata = new ArrayList<ContentValues>();
        if(map != null) {
            for(String key: map.keySet()){
                metadata.add(buildMetadataValues(subscription, map.get(key)));
            }
        }
        operations.add(new TableWriteOperation("subscription_metadatas", metadata));

        // Both tables are written in one batchInsertList call.
        DatabaseHelper.getInstance(context).batchInsertList(operations);

    }

    private ContentValues buildMetadataValues(Subscription subscription, NodeMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("nodeName", metadata.nodeName);
        values.put("node_id", metadata.nodeId);
        values.put("metadata_name", metadata.key);
        values.put("subscription_id", subscription.lorvivelId);
        values.put("event_definition_lorvivel_id", subscription.resourceId);
        values.put("subscriberId", subscription.subscriberId);
        values.put("ownerId", subscription.ownerId);
        return values;
    }

    public Subscription getSubscription(Context context, String lorvivelId) {
        // String.valueOf turns a null id into the text "null", which is then escaped and matched
        // literally.
        String selection = "lorvivel_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(lorvivelId));
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Cursor cursor = db.query2(getTableName(),
                null, selection,
                null, null, null, "updated_at DESC", null);
        Subscription subscription = null;
        cursor.moveToFirst();
        // Every matching row is read and the last one wins. With updated_at DESC, that is the row
        // with the smallest updated_at.
        while (!cursor.isAfterLast()) {
            subscription = readSubscription(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return subscription;
    }

    public void deleteById(Context context, String subscriptionId) {
        String selection = "lorvivel_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(subscriptionId));
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.delete(getTableName(), selection,
                null);
    }

    public void delete(Context context, Subscription subscription) {
        // A null subscription is ignored.
        if(subscription == null){
            return;
        }

        deleteById(context, subscription.lorvivelId);
    }

    private ContentValues buildValues(Subscription subscription, long lastNotificationSeen, int previousAppearances) {
        ContentValues values = new ContentValues();
        values.put("ownerId", subscription.ownerId);
        values.put("ownerType", subscription.ownerType);
        values.put("subscriberType", subscription.subscriberType);
        values.put("subscriberId", subscription.subscriberId);
        values.put("resourceId", subscription.resourceId);
        values.put("resourceType", subscription.resourceType);
        values.put("lorvivel_id", subscription.lorvivelId);
        values.put("note", subscription.message);
        // Stored as 1 or 0. readSubscription treats any positive value as muted.
        values.put("mute", subscription.mute ? 1 : 0);
        values.put("created_at", subscription.createdAt);
        values.put("updated_at", subscription.updatedAt);
        values.put("state", subscription.state);
        values.put("source", subscription.source);
        values.put("adaptive_message", subscription.adaptiveMessage);
        try {
            // If serializing the condition fails, the error is printed and the column is left out,
            // so it reads back as null.
            if(subscription.condition != null) {
                values.put("column_condition", subscription.condition.toJson().toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // This column spelling must stay identical to the one readSubscription reads.
        values.put("last_notificaiton_seen", lastNotificationSeen);
        // Counts saves: the first save stores 1, and each later save adds 1 to the stored value.
        values.put("sum_appearances", previousAppearances + 1);

        HashMap<String, NodeMetadata> metadata = subscription.metadata;
        // Null metadata leaves the bundle column unset, and readSubscription then returns an empty
        // map.
        if(metadata != null) {
            JSONObject metadataJson = new JSONObject();
            for (String name : metadata.keySet()) {
                JSONObject metadataElementJson = metadata.get(name).toJson();
                try {
                    // An entry that can't be added is skipped, and the rest are still stored.
                    metadataJson.put(name, metadataElementJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            values.put("column_json_bundle", metadataJson.toString());
        }

        return values;
    }


    private Subscription readSubscription(Cursor cursor) {
        Subscription subscription = new Subscription();
        subscription.ownerId = cursor.getString(cursor.getColumnIndex("ownerId"));
        subscription.ownerType = cursor.getString(cursor.getColumnIndex("ownerType"));
        subscription.subscriberType = cursor
                .getString(cursor.getColumnIndex("subscriberType"));
        subscription.subscriberId = cursor
                .getString(cursor.getColumnIndex("subscriberId"));
        subscription.lorvivelId = cursor.getString(cursor.getColumnIndex("lorvivel_id"));
        subscription.resourceId = cursor.getString(cursor.getColumnIndex("resourceId"));
        subscription.mute = cursor.getInt(cursor.getColumnIndex("mute")) > 0;
        subscription.message = cursor.getString(cursor.getColumnIndex("note"));
        subscription.resourceType = cursor
                .getString(cursor.getColumnIndex("resourceType"));
        subscription.createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        subscription.updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
        subscription.state = cursor.getString(cursor.getColumnIndex("state"));
        subscription.source = cursor.getString(cursor.getColumnIndex("source"));
        subscription.adaptiveMessage = cursor.getString(cursor.getColumnIndex("adaptive_message"));
        subscription.lastNotificationSeen = cursor.getLong(cursor.getColumnIndex("last_notificaiton_seen"));
        subscription.sumAppearances = cursor.getInt(cursor.getColumnIndex("sum_appearances"));

        try {
            String condition_data_json_string = cursor.getString(cursor.getColumnIndex("column_condition"));
            if(condition_data_json_string != null) {
                JSONObject condition_data_json_object = new JSONObject(condition_data_json_string);
                // An empty condition object leaves condition null. Parse or JSON errors are
                // printed and also leave it null.
                if(condition_data_json_object != null && condition_data_json_object.length()>0){
                    subscription.condition = Condition.fromJson(condition_data_json_object);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //MetaData
        String metadataString = cursor.getString(cursor.getColumnIndex("column_json_bundle"));
        HashMap<String, NodeMetadata> map = new HashMap<String, Subscription.NodeMetadata>();
        if(metadataString != null) {
            try {
                JSONObject bundle = new JSONObject(metadataString);
                Iterator<String> nameIterator = bundle.keys();
                while (nameIterator.hasNext()) {
                    String name = nameIterator.next();
                    try {
                        // Entries that aren't JSON objects are dropped silently.
                        JSONObject metadataJson = bundle.getJSONObject(name);
                        map.put(name, new NodeMetadata(metadataJson, name, subscription));
                    } catch (JSONException e) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Never null. The map is empty when the bundle is missing or unparsable.
        subscription.metadata = map;

        return subscription;
    }

}
