/*
 * Describes an event subscription that is built once through Builder, passed between Android
 * components as a Parcelable, and sent as a JSON body. The parcel starts with a marker string. A
 * reader that finds the marker reads two further optional fields. Otherwise it takes that first
 * string as the event name and sets those fields to null. writeToParcel and the Parcel constructor
 * must keep exactly the same field order.
 */
package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration","ConstantConditions"})
public class SubscriptionRequest implements Parcelable {

    // This is written first into every parcel, so the reader can tell this layout from one that
    // starts directly with the event name.
    private static final String USES_VERSIONING="VERSIONING";
    private static final String ALL = "all";

    private final String mEventName;
    private final String mAccessToken;
    private final String mAction;
    private String mIdentifier;
    private final String mUsageDescription;
    private final String mMethod;
    private final String mWebhookId;

    public static class Builder{

        private String mAccessToken;
        private String mIdentifier;
        private String mEventName;
        private String mAction;
        private String mUsageDescription;
        private String mMethod;
        private String mWebhookId;

        public Builder(String identifier, String eventName, String action, String usageDescription, String method, String webhookId) {
            mIdentifier = identifier;
            mEventName = eventName;
            mAction = action;
            mUsageDescription = usageDescription;
            mMethod = method;
            mWebhookId = webhookId;
        }

        public SubscriptionRequest build(){
            return new SubscriptionRequest(this);
        }
    }

    private SubscriptionRequest(Builder builder) {
        mAccessToken = builder.mAccessToken;
        mIdentifier = builder.mIdentifier;
        mAction = builder.mAction;
        mEventName = builder.mEventName;
        mUsageDescription = builder.mUsageDescription;
        mMethod = builder.mMethod;
        mWebhookId = builder.mWebhookId;

        // A null or empty identifier falls back to the event name; for example, identifier "" with
        // event "x" gives identifier "x".
        if (TextUtils.isEmpty(mIdentifier)){
            mIdentifier = mEventName;
        }

    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAction() {
        return mAction;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getMethod(){
        return mMethod;
    }

    public String getIdentifier(){
        return mIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionRequest> CREATOR = new Creator<SubscriptionRequest>() {
        @Override
        public SubscriptionRequest createFromParcel(Parcel in) {
            return new SubscriptionRequest(in);
        }

        @Override
        public SubscriptionRequest[] newArray(int size) {
            return new SubscriptionRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The marker goes first, then the five plain strings, then the two nullable strings, each
        // preceded by a presence byte.
        dest.writeString(USES_VERSIONING);
        dest.writeString(mEventName);
        dest.writeString(mAccessToken);
        dest.writeString(mAction);
        dest.writeString(mIdentifier);
        dest.writeString(mWebhookId);
        write(dest,mUsageDescription);
        write(dest,mMethod);
    }

    private void write(Parcel dest, String string){
        // The presence byte is 1 when a string follows and 0 when the value is null and nothing
        // more is written.
        dest.writeByte((byte) (string == null ? 0 : 1));
        if (string != null){
            dest.writeString(string);
        }
    }

    private String readString(Parcel source){
        // This reads the presence byte that write puts before the string; any byte other than 1
        // gives null without reading a string.
        if (source.readByte() == 1){
            return source.readString();
        }
        return null;
    }

    public SubscriptionRequest(Parcel in) {
        String s = in.readString();
        // If the first string is not the marker, it is the event name itself, and the parcel holds
        // no usage description or method.
        boolean usingVersioning = USES_VERSIONING.equals(s);
        if (usingVersioning){
            mEventName = in.readString();
        }else{
            mEventName = s;
        }
        mAccessToken = in.readString();
        mAction = in.readString();
        mIdentifier = in.readString();
        mWebhookId = in.readString();
        if (usingVersioning){
            mUsageDescription = readString(in);
            mMethod = readString(in);
        }else{
            mUsageDescription = null;
            mMethod = null;
        }
    }

    /**
     * Creates a <b>JSONObject</b> representing the event details
     *
     * @return a <b>JSONObject</b>
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_name", mEventName);
            // The method key always carries the ALL constant, whatever mMethod holds.
            jsonObject.put("method",ALL);
            jsonObject.put("identifier",mIdentifier);
            // webhook_id is sent only when it is non-empty, but usage_description is sent whenever
            // it is not null, even if it is empty.
            if (!TextUtils.isEmpty(mWebhookId)){
                jsonObject.put("webhook_id",mWebhookId);
            }
            if (mUsageDescription != null){
                jsonObject.put("usage_description",mUsageDescription);
            }


        } catch (JSONException e) {
            // On failure the error is logged and the partly filled object is still returned.
            Log.e(getClass().getSimpleName(), e.getMessage());
        }

        return jsonObject;
    }
}
