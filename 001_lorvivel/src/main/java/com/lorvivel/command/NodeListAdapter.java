package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public class NodeListAdapter extends PickerAdapter<Node2> {

    public NodeListAdapter(Context context, int layoutId, ArrayList<Node2> items) {
        super(context, layoutId, items);
    }

    @Override
    protected final String getItemTitle(int position) {
        final Node2 node = getItem(position);
        if (node == null) return null;
        return node.name;
    }

    @Override
    protected void bindItem(ViewHolder viewHolder, int position) {
        final Node2 node = getItem(position);

        viewHolder.text.setText(getItemTitle(position));

        // set label
        final String label = TextUtils.isEmpty(node.getLabelType()) ? null : node.getLabelType();
        // An empty label type is passed on as null.
        setLabelText(viewHolder, label);

        // set large image
        if (TextUtils.isEmpty(node.imageUrl)) {
            viewHolder.image.setImageResource(R.drawable.lorvivel_sdk_default_person);
        } else {
            viewHolder.image.setImageUrl(node.imageUrl);
        }

        // Context image priority: a related user gives the colored circle, otherwise a lorvivelId
        // gives the grey circle, otherwise the image is hidden.
        if (!TextUtils.isEmpty(node.relatedUserId)) {
            viewHolder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle);
        } else {
            // grey circle for nodes that have a lorvivelId, otherwise no context image
            if (!TextUtils.isEmpty(node.lorvivelId)) {
                viewHolder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
            } else {
                viewHolder.contextImage.setVisibility(View.GONE);
            }
        }
    }
}
