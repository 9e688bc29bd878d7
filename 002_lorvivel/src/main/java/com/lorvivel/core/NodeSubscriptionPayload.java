/*
 * Pairs a phone number and an optional name with a Node2 for a subscription request, and converts
 * the pair to and from JSON. toJson nests the node's own JSON under "phoneNode" and calls
 * node.toJson(), so setNode must have been called first. fromJson reads phone and name from the
 * top level and fills a new Node2 from that same whole object, not from a nested "phoneNode".
 */
package com.lorvivel.core;

import android.text.TextUtils;

import com.lorvivel.android.object.Node2;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeSubscriptionPayload extends RequestPayload {

    private String phone;
    private String name;
    public Node2 node;

    public NodeSubscriptionPayload(String phone, String name) {
        this.phone = phone;
        this.name = name;
    }

    public void setNode(Node2 newNode) {
        this.node = newNode;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public Node2 getNode() {
        return node;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {

            json.put("phone", phone);

            json.put("phoneNode", node.toJson());

            // The name is written only when it is non-empty.
            if(!TextUtils.isEmpty(name))
                json.put("name", name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static NodeSubscriptionPayload fromJson(JSONObject json) {
        // A null object gives null; a missing phone or name becomes an empty string through
        // optString.
        if(json == null) return null;

        NodeSubscriptionPayload payload = new NodeSubscriptionPayload(json.optString("phone"), json.optString("name"));

        Node2 newNode = new Node2();
        newNode.updateFromJson(json);
        payload.setNode(newNode);

        return payload;
    }
}
