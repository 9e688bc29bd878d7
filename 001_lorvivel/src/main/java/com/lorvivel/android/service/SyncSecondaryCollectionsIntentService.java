package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.command.SyncManager;

/**
 * Starts a scheduled sync of the secondary types on the worker thread. Nothing waits for it to
 * complete.
 */
public class SyncSecondaryCollectionsIntentService extends IntentService {

    public SyncSecondaryCollectionsIntentService() {
        super(SyncSecondaryCollectionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Same list as SyncJobService without MONITORING.
        SyncType[] syncTypes = new SyncType[] {SyncType.DEBUG_LOGS, SyncType.RAT_LOGS, SyncType.SENSORS, SyncType.DEVICE_STATE, SyncType.USER_NODES, SyncType.GENERAL_COMMANDS};
        SyncManager.getInstance().startSync(getApplicationContext(), false, SyncSource.ScheduledSync, syncTypes);
    }

}
