/*
 * A LocationFeature whose latitude, longitude and accuracy live in its own public fields, which
 * the getLatitude, getLongitude and getAccuracy overrides return. It is built from an Android
 * Location or from JSON with lat, lon, accuracy and timestamp keys. toJson writes the same keys
 * back and skips any NaN value.
 */
package com.lorvivel.android.object;

import android.location.Location;

import com.lorvivel.core.LocationFeature;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocation extends LocationFeature {

    public double longitude2 = 0;
    public double latitude2 = 0;
    public double accuracy = 0;
    public long timestamp;

    public static GeoLocation fromJson(JSONObject json) {
        GeoLocation location = new GeoLocation();
        try {
            // getDouble throws when lat or lon is missing or not numeric, so the catch leaves
            // accuracy and timestamp unset. A missing accuracy becomes NaN through optDouble, and
            // toJson then omits it.
            location.latitude2 = json.getDouble("lat");
            location.longitude2 = json.getDouble("lon");
            location.setAccuracy(json.optDouble("accuracy"));
            // The JSON timestamp is multiplied by 1000 here, and toJson divides by 1000. So 1700
            // is passed to setTimestamp as 1700000, and a getTimestamp of 1700999 is written as
            // 1700.
            location.setTimestamp(json.optLong("timestamp")*1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return location;
    }

    public GeoLocation() {
        super(0d, 0d, 0d, 0);
        longitude2 = 0;
        latitude2 = 0;
        accuracy = 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if(!Double.isNaN(latitude2)) {
                json.put("lat", latitude2);
            }
            if(!Double.isNaN(longitude2)) {
                json.put("lon", longitude2);
            }
            if(!Double.isNaN(accuracy)) {
                json.put("accuracy", accuracy);
            }
            json.put("timestamp", getTimestamp()/1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public Double getLatitude() {
        return latitude2;
    }

    @Override
    public Double getLongitude() {
        return longitude2;
    }

    @Override
    public Double getAccuracy() {
        return accuracy;
    }

    /**
     * Returns null for a null Location. Location.getTime gives milliseconds since the epoch and is
     * passed on unscaled, and the float accuracy widens to double.
     */
    public static GeoLocation fromLocation(Location l) {
        if (l == null) {
            return null;
        } else {
            GeoLocation location = new GeoLocation();
            location.latitude2 = l.getLatitude();
            location.longitude2 = l.getLongitude();
            location.setAccuracy(l.getAccuracy());
            location.setTimestamp(l.getTime());
            return location;
        }
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

}
