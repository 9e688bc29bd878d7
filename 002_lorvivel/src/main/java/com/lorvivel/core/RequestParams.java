/*
 * Mutable bundle of what a request needs: context, URL, HTTP method, result listener, tag and an
 * optional app id.
 */
package com.lorvivel.core;

import android.content.Context;

public class RequestParams {
    public String url;
    public int method;
    public ResultCallback2 listener;
    public Context context;
    public Object tag;
    /**
     * Set only by the constructor that takes it; resolveAccessToken uses it to look up an
     * app-specific token.
     */
    public String appId;

    public RequestParams(Context context, String url, int method, Object tag, ResultCallback2 listener) {
        this.context = context;
        this.url = url;
        this.method = method;
        this.listener = listener;
        this.tag = tag;
    }

    public RequestParams(Context context, String url, int method, ResultCallback2 listener) {
        this(context, url, method, null, listener);
    }

    public RequestParams(Context context, String appId, String url, int method, ResultCallback2 listener) {
        this(context, url, method, null, listener);
        this.appId = appId;
    }

    public RequestParams appendPath(String path) {
        // Changes this object and returns it, so each call appends again; a null URL becomes just
        // the path, e.g. base/ plus v1/devices gives base/v1/devices.
        this.url = this.url == null ? path : this.url + path;
        return this;
    }
}
