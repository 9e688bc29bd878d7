package com.lorvivel.sdk.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An event the platform can detect, as served by the event catalogue and kept in the
 * "events_definitions" table, with its parameters (the "event_params" table).
 */
public class EventDefinition {

    /** A parameter an event of this definition carries. */
    public static class EventParam {
        public String mEventDefinitionCode;
        public String mEventDefinitionLorvivelId;
        public String mName;
        public String mType;
    }

    public String mDescription;
    public String mName;
    public int mRelevancyTimespan;
    public int mDuplicationAvoidenceTimespan;
    public String mCode;
    public String mDisplayName;
    public String mThirdBodyNotificationText;
    public String mLorvivelId;
    public String mDefaultNotificationText;
    public String mPushNotificationText;
    public String mEventType;
    public String mParentEventLorvivelId;
    public ArrayList<Permission> mAssociatedPermissions = new ArrayList<Permission>();
    public JSONObject mPredefinedParams = new JSONObject();
    public ArrayList<EventParam> mParams = new ArrayList<EventParam>();

    public EventDefinition() {
    }

    public String getName() {
        return mName;
    }

    /**
     * Parses one entry of the event catalogue. Entries of "permissions" that Permission.fromJson
     * rejects are dropped; each param takes the definition's code and lorvivel id.
     */
    public static EventDefinition fromJson(JSONObject json) throws JSONException {
        EventDefinition definition = new EventDefinition();
        definition.mDescription = json.optString("description");
        definition.mName = json.getString("name");
        definition.mRelevancyTimespan = json.optInt("relevancyTimespan");
        definition.mDuplicationAvoidenceTimespan = json.optInt("duplicationAvoidenceTimespan");
        definition.mCode = json.getString("code");
        definition.mDisplayName = json.optString("displayName");
        definition.mThirdBodyNotificationText = json.optString("thirdBodyNotificationText");
        definition.mLorvivelId = json.optString("lorvivelId");
        definition.mDefaultNotificationText = json.optString("defaultNotificationText");
        definition.mPushNotificationText = json.optString("pushNotificationText");
        definition.mEventType = json.optString("type");
        definition.mParentEventLorvivelId = json.optString("parentEventLorvivelId", null);
        JSONArray permissions = json.optJSONArray("permissions");
        if (permissions != null) {
            for (int i = 0; i < permissions.length(); i++) {
                Permission permission = Permission.fromJson(permissions.optJSONObject(i));
                if (permission != null)
                    definition.mAssociatedPermissions.add(permission);
            }
        }
        JSONObject predefinedParams = json.optJSONObject("predefinedParams");
        if (predefinedParams != null)
            definition.mPredefinedParams = predefinedParams;
        JSONArray params = json.optJSONArray("params");
        if (params != null) {
            for (int i = 0; i < params.length(); i++) {
                JSONObject paramJson = params.getJSONObject(i);
                EventParam param = new EventParam();
                param.mEventDefinitionCode = definition.mCode;
                param.mEventDefinitionLorvivelId = definition.mLorvivelId;
                param.mName = paramJson.optString("name");
                param.mType = paramJson.optString("type");
                definition.mParams.add(param);
            }
        }
        return definition;
    }

    /** The same keys fromJson reads. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("description", mDescription);
            json.put("name", mName);
            json.put("relevancyTimespan", mRelevancyTimespan);
            json.put("duplicationAvoidenceTimespan", mDuplicationAvoidenceTimespan);
            json.put("code", mCode);
            json.put("displayName", mDisplayName);
            json.put("thirdBodyNotificationText", mThirdBodyNotificationText);
            json.put("lorvivelId", mLorvivelId);
            json.put("defaultNotificationText", mDefaultNotificationText);
            json.put("pushNotificationText", mPushNotificationText);
            json.put("type", mEventType);
            json.put("parentEventLorvivelId", mParentEventLorvivelId);
            JSONArray permissions = new JSONArray();
            if (mAssociatedPermissions != null) {
                for (Permission permission : mAssociatedPermissions)
                    permissions.put(permission.toJson());
            }
            json.put("permissions", permissions);
            json.put("predefinedParams", mPredefinedParams);
            JSONArray params = new JSONArray();
            if (mParams != null) {
                for (EventParam param : mParams)
                    params.put(new JSONObject().put("name", param.mName).put("type", param.mType));
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
