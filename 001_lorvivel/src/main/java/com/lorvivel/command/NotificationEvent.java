/*
 * Timeline event for a notification between the local user node and another node. The constructor
 * copies the raw ids, names and images from JSON and decides the direction from the type. It then
 * resolves the owner, subscriber, node, event definition and subscription through the local table
 * handlers. toJson writes back only the raw strings, so the resolved objects and the direction are
 * rebuilt on the next parse.
 */
package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.sdk.object.EventDefinition;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationEvent extends TimelineEvent {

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

	public boolean incoming;

	public EventDefinition eventDefinition;
	public Node2 subscriber;
	public Node2 owner;
	public Rule subscription;
	public Node2 node;

	public NotificationEvent(Context context, JSONObject timelineEventObject) {
		super(context, timelineEventObject);
		this.incoming = false;
		// optString yields an empty string for a missing key, so absent ids arrive as "" rather
		// than null.
		notificationId = timelineEventObject.optString("notificationId");
		ownerId = timelineEventObject.optString("ownerId");
		subscriberId = timelineEventObject.optString("subscriberId");
		eventDefinitionId = timelineEventObject.optString("eventDefinitionId");
		subscriptionId = timelineEventObject.optString("subscriptionId");
		ownerName = timelineEventObject.optString("ownerName");
		ownerImage = timelineEventObject.optString("ownerImage");
		subscriberName = timelineEventObject.optString("subscriberName");
		subscriberImage = timelineEventObject.optString("subscriberImage");
		nodeName = timelineEventObject.optString("nodeName");
		nodeImage = timelineEventObject.optString("nodeImage");
		nodeId = timelineEventObject.optString("nodeId");
		String relatedUserId = null;
		Node2 me = NodeTableHandler.getInstance(context).getMeNode(context);
		if (me != null) {
			relatedUserId = me.relatedUserId;
		}
		//TextUtils.isEmpty is more secure from null
		if (!TextUtils.isEmpty(relatedUserId) && !TextUtils.isEmpty(ownerId)) {
			// The event is incoming only when the local node has a related user id, ownerId is
			// non-empty and the type matches ignoring case. For example, type
			// "INCOMING_NOTIFICATION" with no local node stays outgoing.
			incoming = this.type.equalsIgnoreCase("incoming_notification");
		}
		// The direction decides which side is the local node. An incoming event looks up the owner
		// by ownerId and makes the local node the subscriber. Otherwise the local node is the
		// owner and the subscriber is looked up by subscriberId. A null local node leaves its side
		// null.
		if (incoming) {
			owner = NodeTableHandler.getInstance(context).findByRelatedNodeId(context, ownerId);
			subscriber = me;
		} else {
			owner = me;
			subscriber = NodeTableHandler.getInstance(context).findByRelatedNodeId(context, subscriberId);
		}
		EventDefinitionTableHandler edth = EventDefinitionTableHandler.getInstance();
		eventDefinition = edth.getDefinitionByLorvivelId(context, eventDefinitionId);
		node = NodeTableHandler.getInstance(context).findByLorvivelId(context,nodeId);
		subscription = SubscriptionTable.getInstance().findByLorvivelId(context,subscriptionId);
	}

	@Override public final JSONObject toJson() {
		JSONObject jsonObject = super.toJson();
		try {
			jsonObject.put("notificationId",notificationId);
			jsonObject.put("ownerId", ownerId);
			jsonObject.put("subscriberId", subscriberId);
			jsonObject.put("eventDefinitionId", eventDefinitionId);
			jsonObject.put("subscriptionId", subscriptionId);
			jsonObject.put("ownerName", ownerName);
			jsonObject.put("ownerImage",ownerImage);
			jsonObject.put("subscriberName",subscriberName);
			jsonObject.put("subscriberImage", subscriberImage);
			jsonObject.put("nodeName",nodeName);
			jsonObject.put("nodeImage",nodeImage);
			jsonObject.put("nodeId",nodeId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
