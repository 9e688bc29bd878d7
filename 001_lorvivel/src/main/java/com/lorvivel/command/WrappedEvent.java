/*
 * Bundles an event with the event definition looked up by its type and, when its label is set, the
 * node found by that lorvivel id, and serializes them together. The constructor checks in order
 * for a null event and then a missing definition, each throwing IllegalArgumentException; the node
 * lookup may still leave node null. Event attributes move between nested maps and JSON one level
 * deep through toMetadataJson and parseMetadata.
 */
package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.sdk.object.EventDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WrappedEvent
{

    public Event eventResponse;
    public EventDefinition eventDefinition;
    public Node2 node;

    /**
     * Leaves every field null; toJson reads eventResponse outside any NullPointerException
     * handler, so it must be set first.
     */
    public WrappedEvent()
    {
    }

    public WrappedEvent(Context ctx, Event response) throws IllegalArgumentException
    {
        this.eventResponse = response;
        if (this.eventResponse == null)
        {
            throw new IllegalArgumentException("an attemp to construct WrappedActionEventResponse with a null ActionEventResponse reference!");
        }
        // The event's type string is the key for the definition lookup.
        String code = this.eventResponse.eventType;
        this.eventDefinition = EventDefinitionTableHandler.getInstance().getDefinitionByEventId(ctx, code);
        if (this.eventDefinition == null)
        {
            throw new IllegalArgumentException("did not found EventDefinition for event code: " + code);
        }
        // The event's label holds the node's lorvivel id. node stays null when the label is empty.
        String nodeId = response.label;
        if (!TextUtils.isEmpty(nodeId))
        {
            this.node = NodeTableHandler.getInstance(ctx).findByLorvivelId(ctx, nodeId);
        }
    }

    public JSONObject toMetadataJson()
    {
        Map<String, Object> metadata = this.eventResponse.attributes;
        // Null attributes give an empty JSONObject.
        if (metadata != null)
        {
            JSONObject metaDataJSON = new JSONObject();
            Iterator it = metadata.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Object> pairs = (Map.Entry<String, Object>) it.next();

                String key = pairs.getKey();
                Object value = pairs.getValue();
                try
                {
                    // Only one level of Map is converted; inner values go into the JSONObject as
                    // they are.
                    if (value instanceof Map)
                    {
                        Map<String, Object> map = (Map<String, Object>) value;
                        JSONObject mapObject = new JSONObject();
                        for (Map.Entry<String, Object> entry : map.entrySet())
                        {
                            mapObject.put(entry.getKey(), entry.getValue());
                        }
                        value = mapObject;
                    }
                    metaDataJSON.put(key, value);
                } catch (JSONException e)
                {
                    // Any rejected put, such as one with a NaN number, discards everything and
                    // returns an empty object, not a partial one.
                    e.printStackTrace();
                    return new JSONObject();
                }
            }
            return metaDataJSON;
        }

        return new JSONObject();
    }

    /**
     * Reverses toMetadataJson for a JSON object string: top-level values are kept as they come,
     * and an object value becomes a HashMap of its own entries, so {"a":1,"b":{"c":2}} gives a=1
     * and b={c=2}. Deeper objects stay JSONObject, and unparseable text yields an empty map.
     */
    public static Map<String, Object> parseMetadata(String response)
    {
        Map<String, Object> metadata = new HashMap<>();
        try
        {
            JSONObject json = new JSONObject(response);
            JSONObject metaDataJSON = json;
            Iterator<String> it = metaDataJSON.keys();
            while (it.hasNext())
            {
                String key = it.next();
                try
                {
                    Object value = metaDataJSON.get(key);
                    if (value instanceof JSONObject)
                    {
                        Map<String, Object> intMap = new HashMap<>();
                        JSONObject innerJson = (JSONObject) value;
                        Iterator<String> keys = innerJson.keys();
                        while (keys.hasNext())
                        {
                            String innerKey = keys.next();
                            intMap.put(innerKey, innerJson.get(innerKey));
                        }
                        metadata.put(key, intMap);
                    } else
                    {
                        metadata.put(key, value);
                    }
                } catch (JSONException e)
                {
                    // A failing key is skipped so the remaining keys still load.
                    e.printStackTrace();
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return metadata;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        JSONObject eventJson = new JSONObject();
        try
        {
            eventJson.put("timeStamp", this.eventResponse.timestamp);
            eventJson.put("eventCode", this.eventResponse.eventType);
            eventJson.put("confidence", this.eventResponse.amount);
            eventJson.put("name", this.eventResponse.source);
            eventJson.put("nodeId", this.eventResponse.label);
            // Null attributes put a null value, which removes the metadata key instead of writing
            // an empty object.
            eventJson.put("metadata", this.eventResponse.attributes != null ? toMetadataJson() : null);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        // A separate try block, so a failure while building the event part does not stop the
        // definition and node from being added.
        try
        {
            json.put("actionEventResponse", eventJson);
            // eventDefinition is non-null for events built by the validating constructor; node is
            // written only when the lookup found one.
            json.put("eventDefinition", this.eventDefinition.toJson());
            if (this.node != null)
            {
                json.put("node", this.node.toJson());
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
