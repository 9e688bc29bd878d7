/*
 * Adapts a mixed list for a picker, choosing title, label and images by each item's runtime type.
 * Node2 shows its name and label type, PlaceEvent shows a node name or address with a "My current
 * location" label, and any other item is read as a PlaceRequest with its title.
 */
package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public final class SearchResultAdapter extends PickerAdapter<Object> {

    public SearchResultAdapter(Context context, int layoutId, ArrayList<Object> items) {
        super(context, layoutId, items);
    }

    @Override
    protected final String getItemTitle(int position) {
        // A null item matches neither instanceof test and reaches the PlaceRequest cast, which
        // lets null through, so the title is null.
        Object item = getItem(position);
        if (item instanceof Node2) {
            return ((Node2) getItem(position)).name;
        } else if (item instanceof PlaceEvent) {
            PlaceEvent event = (PlaceEvent) getItem(position);
            // The node's name comes first, then the address; if both are empty the title falls
            // back to "Place".
            String title = (event.node != null) ? event.node.name : event.formattedAddress;
            if (TextUtils.isEmpty(title)) {
                title = "Place";
            }
            return title;
        }

        // Any item that is neither Node2 nor PlaceEvent must be a PlaceRequest, or this cast
        // throws ClassCastException.
        final PlaceRequest place = (PlaceRequest) getItem(position);
        if (place == null) return null;
        return place.title;
    }

    @Override
    protected final void bindItem(ViewHolder viewHolder, int position) {
        viewHolder.text.setText(getItemTitle(position));
        String label = null;
        Object item = getItem(position);
        if (item instanceof Node2) {
            Node2 node = (Node2) getItem(position);
            label = (node != null && !TextUtils.isEmpty(node.getLabelType())) ? node.getLabelType() : null;
            viewHolder.image.setImageUrl((node != null) ? node.imageUrl : null);
            // A null node or one with a lorvivelId gets the colored circle; a node without one gets
            // the grey circle.
            viewHolder.contextImage.setImageResource((node == null || !TextUtils.isEmpty(node.lorvivelId)) ? R.drawable.lorvivel_sdk_small_lorvivel_circle : R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
        } else if (item instanceof PlaceEvent) {
            PlaceEvent event = (PlaceEvent) getItem(position);
            // The label name of the event's node, or null, is the key used to look up a saved
            // location.
            String name = (event != null && event.node != null && event.node.getLabelName() != null) ? event.node.getLabelName() : null;
            ((LabelTableHandler.Holder) null).getInstance();
            NamedLocation location = LabelTableHandler.findByValue(getContext(), name);
            // A location with a display name, say "Home", gives the label "Home - My current
            // location"; otherwise the label is just "My current location".
            if (location != null && !TextUtils.isEmpty(location.displayName))
                name = location.displayName + " - ";
            else name = "";
            label = name + "My current location";
            viewHolder.image.setImageUrl((event != null) ? event.imageUrl : null);
            viewHolder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
        } else {
            // Items read as PlaceRequest show the default place image and no label, since label
            // stays null.
            viewHolder.image.setImageResource(R.drawable.lorvivel_sdk_default_place);

            // grey circle for places
            viewHolder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
        }
        // set label
        setLabelText(viewHolder, label);
    }
}
