package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.gms.GeofenceManager;
import com.lorvivel.gms.GmsCallback;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LorvivelJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SignificantPlacesCommand extends Command implements GmsCallback {
    private boolean register;
    protected GeofenceManager placesTracker;
    private FileLogger eventLogger;


    /**
     * Sets register, which defaults to false here, and creates placesTracker and eventLogger as
     * the Intent constructor does.
     */
    public SignificantPlacesCommand(Service service, JSONObject obj) {
        super(service, obj);
        this.register = obj.optBoolean("register");

        eventLogger = FileLogger.getInstance(service);
        placesTracker = new GeofenceManager(service, this, getClass().getSimpleName());
        placesTracker.setTransitionType(0);
        placesTracker.loiteringDelay = 4 * 60 * 60 * 1000 / 60;
        placesTracker.radius = 50f;
        placesTracker.expirationDuration =  30L * 24 * 60 * 60 * 1000;
        placesTracker.pendingRegistration = register;
        placesTracker.buildClient();
    }

    public SignificantPlacesCommand(Service service,Intent intent) {
        super(service, intent);
        // A missing extra defaults to registering.
        this.register = intent.getBooleanExtra("com.lorvivel.android.EXTRA_REGISTER", true);

        eventLogger = FileLogger.getInstance(service);
        placesTracker = new GeofenceManager(service, this, getClass().getSimpleName());
        placesTracker.setTransitionType(0);
        // Four hours divided by 60: 14 400 000 / 60 = 240 000 ms, which is four minutes.
        placesTracker.loiteringDelay = 4 * 60 * 60 * 1000 / 60;
        placesTracker.radius = 50f;
        // 30 days = 2 592 000 000 ms. The L keeps the product in long, since it exceeds
        // Integer.MAX_VALUE.
        placesTracker.expirationDuration =  30L * 24 * 60 * 60 * 1000;
        placesTracker.pendingRegistration = register;
        placesTracker.buildClient();
    }

    @Override
    public void execute2() {
        // Unregistering only connects the client. Registering first fetches up to 10 significant
        // places, which go to placesTracker.onPlacesReceived.
        if(!register) {
            placesTracker.connect();
        } else {
            requestSignificantPlaces();
        }
    }

    private void requestSignificantPlaces() {
        String url = ApiConfig.apiBaseUrl + "api/places/significant?limit=10";
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, true);
                        placesTracker.onPlacesReceived(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed fetch is only logged; nothing is retried here.
                        eventLogger.logMessage("Error",
                                "unexpected error occurred when tried to get hitmap with server!");
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, false);
                    }
                });
        request.setShouldCache(false);
        requestQueue.getRequestQueue().add(request);
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isQueueable() {
        return true;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void fillJson(JSONObject obj) throws JSONException {
        // Written under the key that the JSON constructor reads.
        obj.put("register", register);
    }

    @Override
    public void onClientConnected(Bundle connectionHint) {

    }

    @Override
    public void onClientReady(Bundle connectionHint) {

    }

    @Override
    public void onLocationChanged2(Location location) {

    }

    public static void start(Context context, boolean shouldRegister) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 12);
        intent.putExtra("com.lorvivel.android.EXTRA_REGISTER", shouldRegister);
        context.startService(intent);
    }
}
