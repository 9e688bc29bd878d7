package com.lorvivel.core;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Process-wide holder of one Volley queue, image loader and bitmap cache.
 */
public class RequestManager {
    private  static RequestManager instance;
    protected RequestQueue requestQueue;
    protected ImageLoader imageLoader;
    protected BitmapLruCache bitmapCache;

    /**
     * The application context is used so the singleton does not keep an Activity alive.
     */
    private RequestManager(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        bitmapCache = new BitmapLruCache();
        imageLoader = new ImageLoader(requestQueue, bitmapCache);
    }

    /**
     * Created on the first call; later calls return the same instance and ignore their context
     * argument.
     */
    public final static RequestManager getInstance( Context context) {
        if (instance == null)
            instance = new RequestManager(context);
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Runs a request synchronously on the calling thread, following Volley's cache dispatcher
     * steps and marker names. A miss, or an expired entry, goes to the network. With ignoreCache
     * true, any cached entry is parsed and returned regardless of its age.
     */
    public Response<?> performCachedRequest(Request<?> request, boolean ignoreCache) throws VolleyError {
        request.addMarker("cache-queue-take");
        Cache cache = requestQueue.getCache();
        Cache.Entry entry = cache.get(request.getCacheKey());
        if (entry == null) {
            request.addMarker("cache-miss");
            return performNetworkRequest(request);
        }

        if(!ignoreCache && entry.isExpired()) {
            request.addMarker("cache-hit-expired");
            // Attaching the stale entry lets Volley's network layer send conditional headers and
            // reuse the cached body on a 304.
            request.setCacheEntry(entry);
            return performNetworkRequest(request);
        }

        request.addMarker("cache-hit");
        Response<?> response = parseResponse(request, new NetworkResponse(entry.data, entry.responseHeaders));
        if (response == null) {
            throw new VolleyError("Error parsing cached response");
        }
        request.addMarker("cache-hit-parsed");
        if (!ignoreCache && entry.refreshNeeded()) {
            request.addMarker("cache-hit-refresh-needed");
            request.setCacheEntry(entry);
            response.intermediate = true;
            return performNetworkRequest(request);
        }
        return response;
    }

    /**
     * Uses the queue's own Network and writes into the queue's cache only when the request allows
     * caching and parsing produced an entry. Any failure, including a null network or a null parse
     * result, is rethrown wrapped in VolleyError.
     */
    private Response<?> performNetworkRequest(Request<?> request) throws VolleyError {
        Network network = getNetwork(requestQueue);
        Cache cache = requestQueue.getCache();
        try {
            request.addMarker("network-queue-take");
            NetworkResponse networkResponse = network.performRequest(request);
            request.addMarker("network-http-complete");
            Response<?> response = parseResponse(request, networkResponse);
            request.addMarker("network-parse-complete");
            if (request.shouldCache() && response.cacheEntry != null) {
                cache.put(request.getCacheKey(), response.cacheEntry);
                request.addMarker("network-cache-written");
            }
            request.markDelivered();
            return response;
        } catch (Exception e) {
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            throw new VolleyError(e);
        }
    }

    public void cancelAllRequests() {
        // The filter accepts every request, so everything queued or in flight is cancelled.
        getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    // parseNetworkResponse is not public on Request, so it is invoked via reflection
    private Response<?> parseResponse(Request<?> request, NetworkResponse networkResponse) {
        try {
            // The nearest declaration up the request's classes (LorvivelJsonRequest inherits it).
            Method parseResponse = null;
            for (Class<?> type = request.getClass(); parseResponse == null && type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.getName().equals("parseNetworkResponse") && Arrays.equals(method.getParameterTypes(), new Class<?>[] {NetworkResponse.class})) {
                        parseResponse = method;
                    }
                }
            }
            parseResponse.setAccessible(true);
            return (Response<?>)parseResponse.invoke(request, networkResponse);
        } catch (Exception e) {
            Log.e("VolleyHelper", "Error parsing network response", e);
            return null;
        }
    }

    // Reads the queue's private network field via reflection
    private Network getNetwork(RequestQueue requestQueue) {
        try {
            // Depends on RequestQueue having a field named "mNetwork"; if it is absent, null is
            // returned.
            Field mNetwork = requestQueue.getClass().getDeclaredField("mNetwork");
            mNetwork.setAccessible(true);
            return (Network)mNetwork.get(requestQueue);
        } catch (Exception e) {
            Log.e("VolleyHelper", "Error getting RequestQueue network", e);
            return null;
        }
    }
}
