package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelManager;

public class ScanVisibleAccessPointIntentService extends android.app.IntentService {
    public ScanVisibleAccessPointIntentService(String name) {
        super(name);
    }

    public ScanVisibleAccessPointIntentService() {
        super(ScanVisibleAccessPointIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Scans at most once per 300000 ms (five minutes). The key KEY_LAST_WIFI_SCAN is also
        // checked by the job service, so both paths share one interval.
        boolean shouldScan = DataCollectionUtils.isSyncIntervalElapsed(ScanVisibleAccessPointIntentService.this, "KEY_LAST_WIFI_SCAN", 300000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.SCAN, this.getClass().getSimpleName(), "onHandleIntent()", "should scan: " + shouldScan);
        if (shouldScan) {
            startService(LorvivelManager.getInstance().getVisibleAccessPointsIntent(this));
        }
    }
}
