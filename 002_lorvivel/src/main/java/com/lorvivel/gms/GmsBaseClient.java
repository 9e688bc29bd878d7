/*
 * Base for Play services client wrappers, holding their context, callback and a source label; a
 * null or empty name is stored as "NotDefined".
 */
package com.lorvivel.gms;

import android.content.Context;
import android.text.TextUtils;

public abstract class GmsBaseClient {
    protected GmsCallback callback;
    protected Context context;
    protected String source;

    public GmsBaseClient(Context context, GmsCallback listener, String name) {
        this.context = context;
        this.callback = listener;
        this.source = TextUtils.isEmpty(name) ? "NotDefined" : name;
    }
}
