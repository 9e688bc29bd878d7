package com.lorvivel.command;

import org.json.JSONObject;

/**
 * Common JSON view used to store and merge user attributes.
 */
public interface JsonSerializable {

    public JSONObject toJson();
}
