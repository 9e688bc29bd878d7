package com.lorvivel.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lorvivel.android.object.Node2;
import com.lorvivel.command.PickerAdapter;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

/**
 * Picker adapter over 002 nodes: name, primary label, image, and the context circle (colored for
 * a node with a related user, grey for one known to the server, else hidden). Subclasses add to
 * a row through bindViewHolder.
 */
public class NodeAdapter extends PickerAdapter<Node2> {

    public NodeAdapter(Context context, int resource, ArrayList<Node2> data) {
        super(context, resource, data);
    }

    @Override
    protected String getItemTitle(int position) {
        Node2 node = getItem(position);
        return node == null ? null : node.getName();
    }

    @Override
    protected void bindItem(ViewHolder holder, int position) {
        bindViewHolder(holder, position);
    }

    protected void bindViewHolder(ViewHolder holder, int position) {
        Node2 node = getItem(position);
        holder.text.setText(getItemTitle(position));
        setLabelText(holder, node.getPrimaryLabelName());
        if (TextUtils.isEmpty(node.image)) {
            holder.image.setImageResource(R.drawable.lorvivel_sdk_default_person);
        } else {
            holder.image.setImageUrl(node.image);
        }
        if (!TextUtils.isEmpty(node.relatedUserId)) {
            holder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle);
        } else if (!TextUtils.isEmpty(node.lorvivelId)) {
            holder.contextImage.setImageResource(R.drawable.lorvivel_sdk_small_lorvivel_circle_grey);
        } else {
            holder.contextImage.setVisibility(View.GONE);
        }
    }
}
