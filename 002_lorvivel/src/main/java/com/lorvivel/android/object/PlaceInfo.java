/*
 * A place with name, photo reference, googleId, formatted address, custom name and coordinates,
 * converted to and from JSON under camel-case keys plus lon and lat. Equality and hashing go by
 * googleId ignoring case when it is non-empty, and by identity otherwise.
 */
package com.lorvivel.android.object;

import android.text.TextUtils;

import org.json.JSONObject;

public class PlaceInfo {

    public String name;
    public String photoReference;
    public String googleId;
    public String formattedAddress;
    public String customName;
    public double longitude;
    public double latitude;

    public PlaceInfo() {
    }

    /** A text search result: its description is the name and address; the place id is kept as googleId. */
    public PlaceInfo(String name, String id, String googleId) {
        this.name = name;
        this.formattedAddress = name;
        this.googleId = googleId;
    }

    /**
     * Missing strings become "" rather than null, and missing coordinates become 0.
     */
    public static PlaceInfo fromJson(JSONObject json) {
        PlaceInfo placeInfo = new PlaceInfo();
        placeInfo.name = json.optString("name");
        placeInfo.photoReference = json.optString("photoReference");
        placeInfo.googleId = json.optString("googleId");
        placeInfo.formattedAddress = json.optString("formattedAddress");
        placeInfo.customName = json.optString("customName");
        placeInfo.longitude = json.optDouble("lon", 0);
        placeInfo.latitude = json.optDouble("lat", 0);
        return placeInfo;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name",name);
            json.put("photoReference",photoReference);
            json.put("googleId",googleId);
            json.put("formattedAddress",formattedAddress);
            json.put("customName",customName);
            json.put("lon",longitude);
            json.put("lat",latitude);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof PlaceInfo) {
            String otherGoogleId = ((PlaceInfo) o).googleId;
            // Both ids must be non-empty. Two places with empty googleIds are equal only when they
            // are the same instance.
            if (!TextUtils.isEmpty(otherGoogleId) && !TextUtils.isEmpty(this.googleId) && this.googleId.equalsIgnoreCase(otherGoogleId)) {
                return true;
            }
        }

        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (TextUtils.isEmpty(googleId)) {
            return super.hashCode();
        }
        int hash = 0;
        for (int i = 0; i < googleId.length(); i++) {
            // Folds case like equalsIgnoreCase, so "Ab" and "aB" both hash to 3105. An empty id
            // uses the identity hash, matching the identity fallback in equals.
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(googleId.charAt(i)));
        }
        return hash;
    }
}
