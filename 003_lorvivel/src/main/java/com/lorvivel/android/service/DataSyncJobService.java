/*
 * This JobScheduler entry point starts a server sync. It reads the sync source from the job
 * extras, and for job id 45 lets the sync go ahead only once the interval since the stored last
 * sync has elapsed. It then calls the sync helper directly and reports the job as finished.
 * lastStatus holds the text of the latest start or stop log line.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.Logger;

@TargetApi(21)
public class DataSyncJobService extends JobService {

    private String lastStatus;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int job_id = jobParameters.getJobId();

        //get source from jobParameters
        String syncSource = getSyncSource(jobParameters);

        boolean shouldSync = true;

        // check if sync interval has elapsed
        if (job_id == 45) {

            // 900000 ms is 15 minutes; jobs with any other id keep shouldSync true.
            shouldSync = DataCollectionUtils.isSyncIntervalElapsed(this, "KEY_LAST_SYNC_DATA", 900000L);
        }

        lastStatus = String.format("JobId: %d source: %s shouldSync: %s", job_id, syncSource, shouldSync);
        Logger.log(this, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, this.getClass().getSimpleName(), "onStartJob()", lastStatus);

        // The source string has to match a Consts.SyncSource constant name, because valueOf turns
        // it back into the enum.
        DataCollectionUtils.syncWithServerIfNecessary2(getApplicationContext(), shouldSync, false, Consts.SyncSource.valueOf(syncSource));

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {

        //get source from jobParameters
        String syncSource = getSyncSource(jobParameters);

        lastStatus = String.format("JobId: %d source: %s ", jobParameters.getJobId(), syncSource);
        Logger.log(this, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, this.getClass().getSimpleName(), "onStopJob()", lastStatus);
        return false;
    }

    /**
     * Falls back to the DataSyncJobService constant name when the job was scheduled with no
     * syncSource extra or with an empty one.
     */
    private String getSyncSource(JobParameters jobParameters){

        //get source from jobParameters
        PersistableBundle jobExtras = jobParameters.getExtras();
        String syncSource = jobExtras.getString("syncSource");
        if (TextUtils.isEmpty(syncSource)){
            syncSource = Consts.SyncSource.DataSyncJobService.name();
        }

        return syncSource;
    }
}
