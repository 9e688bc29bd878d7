/*
 * Connects an activity recognition client of Google Play services, requests periodic activity
 * updates delivered to a PendingIntent from ServiceScheduler, and turns delivered intents into
 * ActivityRecord objects. Calls go in the order buildClient, connect, then requestUpdates once the
 * GmsCallback receives onClientReady. stopUpdates withdraws the request and stops
 * ActivityRecognitionTimerService. The client and the PendingIntent are static, so all instances
 * share one connection and one registered request.
 */
package com.lorvivel.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.lorvivel.android.service.activity.ActivityRecognitionTimerService;
import com.lorvivel.core.ActivityRecord;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.ServiceScheduler;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognizer implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Shared by every instance and built only by the first buildClient call, so connection
     * callbacks reach only the instance that built it.
     */
    protected static GoogleApiClient client;
    protected GmsCallback listener;
    protected Context context;
    /**
     * Stored by requestUpdates and read by stopUpdates; being static, the instance that stops can
     * differ from the one that requested.
     */
    private static PendingIntent pendingIntent;

    public ActivityRecognizer(Context context, GmsCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    public void buildClient() {
        FileLogger.getInstance(context).logMessage("Info",
                "Activity recognition build");

        // An existing client is reused as is, even if it was built with another instance's context
        // and callbacks.
        if (client == null) {

            FileLogger.getInstance(context).logMessage("Info",
                    "Building new activity recognition request");

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
            builder.addApi(ActivityRecognition.API);
            builder.addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            client = builder.build();
        } else {
            FileLogger.getInstance(context).logMessage("Info",
                    "Activity recognition already build, no need to reinstating");

        }
    }

    public void connect() {
        FileLogger.getInstance(context).logMessage("Info",
                "connect activity recognition");
        // client is still null here unless buildClient ran first. When already connected, the
        // connected callback runs directly with a null bundle, so the listener still gets
        // onClientReady without a second connect.
        if (client.isConnected()) {

            FileLogger.getInstance(context).logMessage("Info",
                    "Api client already connected. invoking onConnected callback");

            onConnected(null);
            return;
        }
        client.connect();
    }

    public void requestUpdates() {
        FileLogger.getInstance(context).logMessage("Info",
                "activity recognition requestActivityUpdates");
        pendingIntent = ServiceScheduler.getInstance().getActivityRecognitionPendingIntent(context);

        // Expects a connected client. The update interval is read from the ServiceScheduler config
        // at call time, and the same PendingIntent is kept so stopUpdates can remove this request.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(client, ServiceScheduler.getInstance().getConfig().activityDetectionInterval, pendingIntent);
    }

    public void stopUpdates() {
        // Updates are removed and the intent cancelled only over a live connection with a recorded
        // request; the timer service is stopped in every case.
        if (client != null && client.isConnected()) {

            if (pendingIntent != null) {
                FileLogger.getInstance(context).logMessage("Info",
                        "remove activity recognition request");

                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(client, pendingIntent);
                pendingIntent.cancel();
            }
        }

        Intent intent = new Intent(context, ActivityRecognitionTimerService.class);
        context.stopService(intent);
    }

    public ActivityRecord extractActivity(Intent intent) {
        // Returns null when the intent carries no recognition result, so callers must handle null.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            List<DetectedActivity> possibleList = result.getProbableActivities();
            DetectedActivity current = result.getMostProbableActivity();

            ActivityRecord record = ActivityRecord.create(context, current.getType(), current.getConfidence());

            FileLogger.getInstance(context).logMessage("ActRec", "extractActivity : " + record.timestamp + " : " + current.getType());

            // For an ON_FOOT result, the probable list is filtered down to WALKING and RUNNING
            // entries, which become sub-activities. For example, ON_FOOT 80, WALKING 75, STILL 10
            // yields an ON_FOOT record with one WALKING 75 sub-record. Any other top activity gets
            // no sub-activities.
            if (current.getType() == DetectedActivity.ON_FOOT) {
                ArrayList<ActivityRecord> list = new ArrayList<ActivityRecord>();
                for (DetectedActivity activity : possibleList) {
                    switch (activity.getType()) {
                        case DetectedActivity.RUNNING:
                        case DetectedActivity.WALKING:
                            list.add(ActivityRecord.create(context, activity.getType(), activity.getConfidence()));
                            break;
                        default:
                            break;
                    }
                }
                record.setSubActivitiesFrom(list);
            }
            return record;
        }
        return null;
    }

    public boolean isStill(int detectedActivity) {
        return detectedActivity == DetectedActivity.STILL;
    }

    /**
     * Fixed value; no state of the object changes it.
     */
    public int getPriority() {
        return 5;
    }

    /**
     * Reached from the client after a real connect, or directly from connect with a null bundle
     * when already connected.
     */
    public void onConnected(Bundle data) {
        FileLogger.getInstance(context).logMessage("Info",
                "activity recognition onConnected");
        listener.onClientReady(data);
    }

    /**
     * Suspension and failure are only logged. The listener is never told, so a failed connect
     * never leads to onClientReady.
     */
    public void onConnectionSuspended(int cause) {
        FileLogger.getInstance(context).logMessage("Info",
                "activity recognition onConnectionSuspended");
    }

    public void onConnectionFailed(ConnectionResult result) {
        FileLogger.getInstance(context).logMessage("Info",
                "activity recognition onConnectionFailed");

    }
}
