/*
 * Reads an app description from JSON text into strings, a permission list and a list of
 * PlatformInfo entries. Callers can then pick the Android entry's package and component names.
 * Missing string keys become "" through optString.
 */
package com.lorvivel.command;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoResponse extends BaseResponseData {
    public String imageUrl;
    public String description;
    public String lorvivelId;
    public String uid;
    public String href;
    public String organization;
    public ArrayList<Permission> permissions;
    public ArrayList<PlatformInfo> platforms;
    public String name;

    /**
     * If s is not valid JSON, every field stays null. permissions and platforms stay null when
     * their key is absent and become empty lists for empty arrays. An element that is not an
     * object stops parsing there, so a bad permission entry also leaves platforms null.
     */
    public AppInfoResponse(final String s) {
        super(s);
        try {
            final JSONObject jsonObject = new JSONObject(s);
            this.href = jsonObject.optString("href");
            this.lorvivelId = jsonObject.optString("lorvivelId");
            this.imageUrl = jsonObject.optString("imageUrl");
            this.uid = jsonObject.optString("uid");
            this.name = jsonObject.optString("name");
            this.description = jsonObject.optString("description");
            this.organization = jsonObject.optString("organization");
            final JSONArray optJSONArray = jsonObject.optJSONArray("permissions");
            if (optJSONArray != null) {
                this.permissions = new ArrayList<Permission>();
                for (int i = 0; i < optJSONArray.length(); ++i) {
                    this.permissions.add(Permission.fromJson(optJSONArray.getJSONObject(i)));
                }
            }
            final JSONArray optJSONArray2 = jsonObject.optJSONArray("platforms");
            if (optJSONArray2 != null) {
                this.platforms = new ArrayList<PlatformInfo>();
                for (int j = 0; j < optJSONArray2.length(); ++j) {
                    this.platforms.add(new PlatformInfo(optJSONArray2.getJSONObject(j)));
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the packageName of the first platform whose name is "android" in any letter case.
     * With platforms [ios, Android] it returns the second entry's value, which is "" if that entry
     * had no packageName. Returns null when the list is null, empty or has no such entry.
     */
    public final String getAndroidPackageName() {
        if (this.platforms == null || this.platforms.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.platforms.size(); ++i) {
            final PlatformInfo platformInfo = this.platforms.get(i);
            if ("android".equalsIgnoreCase(platformInfo.name)) {
                return platformInfo.packageName;
            }
        }
        return null;
    }

    /**
     * Same search as getAndroidPackageName, returning componentName instead.
     */
    public final String getAndroidComponentName() {
        if (this.platforms == null || this.platforms.isEmpty()) {
            return null;
        }
        for (int i = 0; i < this.platforms.size(); ++i) {
            final PlatformInfo platformInfo = this.platforms.get(i);
            if ("android".equalsIgnoreCase(platformInfo.name)) {
                return platformInfo.componentName;
            }
        }
        return null;
    }
}
