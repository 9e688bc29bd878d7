/*
 * Converts a location point between JSON, the platform Location and this form. JSON times are in
 * seconds and stored times are in milliseconds.
 */
package com.lorvivel.command;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeoLocation extends LocationPoint {
	public double longitude = 0.0;
	public double latitude = 0.0;
	public double accuracy = 0.0;
	public long timestamp;

	public GeoLocation() {
		super(0.0, 0.0, 0.0);
		this.longitude = 0.0;
		this.latitude = 0.0;
		this.accuracy = 0.0;
	}

	public static GeoLocation fromJson(JSONObject json) {
		GeoLocation location = new GeoLocation();
		try {
			// lat and lon are required: a missing one throws and leaves the remaining fields at
			// their defaults, while a missing accuracy becomes NaN.
			location.latitude = json.getDouble("lat");
			location.longitude = json.getDouble("lon");
			location.accuracy = json.optDouble("accuracy");
			// Converts seconds to milliseconds in the inherited expiryTime, so 1500 becomes
			// 1,500,000; a missing key gives 0.
			location.expiryTime = json.optLong("timestamp") * 1000L;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return location;
	}

	public final JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			if(!Double.isNaN(this.latitude)) {
				json.put("lat", this.latitude);
			}

			if(!Double.isNaN(this.longitude)) {
				json.put("lon", this.longitude);
			}

			if(!Double.isNaN(this.accuracy)) {
				json.put("accuracy", this.accuracy);
			}

			// Prefers timestamp and falls back to expiryTime when timestamp is 0, then truncates
			// to seconds, so 1,500,999 ms is written as 1500.
			json.put("timestamp", (this.timestamp != 0L ? this.timestamp : this.expiryTime) / 1000L);
		}
		catch (JSONException e) {
            e.printStackTrace();
		}

		return json;
	}

	public static GeoLocation fromLocation(Location src) {
		if (src == null) {
			return null;
		}

		GeoLocation result = new GeoLocation();
		result.latitude = src.getLatitude();
		result.longitude = src.getLongitude();
		result.accuracy = src.getAccuracy();
		result.expiryTime = src.getTime();

		return result;
	}
}
