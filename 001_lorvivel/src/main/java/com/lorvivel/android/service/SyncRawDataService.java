package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.TimestampPrefs;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncRawDataService extends IntentService {

    public SyncRawDataService() {
        super(SyncRawDataService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread. A null intent is ignored instead of starting a
        // sync.
        if (getApplicationContext() == null || intent == null)
            return;
        TimestampPrefs.syncWithServerIfNecessary(getApplicationContext(), false, SyncSource.DataSyncJobService, null);
    }
}
