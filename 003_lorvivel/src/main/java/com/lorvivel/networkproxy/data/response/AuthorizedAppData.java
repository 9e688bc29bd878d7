/*
 * Holds an authorized app's name, id, logo, Android launch target and permissions. These are
 * filled either directly through constructors or from a JSON description whose platforms array
 * supplies the package and receiver names. Every permission parsed from JSON is marked as granted
 * by the user, and isLaunchable reports whether both launch names were set.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizedAppData extends BaseResponseData implements Serializable {

    public String mName;
    public String mPackageName;
    public String mImageUrl;
    public String mBroadcastReceiverName;
    public String mAppId;
    /**
     * Starts empty and is kept by the JSON constructor when there is no permissions array; the
     * six-argument constructor replaces it with the list it is given.
     */
    public ArrayList<Permission> mPermissions = new ArrayList<Permission>();
    public ArrayList<String> mApprovedHashKeys = new ArrayList<String>();

    public AuthorizedAppData(String name, String appId, String urlLogo, String packageName, String broadcastReceiverName, ArrayList<Permission> permissions) {
        super(null);
        mName = name;
        mAppId = appId;
        mImageUrl = urlLogo;
        mPackageName = packageName;
        mBroadcastReceiverName = broadcastReceiverName;
        mPermissions = permissions;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public AuthorizedAppData() {
        super(null);
    }

    /**
     * rawData must be non-null, since its methods are called directly after the super call.
     */
    public AuthorizedAppData(JSONObject rawData) {
        super(rawData);

        mImageUrl = rawData.optString("imageUrl");

        String packageName = null;
        String receiverName = null;
        JSONArray platforms = rawData.optJSONArray("platforms");
        if (platforms != null) {
            // The loop does not stop on a match, so with two android entries the later one wins;
            // an entry lacking a name throws and is skipped without ending the loop.
            for (int i = 0; i < platforms.length(); i++) {
                try {
                    JSONObject platform = platforms.getJSONObject(i);
                    if (platform.getString("name").equalsIgnoreCase("android")) {
                        // optString yields an empty string rather than null for an absent key, so
                        // any android entry makes isLaunchable true even without these keys.
                        packageName = platform.optString("packageName");
                        receiverName = platform.optString("componentName");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        mAppId = rawData.optString("uid");
        mBroadcastReceiverName = receiverName;
        mPackageName = packageName;
        setName(rawData.optString("name"));


        ArrayList<Permission> permissionList;
        JSONArray permissions = rawData.optJSONArray("permissions");
        if (permissions != null) {
            permissionList = new ArrayList<Permission>();
            for (int i = 0; i < permissions.length(); i++) {
                Permission parsePermission = Permission.fromJson(permissions.optJSONObject(i));
                parsePermission.mGrantedByUser = true;
                permissionList.add(parsePermission);
            }
            mPermissions = permissionList;
        }



    }

    public boolean isLaunchable(){
        return mPackageName != null && mBroadcastReceiverName != null;
    }

}
