package com.lorvivel.ratatouille;

import org.json.JSONObject;

/**
 * The recognizer's configuration (the "rat_config.json" asset), handed to the native side as JSON.
 */
public class RatatouilleConfig {

    private final JSONObject config;

    public RatatouilleConfig(JSONObject config) {
        this.config = config;
    }

    public JSONObject toJson() {
        return config;
    }
}
