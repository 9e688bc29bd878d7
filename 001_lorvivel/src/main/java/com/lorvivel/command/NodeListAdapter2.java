package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

/**
 * Adds each node's label texts to its list row.
 */
public final class NodeListAdapter2 extends NodeListAdapter {
    public NodeListAdapter2(final Context context, final int n, final ArrayList<Node2> list) {
        super(context, n, list);
    }
    
    @Override
    protected final void bindItem(final ViewHolder viewHolder, final int n) {
        super.bindItem(viewHolder, n);
        final Node2 node = (Node2)this.getItem(n);
        ArrayList<String> list = new ArrayList<String>();
        // Null or empty labels leave the list empty, which hides the label view.
        if (node.labels != null && !node.labels.isEmpty()) {
            for (int i = 0; i < node.labels.size(); ++i) {
                list.add(node.labels.get(i).displayName);
            }
        }
        final ArrayList<String> list2 = list;
        if (!list2.isEmpty()) {
            viewHolder.textLabel.setVisibility(View.VISIBLE);
            // One or two labels are joined with ", ".
            if (list2.size() <= 2) {
                viewHolder.textLabel.setText(TextUtils.join(", ", list2));
                return;
            }
            // Show the first two labels and the count of the rest.
            final int size = list2.size();
            // Labels A, B, C and D show as "A, B + 2".
            viewHolder.textLabel.setText(TextUtils.join(", ", list2.subList(0, 2)) + " + " + (size - 2));
        }
        else {
            viewHolder.textLabel.setVisibility(View.GONE);
            // Text is cleared as well so a reused row keeps no old labels.
            viewHolder.textLabel.setText(null);
        }
    }
}
