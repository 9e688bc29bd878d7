/*
 * Turns a discovery reply into an EnvironmentRoute. It reads the "data" object's "api" and "input"
 * URLs, makes each end with a slash, stores the route in UserSession and reports it through the
 * router's internalListener.
 */
package com.lorvivel.command;

import com.android.volley.Response;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.environment.LorvivelEnvironmentType;

import org.json.JSONException;
import org.json.JSONObject;

final class RouteResponseListener implements Response.Listener<JSONObject> {

    final EnvironmentRouter router;

    RouteResponseListener(final EnvironmentRouter router) {
        this.router = router;
    }

    @Override
    public void onResponse(final JSONObject response) {
        // A null or empty object and a missing "data" object both report code 29 with the same
        // message.
        if (response == null || response.length() == 0) {
            router.internalListener.onRouteFailed(
                    29,
                    "Environment routing request failed, no data received");
        } else {
            try {
                JSONObject dataObj = response.getJSONObject(
                        "data");
                // optString yields an empty string for a missing key, which becomes "/" below;
                // "v1" becomes "v1/" while "v1/" stays as it is.
                String baseApiUrl = dataObj.optString("api");
                String baseInputUrl = dataObj.optString("input");
                if (!baseApiUrl.endsWith("/")) {
                    baseApiUrl += "/";
                }
                if (!baseInputUrl.endsWith("/")) {
                    baseInputUrl += "/";
                }

                // The environment type comes from LorvivelEndpoints.isStaging, not from the reply,
                // and the route is marked not trusted.
                LorvivelEnvironmentType environmentType = LorvivelEnvironmentType.PRODUCTION;
                if (LorvivelEndpoints.isStaging) {
                    environmentType = LorvivelEnvironmentType.STAGING;
                }

                EnvironmentRoute route = new EnvironmentRoute(baseApiUrl, baseInputUrl,
                        environmentType, false);

                // The session takes the route and the endpoint cache is cleared before the
                // listener runs, so the listener already sees the new route.
                UserSession.getInstance(router.context).setEnvironment(route);

                LorvivelEndpoints.clearCache();

                router.internalListener.onRouteReceived(route);

            } catch (JSONException e) {
                router.internalListener.onRouteFailed(
                        29,
                        "Environment routing request failed, no data received");
                Logger.log(router.context, Logger.Level.ERROR,
                        Logger.Category.NETWORK, Logger.Type.CALLBACK,
                        "EnvironmentRoute", "requestEnvironmentRouting()", e.getMessage());
            }
        }
    }
}
