package com.lorvivel.resources.authentication;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * What a phone based authentication hands back: the app's access token, the user's lorvivel id and
 * the granted permissions (each as Permission.toJson text). Sent inside the result broadcast.
 */
public class AuthenticateData implements Parcelable {
    private String mAccessToken;
    private String mLorvivelUserId;
    private ArrayList<String> mPermissions;

    public AuthenticateData(String accessToken, String lorvivelUserId, ArrayList<String> permissions) {
        mAccessToken = accessToken;
        mLorvivelUserId = lorvivelUserId;
        mPermissions = permissions;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getLorvivelUserId() {
        return mLorvivelUserId;
    }

    protected AuthenticateData(Parcel in) {
        mAccessToken = in.readString();
        mLorvivelUserId = in.readString();
        mPermissions = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mLorvivelUserId);
        dest.writeStringList(mPermissions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AuthenticateData> CREATOR = new Parcelable.Creator<AuthenticateData>() {
        public AuthenticateData createFromParcel(Parcel in) {
            return new AuthenticateData(in);
        }

        public AuthenticateData[] newArray(int size) {
            return new AuthenticateData[size];
        }
    };
}
