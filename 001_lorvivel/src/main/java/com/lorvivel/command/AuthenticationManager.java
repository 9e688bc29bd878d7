package com.lorvivel.command;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;

import org.json.JSONObject;

/**
 * Requests to the services that stand beside the user's nodes: the OAuth URL that connects a
 * device account (requestAuthenticationUrl), and, through requestController, the nearby place
 * searches of PlaceAutocompleteSearch.
 */
public final class AuthenticationManager {

    /**
     * Told of the parsed answer (a ResponseHandler subclass) or of the failure.
     */
    public interface AuthenticationListener {
        void onResponse(ResponseHandler responseHandler);

        void onError(Exception exception);
    }

    /**
     * Hands out the context NetworkRequestWrapper queues the requests on.
     */
    public static final class RequestController {
        private final Context context;

        RequestController(Context context) {
            this.context = context;
        }

        public Context getQueue() {
            return context;
        }
    }

    private static AuthenticationManager instance;

    public final RequestController requestController;

    /**
     * Place types of the nearby search, joined with "|".
     */
    public String[] placeTypes = new String[]{"establishment", "gym", "park", "school", "university", "hospital", "shopping_mall", "restaurant", "cafe"};

    private AuthenticationManager(Context context) {
        this.requestController = new RequestController(context.getApplicationContext());
    }

    public static synchronized AuthenticationManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthenticationManager(context);
        }
        return instance;
    }

    /**
     * Fetches the node of the given lorvivel id and hands its "oauth_url" (OauthResponse) to the
     * listener. The request carries the tag so that it can be cancelled.
     */
    public final void requestAuthenticationUrl(String lorvivelId, Object tag, final AuthenticationListener listener) {
        final Context context = requestController.getQueue();
        Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "AuthenticationManager", "requestAuthenticationUrl()", lorvivelId);
        VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(LorvivelEndpoints.getAuthUrl(context) + "api/nodes/" + lorvivelId, 0)
                .withTag(tag)
                .withSuccessListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        OauthResponse oauthResponse = new OauthResponse();
                        oauthResponse.parseResponse(String.valueOf(response), 200);
                        listener.onResponse(oauthResponse);
                    }
                })
                .withErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        listener.onError(volleyError);
                    }
                });
        NetworkRequestWrapper.enqueue(context, builder.build());
    }
}
