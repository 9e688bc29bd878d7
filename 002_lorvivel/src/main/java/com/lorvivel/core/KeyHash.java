/*
 * Holds a key hash value and its id read from JSON; a null object leaves both fields null.
 */
package com.lorvivel.core;

import org.json.JSONObject;

public class KeyHash {

    public String value;
    public String lorvivelId;

    public KeyHash(JSONObject json) {
        if (json == null)
            return;

        value = json.optString("value");
        lorvivelId = json.optString("lorvivelId");
    }
}
