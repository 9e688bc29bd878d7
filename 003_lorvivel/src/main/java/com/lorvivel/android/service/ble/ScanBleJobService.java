/*
 * Job-scheduler version of the five-minute BLE scan check. When the interval has not passed, it
 * reports the job as done with no work. Otherwise it starts BleDetectionService with the job
 * parameters attached and registers the job with the service manager. It then tells the system
 * that work is still running in the background.
 */
package com.lorvivel.android.service.ble;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.LorvivelManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanBleJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        boolean scan = DataCollectionUtils.isSyncIntervalElapsed(this, "KEY_LAST_BLE_SCAN", 300000L);
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.DEFAULT, getClass().getSimpleName(),"onStartJob",
                " shouldScan = " + scan);

        if(!scan){
            // Returning false ends the job at once without keeping a wakelock.
            return false;
        }

        Intent service = new Intent(this, BleDetectionService.class);
        service.setAction("com.lorvivel.android.ACTION_SCAN_BLE");
        service.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        // Passes the job parameters on so the scanning service can tell which job it is serving.
        service.putExtra("job_parameters", params);
        startService(service);

        LorvivelManager.getInstance().getServiceManager().addJob2(params.getJobId(), this);
        // True keeps the job active until jobFinished is called for it elsewhere.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE,
                Logger.Type.DEFAULT, getClass().getSimpleName(),"onStopJob()", null);
        // On a system stop the scan service is stopped, and false asks for no reschedule.
        stopService(new Intent(this, BleDetectionService.class));
        return false;
    }
}
