// Stand-in for the unserved Google Play services GCM library: schedules tasks. Each task becomes an
// android.app.job.JobScheduler job for GcmJobDispatcher, which runs the task's onRunTask.
package com.google.android.gms.gcm;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    /**
     * Unless the task says setUpdateCurrent(true), an already scheduled task with the same tag and
     * service is kept as it is.
     */
    public void schedule(PeriodicTask task) {
        JobScheduler scheduler = jobScheduler();
        if (scheduler == null) {
            throw new IllegalStateException("JobScheduler is not available");
        }
        int jobId = jobId(task.tag, task.serviceName);
        if (!task.updateCurrent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && scheduler.getPendingJob(jobId) != null) {
            return;
        }

        PersistableBundle extras = new PersistableBundle();
        extras.putString(GcmJobDispatcher.EXTRA_TAG, task.tag);
        extras.putString(GcmJobDispatcher.EXTRA_SERVICE, task.serviceName);

        int networkType;
        if (task.requiredNetwork == PeriodicTask.NETWORK_STATE_UNMETERED) {
            networkType = JobInfo.NETWORK_TYPE_UNMETERED;
        } else if (task.requiredNetwork == PeriodicTask.NETWORK_STATE_ANY) {
            networkType = JobInfo.NETWORK_TYPE_NONE;
        } else {
            networkType = JobInfo.NETWORK_TYPE_ANY;
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, GcmJobDispatcher.class))
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(task.requiresCharging)
                .setExtras(extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPeriodic(task.periodSeconds * 1000L, task.flexSeconds * 1000L);
        } else {
            builder.setPeriodic(task.periodSeconds * 1000L);
        }
        scheduler.schedule(builder.build());
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        JobScheduler scheduler = jobScheduler();
        if (scheduler != null) {
            scheduler.cancel(jobId(tag, service.getName()));
        }
    }

    /** Null below API 21. */
    private JobScheduler jobScheduler() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    static int jobId(String tag, String serviceName) {
        return (serviceName + ":" + tag).hashCode();
    }
}
