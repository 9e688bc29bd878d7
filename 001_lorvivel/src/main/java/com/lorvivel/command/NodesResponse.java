package com.lorvivel.command;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NodesResponse extends ResponseHandler {

    public ArrayList<Node2> nodes;

    @Override
    public final void parseResponse(final String jsonString, final int responseCode) {

        try {

            // Reset before parsing, so nodes is non-null after any call.
            this.nodes = new ArrayList<Node2>();

            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.has("nodes")) {

                final JSONArray jsonArray = jsonObject.getJSONArray("nodes");

                for (int i = 0; i < jsonArray.length(); i++) {

                    // Each element must wrap its data in a "node" object, or parsing stops here.
                    final Node2 node;
                    (node = new Node2()).setFromJson(jsonArray.getJSONObject(i).getJSONObject("node"));

                    nodes.add(node);
                }
            }
        } catch (JSONException e) {

            // Nodes parsed before the failure stay in the list.
            this.valid = false;
            e.printStackTrace();
        }
    }
}
