package com.lorvivel.core;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.command.PickerAdapter;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

/**
 * Picker adapter over mixed items: place nodes, the current place (PlaceEvent), and otherwise
 * searched places (PlaceInfo).
 */
public class MixedItemAdapter extends PickerAdapter<Object> {

    public MixedItemAdapter(Context context, int layoutId, ArrayList<Object> items) {
        super(context, layoutId, items);
    }

    @Override
    protected String getItemTitle(int position) {
        Object item = getItem(position);
        if (item instanceof Node2) {
            return ((Node2) item).getName();
        } else if (item instanceof PlaceEvent) {
            PlaceEvent event = (PlaceEvent) item;
            // The node's name, else the place's address, else "Place".
            String title = event.locationNode != null ? event.locationNode.getName() : event.placeSubtype;
            return TextUtils.isEmpty(title) ? "Place" : title;
        }
        PlaceInfo place = (PlaceInfo) item;
        return place == null ? null : place.name;
    }

    @Override
    protected void bindItem(ViewHolder holder, int position) {
        holder.text.setText(getItemTitle(position));
        String label = null;
        Object item = getItem(position);
        if (item instanceof Node2) {
            Node2 node = (Node2) item;
            label = node.getPrimaryLabelName();
            holder.image.setImageUrl(node.image);
            // Nodes known to the server get the colored circle.
            holder.contextImage.setImageResource(TextUtils.isEmpty(node.lorvivelId) ? R.drawable.lorvivel_sdk_small_lorvivel_circle_grey : R.drawable.lorvivel_sdk_small_lorvivel_circle);
        } else if (item instanceof PlaceEvent) {
            PlaceEvent event = (PlaceEvent) item;
            // "<label> - My current location" when the place's node has a known label.
            Label nodeLabel = event.locationNode != null ? LabelStore.getInstance().getByValue(getContext(), event.locationNode.getDescription()) : null;
            label = (nodeLabel != null && !TextUtils.isEmpty(nodeLabel.displayName) ? nodeLabel.displayName + " - " : "") + "My current location";
            holder.image.setImageUrl(event.nodeImage);
            holder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
        } else {
            holder.image.setImageResource(R.drawable.lorvivel_sdk_default_place);
            holder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
        }
        setLabelText(holder, label);
    }
}
