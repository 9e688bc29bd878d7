package com.lorvivel.android.coordinate;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.lorvivel.wtf.CoordinationManager;

public class CoordinatorService extends IntentService {

    public CoordinatorService() {
        super("CoordinatorService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Thread.currentThread().setName("CoordinatorServiceThread");

        // Same default as CoordinatorJob: without the extra, coordination starts new.
        boolean startNew = intent.getBooleanExtra("com.lorvivel.COORDINATION_ACTION", true);

        CoordinationManager.coordinate(getApplicationContext(), startNew);
    }
}
