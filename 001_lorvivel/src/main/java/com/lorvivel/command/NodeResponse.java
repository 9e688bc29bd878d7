package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class NodeResponse extends ResponseHandler {

    public JSONObject nodeJson;
    public Node2 node;
    public String name;
    public int index;
    public boolean enabled;
    public int responseCode;

    @Override
    public final void parseResponse(final String jsonString, final int responseCode) {

        // Set before parsing, so the code is kept even when the body is not JSON.
        this.responseCode = responseCode;

        try {
            JSONObject jsonObject;

            if ((jsonObject = new JSONObject(jsonString)) != null) {

                // Without a "node" object, node and name stay unset. Parse failures here leave
                // valid true.
                if ((nodeJson = jsonObject.optJSONObject("node")) != null) {

                    node = new Node2();
                    node.setFromJson(nodeJson);

                    name = node.lorvivelId;
                    // enabled takes the node's needAuth value.
                    enabled = node.needAuth;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
