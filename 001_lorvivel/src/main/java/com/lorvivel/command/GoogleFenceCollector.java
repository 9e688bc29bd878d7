package com.lorvivel.command;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.lorvivel.android.geofence.LorvivelFence;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.GoogleFenceReceiver;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers Awareness fences built from the user's location nodes and reports the registration
 * outcome to the system monitor.
 */
public final class GoogleFenceCollector extends GoogleApiCollector {

    private SystemMonitor systemMonitor = new SystemMonitor();
    LorvivelFence[] fences;

    public GoogleFenceCollector(Context context) {
        super(context);

        LorvivelFence[] toReturn;
        systemMonitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.FENCE);

        NodeTableHandler userRepository = NodeTableHandler.getInstance(context);
        List<Node2> nodes = userRepository.getNodes();

        // A null or empty node list leaves fences as an empty array, never null, so the loops
        // below need no null check on the array itself.
        if(nodes != null && !nodes.isEmpty()) {
            List<LorvivelFence> fences = new ArrayList<LorvivelFence>();

            // Each node whose type equals "location", ignoring case, adds two fences, one for
            // entering and one for exiting; for example, three such nodes give six fences.
            for(Node2 node : nodes){
                if(node.nodeType.equalsIgnoreCase("location")) {
                    EnteringLocationFence enterLocationFence = new EnteringLocationFence(node);
                    ExitingGeofence exitingLocationFence = new ExitingGeofence(node);

                    fences.add(enterLocationFence);
                    fences.add(exitingLocationFence);
                }
            }
            toReturn = new LorvivelFence[fences.size()];
            fences.toArray(toReturn);

        }
        else {
            toReturn = new LorvivelFence[0];
        }

        fences = toReturn;
    }

    @Override
    protected PendingIntent createPendingIntent() {
        Intent activityIntent = new Intent(context, GoogleFenceReceiver.class);
        activityIntent.setAction("com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.FENCE_EVENT");

        // All fences share this one PendingIntent, and FLAG_UPDATE_CURRENT keeps the same intent
        // across calls; events are told apart by fence key.
        return PendingIntent.getBroadcast(context, 1004, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void buildClient() {
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context);

        apiClientBuilder.addApi(Awareness.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

        apiClient = apiClientBuilder.build();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void registerUpdates2() {
        FenceUpdateRequest.Builder updateRequestBuilder = new FenceUpdateRequest.Builder();

        // Entries lacking a key or an awareness fence are skipped, so a partly built fence never
        // reaches the request builder.
        for (LorvivelFence fence : fences) {
            if (fence == null || fence.fenceKey == null || fence.awarenessFence == null)
                continue;
            updateRequestBuilder.addFence(fence.fenceKey, fence.awarenessFence, createPendingIntent());
        }

        Awareness.FenceApi.updateFences(apiClient, updateRequestBuilder.build()).setResultCallback(this);
    }

    @Override
    protected void unregisterUpdates2() {
        // Removing fences needs a connected client; otherwise this only starts a connection and
        // flags it pending, and removes nothing yet.
        if(apiClient != null && apiClient.isConnected()){
            FenceUpdateRequest.Builder updateRequestBuilder = new FenceUpdateRequest.Builder();

            for (LorvivelFence fence : fences) {
                if (fence == null || fence.fenceKey == null)
                    continue;

                // Removal needs only the key, so fences without an awareness fence are still
                // removed.
                updateRequestBuilder.removeFence(fence.fenceKey);
            }

            Awareness.FenceApi.updateFences(apiClient, updateRequestBuilder.build()).setResultCallback(new ResultCallbacks<Status>() {
                @Override
                public void onSuccess(@NonNull Status status) {
                    // Local fence records are dropped only after the platform confirms removal; on
                    // failure they stay, but the client is disconnected either way. The provider that
                    // replaced this one registers its fences again, so their records stay; at logout
                    // the registry holds this one or none, and every record goes.
                    DataProvider current = DataProviderRegistry.getInstance().getProvider(DataProvider.DataType.FENCE);
                    List<String> kept = new ArrayList<>();
                    if (current instanceof FenceDataProvider && ((FenceDataProvider) current).collector != GoogleFenceCollector.this) {
                        for (LorvivelFence fence : ((GoogleFenceCollector) ((FenceDataProvider) current).collector).fences) {
                            kept.add(fence.fenceKey);
                        }
                    }
                    for (LorvivelFence fence : fences) {
                        if (!kept.contains(fence.fenceKey)) {
                            FenceManager.removeFence(context, fence.fenceKey);
                        }
                    }

                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                    }
                }

                @Override
                public void onFailure(@NonNull Status status) {
                    logger.log(Logger.Level.WARNING, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "unregisterUpdates", "UnRegister fences has failed: " + status.getStatusMessage());

                    if (apiClient.isConnected()) {
                        apiClient.disconnect();
                    }
                }});
        }
        else {
            if(apiClient == null) {
                buildClient();
            }

            apiClient.connect();
            connectPending = true;
        }
    }

    @Override
    public boolean start2() {
        boolean succeed = super.start2();

        logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.DEFAULT, "GoogleFenceCollector", "start()", "Data Collector Started");

        return succeed;
    }

    @Override
    public void stop2() {
        // Stopping goes through unregistering, so the client is disconnected only after the
        // removal result arrives.
        unregisterUpdates2();

        logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.DEFAULT, "GoogleFenceCollector", "stop()", "Data Collector has stopped");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        super.onConnectionSuspended(cause);

        logger.log(Logger.Level.DEBUG, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "onConnectionSuspended()", "code:s " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        super.onConnectionFailed(connectionResult);

        logger.log(Logger.Level.WARNING, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "onConnectionFailed()", connectionResult.getErrorMessage());
    }

    @Override
    public void onResult(@NonNull Result result) {

        Status status = (Status) result;
        if (status.isSuccess()) {
            systemMonitor.succeed(context, SystemMonitor.Info.COMPLETE);
           return;
        }

        // A failed registration leaves no fence active, so the local records are dropped to match.
        for (LorvivelFence fence : fences) {
            FenceManager.removeFence(context, fence.fenceKey);
        }

        logger.log(Logger.Level.WARNING, Logger.Category.GEOFENCE, Logger.Type.CALLBACK, "GoogleFenceCollector", "onResult()", status.getStatusMessage());

        systemMonitor.failWithError(context, status.getStatusMessage(), status.getStatusCode(), SystemMonitor.Info.NONE);

    }
}
