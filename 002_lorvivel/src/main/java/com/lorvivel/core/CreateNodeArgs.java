package com.lorvivel.core;

import android.app.Activity;

import com.lorvivel.android.object.Label;
import com.lorvivel.android.object.PlaceInfo;

/**
 * What CreateNodeTask works on: the picked place, kept as location, and the label the new place
 * node is given, if any.
 */
public class CreateNodeArgs extends NodeActionArgs {
    public Label label;

    public CreateNodeArgs(Activity activity, Label label, NodeCallback callback, PlaceInfo place) {
        super(activity, callback, null, place);
        this.label = label;
    }
}
