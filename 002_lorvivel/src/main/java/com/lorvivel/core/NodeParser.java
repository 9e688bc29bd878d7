package com.lorvivel.core;

import com.lorvivel.android.object.Node2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a node response, {"node": {...}}, into a Node2, with the HTTP status it came with.
 */
public class NodeParser {
    public int statusCode;
    public Node2 node;

    /**
     * node stays null when the body is not JSON or holds no "node" object.
     */
    public void parseResponse(String response, int statusCode) {
        this.statusCode = statusCode;
        try {
            JSONObject nodeJson = new JSONObject(response).optJSONObject("node");
            if (nodeJson != null) {
                node = new Node2();
                node.updateFromJson(nodeJson);
            }
        } catch (JSONException e) {
            node = null;
        }
    }

    public String toLogString() {
        return "status " + statusCode + ", node " + (node != null ? node.lorvivelId : "none");
    }
}
