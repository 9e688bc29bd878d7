/*
 * Base for the SDK's API calls. A subclass gets RequestParams whose URL it has already extended
 * and builds a LorvivelJsonRequest in createRequest. enqueue then adds that request to the shared
 * RequestManager queue, so each call to enqueue builds a fresh request.
 */
package com.lorvivel.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public abstract class ApiRequest<T extends RequestPayload> {
    protected RequestParams params;

    public ApiRequest(RequestParams params) {
        this.params = params;
    }

    protected abstract LorvivelJsonRequest createRequest();

    public void enqueue() {
        RequestManager.getInstance(params.context).getRequestQueue().add(createRequest());
    }

    protected JSONObject toJsonBody(T payload) {
        return payload.toJson();
    }

    /**
     * If UTF-8 encoding throws, the value is returned unencoded rather than failing the call.
     */
    protected static String urlEncode(final String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return value;
        }
    }
}
