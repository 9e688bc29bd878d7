package com.lorvivel.ratatouille;

import org.json.JSONObject;

/**
 * The recognizer's saved state: handed out by the native side through
 * RatatouilleClientCallback.persist and given back to Ratatouille on the next start.
 */
public class RatatouillePersistence {

    private final JSONObject state;

    public RatatouillePersistence(JSONObject state) {
        this.state = state;
    }

    public JSONObject toJson() {
        return state;
    }
}
