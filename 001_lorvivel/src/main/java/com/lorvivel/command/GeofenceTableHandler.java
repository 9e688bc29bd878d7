package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.database.BaseTableHandler;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes rows of the "geofencing" table. The single instance comes from Holder.
 */
public final class GeofenceTableHandler extends BaseTableHandler {

    public static final class Holder {

        private static final GeofenceTableHandler INSTANCE = new GeofenceTableHandler();

        public static GeofenceTableHandler getInstance() {

            return INSTANCE;
        }
    }

    @Override
    protected final String getTableName() {
        return "geofencing";
    }

    @Override
    protected final Priority getPriority() {
        return Priority.HIGH;
    }

    /**
     * Synchronized on the shared instance, so concurrent callers insert one row at a time. The
     * timestamp is stored as given, and SaveFenceThread passes seconds.
     */
    public final synchronized void saveFence(Context context, GeofenceRecord geofenceRecord, long timestamp) {


        ContentValues values = new ContentValues();

        values.put("related_node_id", geofenceRecord.nodeId);
        values.put(LorvivelDatabaseHelper.isEntranceColumn, geofenceRecord.isEntrance);
        values.put(LorvivelDatabaseHelper.userLocationLatColumn, geofenceRecord.latitude);
        values.put(LorvivelDatabaseHelper.userLocationLonColumn, geofenceRecord.longitude);
        // GeofenceRecord carries no distance or accuracy, so both columns get -1 as a placeholder.
        values.put(LorvivelDatabaseHelper.userDistanceFromCenterColumn, -1d);
        values.put("timestamp", timestamp);
        values.put(LorvivelDatabaseHelper.accuracyColumn, -1d);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.insert("geofencing", values);
    }

    /**
     * The cursor must already sit on a row. The JSON keys match the column names, so the object
     * mirrors the stored row.
     */
    @Override
    public final JSONObject cursorToJson(Cursor data, SyncSource syncSource) {

        String relatedNodeId = data.getString(data.getColumnIndex("related_node_id"));
        int isEntrance = data.getInt(data.getColumnIndex(LorvivelDatabaseHelper.isEntranceColumn));
        double lat = data.getDouble(data.getColumnIndex(LorvivelDatabaseHelper.userLocationLatColumn));
        double lon = data.getDouble(data.getColumnIndex(LorvivelDatabaseHelper.userLocationLonColumn));
        double distance = data.getDouble(data.getColumnIndex(LorvivelDatabaseHelper.userDistanceFromCenterColumn));
        long timestamp = data.getLong(data.getColumnIndex("timestamp"));
        double accuracy = data.getDouble(data.getColumnIndex(LorvivelDatabaseHelper.accuracyColumn));

        final JSONObject json = new JSONObject();

        // Each put has its own try, so a field that fails, such as a NaN coordinate, drops only
        // that key and the remaining fields are still added.
        try {
            json.put("related_node_id", relatedNodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put(LorvivelDatabaseHelper.userLocationLatColumn, lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put(LorvivelDatabaseHelper.userLocationLonColumn, lon);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put(LorvivelDatabaseHelper.isEntranceColumn, isEntrance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put(LorvivelDatabaseHelper.userDistanceFromCenterColumn, distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            json.put(LorvivelDatabaseHelper.accuracyColumn, accuracy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no sync source the key is left out entirely.
        if (syncSource != null) {

            try {
                json.put("syncSource", syncSource);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

}
