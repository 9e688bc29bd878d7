package com.lorvivel.command;

import android.content.Context;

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

/**
 * Process-wide holder for one Volley queue, an LRU bitmap cache and the ImageLoader that shares
 * them.
 */
public final class ImageRequestManager {

    protected RequestQueue requestQueue;
    protected LruBitmapCache bitmapCache;
    protected ImageLoader imageLoader;

    private static ImageRequestManager instance;

    private ImageRequestManager(final Context context) {
        // The application context keeps the long-lived queue from holding an Activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        //use ImageLoader for non-blocking loading
        bitmapCache = new LruBitmapCache();
        imageLoader = new ImageLoader(requestQueue, bitmapCache);

    }

    /**
     * The first caller's context creates the instance; contexts passed later are ignored.
     */
    public static final ImageRequestManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ImageRequestManager(context);
        }
        return instance;
    }

    public final ImageLoader getImageLoader() {
        return imageLoader;
    }

    public final RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Execute the request synchronously using the Volley request queue.
     */
    public final Response<?> executeRequest(final Request<?> request) throws VolleyError {
        // Runs the cache-then-network steps of Volley's dispatchers on the calling thread, so this
        // call blocks. The markers reuse the dispatcher names for Volley's debug log.
        request.addMarker("cache-queue-take");

        // Attempt to retrieve this item from cache.
        final Cache.Entry entry = requestQueue.getCache().get(request.getCacheKey());
        if (entry == null) {
            request.addMarker("cache-miss");
            return performNetworkRequest(request);
        }

        // If it is completely expired, just send it to the network.
        if (entry.isExpired()) {
            request.addMarker("cache-hit-expired");
            // The stale entry is attached so the network layer can send conditional headers and
            // use the cached data on a 304.
            request.setCacheEntry(entry);
            return performNetworkRequest(request);
        }

        // We have a cache hit; parse its data for delivery back to the request.
        request.addMarker("cache-hit");
        final Response<?> response = parseRequestResponse(request, new NetworkResponse(entry.data, entry.responseHeaders));
        if (response == null) {
            throw new VolleyError("Error parsing cached response");
        }
        request.addMarker("cache-hit-parsed");

        if (entry.refreshNeeded()) {
            // Soft-expired: mark the cached response as intermediate and refresh it from the network.
            request.addMarker("cache-hit-refresh-needed");
            request.setCacheEntry(entry);
            // In this branch the parsed cached response is flagged and replaced. The caller
            // receives the network result.
            response.intermediate = true;
            return performNetworkRequest(request);
        }
        return response;
    }

    private Response<?> performNetworkRequest(final Request<?> request) throws VolleyError {
        // RequestQueue does not expose its Network, so it is read from the private "mNetwork"
        // field. If that lookup fails, network is null and the resulting exception surfaces as a
        // VolleyError.
        final Network network = getNetwork(requestQueue);
        final Cache cache = requestQueue.getCache();
        try {
            request.addMarker("network-queue-take");

            final NetworkResponse networkResponse = network.performRequest(request);
            request.addMarker("network-http-complete");

            final Response<?> response = parseRequestResponse(request, networkResponse);
            request.addMarker("network-parse-complete");

            // Writes to the cache only when the request allows it and parsing produced an entry.
            if (request.shouldCache() && response.cacheEntry != null) {
                cache.put(request.getCacheKey(), response.cacheEntry);
                request.addMarker("network-cache-written");
            }

            request.markDelivered();
            return response;
        } catch (final Exception e) {
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            throw new VolleyError(e);
        }
    }

    private static Response parseRequestResponse(final Request<?> request, final NetworkResponse response) {
        try {
            // getDeclaredMethod finds parseNetworkResponse only when the request's own class
            // declares it, not when it is inherited. Any lookup or invocation failure returns
            // null.
            Method method = request.getClass().getDeclaredMethod("parseNetworkResponse", NetworkResponse.class);
            method.setAccessible(true);
            return (Response) method.invoke(request, response);
        } catch (Exception e) {
            return null;
        }
    }

    private static Network getNetwork(final RequestQueue queue) {
        try {
            Field field = queue.getClass().getDeclaredField("mNetwork");
            field.setAccessible(true);
            return (Network) field.get(queue);
        } catch (Exception e) {
            return null;
        }
    }

}
