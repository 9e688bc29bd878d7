/*
 * List adapter for places that adds a label line to the base node binding, summarising each node's
 * label names or hiding the line when there are none.
 */
package com.lorvivel.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;

public class PlaceListAdapter extends NodeAdapter {
    public PlaceListAdapter(Context context, int resource, ArrayList<Node2> data) {
        super(context, resource, data);
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, int position) {
        super.bindViewHolder(holder, position);
        Node2 node = getItem(position);
        ArrayList<String> labels = node.getLabelNames();

        if (!labels.isEmpty()) {
            // Bind view.
            holder.textLabel.setVisibility(View.VISIBLE);
            // Up to two labels are joined in full. Beyond that, the first two are shown plus the
            // remaining count, e.g. labels A, B, C, D, E give "A, B + 3".
            if (labels.size() <= 2) {
                holder.textLabel.setText(TextUtils.join(", ", labels));
            } else {
                int count = labels.size();
                holder.textLabel.setText(TextUtils.join(", ", labels.subList(0, 2)) + " + " + (count - 2));
            }
        } else {
            holder.textLabel.setVisibility(View.GONE);
            // The text is cleared as well as hidden, so a reused holder shows no stale labels.
            holder.textLabel.setText(null);
        }
    }
}
