package com.lorvivel.command;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Search parameters plus extra nodes that DeviceNodeLoadTask merges into device results. Null
 * means none.
 */
public final class ExtendedSearchTask extends BaseSearchTask {
    public ArrayList<Node2> extraNodes;
    
    public ExtendedSearchTask(final Activity activity, final ListCallback listCallback, final String s, final int n) {
        super(activity, listCallback, s, n);
        this.extraNodes = null;
    }
}
