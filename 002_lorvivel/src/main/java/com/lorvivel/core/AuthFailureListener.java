/*
 * Error listener for authentication requests that keeps JsonErrorListener's message parsing but
 * logs the raw error body as a warning instead of an error.
 */
package com.lorvivel.core;

import android.util.Log;

public class AuthFailureListener extends JsonErrorListener {

    public AuthFailureListener(ResultCallback2 callback, Object tag) {
        super(callback, tag);
    }

    @Override
    protected void logError(String strError) {
        Log.w(this.getClass().getSimpleName(), "Authentication failed, but it doesn't necessary means  an error. " +
                "Lorvivel will try to perform authorize on the newly created user. " + strError);
    }

}
