package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe the subscription request.
 *         <p/>
 *         Use the SubscriptionRequest Builder to supply the parameters for your subscription.
 */
public class SubscriptionRequest implements Parcelable {

    private final String mAccessToken;
    private String mIdentifier;
    private final String mAction;
    private final String mEventName;
    private final String mWebhookId;
    private final String mUsageDescription;
    private final String mMethod;
    private String mAppUid;

    private static final String USES_VERSIONING = "VERSIONING";

    /**
     * Create a new subscription request.
     *
     * @param builder Request builder.
     */
    private SubscriptionRequest(Builder builder) {
        mAccessToken = builder.mAccessToken;
        mIdentifier = builder.mIdentifier;
        mAction = builder.mAction;
        mEventName = builder.mEventName;
        mWebhookId = builder.mWebhookId;
        mUsageDescription = builder.mUsageDescription;
        mMethod = builder.mMethod;
        mAppUid = builder.mAppUid;
        // Set the event name as identifier by default.
        if (TextUtils.isEmpty(mIdentifier)) {
            mIdentifier = mEventName;
        }
    }

    /**
     * Get the access token.
     *
     * @return Access token.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Get the action id.
     *
     * @return Action uid.
     */
    public String getAction() {
        return mAction;
    }

    /**
     * Get the event name.
     *
     * @return Event name.
     */
    public String getEventName() {
        return mEventName;
    }

    /**
     * Get the method.
     *
     * @return Method.
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * gets this user app uid
     *
     * @return the current user app uid
     */
    public String getAppUid() {
        return mAppUid;
    }

    /**
     * Builder for a new subscription request.
     */
    public static class Builder {

        private String mAccessToken;
        private String mIdentifier;
        private String mAction;
        private String mEventName;
        private String mWebhookId;
        private String mUsageDescription;
        private String mMethod;
        private String mAppUid;

        /**
         * Creates a new builder with the specified parameters.
         *
         * @param identifier       Identification of the subscription.
         * @param eventName        Event name.
         * @param action           Action uid.
         * @param usageDescription Usage description.
         * @param method           Subscription method.
         * @param webhookId        The webhook id.
         * @param appUid           App uid.
         */
        public Builder(String identifier, String eventName, String action, String usageDescription, String method, String webhookId, String appUid) {
            mIdentifier = identifier;
            mAction = action;
            mEventName = eventName;
            mUsageDescription = usageDescription;
            mMethod = method;
            mAppUid = appUid;
            mWebhookId = webhookId;
        }

        /**
         * Builds the subscription request.
         *
         * @return New subscription request object.
         */
        public SubscriptionRequest build() {
            return new SubscriptionRequest(this);
        }
    }

    /**
     * Get the identifier.
     *
     * @return Subscription identifier.
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SubscriptionRequest> CREATOR
            = new Parcelable.Creator<SubscriptionRequest>() {
        public SubscriptionRequest createFromParcel(Parcel in) {
            return new SubscriptionRequest(in);
        }

        public SubscriptionRequest[] newArray(int size) {
            return new SubscriptionRequest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header marks the newer layout: readers that find it read the last three fields with
        // presence bytes. Without it, the first string is taken as the event name.
        dest.writeString(USES_VERSIONING);
        dest.writeString(mEventName);
        dest.writeString(mAccessToken);
        dest.writeString(mAction);
        dest.writeString(mIdentifier);
        dest.writeString(mWebhookId);
        // These three use presence bytes, so they may be null. The write order here must match the
        // read order in the Parcel constructor.
        write(dest, mUsageDescription);
        write(dest, mMethod);
        write(dest, mAppUid);
    }

    /**
     * Write the string which can be null to the parcel.
     *
     * @param dest   Destination parcel.
     * @param string String to write.
     */
    private void write(Parcel dest, String string) {
        // A presence byte precedes the value, so that null can be told apart on reading.
        dest.writeByte((byte) (null == string ? 0 : 1));
        if (null != string) {
            dest.writeString(string);
        }
    }

    /**
     * Read string which can be null from the parcel.
     *
     * @param source   Source parcel.
     */
    private String readString(Parcel source) {
        // Matches the presence byte written by write().
        boolean hasObject = 1 == source.readByte();
        if (hasObject) {
            return source.readString();
        } else {
            return null;
        }
    }

    /*
    * A constructor that supports Parcelable operations.
    */
    public SubscriptionRequest(Parcel in) {
        // Parcels from the older layout start directly with the event name and carry no usage
        // description or method.
        String versioningHeader = in.readString();
        boolean usesVersioning = USES_VERSIONING.equals(versioningHeader);
        if (usesVersioning) {
            mEventName = in.readString();
        } else {
            mEventName = versioningHeader;
        }

        // These five are plain strings in both layouts, in the same order writeToParcel writes
        // them.
        mAccessToken = in.readString();
        mAction = in.readString();
        mIdentifier = in.readString();
        mWebhookId = in.readString();
        if (usesVersioning) {
            mUsageDescription = readString(in);
            mMethod = readString(in);
        } else {
            mUsageDescription = null;
            mMethod = null;
        }
        // The app uid is read with a presence byte in both layouts.
        mAppUid = readString(in);
    }

    public JSONObject toJson() {
        JSONObject subscriptionJsonParams = new JSONObject();
        try {
            subscriptionJsonParams.put("event_name", mEventName); // Events name want to subscribe
            subscriptionJsonParams.put("method", "all");
            subscriptionJsonParams.put("identifier", mIdentifier); // any identifier you want to subscribe to
            // The webhook id is left out when null or empty. The usage description below is left
            // out only when null, so an empty one is still sent.
            if (!TextUtils.isEmpty(mWebhookId)) {
                subscriptionJsonParams.put("webhook_id", mWebhookId);
            }
            if (mUsageDescription != null) { // optional
                subscriptionJsonParams.put("usage_description", mUsageDescription);
            }
        } catch (JSONException e) {
            // On a JSON error the message is logged and the object is returned with whatever
            // fields were already put.
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
        return subscriptionJsonParams;
    }
}
