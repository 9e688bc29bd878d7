/*
 * Stores geofence crossing records in the "geofencing" table and exports them as JSON for syncing.
 * Each record ties a fence name to a timestamp, an entering flag, the user's position, the
 * distance from the centre and the location accuracy. getAllAsJson reads every row through
 * cursorToJson and tags each object with the sync source. deleteFromJson takes such an array back
 * and deletes rows by their related_node_id and timestamp pair, so that pair serves as the key for
 * removal.
 */
package com.lorvivel.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.geofence.LorvivelFence;
import com.lorvivel.command.LorvivelDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTableHandler extends BaseTableHandler {

    /**
     * The JVM initialises this holder class once, on the first getInstance call, which creates the
     * single instance.
     */
    private static class InstanceHolder {
        private static final GeofenceTableHandler INSTANCE = new GeofenceTableHandler();
    }

    public static GeofenceTableHandler getInstance(){
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected String getTableName() {
        return "geofencing";
    }

    @Override
    protected Priority getPriority() {
        return Priority.HIGH;
    }

    /**
     * Removes every row matching both the node id and the exact timestamp, so duplicate records go
     * together. Returns how many rows were deleted.
     */
    public int deleteFence(Context context, String nodeId, long timestamp){
        String whereClause = "related_node_id=? AND timestamp =?";
        String[] whereArgs = new String[]{nodeId, String.valueOf(timestamp)};
        return DatabaseHelper.getInstance(context).delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Serialised on the handler instance, and returns the insert2 result for the new row. The
     * entering flag is 1 only for ENTERING and 0 for any other fence type.
     */
    public synchronized long insertFence(Context context, LorvivelFence fence, long timestamp,
                                         double accuracy, double latitude, double longitude, double userDistanceFromCenter){

        int entering = fence.fenceType == LorvivelFence.LorvivelFenceType.ENTERING ? 1 : 0;
        ContentValues values = new ContentValues();
        values.put("related_node_id", fence.name);
        values.put(LorvivelDatabaseHelper.isEntranceColumn, entering);
        values.put(LorvivelDatabaseHelper.userLocationLatColumn, latitude);
        values.put(LorvivelDatabaseHelper.userLocationLonColumn, longitude);
        values.put(LorvivelDatabaseHelper.userDistanceFromCenterColumn, userDistanceFromCenter);
        values.put("timestamp", timestamp);
        values.put(LorvivelDatabaseHelper.accuracyColumn, accuracy);

        return DatabaseHelper.getInstance(context).insert2(getTableName(), values);
    }


    /**
     * Each put has its own try block, so one failure does not drop the remaining keys. Keys equal
     * the column names, which deleteFromJson relies on for related_node_id and timestamp.
     */
    public JSONObject cursorToJson(Cursor cursor){
        String tmpNodeId = cursor.getString(cursor.getColumnIndex("related_node_id"));
        int   tmpEntering = cursor.getInt(cursor.getColumnIndex(LorvivelDatabaseHelper.isEntranceColumn));
        double tmpLatitude = cursor.getDouble(cursor.getColumnIndex(LorvivelDatabaseHelper.userLocationLatColumn));
        double tmpLongitude = cursor.getDouble(cursor.getColumnIndex(LorvivelDatabaseHelper.userLocationLonColumn));
        double tmpDistance = cursor.getDouble(cursor.getColumnIndex(LorvivelDatabaseHelper.userDistanceFromCenterColumn));
        long tmpTimestamp =  cursor.getLong(cursor.getColumnIndex("timestamp"));
        double tmpAccuracy = cursor.getDouble(cursor.getColumnIndex(LorvivelDatabaseHelper.accuracyColumn));

        JSONObject record = new JSONObject();

        try {
            record.put("related_node_id", tmpNodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            record.put(LorvivelDatabaseHelper.userLocationLatColumn, tmpLatitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            record.put(LorvivelDatabaseHelper.userLocationLonColumn, tmpLongitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            record.put(LorvivelDatabaseHelper.isEntranceColumn, tmpEntering);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            record.put(LorvivelDatabaseHelper.userDistanceFromCenterColumn, tmpDistance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            record.put("timestamp", tmpTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            record.put(LorvivelDatabaseHelper.accuracyColumn, tmpAccuracy);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return record;
    }


    public JSONArray getAllAsJson(Context context, Consts.SyncSource source) {
        JSONArray result = new JSONArray();

        // No selection, so every stored crossing is exported, however many there are.
        Cursor cursor = DatabaseHelper.getInstance(context).query2(getTableName(), null, null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            JSONObject nextGeofenceData = cursorToJson(cursor);
            try {
                nextGeofenceData.put("syncSource", source);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            result.put(nextGeofenceData);
            cursor.moveToNext();
        }

        cursor.close();
        return result;
    }

    public void deleteFromJson(Context context, JSONArray array) {
        // A malformed entry or one missing either key is logged and skipped, while the remaining
        // entries are still deleted.
        for( int i=0;i<array.length();i++ ) {
            try {
                JSONObject geofencingJSON = array.getJSONObject(i);
                deleteFence(context,geofencingJSON.getString("related_node_id"),geofencingJSON.getLong("timestamp"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
