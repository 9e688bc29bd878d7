/*
 * Notification timeline event for the "incoming_notification" and "outgoing_notification" types.
 * The constructor copies twelve id, name and image strings from JSON, then resolveParties looks up
 * the local objects they refer to. The direction decides which party is the current user: incoming
 * makes the owner a stored node and the subscriber the user, and outgoing does the reverse. toJson
 * writes back only the strings, so a reparse rebuilds the resolved objects and isIncoming.
 */
package com.lorvivel.core;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEvent extends TimelineEvent {
    public String notificationId;
    public String ownerId;
    public String subscriberId;
    public String eventDefinitionId;
    public String subscriptionId;
    public String ownerName;
    public String ownerImage;
    public String subscriberName;
    public String subscriberImage;
    public String nodeName;
    public String nodeImage;
    public String nodeId;

    /**
     * Stays false unless resolveParties finds both the user's id and ownerId non-empty on an
     * incoming type.
     */
    public boolean isIncoming = false;

    // Resolved computed fields
    public EventDefinition eventDefinition;
    public Node2 owner;
    public Node2 subscriber;
    public Node2 node;
    public Subscription subscription;

    public NotificationEvent(Context context, JSONObject obj, boolean loadIntervals) {
        super(context, obj, loadIntervals);
        // optString without a fallback turns each missing key into an empty string rather than
        // null, and those values reach the lookups in resolveParties.
        notificationId = obj.optString("notificationId");
        ownerId = obj.optString("ownerId");
        subscriberId = obj.optString("subscriberId");
        eventDefinitionId = obj.optString("eventDefinitionId");
        subscriptionId = obj.optString("subscriptionId");
        ownerName = obj.optString("ownerName");
        ownerImage = obj.optString("ownerImage");
        subscriberName = obj.optString("subscriberName");
        subscriberImage = obj.optString("subscriberImage");
        nodeName = obj.optString("nodeName");
        nodeImage = obj.optString("nodeImage");
        nodeId = obj.optString("nodeId");

        resolveParties(context);
    }

    /**
     * Public so the lookups can be repeated; each call reruns every query against the current
     * tables and overwrites all five resolved fields.
     */
    public void resolveParties(Context ctx) {
        String myId = null;
        Node2 me = NodeTable.getInstance(ctx).getMe(ctx);
        if (me != null) {
            myId = me.relatedUserId;
        }
        // When either id is empty, isIncoming keeps its previous value, which is false right after
        // construction, so the event is then treated as outgoing.
        if (!TextUtils.isEmpty(myId) && !TextUtils.isEmpty(ownerId)) {
            isIncoming = (type.equalsIgnoreCase("incoming_notification"));
        }

        if (isIncoming) {
            owner = NodeTable.getInstance(ctx).getNodeByRelatedId(ctx, ownerId);
            subscriber = me;
        } else {
            owner = me;
            subscriber = NodeTable.getInstance(ctx).getNodeByRelatedId(ctx, subscriberId);
        }

        // These three lookups use the raw ids and do not depend on direction.
        eventDefinition = EventDefinitionStore.getInstance().getByLorvivelId(ctx, eventDefinitionId);
        node = NodeTable.getInstance(ctx).getNodeByLorvivelId(ctx, nodeId);
        subscription = SubscriptionTable.getInstance().findById(ctx, subscriptionId);
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        try {
            obj.put("notificationId", notificationId);
            obj.put("ownerId", ownerId);
            obj.put("subscriberId", subscriberId);
            obj.put("eventDefinitionId", eventDefinitionId);
            obj.put("subscriptionId", subscriptionId);
            obj.put("ownerName", ownerName);
            obj.put("ownerImage", ownerImage);
            obj.put("subscriberName", subscriberName);
            obj.put("subscriberImage", subscriberImage);
            obj.put("nodeName", nodeName);
            obj.put("nodeImage", nodeImage);
            obj.put("nodeId", nodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
