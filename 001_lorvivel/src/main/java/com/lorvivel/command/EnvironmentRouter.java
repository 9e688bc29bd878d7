/*
 * Looks up the environment route for a user id. requestRoute builds a discovery URL for the
 * current session environment and enqueues it through Volley. A reply goes to
 * RouteResponseListener, which stores the route and reports through internalListener, while
 * network errors go to errorListener. Both paths reach the caller's RouteListener, kept in the
 * shared routeListener field.
 */
package com.lorvivel.command;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.environment.LorvivelEnvironmentType;

import org.json.JSONObject;

/**
 * Given a user_id, routes to the appropriate environment
 */
public final class EnvironmentRouter {

    /**
     * Discovery service URLs, for production and for the other environments; settings, so that a
     * run can point them elsewhere.
     */
    public static String discoverUrl = "https://discover.company.example?uid=";
    public static String internalDiscoverUrl = "https://discover-int.company.example?uid=";

    /**
     * Only one caller is kept. A second requestRoute before the first reply replaces it, and
     * replies then go to the newest listener.
     */
    RouteListener routeListener;

    Context context;

    public EnvironmentRouter(Context context) {
        this.context = context;
    }

    public final void requestRoute(final String uid, final RouteListener listener) {

        // Production sessions use discoverUrl and every other environment type uses
        // internalDiscoverUrl, with the uid appended as given.
        LorvivelEnvironmentType environmentType = UserSession.getInstance(context).getEnvironment().environmentType;
        String url;
        if (LorvivelEnvironmentType.PRODUCTION == environmentType) {
            url = discoverUrl;
        } else {
            url = internalDiscoverUrl;
        }

        url = url + uid;

        VolleyRequestBuilder request;

        routeListener = listener;

        VolleyRequestBuilder.Builder2 builder;
        (builder = new VolleyRequestBuilder.Builder2(url, 0)).withErrorListener(errorListener);
        builder.withSuccessListener(responseListener);
        request = builder.build();

        NetworkRequestWrapper.enqueue(context, request);
    }

    /**
     * Uses the HTTP status when a response exists, else -1. It calls routeListener directly rather
     * than through internalListener, so nothing is logged and the field is not cleared.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {

            String message = error.getMessage();
            int code = -1;
            if (error.networkResponse != null) {
                code = error.networkResponse.statusCode;
            }
            routeListener.onRouteFailed(code, message);
        }
    };

    private Response.Listener<JSONObject> responseListener = new RouteResponseListener(this);

    /**
     * Internal RouteListener to also call the external routeListener set in each request
     */
    RouteListener internalListener = new RouteListener() {

        @Override
        public void onRouteReceived(final EnvironmentRoute route) {
            // call the handler and update it.
            if (routeListener != null) {
                routeListener.onRouteReceived(route);
                routeListener = null;
            }
        }

        @Override
        public void onRouteFailed(final int errorCode, final String message) {
            Logger.log(context, Logger.Level.ERROR,
                    Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK,
                    "EnvironmentRoute", "onRouteFailed", message + " error code: "
                            + errorCode);
            if (routeListener != null) {
                routeListener.onRouteFailed(errorCode, message);
                routeListener = null;
            }
        }
    };

}
