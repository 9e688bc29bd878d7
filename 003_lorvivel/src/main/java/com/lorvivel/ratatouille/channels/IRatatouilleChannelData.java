package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

/**
 * Data for one recognizer channel, handed to the native side as JSON.
 */
public interface IRatatouilleChannelData {
    JSONObject toJson();
}
