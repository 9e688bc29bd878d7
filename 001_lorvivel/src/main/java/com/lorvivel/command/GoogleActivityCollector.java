package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.GoogleARReceiver;

/**
 * Requests activity-recognition updates through Play services, delivered to the activity
 * receiver by broadcast.
 */
public final class GoogleActivityCollector extends GoogleApiCollector {

    // The receiver keeps one record per minute, so results are asked for once a minute.
    private static final long DETECTION_INTERVAL = 60000L;

    public GoogleActivityCollector(Context context) {
        super(context);
    }

    @Override
    protected void buildClient() {
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);
        apiClientBuilder.addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        apiClient = apiClientBuilder.build();
    }

    @Override
    protected PendingIntent createPendingIntent() {
        Intent activityIntent = new Intent(context, GoogleARReceiver.class);
        return PendingIntent.getBroadcast(context, 1006, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void registerUpdates2() {
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, DETECTION_INTERVAL, createPendingIntent()).setResultCallback(this);
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR, "GoogleActivityCollector", "registerUpdates()", null);
    }

    @Override
    protected void unregisterUpdates2() {
        if (apiClient != null && apiClient.isConnected()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, createPendingIntent());
            logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR, "GoogleActivityCollector", "unregisterUpdates()", null);
        } else {
            if (apiClient == null) {
                buildClient();
            }

            apiClient.connect();
            connectPending = true;
        }
    }

    @Override
    public void onResult(@NonNull Result result) {
        Status status = (Status) result;
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.AR, "GoogleActivityCollector", "onResult()", "is success: " + status.isSuccess() + " msg: " + status.getStatusMessage());
        if (!status.isSuccess()) {
            onError(status.getStatusCode(), status.getStatusMessage());
        }
    }
}
