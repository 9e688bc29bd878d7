/*
 * Runs ScanWorker as repeating WorkManager work tagged ScanWorker every 15 minutes; the request is
 * built once per instance and enqueued on start.
 */
package com.lorvivel.command;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.core.data.ScanWorker;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.android.consts.Consts.SyncSource;

import java.util.concurrent.TimeUnit;

public final class PeriodicScanProvider extends DataProvider {

    private PeriodicWorkRequest request;

    public PeriodicScanProvider(DataProvider.DataType type) {
        super(type);

        // 15 minutes is the shortest repeat interval WorkManager accepts for periodic work.
        PeriodicWorkRequest.Builder request = new PeriodicWorkRequest.Builder(ScanWorker.class, 15, TimeUnit.MINUTES);
        request.addTag("ScanWorker");
        this.request = request.build();


    }
    @Override
    public final void start() {
        // Cancelling by tag first keeps repeated start calls from stacking several periodic
        // workers, since enqueue alone adds a new one each time.
        WorkManager.getInstance().cancelAllWorkByTag("ScanWorker");
        WorkManager.getInstance().enqueue(request);
        active = true;
    }

    @Override
    public final void stop() {
        // Any work with this tag is cancelled, including work enqueued by another instance.
        WorkManager.getInstance().cancelAllWorkByTag("ScanWorker");
        active = false;
    }

    @Override
    public final int sync(boolean userInitiated, SyncSource syncSource) {
        return -1;
    }
}
