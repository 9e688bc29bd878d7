package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

public class SyncDeviceStateIntentService extends IntentService {
    public SyncDeviceStateIntentService(String name) {
        super(name);
    }

    /**
     * No-argument constructor so the system can instantiate the service.
     */
    public SyncDeviceStateIntentService() {
        super(SyncDeviceStateIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (getApplicationContext() == null || intent == null) {
            return;
        }

        // Only forwards the request: LorvivelService is started with command 56.
        Intent serviceIntent = new Intent(getApplicationContext(), LorvivelService.class);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        getApplicationContext().startService(serviceIntent);
    }
}
