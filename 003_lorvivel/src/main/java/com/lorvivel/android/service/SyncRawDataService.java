/*
 * Intent service that syncs collected data with the server through DataCollectionUtils, passing
 * whether the interval tracked under KEY_LAST_SYNC_DATA has elapsed.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.Logger;

public class SyncRawDataService extends IntentService{

    public SyncRawDataService(String name) {
        super(name);
    }

    public SyncRawDataService() {
        super(SyncRawDataService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or missing application context ends the work without syncing.
        if (getApplicationContext() == null || intent == null) {
            return;
        }
        // 900000 ms is 15 minutes.
        boolean shouldSync = DataCollectionUtils.isSyncIntervalElapsed(SyncRawDataService.this, "KEY_LAST_SYNC_DATA", 900000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onHandleIntent()",
                "shouldSync(): " + shouldSync);
        DataCollectionUtils.syncWithServerIfNecessary2(SyncRawDataService.this, shouldSync, false, Consts.SyncSource.DataSyncJobService);
    }

}
