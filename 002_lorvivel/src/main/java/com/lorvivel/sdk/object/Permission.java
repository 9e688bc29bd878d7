package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A permission an application asks the user for. Its name is the name of the event definition it
 * covers; two permissions with the same name are equal.
 */
public class Permission implements Parcelable {

    private String mName;
    private String mDisplayName;
    private String mReason;
    private DisplayTextVariations mDisplayTextVariations;

    /** Set when an event definition with this permission's name is known on the device. */
    public boolean mIsActive;
    /** Set for the permissions of an application the user has authorized. */
    public boolean mGrantedByUser;

    public Permission() {
    }

    /**
     * Returns null for a null object or one without a name.
     */
    public static Permission fromJson(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject.optString("name").length() == 0)
            return null;
        Permission permission = new Permission();
        permission.mName = jsonObject.optString("name");
        permission.mDisplayName = jsonObject.optString("displayName", permission.mName);
        permission.mReason = jsonObject.optString("reason");
        permission.mDisplayTextVariations = DisplayTextVariations.fromJson(jsonObject.optJSONObject("displayTextVariations"));
        permission.mGrantedByUser = jsonObject.optBoolean("grantedByUser");
        return permission;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", mName);
            jsonObject.put("displayName", mDisplayName);
            jsonObject.put("reason", mReason);
            if (mDisplayTextVariations != null)
                jsonObject.put("displayTextVariations", mDisplayTextVariations.toJson());
            jsonObject.put("grantedByUser", mGrantedByUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The "permissions" array of an authentication body: the names of the permissions granted.
     */
    public static JSONArray getPermissionArrayForAuthentication(ArrayList<Permission> permissions) {
        JSONArray jsonArray = new JSONArray();
        if (permissions != null) {
            for (Permission permission : permissions) {
                jsonArray.put(permission.getName());
            }
        }
        return jsonArray;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getReason() {
        return mReason;
    }

    public DisplayTextVariations getDisplayTextVariations() {
        return mDisplayTextVariations;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Permission && mName != null && mName.equals(((Permission) o).mName);
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    // Parcel related:
    protected Permission(Parcel in) {
        Permission permission = fromJsonString(in.readString());
        if (permission != null) {
            mName = permission.mName;
            mDisplayName = permission.mDisplayName;
            mReason = permission.mReason;
            mDisplayTextVariations = permission.mDisplayTextVariations;
            mGrantedByUser = permission.mGrantedByUser;
        }
        mIsActive = in.readInt() == 1;
    }

    private static Permission fromJsonString(String json) {
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
        dest.writeInt(mIsActive ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Permission> CREATOR = new Parcelable.Creator<Permission>() {
        public Permission createFromParcel(Parcel in) {
            return new Permission(in);
        }

        public Permission[] newArray(int size) {
            return new Permission[size];
        }
    };
}
