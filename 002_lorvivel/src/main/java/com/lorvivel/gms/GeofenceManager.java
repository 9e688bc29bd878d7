/*
 * Registers a batch of circular geofences, built from a server response of places, with the
 * location services of Google Play services, and routes their transitions to
 * GeofenceIntentService. The flow is buildClient, then onPlacesReceived, which stores the
 * geofences and connects. onConnected then either replaces every geofence tied to the shared
 * PendingIntent or only removes them, depending on pendingRegistration. Remove and add results are
 * awaited in AsyncTasks, and the client is disconnected when each path ends. Transition types,
 * radius, loitering delay and expiration must be set beforehand, because they are read while the
 * geofences are built.
 */
package com.lorvivel.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.service.GeofenceIntentService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.core.FileLogger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager extends GmsBaseClient implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient client;
    /**
     * Every geofence is registered and removed through this one intent, so removing by it clears
     * all geofences this class added earlier.
     */
    protected PendingIntent pendingIntent;
    /**
     * Held from onPlacesReceived until onConnected hands it to registerGeofences.
     */
    private ArrayList<Geofence> pendingGeofences;
    private FileLogger logger;

    /**
     * These four values are copied into each Geofence at build time; later changes affect only the
     * next batch.
     */
    protected int transitionTypes;
    public int loiteringDelay;
    public float radius;
    public long expirationDuration;

    /**
     * Static, so changing it alters setTransitionType for every instance.
     */
    public static int targetCode = 0;

    /**
     * Chosen by the caller before connecting: true replaces the geofences, false only removes
     * them.
     */
    public boolean pendingRegistration;

    public GeofenceManager (Context context, GmsCallback listener, String name) {
        super(context, listener, name);

        logger = FileLogger.getInstance(context);
    }

    public void buildClient() {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each build, so
        // later removals still match geofences added under an earlier build.
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        client = builder.build();
    }

    public void connect() {
        client.connect();
    }

    public void onPlacesReceived(JSONObject response) {
        try {
            // A missing "places" array yields an empty list, which is logged without connecting. A
            // place lacking numeric "lat" or "lon" throws, which aborts the whole batch before the
            // assignment, so the previous pending list stays.
            pendingGeofences = buildGeofences(response.optJSONArray("places"));

            if (pendingGeofences == null || pendingGeofences.size() == 0) {
                logger.logMessage("Info",
                        "getPlaceClusterListFromServer returned empty list");
            } else {
                connect();
            }
        } catch (JSONException e) {
            logger.logMessage("Error",
                    "getPlaceClusterListFromServer: json exception occurred when tried to parse json response");
        }
    }

    public void disconnect() {
        client.disconnect();
    }

    private ArrayList<Geofence> buildGeofences(JSONArray places) throws JSONException {
        ArrayList<Geofence> geofences = new ArrayList<Geofence>();

        if (places == null) {
            return geofences;
        }
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);

            double lng = place.getDouble("lon");
            double lat = place.getDouble("lat");

            // The request id joins longitude then latitude as text, for example lon 2.5 and lat
            // 48.1 give "2.548.1".
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(lng) + String.valueOf(lat))
                    .setTransitionTypes(transitionTypes)
                    .setLoiteringDelay(loiteringDelay)
                    .setCircularRegion(lat, lng, radius)
                    .setExpirationDuration(expirationDuration)
                    .build();
            geofences.add(geofence);
        }
        return geofences;
    }

    public void onConnected(Bundle data) {
        if (pendingRegistration) {
            // Registration was requested without any geofences, so the connection is released at
            // once.
            if (pendingGeofences == null) {
                disconnect();

                logger.logMessage("Error",
                        "unexpected situation: mPendingForRegistrationGeofences = null");
                return;
            }

            try {
                if (null != pendingIntent) {
                    // Old geofences are removed first so the new batch replaces them, and adding
                    // starts only after the removal succeeds.
                    final PendingResult<Status> result = LocationServices.GeofencingApi
                            .removeGeofences(client, pendingIntent);
                    // Status inside the task body is written out in full, since AsyncTask has its own Status type
                    new AsyncTask<Void, Void, Status>() {
                        @Override
                        protected com.google.android.gms.common.api.Status doInBackground(Void... voids) {
                            // await blocks for up to 5 seconds, so it runs off the main thread; a
                            // timeout comes back as a non-success status and takes the error
                            // branch.
                            return result.await(5, TimeUnit.SECONDS);
                        }

                        @Override
                        protected void onPostExecute(com.google.android.gms.common.api.Status status) {
                            super.onPostExecute(status);
                            // Status code 0 means success; any other code is logged and the client
                            // disconnected.
                            if (0 == status.getStatusCode()) {
                                registerGeofences(pendingGeofences);
                            } else {
                                logger.logMessage("Error",
                                        "unexpected error while tried to  removeGeofences: statusCode = " + status.getStatusCode());
                                disconnect();
                            }

                        }
                    }.execute();
                }

            } catch (Exception e) {
                e.printStackTrace();
                logger.logMessage("Error",
                        "failed while tried to remove geofences before inserting new ones..");
                disconnect();
            }
        } else {
            // Remove-only path: the removal is not awaited before disconnecting.
            if (null != pendingIntent) {
                LocationServices.GeofencingApi.removeGeofences(client, pendingIntent);
            }
            disconnect();
        }
    }
    /**
     * Example with targetCode 0: state 0 gives EXIT and DWELL only, and any other state adds
     * ENTER.
     */
    public void setTransitionType(int state){
        if(state == targetCode){
            transitionTypes = Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL;
        }else{
            transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL;
        }
    }
    private void registerGeofences(ArrayList<Geofence> geofences) {
        // Returns without registering if the connection dropped or the list is empty.
        if (client.isConnected() == false || geofences == null || geofences.size() == 0) {
            return;
        }
        // Registration is skipped, logged and the client released while location permission is not granted.
        if (!StateAlertManager.getInstance().handleLocationRequest(this.context)) {
            FileLogger.getInstance(this.context).logMessage("Location", "Can't registerGeofences, location permission is not granted by the user");
            disconnect();
            return;
        }
        GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofences(geofences)
                .build();
        final PendingResult<Status> result = LocationServices.GeofencingApi
                .addGeofences(client, request, pendingIntent);
        // Same 5-second background wait as the removal. The client is disconnected whether adding
        // succeeded or not.
        new AsyncTask<Void, Void, Status>() {
            @Override
            protected com.google.android.gms.common.api.Status doInBackground(Void... voids) {
                return result.await(5, TimeUnit.SECONDS);
            }

            @Override
            protected void onPostExecute(com.google.android.gms.common.api.Status status) {
                super.onPostExecute(status);
                if (0 == status.getStatusCode()) {
                    logger.logMessage("Info",
                            "significant locations geofences registration completed with success!");

                } else {
                    logger.logMessage("Error",
                            "significant locations geofences registration failed due to unexpected error! statusCode = " + status
                                    .getStatusCode());
                }

                disconnect();
            }
        }.execute();
    }

    /**
     * Both callbacks are empty: a suspended or failed connection is neither logged nor reported,
     * and the pending geofences stay stored.
     */
    public void onConnectionSuspended(int cause) {

    }

    public void onConnectionFailed(ConnectionResult result) {

    }
}
