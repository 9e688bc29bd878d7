package com.lorvivel.command;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Hands the failure of the first page of a nearby place search to the listener.
 */
final class ControllerDelegateImpl implements Response.ErrorListener {
    final AuthenticationManager manager;
    final AuthenticationManager.AuthenticationListener listener;

    ControllerDelegateImpl(AuthenticationManager manager, AuthenticationManager.AuthenticationListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        listener.onError(volleyError);
    }
}
