/*
 * Sets up geofences around the user's significant places, or only connects the geofence client,
 * depending on a register flag. Both constructors configure a GeofenceManager with this command as
 * its callback, copy the flag into the manager's pendingRegistration and build its client.
 * executeOnline2 then either connects the manager directly, or fetches up to ten place clusters
 * from the server and passes the response to the manager's onPlacesReceived. startRegisterService
 * packs the flag into a service intent, and fillJson writes it out so that the JSON constructor
 * can rebuild the command.
 */
package com.lorvivel.command;

import static com.lorvivel.android.utils.Logger.Category.COMMAND;
import static com.lorvivel.android.utils.Logger.Type.CALLBACK;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.gms.GeofenceManager;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.gms.GmsCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This command is the GmsCallback for its own GeofenceManager, but its connection and location
 * callbacks are empty, so any work after buildClient happens inside the manager or in the fetch
 * response.
 */
public class PlaceClusterRegistrationCommand extends ServiceCommand implements GmsCallback {

    protected GeofenceManager geofenceManager;
    /**
     * Comes from the intent extra (default true) or the JSON key "register". It picks the branch
     * in executeOnline2 and is copied into the manager's pendingRegistration before the client is
     * built.
     */
    private boolean register;

    public PlaceClusterRegistrationCommand(Context context, Intent intent) {
        super(context, intent);
        register = intent.getBooleanExtra("com.lorvivel.android.EXTRA_REGISTER", true);
        logger = Logger.getInstance(context);

        // The manager is configured before buildClient() is called. The loitering delay is 240000 ms
        // (4 minutes) and the expiration is 2592000000 ms (30 days).
        geofenceManager = new GeofenceManager(context, this, getClass().getSimpleName());
        geofenceManager.setTransitionType(0);
        geofenceManager.loiteringDelay = 240000;
        geofenceManager.radius = 50.0F;
        geofenceManager.expirationDuration = 2592000000L;
        // Set before buildClient, like the rest of the configuration above, and always equal to
        // register.
        geofenceManager.pendingRegistration = register;
        geofenceManager.buildClient();
    }

    /**
     * Only the register flag is restored here, and the geofence manager is built as in the intent constructor. optBoolean
     * reads a missing key as false, while the intent constructor defaults to true.
     */
    public PlaceClusterRegistrationCommand(Context context, JSONObject jsonCommand) {
        super(context, jsonCommand);
        register = jsonCommand.optBoolean("register");

        geofenceManager = new GeofenceManager(context, this, getClass().getSimpleName());
        geofenceManager.setTransitionType(0);
        geofenceManager.loiteringDelay = 240000;
        geofenceManager.radius = 50.0F;
        geofenceManager.expirationDuration = 2592000000L;
        geofenceManager.pendingRegistration = register;
        geofenceManager.buildClient();
    }

    @Override
    public void executeOnline2() {

        // With register false, the manager is only connected and no server request is made. With
        // register true, the list is fetched first and the manager receives it only in the success
        // callback, so a failed request leaves the manager without places.
        if(!register)
        {
            geofenceManager.connect();
        } else
        {
                fetchPlaceClusters();
        }
    }

    private void fetchPlaceClusters() {
        // limit=10 caps the server's list of significant places at ten entries.
        String url = ApiConfig.baseUrl + "api/places/significant?limit=10";
        // The body is null because this is a GET, and no retry count is passed.
        ApiRequest2 runPlaceClusterListRequest = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Logger.log(context, Logger.Level.INFO, COMMAND, CALLBACK, "PlaceClusterGeofencesRegistrationCommand", "getPlaceClusterListFromServer()", "SUCCESS");
                geofenceManager.onPlacesReceived(response);
            }
        }, new Response.ErrorListener() {

            // A failure is only logged. This command is not added to pending commands from here.
            public void onErrorResponse(VolleyError error) {
                Logger.log(context, Logger.Level.ERROR, COMMAND, CALLBACK, "PlaceClusterGeofencesRegistrationCommand", "getPlaceClusterListFromServer()", "FAILED: " + error);
            }
        });
        runPlaceClusterListRequest.setSyncSource(syncSource.name());
        // Caching is off, so each run asks the server for a fresh list.
        runPlaceClusterListRequest.setShouldCache(false);
        storage.getRequestQueue().add(runPlaceClusterListRequest);
    }


    /**
     * The value 22 under EXTRA_COMMAND becomes the command id in the ServiceCommand constructor,
     * and EXTRA_REGISTER is read back by the intent constructor.
     */
    public static void startRegisterService(Context context, boolean register)
    {
        Intent serviceIntent = new Intent(context, LorvivelService.class);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 22);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_REGISTER", register);
        context.startService(serviceIntent);
    }


    /**
     * Runs online only. executeOffline is empty.
     */
    @Override
    public boolean runsOnline() {
        return true;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public void executeOffline() {
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    /**
     * Only the register flag is persisted. The geofence settings are fixed constants that the JSON
     * constructor sets again.
     */
    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("register", register);
    }

    /**
     * This and the two callbacks below do nothing, so connecting the manager in executeOnline2
     * triggers no further code in this class.
     */
    @Override
    public void onClientConnected(Bundle bundle) {

    }

    @Override
    public void onLocationChanged2(Location location) {

    }

    @Override
    public void onClientReady(Bundle bundle) {
    }
}
