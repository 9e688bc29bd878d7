package com.lorvivel.gms;

import android.content.Context;
import android.text.TextUtils;

public abstract class GmsBaseClient {
    protected GmsCallback listener;
    protected Context context;
    protected String name;

    /**
     * A null or empty name becomes "NotDefined".
     */
    public GmsBaseClient(Context context, GmsCallback listener, String name) {
        this.context = context;
        this.listener = listener;
        this.name = TextUtils.isEmpty(name) ? "NotDefined" : name;
    }
}
