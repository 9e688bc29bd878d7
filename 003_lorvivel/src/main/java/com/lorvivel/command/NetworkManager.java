package com.lorvivel.command;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The 003 request queue: hands on to the program's one Volley queue held by ImageRequestManager.
 */
public class NetworkManager {

    private static NetworkManager instance;

    private final ImageRequestManager requestManager;

    private NetworkManager(Context context) {
        requestManager = ImageRequestManager.getInstance(context.getApplicationContext());
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestManager.getRequestQueue();
    }

    /**
     * Cancels every request still waiting in the queue.
     */
    public void reset() {
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Runs the request on the calling thread and returns its response.
     */
    public Response<?> execute(Request<?> request, boolean shouldCache) throws VolleyError {
        request.setShouldCache(shouldCache);
        return requestManager.executeRequest(request);
    }
}
