/*
 * Base for request bodies, each of which serializes itself through toJson.
 */
package com.lorvivel.command;

import org.json.JSONObject;

public abstract class JsonPayload
{
    public abstract JSONObject toJson();
}
