package com.lorvivel.core;

import android.app.Activity;

/**
 * One picker search: the activity it runs for, the query text, the mode (type of items searched)
 * and the callback that gets the results.
 */
public class BaseSearchParams {
    public Activity context;
    public NodeCallback callback;
    public String query;
    public int mode;

    public BaseSearchParams(Activity context, NodeCallback callback, String query, int mode) {
        this.context = context;
        this.callback = callback;
        this.query = query;
        this.mode = mode;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
