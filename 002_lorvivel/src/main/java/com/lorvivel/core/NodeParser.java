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
    /** The local row id of the node that was posted (003 LorvivelManager.createNode). */
    public int id;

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

    /**
     * True when the answer held a node.
     */
    public boolean isSuccess() {
        return node != null;
    }

    public String toLogString() {
        return "status " + statusCode + ", node " + (node != null ? node.lorvivelId : "none");
    }
}
