package com.lorvivel.core;

import android.content.Context;

/**
 * One picker search: the context it runs in, the query text, the mode (type of items searched)
 * and the callback that gets the results.
 */
public class BaseSearchParams {
    public Context context;
    public NodeCallback callback;
    public String query;
    public int mode;

    public BaseSearchParams(Context context, NodeCallback callback, String query, int mode) {
        this.context = context;
        this.callback = callback;
        this.query = query;
        this.mode = mode;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
