package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.lorvivel.android.utils.Logger;

/**
 * Base of the collectors that work through a Google API client: start2 connects and registers the
 * subclass's updates once connected; unregistering needs a connected client, so an unregister
 * asked for while disconnected connects first (connectPending) and runs on connection.
 */
public abstract class GoogleApiCollector extends BaseCollector implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Result> {

    protected Context context;
    protected GoogleApiClient apiClient;
    protected Logger logger;
    protected boolean connectPending;

    public GoogleApiCollector(Context context) {
        this.context = context.getApplicationContext();
        this.logger = Logger.getInstance(this.context);
    }

    protected abstract void buildClient();

    protected abstract PendingIntent createPendingIntent();

    protected abstract void registerUpdates2();

    protected abstract void unregisterUpdates2();

    @Override
    public boolean start2() {
        if (apiClient == null) {
            buildClient();
        }

        running = true;
        connectPending = false;
        if (apiClient.isConnected()) {
            registerUpdates2();
        } else {
            apiClient.connect();
        }

        return true;
    }

    @Override
    public void stop2() {
        unregisterUpdates2();
        running = false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (connectPending) {
            connectPending = false;
            unregisterUpdates2();
        } else {
            registerUpdates2();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        connectPending = false;
        onError(connectionResult.getErrorCode(), connectionResult.getErrorMessage());
    }
}
