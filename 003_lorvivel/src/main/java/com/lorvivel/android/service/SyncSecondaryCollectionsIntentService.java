/*
 * Intent service that, for each intent it handles, asks DataCollectionUtils to schedule the
 * secondary collections with the application context; the no-argument constructor names its worker
 * thread after the class.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.database.DataCollectionUtils;

public class SyncSecondaryCollectionsIntentService extends IntentService {

    public SyncSecondaryCollectionsIntentService(String name) {
        super(name);
    }

    public SyncSecondaryCollectionsIntentService() {
        super(SyncSecondaryCollectionsIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DataCollectionUtils.scheduleSecondaryCollections(this.getApplicationContext());
    }
}
