package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.resources.place.AddPlaceListener;
import com.lorvivel.resources.place.PlaceNode;

import java.util.ArrayList;

/**
 * Creates the node on the server, attaches the label, saves the node locally and reports to the
 * listener. createNodeBlocking waits for the server.
 */
public final class AddPlaceRunnable implements Runnable {
    final Context context;
    final NamedLocation label;
    final ArrayList labels;
    final AddPlaceListener listener;
    final Node2 node;

    public AddPlaceRunnable(Context context, Node2 node, NamedLocation label, ArrayList labels, AddPlaceListener addPlaceListener) {
        this.context = context;
        this.node = node;
        this.label = label;
        this.labels = labels;
        this.listener = addPlaceListener;
    }

    @Override
    public final void run() {
        LorvivelController.getInstance();
        Node2 createdNode = LorvivelController.createNodeBlocking3(context, node, "inject_by_developer");
        if (createdNode != null) {
            // The outcome of attaching the label is ignored. The node is still saved and success
            // is reported.
            NodeLabelUpdater.attachLabel(context, createdNode, label);
            // Local labels come from the given list, not from the server reply.
            createdNode.labels = labels;
            NodeTableHandler.getInstance(context);
            NodeTableHandler.saveNode(createdNode, context);
            AddPlaceListener addPlaceListener = AddPlaceRunnable.this.listener;
            PlaceNode placeNodeFromNode = new PlaceNode(createdNode.address, createdNode.lorvivelId, createdNode.createdAt);
            addPlaceListener.onSuccess(placeNodeFromNode);
            return;
        }
        // Reached only when node creation returns null.
        listener.onFailure(25, "Something went wrong during request");
    }
}
