/*
 * Reads one platform entry of an app description. AppInfoResponse matches on its name to find the
 * Android package and component.
 */
package com.lorvivel.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformInfo {
    public String name;
    public String lorvivelId;
    public ArrayList<KeyHash> keyHashes;
    public String packageName;
    public String componentName;

    /**
     * jsonObject must not be null. Missing strings become "". keyHashes stays null without a
     * "keyHashes" array, and elements that are not objects are skipped rather than ending the
     * loop.
     */
    public PlatformInfo(final JSONObject jsonObject) {
        this.lorvivelId = jsonObject.optString("lorvivelId");
        this.name = jsonObject.optString("name");
        this.packageName = jsonObject.optString("packageName");
        this.componentName = jsonObject.optString("componentName");
        final JSONArray optJSONArray = jsonObject.optJSONArray("keyHashes");
        if (optJSONArray != null) {
            this.keyHashes = new ArrayList<>();
            for (int i = 0; i < optJSONArray.length(); ++i) {
                final JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    this.keyHashes.add(new KeyHash(optJSONObject));
                }
            }
        }
    }
}
