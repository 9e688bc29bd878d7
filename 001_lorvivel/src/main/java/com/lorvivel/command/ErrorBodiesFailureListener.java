package com.lorvivel.command;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Hands the failure of a further page of a nearby place search to the listener.
 */
final class ErrorBodiesFailureListener implements Response.ErrorListener {
    final AuthenticationManager manager;
    final AuthenticationManager.AuthenticationListener listener;

    ErrorBodiesFailureListener(AuthenticationManager manager, AuthenticationManager.AuthenticationListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        listener.onError(volleyError);
    }
}
