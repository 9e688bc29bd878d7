/*
 * Holds one app subscription record that is built from server JSON, turned back into JSON by
 * toJson, and passed between Android components as a Parcelable. Both JSON constructors pass the
 * object to BaseResponseData first, so the status code is parsed before any field is filled.
 */
package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSubscription extends BaseResponseData implements Parcelable {

    /**
     * Fields start as empty strings, so they stay non-null when the JSON is null or the
     * no-argument constructor is used.
     */
    public String identifier = "";
    public String eventName = "";
    public String appId = "";
    public String usageDescription = "";
    public String lorvivelId = "";

    /**
     * appId comes from the caller, and any "appId" key in the JSON is ignored; optString gives ""
     * for each missing key.
     */
    public AppSubscription(String appId,JSONObject appSubscriptionResData) {
        super(appSubscriptionResData);
        this.appId = appId;
        if (appSubscriptionResData != null) {
            eventName = appSubscriptionResData.optString("eventName");
            identifier = appSubscriptionResData.optString("identifier");
            usageDescription = appSubscriptionResData.optString("usageDescription");
            lorvivelId = appSubscriptionResData.optString("lorvivelId");
        }
    }

    /**
     * With null input, every field keeps its "" default and the status code stays 0.
     */
    public AppSubscription(JSONObject appSubscriptionResData) {
        super(appSubscriptionResData);
        if (appSubscriptionResData == null)
            return;
        appId = appSubscriptionResData.optString("appId");
        eventName = appSubscriptionResData.optString("eventName");
        identifier = appSubscriptionResData.optString("identifier");
        usageDescription = appSubscriptionResData.optString("usageDescription");
        lorvivelId = appSubscriptionResData.optString("lorvivelId");
    }

    public AppSubscription() {
        super(null);
    }

    // Parcel related:
    private void readFromParcel(Parcel in) {
        // Fields must be read in the order writeToParcel writes them (identifier, eventName,
        // appId), or values end up in the wrong fields.
        identifier = in.readString();
        eventName = in.readString();
        appId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AppSubscription(Parcel in) {
        super(null);
        readFromParcel(in);
    }

    /**
     * Lets Android rebuild instances through the Parcel constructor and allocate typed arrays.
     */
    public static final Parcelable.Creator<AppSubscription> CREATOR = new Parcelable.Creator<AppSubscription>() {
        public AppSubscription createFromParcel(Parcel in) {
            return new AppSubscription(in);
        }

        public AppSubscription[] newArray(int size) {
            return new AppSubscription[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(eventName);
        dest.writeString(appId);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            json.put("eventName", eventName);
            json.put("identifier", identifier);
            json.put("usageDescription", usageDescription);
            json.put("lorvivelId", lorvivelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
