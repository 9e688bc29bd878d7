/*
 * Logs the outcome of the push-token request that AuthenticateManager.sendPushRequest starts: an
 * info entry on success and an error entry carrying the error text on failure. Neither method
 * reads the response data or the tag.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.sdk.object.BaseResponseData;

public final class AuthManagerCallback implements RequestCallback {
    final AuthenticateManager manager;
    /**
     * Context handed to every log call, stored as given and not converted to the application
     * context.
     */
    final Context context;

    public AuthManagerCallback(AuthenticateManager authenticateManager, Context ctx) {
        this.manager = authenticateManager;
        this.context = ctx;
    }

    @Override
    public final void onResultSuccess(BaseResponseData resultData, Object tag) {
        Logger.log(context, Logger.Level.INFO, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, AuthenticateManager.class.getSimpleName(), "sendPushRequest()", "Success");
    }

    @Override
    public final void onResultError(String error, Object tag) {
        Logger.log(context, Logger.Level.ERROR, Logger.Category.AUTHENTICATION, Logger.Type.CALLBACK, AuthenticateManager.class.getSimpleName(), "sendPushRequest()", "Failed: " + error);
    }

}
