/*
 * A subscription linking an owner, a subscriber and a resource, with mute, message, state,
 * timestamps, an optional Condition and per-node metadata. fromJson fills the fields and then
 * builds the metadata map from them, so each NodeMetadata copies the subscription's ids at parse
 * time. hashCode folds case so that it agrees with equals.
 */
package com.lorvivel.android.object;

import android.text.TextUtils;

import com.lorvivel.android.object.subscriptioncondition.Condition;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two subscriptions with non-empty lorvivelIds are equal when those ids match ignoring case.
 * Otherwise only the same instance is equal.
 */
public class Subscription {

    public String lorvivelId;

    public String ownerId;
    public String ownerType;

    public String subscriberId;
    public String subscriberType;

    public String resourceId;
    public String resourceType;

    public boolean mute;
    public String message;
    public String source;
    public String adaptiveMessage;
    public long createdAt;
    public long updatedAt;
    public String state;
    /**
     * Stays false unless fromJson finds the key.
     */
    public boolean smsLimitExceeded = false;

    public Condition condition;
    /**
     * fromJson always sets a map here, empty when metadata is missing.
     */
    public HashMap<String,NodeMetadata> metadata;

    public long smsSentAt = 0;
    public int retryCount = 0;



    public static class NodeMetadata
    {
        public String key;
        public String nodeId;
        public String nodeName;
        public String label;

        public String subscriptionLorvivelId;
        public String eventDefinitionLorvivelId;
        public String subscriberId;
        public String ownerId;

        public NodeMetadata()
        {

        }

        /**
         * Copies lorvivelId, resourceId, subscriberId and ownerId from the subscription at
         * construction, so those must already be set, and later changes to them aren't seen.
         * Missing node keys become "".
         */
        public NodeMetadata(JSONObject json, String key, Subscription subscription)
        {
            this.key = key;
            nodeName = json.optString("nodeName");
            nodeId = json.optString("nodeId");
            label = json.optString("label");

            subscriptionLorvivelId = subscription.lorvivelId;
            eventDefinitionLorvivelId = subscription.resourceId;
            subscriberId = subscription.subscriberId;
            ownerId = subscription.ownerId;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("key",key);
                json.put("nodeId", nodeId);
                json.put("nodeName", nodeName);
                json.put("label", label);

                json.put("subscriptionLorvivelId",subscriptionLorvivelId);
                json.put("eventDefinitionLorvivelId",eventDefinitionLorvivelId);
                json.put("subsriberId",subscriberId);
                json.put("ownerId",ownerId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

    }

    public static Subscription fromJson(JSONObject json) {
        // Returns null for null input.
        if (json == null)
            return null;

        Subscription subscription = new Subscription();
        subscription.lorvivelId = json.optString("lorvivelId",null);

        subscription.ownerId = json.optString("ownerId",null);
        subscription.ownerType = json.optString("ownerType", null);

        subscription.subscriberId = json.optString("subscriberId", null);
        subscription.subscriberType = json.optString("subscriberType", null);

        // Unlike the other ids, a missing resourceId gives "" rather than null, and NodeMetadata
        // copies that "" as eventDefinitionLorvivelId.
        subscription.resourceId = json.optString("resourceId");
        subscription.resourceType = json.optString("resourceType", null);
        // A missing mute defaults to true, so a subscription whose JSON lacks the key is muted.
        subscription.mute = json.optBoolean("mute",true);
        subscription.message = json.optString("message", null);
        // Times are multiplied by 1000, so 1700 becomes 1700000; a missing value gives 0.
        subscription.createdAt = json.optLong("createdAt",0) * 1000;
        subscription.updatedAt = json.optLong("updatedAt",0)* 1000;
        // A missing state counts as "enabled".
        subscription.state = json.optString("state", "enabled");
        subscription.source = json.optString("source",null);
        subscription.adaptiveMessage = json.optString("adaptiveMessage",null);

        // Must run after the id fields above, because each NodeMetadata copies them from this
        // subscription.
        subscription.metadata = parseMetadata(json.optJSONObject("metadata"),subscription);

        JSONObject conditionJson = json.optJSONObject("condition");
        // A missing or empty condition object leaves condition null, and a parse failure also
        // leaves it null.
        if (conditionJson != null && conditionJson.length() > 0)
        {
            try {
                subscription.condition = Condition.fromJson(conditionJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (json.has("smsLimitExceeded")) {
            subscription.smsLimitExceeded = json.optBoolean("smsLimitExceeded",false);
        }

        return subscription;
    }

    /**
     * Keeps only entries whose value is a JSON object, keyed by their JSON key, and skips other
     * values. It never returns null.
     */
    public static HashMap<String,NodeMetadata> parseMetadata(JSONObject json, Subscription subscription)
    {
        HashMap<String,NodeMetadata> metadata = new HashMap<>();
        if (json == null)
            return metadata;

        if (json != null){

            for(Iterator iterator = json.keys(); iterator.hasNext();) {
                String nodeKey = (String) iterator.next();

                Object nodeJson = json.opt(nodeKey);
                if (nodeJson != null && nodeJson instanceof JSONObject)
                {
                    NodeMetadata nodeMetadata = new NodeMetadata((JSONObject)nodeJson, nodeKey, subscription);
                    metadata.put(nodeKey,nodeMetadata);
                }

            }

        }

        return metadata;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Subscription)
        {
            String otherId = ((Subscription) obj).lorvivelId;
            if (!TextUtils.isEmpty(otherId) && !TextUtils.isEmpty(lorvivelId))
                return otherId.equalsIgnoreCase(lorvivelId);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Same fold as equalsIgnoreCase: "Ab" and "aB" both hash to 3105. An empty id uses the
        // identity hash, which matches the identity-based fallback in equals.
        if (TextUtils.isEmpty(lorvivelId))
            return super.hashCode();
        int hash = 0;
        for (int i = 0; i < lorvivelId.length(); i++)
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(lorvivelId.charAt(i)));
        return hash;
    }

    /** Stored in the subscriptions table (last_notificaiton_seen, sum_appearances) by the 003 handler. */
    public long lastNotificationSeen;
    public int sumAppearances;
}
