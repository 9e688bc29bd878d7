package com.lorvivel.core;

import com.android.volley.Response;
import com.lorvivel.command.ApiRequest2;
import com.lorvivel.command.UserSession;

import org.json.JSONObject;

/**
 * The 002 name of the program's one JSON request, command.ApiRequest2: its headers, gzip body and
 * status_code handling. The 002 callers hand in their PreferencesManager or their RequestParams;
 * the request reads the session of the same preferences file through UserSession.
 */
public class LorvivelJsonRequest extends ApiRequest2 {

    public LorvivelJsonRequest(PreferencesManager settings, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(UserSession.getInstance(settings.getContext()), method, url, jsonRequest, listener, errorListener);
    }

    /**
     * A non-null authToken is sent in place of the session's access token.
     */
    public LorvivelJsonRequest(PreferencesManager settings, int method, String url, JSONObject jsonRequest, String authToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(UserSession.getInstance(settings.getContext()), method, url, jsonRequest, authToken, listener, errorListener);
    }

    public LorvivelJsonRequest(RequestParams params, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(params, null, jsonRequest, listener, errorListener);
    }

    public LorvivelJsonRequest(RequestParams params, String authToken, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(UserSession.getInstance(params.context), params.method, params.url, jsonRequest, authToken, listener, errorListener);
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }
}
