package com.lorvivel.command;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.GoogleLocationReceiver;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.android.consts.Consts.SyncSource;

/**
 * Requests periodic, passive and one-shot location updates through the fused location API, all
 * delivered to the location receiver by broadcast.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class GoogleLocationCollector extends GoogleApiCollector {

    private SystemMonitor systemMonitor = new SystemMonitor();

    public GoogleLocationCollector(Context context) {
        super(context);

        systemMonitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.LOCATION_ONGOING);
    }

    @Override
    protected void buildClient() {
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);
        apiClientBuilder.addConnectionCallbacks(this).addOnConnectionFailedListener(this);
        apiClientBuilder.addApi(LocationServices.API);
        apiClient = apiClientBuilder.build();
    }

    @Override
    protected PendingIntent createPendingIntent() {
        Intent activityIntent = new Intent(context, GoogleLocationReceiver.class);
        activityIntent.setAction("com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE");

        // Request code 1000 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so registering
        // again replaces the earlier periodic request rather than adding another.
        return PendingIntent.getBroadcast(context, 1000, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        super.onConnected(bundle);

        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "onConnected()", null);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        super.onConnectionSuspended(cause);
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "onConnectionSuspended()", "code: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        super.onConnectionFailed(connectionResult);
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "onConnectionFailed()", connectionResult.getErrorMessage());
    }

    @Override
    public boolean start2() {
        boolean succeed = super.start2();

        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "start()", "Data Collector Started");

        return succeed;
    }

    @Override
    public void stop2() {
        super.stop2();
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "stop()", "Data Collector Stopped");
    }

    @Override
    @SuppressLint("MissingPermission")
    protected void registerUpdates2() {
        LocationRequest request = new LocationRequest();
        // Updates every 600000 ms, which is 10 minutes, and never more often; the maximum wait of
        // 1800000 ms (30 minutes) lets up to three fixes arrive in one batch.
        request.setInterval(600000L);
        request.setFastestInterval(600000L);
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setMaxWaitTime(1800000L);

        // Either fine or coarse permission is enough; without both, no request is made and the
        // monitor records the missing permission.
        if(hasLocationPermission()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, createPendingIntent()).setResultCallback(this);
        } else {
            systemMonitor.fail(context, new SystemMonitor.Info[]{SystemMonitor.Info.NO_LOCATION_PERMISSION});
        }

        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "registerUpdates()",
                "location permissions granted: " + hasLocationPermission());

        // A separate monitor instance, so the outcome of this request is recorded apart from the
        // periodic one.
        SystemMonitor monitor = new SystemMonitor();
        monitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.LOCATION_OTHER_APPS);

        try {
            if ((context != null) && (apiClient != null) && (apiClient.isConnected())) {
                LocationRequest apiRequest = new LocationRequest();
                // No-power priority only receives fixes other apps already requested, at most
                // every 5 minutes (300000 ms) and only after 50 m of movement.
                apiRequest.setPriority(LocationRequest.PRIORITY_NO_POWER).setInterval(300000L).setFastestInterval(300000L).setSmallestDisplacement(50);

                Intent locationIntent = new Intent(context, GoogleLocationReceiver.class);
                locationIntent.setAction("com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.OTHER_APPS");

                PendingIntent otherAppsIntent = PendingIntent.getBroadcast(context, 1001, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, apiRequest, otherAppsIntent).setResultCallback(this);
            }
        } catch (SecurityException securityException) {
            // A SecurityException sets a shared preference flag that outlives this object, besides
            // reporting the missing permission.
            logger.log(Logger.Level.ERROR, Logger.Category.UTILS, "GoogleApiClientWrapper", "registerOtherAppsLocationPendingIntent()", securityException);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean("KEY_LOC_GOOGLE_API_CLIENT_FAILED", true).apply();

            monitor.failWithError(context, securityException.getMessage(), 0, SystemMonitor.Info.NO_LOCATION_PERMISSION);
        } catch (IllegalStateException illegalStateException) {
            logger.log(Logger.Level.ERROR, Logger.Category.UTILS, "GoogleApiClientWrapper", "registerOtherAppsLocationPendingIntent()", illegalStateException);
            monitor.failWithError(context, illegalStateException.getMessage(), 0, SystemMonitor.Info.NONE);
        }

        //Request first location
        requestImmediateLocation(true, SyncSource.LocationUpdate);
    }

    @Override
    protected void unregisterUpdates2() {
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "unregisterUpdates()", null);

        // Removing updates needs a connected client; otherwise this only starts a connection and
        // flags it pending, and removes nothing yet.
        if(apiClient != null && apiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, createPendingIntent());
        }
        else {
            if(apiClient == null) {
                buildClient();
            }

            apiClient.connect();
            connectPending = true;
        }
    }

    private boolean hasLocationPermission() {
        int fineLocationStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationStatus = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (fineLocationStatus == PackageManager.PERMISSION_GRANTED) || (coarseLocationStatus == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Requests a single fix that expires after 900000 ms (15 minutes). With sync it uses 3 s and
     * 0.5 s intervals, otherwise 2 minutes and 1 minute. The sync source chooses the broadcast
     * action; nothing happens unless the client is connected.
     */
    public void requestImmediateLocation(boolean withSendToSyncServer, SyncSource syncSource) {
        SystemMonitor monitor = new SystemMonitor();
        monitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.LOCATION_IMMEDIATE);

        try {
            if ((context != null) && (apiClient != null) && (apiClient.isConnected())) {
                String action;

                LocationRequest locationRequest = new LocationRequest();

                long interval = withSendToSyncServer ? 3000L : 120000L;
                long fastestInterval = withSendToSyncServer ? 500L : 60000L;

                if (!withSendToSyncServer) {
                    action = "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE";
                } else {
                    switch (syncSource) {
                        case SilentPush:
                            action = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC";
                            break;
                        case AppGoesToTheForeground:
                            action = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC";
                            break;
                        default:
                            action = "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC";
                    }
                }

                locationRequest.setInterval(interval).setFastestInterval(fastestInterval).setNumUpdates(1).setExpirationDuration(900000L).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                Intent locationIntent = new Intent(context, GoogleLocationReceiver.class);
                // Each action gets its own request code, so FLAG_UPDATE_CURRENT on one pending
                // one-shot request does not replace another.
                int requestCode;
                switch(action) {
                    case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC":
                        locationIntent.setAction("com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC");
                        requestCode = 1003;
                        break;
                    case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC":
                        locationIntent.setAction("com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC");
                        requestCode = 1004;
                        break;
                    case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC":
                        locationIntent.setAction("com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC");
                        requestCode = 1005;
                        break;
                    case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE":
                        locationIntent.setAction("com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE");
                        requestCode = 1002;
                        break;
                    default:
                        requestCode = 1002;
                        break;
                }

                // The default branch sets no action, which leaves the PendingIntent null.
                PendingIntent immediatePendingIntent = null;
                if (locationIntent.getAction() != null) {
                    immediatePendingIntent = PendingIntent.getBroadcast(context, requestCode, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, immediatePendingIntent).setResultCallback(this);
            }
        } catch (SecurityException securityException) {
            logger.log(Logger.Level.ERROR, Logger.Category.UTILS, "GoogleApiClientWrapper",
                    "registerImmediateLocationPendingIntent()", securityException);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putBoolean("KEY_LOC_GOOGLE_API_CLIENT_FAILED", true).apply();

            monitor.failWithError(context, securityException.getMessage(), 0, SystemMonitor.Info.NO_LOCATION_PERMISSION);
        } catch (IllegalStateException illegalStateException) {
            logger.log(Logger.Level.ERROR, Logger.Category.UTILS, "GoogleApiClientWrapper",
                    "registerImmediateLocationPendingIntent()", illegalStateException);

            monitor.failWithError(context, illegalStateException.getMessage(), 0, SystemMonitor.Info.NONE);

            if (apiClient == null || !apiClient.isConnected()) {
                // Retry to connect to GoogleApiClient.
                apiClient.reconnect();
            }
        }

    }

    @Override
    public void onResult(@NonNull Result result) {
        // Every request in this class reports here, so each one logs and records its own success
        // or failure.
        Status status = (Status) result;
        logger.log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationCollector", "onResult()", "is success: " + status.isSuccess() + " msg: " + status.getStatusMessage());

        if(status.isSuccess()){
            systemMonitor.succeed(context, SystemMonitor.Info.CONNECT);
        }
        else {
            systemMonitor.failWithError(context, status.getStatusMessage(), status.getStatusCode(), SystemMonitor.Info.CONNECT);
        }
    }
}
