/*
 * Holds one key hash entry. A null object leaves both fields null, and missing keys become "".
 */
package com.lorvivel.command;

import org.json.JSONObject;

public final class KeyHash {
    public String hashValue;
    public String lorvivelId;

    public KeyHash(final JSONObject jsonObject) {
        if (jsonObject != null) {
            this.hashValue = jsonObject.optString("value");
            this.lorvivelId = jsonObject.optString("lorvivelId");
        }
    }
}
