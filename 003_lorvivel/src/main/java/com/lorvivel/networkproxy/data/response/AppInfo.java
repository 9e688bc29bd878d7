/*
 * Builds an AppInfo from a JSON string. Scalar fields are read with optString, so a missing key
 * yields an empty string, and the permissions and platforms arrays are mapped element by element
 * into lists. The two getters scan the parsed platforms for the first entry named android,
 * compared case-insensitively, and return its package or component name, or null when there are no
 * platforms or none match.
 */
package com.lorvivel.networkproxy.data.response;

import com.lorvivel.sdk.object.BaseResponseData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.command.PlatformInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo extends BaseResponseData {

    public String href;
    public String lorvivelId;
    public String imageUrl;
    public String uid;
    public String name;
    public String description;
    public String organization;
    public ArrayList<PlatformInfo> platforms;
    public ArrayList<Permission> permissions;

    public AppInfo(String json) {
        super(json);
        try {
            JSONObject rawData = new JSONObject(json);

            href = rawData.optString("href");
            lorvivelId = rawData.optString("lorvivelId");
            imageUrl = rawData.optString("imageUrl");
            uid = rawData.optString("uid");
            name = rawData.optString("name");
            description = rawData.optString("description");
            organization = rawData.optString("organization");

            JSONArray tempPermissions = rawData.optJSONArray("permissions");
            JSONArray tempPlatforms = rawData.optJSONArray("platforms");

            // Unlike the string fields, each list stays null when its key is absent or not an
            // array; a non-object element throws and keeps only earlier elements, and a throw
            // among permissions means platforms is never built.
            if (tempPermissions != null) {
                permissions = new ArrayList<Permission>();
                for (int i = 0; i < tempPermissions.length(); i++) {
                    Permission parsePermission = Permission.fromJson(tempPermissions.getJSONObject(i));
                    permissions.add(parsePermission);
                }
            }

            if (tempPlatforms != null){
                platforms = new ArrayList<PlatformInfo>();
                for (int i = 0; i < tempPlatforms.length(); i++) {
                    PlatformInfo platform = new PlatformInfo(tempPlatforms.getJSONObject(i));
                    platforms.add(platform);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: for platforms named ios, ANDROID and android, this returns the package name of the
     * second entry, because the loop returns on its first match.
     */
    public String getPackageName(){
        if (platforms != null && !platforms.isEmpty()){
            for (int i = 0; i < platforms.size(); i++) {
                PlatformInfo platform = platforms.get(i);
                if ("android".equalsIgnoreCase(platform.name)) {
                    return platform.packageName;
                }
            }
        }

        return null;
    }

    public String getComponentName(){
        if (platforms != null && !platforms.isEmpty()){
            for (int i = 0; i < platforms.size(); i++) {
                PlatformInfo platform = platforms.get(i);
                if ("android".equalsIgnoreCase(platform.name)) {
                    return platform.componentName;
                }
            }
        }

        return null;
    }
}
