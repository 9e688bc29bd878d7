/*
 * Collects the settings of one API request through the nested Builder2 and turns them into an
 * ApiRequest2 bound to the user's session. Builder2.build checks the url and method and returns
 * the collected settings. Their build(context) is then called, for example by
 * NetworkRequestWrapper.enqueue or executeBlocking. All settings live in one mutable instance, so
 * each Builder2 call writes straight into it.
 */
package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONObject;

public final class VolleyRequestBuilder {
    Response.Listener<JSONObject> successListener;
    Response.ErrorListener errorListener;
    JSONObject body;
    String url;
    int method;
    boolean shouldCache;
    Object userData;
    SyncSource syncSource;
    String path;
    int version;
    private String tagName;
    private int priority;
    boolean flag;
    Object tag;
    RetryPolicy retryPolicy;

    /**
     * method -1 marks "not set" and is rejected by Builder2.build. version 0 means the versioned
     * constructor is not used. flag starts true, so requests are gzipped unless withFlag(false) is
     * called.
     */
    private VolleyRequestBuilder() {
        this.version = 0;
        this.method = -1;
        this.shouldCache = false;
        this.flag = true;
        this.retryPolicy = null;
    }

    /**
     * Picks one ApiRequest2 constructor: a positive version wins, then a non-empty path, then the
     * plain form. With version 2 and path "x", the path is not used.
     */
    public final ApiRequest2 build(final Context context) {
        final UserSession userSession = UserSession.getInstance(context);
        ApiRequest2 apiRequest2;
        if (this.version > 0) {
            apiRequest2 = new ApiRequest2(userSession, this.method, this.url, this.body, this.version, this.successListener, this.errorListener);
        }
        else if (!TextUtils.isEmpty(this.path)) {
            apiRequest2 = new ApiRequest2(userSession, this.method, this.url, this.body, this.path, this.successListener, this.errorListener);
        }
        else {
            apiRequest2 = new ApiRequest2(userSession, this.method, this.url, this.body, this.successListener, this.errorListener);
        }
        // A missing SyncSource is sent as the name of NotDefined rather than left empty.
        if (this.syncSource != null) {
            apiRequest2.syncSource = this.syncSource.name();
        }
        else {
            apiRequest2.syncSource = SyncSource.NotDefined.name();
        }
        if (this.tag != null) {
            apiRequest2.setTag(this.tag);
        }
        if (!TextUtils.isEmpty(this.tagName)) {
            apiRequest2.setDataFormatVersion(this.tagName);
        }
        if (this.retryPolicy != null) {
            apiRequest2.setRetryPolicy(this.retryPolicy);
        }
        // flag controls gzip. shouldCache is applied on every build, so requests are uncached by
        // default.
        apiRequest2.gzipEnabled = this.flag;
        apiRequest2.setShouldCache(this.shouldCache);
        apiRequest2.chunkNumber = this.priority;
        return apiRequest2;
    }

    public static final class Builder2 {
        private VolleyRequestBuilder request;

        /**
         * url and method are both required, and an empty url or method -1 makes build() throw.
         */
        public Builder2(final String url, final int method) {
            this.request = new VolleyRequestBuilder();
            this.request.url = url;
            this.request.method = method;
        }

        public final Builder2 withUserData(final Object userData) {
            this.request.userData = userData;
            return this;
        }

        public final Builder2 withTag(final Object tag) {
            this.request.tag = tag;
            return this;
        }

        public final Builder2 withBody(final JSONObject body) {
            this.request.body = body;
            return this;
        }

        public final Builder2 withSyncSource(final SyncSource syncSource) {
            this.request.syncSource = syncSource;
            return this;
        }

        public final Builder2 withoutCache() {
            this.request.shouldCache = false;
            return this;
        }

        public final Builder2 withFlag(final boolean flag) {
            this.request.flag = flag;
            return this;
        }

        public final Builder2 withSuccessListener(final Response.Listener<JSONObject> successListener) {
            this.request.successListener = successListener;
            return this;
        }

        public final Builder2 withErrorListener(final Response.ErrorListener errorListener) {
            this.request.errorListener = errorListener;
            return this;
        }

        public final Builder2 withPath(final String path) {
            this.request.path = path;
            return this;
        }

        public final Builder2 withVersion(final int version) {
            this.request.version = version;
            return this;
        }

        public final Builder2 withRetryPolicy(final RetryPolicy retryPolicy) {
            this.request.retryPolicy = retryPolicy;
            return this;
        }

        /**
         * Returns the same instance every time, so changing this Builder2 after build() also
         * changes the object already returned.
         */
        public final VolleyRequestBuilder build() throws IllegalArgumentException {
            if (TextUtils.isEmpty((CharSequence)this.request.url)) {
                throw new IllegalArgumentException("Missing url");
            }
            if (this.request.method == -1) {
                throw new IllegalArgumentException("Invalid HTTP method(POST, GET, etc...");
            }
            return this.request;
        }
    }
}
