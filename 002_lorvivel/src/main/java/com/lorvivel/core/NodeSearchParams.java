/*
 * Carries a node search's inputs: the base search fields plus an optional list of extra nodes that
 * NodeSearchTask merges and filters.
 */
package com.lorvivel.core;

import android.app.Activity;

import com.lorvivel.android.object.Node2;

import java.util.ArrayList;

public class NodeSearchParams extends BaseSearchParams {

    public ArrayList<Node2> items;

    public NodeSearchParams(Activity activity, NodeCallback cb, String filterByName, int filterByType, ArrayList<Node2> items) {
        super(activity, cb, filterByName, filterByType);
        this.items = items;
    }

}
