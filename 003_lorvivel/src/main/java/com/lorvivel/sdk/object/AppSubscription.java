/*
 * Holds one app subscription as five public string fields. They are built from a JSONObject,
 * written back by toJson and passed between Android components as a Parcelable. The two JSON
 * constructors differ only in where appId comes from. Parcelling writes and reads three fields in
 * a fixed order, so writeToParcel and readFromParcel must change together.
 */
package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object representing an app subscription
 */
public class AppSubscription extends BaseResponseData implements Parcelable{

    /**
     * All fields start as empty strings. These remain when the JSON is null or a key is missing,
     * since optString returns "" for absent keys.
     */
    public String identifier = "";
    public String eventName = "";
    public String appId = "";
    public String usageDescription = "";
    public String lorvivelId = "";

    /**
     * appId is taken from the argument, not the JSON, so any appId key in subscriptionObject is
     * ignored.
     */
    public AppSubscription(String appId, JSONObject subscriptionObject) {
        super(subscriptionObject);
        this.appId = appId;
        if(subscriptionObject!=null) {
            eventName = subscriptionObject.optString("eventName");
            identifier = subscriptionObject.optString("identifier");
            usageDescription = subscriptionObject.optString("usageDescription");
            lorvivelId = subscriptionObject.optString("lorvivelId");
        }
    }

    public AppSubscription(JSONObject subscriptionObject) {
        super(subscriptionObject);
        if(subscriptionObject==null) return;
        appId = subscriptionObject.optString("appId");
        eventName = subscriptionObject.optString("eventName");
        identifier = subscriptionObject.optString("identifier");
        usageDescription = subscriptionObject.optString("usageDescription");
        lorvivelId = subscriptionObject.optString("lorvivelId");
    }

    public AppSubscription() {
        super(null);
    }

    /**
     * Reads identifier, eventName and appId in the same order writeToParcel writes them; a
     * mismatch would shift values between fields.
     */
    private void readFromParcel(Parcel in){
        identifier = in.readString();
        eventName = in.readString();
        appId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AppSubscription(Parcel source){
        super(null);
        readFromParcel(source);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<AppSubscription> CREATOR =
            new Parcelable.Creator<AppSubscription>() {

                @Override
                public AppSubscription createFromParcel(Parcel in) {
                    return new AppSubscription(in);
                }

                @Override
                public AppSubscription[] newArray(int size) {
                    return new AppSubscription[size];
                }

            };

    /**
     * Only identifier, eventName and appId are written. After a round trip, usageDescription and
     * lorvivelId are back to "", and no original response object is kept.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(eventName);
        dest.writeString(appId);

    }

    /**
     * All five keys are written. Fields hold "" rather than null unless a caller assigned null, in
     * which case org.json drops that key.
     */
    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appId",appId);
            jsonObject.put("eventName",eventName);
            jsonObject.put("identifier",identifier);
            jsonObject.put("usageDescription",usageDescription);
            jsonObject.put("lorvivelId",lorvivelId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
