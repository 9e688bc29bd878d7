/*
 * Starts the inherited attribute holder with an empty JSONObject.
 */
package com.lorvivel.command;

import org.json.JSONObject;

public final class JsonAttributes extends BaseAttribute {

    public JsonAttributes() {
        mAttribute = new JSONObject();
    }
}
