/*
 * Builds an app description from a JSON object. Each string field is read with optString, so a
 * missing key becomes an empty string instead of an error. keyHashes stays null when the JSON has
 * no "keyHashes" array, and entries in that array that are not objects are skipped.
 */
package com.lorvivel.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo {

    public String lorvivelId;
    public String name;
    public String packageName;
    public String componentName;
    public ArrayList<KeyHash> keyHashes;

    public AppInfo(JSONObject json) {
        lorvivelId = json.optString("lorvivelId");
        name = json.optString("name");
        packageName = json.optString("packageName");
        componentName = json.optString("componentName");
        JSONArray hashes = json.optJSONArray("keyHashes");
        if (hashes != null) {
            keyHashes = new ArrayList<>();
            for (int i = 0; i < hashes.length(); i++) {
                JSONObject hash = hashes.optJSONObject(i);
                if (hash != null) {
                    keyHashes.add(new KeyHash(hash));
                }
            }
        }
    }
}
