package com.lorvivel.core;

import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;
import com.lorvivel.command.PlaceRequest;

import java.util.ArrayList;

/**
 * Turns a picked place into a location node, creates it on the server with the picker's label
 * and attaches that label to it. Saving, the broadcast and the callback are NodeCreateTask's.
 */
public class CreateNodeTask extends NodeCreateTask {

    @Override
    protected Node2 runCreate(NodeActionArgs... fireArgs) {
        CreateNodeArgs args = (CreateNodeArgs) fireArgs[0];

        // Without a google id the place's own coordinates and name are used.
        PlaceRequest request = new PlaceRequest(args.location.name, null, args.location.googleId);
        request.latitude = args.location.latitude;
        request.longitude = args.location.longitude;
        args.node = PlaceUtils.resolvePlace(args.activity, request);
        // An unresolved place gives null, which onPostExecute reports as an error.
        if (args.node == null) {
            return null;
        }

        ArrayList<Label> labels = new ArrayList<>();
        if (args.label != null) {
            labels.add(args.label);
        }
        args.node.labels = labels;

        Node2 created = super.runCreate(fireArgs);
        if (created != null && args.label != null) {
            PlaceLabelRequest.attachLabelToPlace(args.activity, created, args.label);
            created.labels = labels;
            NodeTable.getInstance(args.activity).updateNode(args.activity, created);
        }
        return created;
    }
}
