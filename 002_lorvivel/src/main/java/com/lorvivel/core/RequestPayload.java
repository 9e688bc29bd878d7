package com.lorvivel.core;

import org.json.JSONObject;

/**
 * Base class for request payloads serialized to JSON.
 */

public abstract class RequestPayload {
    /**
     * The payloads here log a JSONException and return the partly built object.
     */
    public abstract JSONObject toJson();
}
