package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.database.EventDefinitionHandler;
import com.lorvivel.android.database.NodeTableHandler;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.database.SubscriptionsTableHandler;
import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification with ids and display fields; related nodes, the event definition and the
 * subscription are looked up from local tables.
 */
public class NotificationItem extends com.lorvivel.core.TimelineEvent {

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
    public Subscription subscription;
    public EventDefinition eventDefinition;
    public boolean isIncoming = false;
    public Node2 node;
    public Node2 owner;
    public Node2 subscriber;


    public NotificationItem(Context appContext, JSONObject jsonObj, boolean isAggregatedCommand) {
        super(appContext, jsonObj, isAggregatedCommand);
        // optString yields "" for absent keys, so these fields are never null after parsing.
        notificationId = jsonObj.optString("notificationId");
        ownerId = jsonObj.optString("ownerId");
        subscriberId = jsonObj.optString("subscriberId");
        eventDefinitionId = jsonObj.optString("eventDefinitionId");
        subscriptionId = jsonObj.optString("subscriptionId");
        ownerName = jsonObj.optString("ownerName");
        ownerImage = jsonObj.optString("ownerImage");
        subscriberName = jsonObj.optString("subscriberName");
        subscriberImage = jsonObj.optString("subscriberImage");
        nodeName = jsonObj.optString("nodeName");
        nodeImage = jsonObj.optString("nodeImage");
        nodeId = jsonObj.optString("nodeId");
        // Building an item therefore performs several local table reads.
        loadRelations(appContext);
    }

    /**
     * The item is incoming only if a current user with a lorvivelId exists, ownerId is non-empty and
     * the type equals "incoming_notification", ignoring case. isIncoming is only ever set to true
     * here, never cleared.
     */
    public void loadRelations(final Context context) {
        String userLorvivelId = null;
        Node2 user = NodeTableHandler.getInstance(context).getCurrentUser(context);
        if (user != null) {
            userLorvivelId = user.lorvivelId;
        }
        if (!TextUtils.isEmpty(userLorvivelId) && !TextUtils.isEmpty(ownerId)) {
            isIncoming = type.equalsIgnoreCase("incoming_notification");
        }
        // For incoming items the other party is the owner; for outgoing ones it is the subscriber,
        // and the current user fills the remaining side.
        if (isIncoming) {
            owner = NodeTableHandler.getInstance(context).getUserById(context, ownerId);
            subscriber = user;
        } else {
            owner = user;
            subscriber = NodeTableHandler.getInstance(context).getUserById(context, subscriberId);
        }
        eventDefinition = EventDefinitionHandler.getInstance().getByLorvivelId(context, eventDefinitionId);
        node = NodeTableHandler.getInstance(context).getNodeById(context, nodeId);
        subscription = SubscriptionsTableHandler.getInstance().getSubscription(context, subscriptionId);
    }

    @Override
    public JSONObject toJson() {
        // Only raw ids and names are written. Resolved objects and isIncoming are rebuilt by
        // loadRelations when the JSON is parsed again.
        JSONObject result = super.toJson();
        try {
            result.put("notificationId", notificationId);
            result.put("ownerId", ownerId);
            result.put("subscriberId", subscriberId);
            result.put("eventDefinitionId", eventDefinitionId);
            result.put("subscriptionId", subscriptionId);
            result.put("ownerName", ownerName);
            result.put("ownerImage", ownerImage);
            result.put("subscriberName", subscriberName);
            result.put("subscriberImage", subscriberImage);
            result.put("nodeName", nodeName);
            result.put("nodeImage", nodeImage);
            result.put("nodeId", nodeId);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return result;
    }

}
