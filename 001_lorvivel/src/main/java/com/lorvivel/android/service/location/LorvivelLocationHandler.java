/*
 * Receives location-change intents on an IntentService worker thread, copies their extras into a
 * map and hands that map to LocationHandler.handleLocationUpdate2 with the application context.
 */
package com.lorvivel.android.service.location;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lorvivel.command.CommandLauncher;
import com.lorvivel.command.LocationHandler;

import java.util.Map;

public class LorvivelLocationHandler extends IntentService {

    public LorvivelLocationHandler() {
        super(LorvivelLocationHandler.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Renames the shared worker thread so that log entries and traces from this handler can be
        // told apart.
        Thread.currentThread().setName("LorvivelLocationHandlerThread");

        // Intents that lack extras or the location-change marker extra are dropped without any
        // call to LocationHandler.
        if (intent == null || intent.getExtras() == null || !intent.hasExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")) {
            return;
        }

        // convert the extras to a map and pass them to the location handler
        Map sendInitiateParams = CommandLauncher.bundleToMap(intent.getExtras());
        // The full extras map is passed on, including the marker key.
        LocationHandler.handleLocationUpdate2(sendInitiateParams, getApplicationContext());

    }


}
