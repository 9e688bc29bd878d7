package com.lorvivel.command;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fence data stored as JSON in the fence preferences and inserted into the geofencing table.
 * isEntrance is 1 for entering and 0 otherwise.
 */
public final class GeofenceRecord {

    public double latitude;

    public double longitude;

    public String nodeId;

    public int isEntrance;

    GeofenceRecord(final double latitude, final double longitude, final String nodeId, final int isEntrance) {

        super();

        this.latitude = latitude;
        this.longitude = longitude;
        this.nodeId = nodeId;
        this.isEntrance = isEntrance;
    }

    /**
     * Keys must stay in step with fromJson. A null nodeId leaves its key out, so fromJson on that
     * text returns null.
     */
    final String toJson() {

        final JSONObject json = new JSONObject();

        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("nodeId", nodeId);
            json.put("isEntrance", isEntrance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Returns null for null or empty text, malformed JSON, or any missing key.
     */
    public static GeofenceRecord fromJson(final String geofenceItem) {

        if (TextUtils.isEmpty(geofenceItem)) {
            return null;
        }

        try {

            final JSONObject json = new JSONObject(geofenceItem);
            final double latitude = json.getDouble("latitude");
            final double longitude = json.getDouble("longitude");
            final String nodeId = json.getString("nodeId");
            final int isEntrance = json.getInt("isEntrance");

            return new GeofenceRecord(latitude, longitude, nodeId, isEntrance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
