/*
 * Intent service that starts LorvivelService with an EXTRA_COMMAND extra on behalf of background
 * callers such as SyncNodesJobService.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

/**
 * Forwards a node update to LorvivelService as command 3.
 */
public class UpdateNodesInBackgroundIntentService extends IntentService {

    public UpdateNodesInBackgroundIntentService(String name) {
        super(name);
    }
    public UpdateNodesInBackgroundIntentService() {
        super(UpdateNodesInBackgroundIntentService.class.getSimpleName());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or missing application context ends the work without starting
        // LorvivelService.
        if (getApplicationContext() == null || intent == null) {
            return;
        }

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onHandleIntent()", null);
        // Uses the application context so the started service is not tied to this short-lived one.
        Intent serviceIntent = new Intent(getApplicationContext(), LorvivelService.class);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        getApplicationContext().startService(serviceIntent);
    }
}
