/*
 * Pairs an event with the event definition found under its name and, when the event has a label,
 * the node found under that label, and turns them into JSON. The context constructor does both
 * lookups and rejects a null event or an unknown event name with IllegalArgumentException; the
 * no-arg constructor leaves all three fields null for the caller to fill. metadataToJson and
 * parseMetadata convert the event's property map to and from JSON, keeping one level of nested
 * maps, and toJson wraps the event fields, the definition and the node into one object.
 */
package com.lorvivel.android.object;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.core.EventDefinitionStore;
import com.lorvivel.core.Event;
import com.lorvivel.core.NodeTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WrappedActionEventResponse {
    public Event response;
    public EventDefinition definition;
    public Node2 node;

    public WrappedActionEventResponse() {
    }

    public WrappedActionEventResponse(Context context, Event response) throws IllegalArgumentException {
        this.response = response;
        if (this.response == null) {
            throw new IllegalArgumentException("an attemp to construct WrappedActionEventResponse with a null ActionEventResponse reference!");
        }

        String eventCode = this.response.getName();
        this.definition = EventDefinitionStore.getInstance().getByEventId(context, eventCode);
        if (this.definition == null) {
            throw new IllegalArgumentException("did not found EventDefinition for event code: " + eventCode);
        }
        String nodeId = response.getLabel();
        // An empty or null label leaves node null, and toJson then omits the node key.
        if (!TextUtils.isEmpty(nodeId)) {
            node = NodeTable.getInstance(context).getNodeByLorvivelId(context, nodeId);
        }
    }

    public JSONObject metadataToJson() {
        Map<String, Object> originalEvent = response.getProperties();

        if (originalEvent != null) {
            JSONObject metadata = new JSONObject();
            // A single JSONException from any entry discards everything built so far and returns
            // an empty object.
            for (Map.Entry<String,Object> entry: originalEvent.entrySet()) {
                try {

                    String key = entry.getKey();
                    Object value = entry.getValue();

                    // case value is of inner map
                    if (value instanceof Map){
                        JSONObject innerMetadata = new JSONObject();

                        // for each value in the internal map
                        Map<String, Object> valueMap = (Map<String, Object>) value;
                        for (Map.Entry<String,Object> valueEntry : valueMap.entrySet()){
                            innerMetadata.put(valueEntry.getKey(), valueEntry.getValue());
                        }
                        metadata.put(key, innerMetadata);
                    }else{ // case value is of string
                        metadata.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new JSONObject();
                }
            }
            return metadata;

        } else {
            return new JSONObject();
        }
    }

    public static Map<String, Object> parseMetadata(String metadata) {
        Map<String, Object> result = new HashMap<>();
        try {
            // A malformed string throws here and the method returns the empty map; a failure on
            // one key later only skips that key.
            JSONObject json = new JSONObject(metadata);
            Iterator<String> keysIterator = json.keys();

            // for each item in json
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();

                try {
                    Object value = json.get(key);

                    // case internal map
                    if (value instanceof JSONObject) {
                        JSONObject innerMap = (JSONObject) value;
                        Map<String, Object> valueInnerMap = new HashMap<>();
                        Iterator<String> innerMapIterator = innerMap.keys();

                        // for each value in the map
                        while (innerMapIterator.hasNext()) {
                            String innerKey = innerMapIterator.next();
                            Object valueObject = innerMap.get(innerKey);
                            valueInnerMap.put(innerKey, valueObject);
                        }
                        result.put(key, valueInnerMap);
                    } else {
                        result.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        JSONObject actionEventResponse = new JSONObject();
        // A failure here leaves actionEventResponse with only the fields put before it, but it is
        // still added below.
        try {
            actionEventResponse.put("timeStamp", this.response.getTimestamp());
            actionEventResponse.put("eventCode", this.response.getName()); // event id
            actionEventResponse.put("confidence", this.response.getValue());
            actionEventResponse.put("name", this.response.getCategory());
            actionEventResponse.put("nodeId", this.response.getLabel());
            // When properties are null the value is null, and JSONObject.put with null removes the
            // key, so metadata is absent rather than null.
            actionEventResponse.put("metadata", this.response.getProperties() != null ? metadataToJson() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Catches any exception, so a failing definition or node serialization still returns data
        // holding whatever was put before the failure.
        try {
            data.put("actionEventResponse", actionEventResponse);
            data.put("eventDefinition", this.definition.toJson());

            if (this.node != null) {
                data.put("node", this.node.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
