/*
 * Holds a place's address, id and creation time, which the constructor sets once and the getters
 * only read, and turns them into a JSON object.
 */
package com.lorvivel.resources.place;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceNode {
    private String mAddress;
    private long mCreatedAt;
    private String mLorvivelId;

    public PlaceNode(String address, String lorvivelId, long createdAt) {
        this.mAddress = address;
        this.mCreatedAt = createdAt;
        this.mLorvivelId = lorvivelId;
    }

    public String getAddress() {
        return mAddress;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public String getLorvivelId() {
        return mLorvivelId;
    }

    /**
     * Only address and createdAt are written; the Lorvivel id is left out of the JSON.
     */
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();

        try {
            obj.put("address", this.mAddress);
            obj.put("createdAt", this.mCreatedAt);
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return obj;
    }
}
