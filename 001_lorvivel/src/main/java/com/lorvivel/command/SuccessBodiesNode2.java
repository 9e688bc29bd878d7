package com.lorvivel.command;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Parses the first page of a nearby place search into a PlacesResponse and hands it to the listener.
 */
final class SuccessBodiesNode2 implements Response.Listener<JSONObject> {
    final AuthenticationManager manager;
    final AuthenticationManager.AuthenticationListener listener;

    SuccessBodiesNode2(AuthenticationManager manager, AuthenticationManager.AuthenticationListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onResponse(JSONObject response) {
        PlacesResponse placesResponse = new PlacesResponse();
        placesResponse.parseResponse(String.valueOf(response), 200);
        listener.onResponse(placesResponse);
    }
}
