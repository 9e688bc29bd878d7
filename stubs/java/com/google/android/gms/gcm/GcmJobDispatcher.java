// Stand-in for the unserved Google Play services GCM library: not part of that library. The
// JobService that GcmNetworkManager schedules; it creates the task's GcmTaskService subclass by
// class name and runs onRunTask on a worker thread. Must be declared in the manifest with
// android:permission="android.permission.BIND_JOB_SERVICE".
package com.google.android.gms.gcm;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GcmJobDispatcher extends JobService {

    static final String EXTRA_TAG = "com.google.android.gms.gcm.TASK_TAG";
    static final String EXTRA_SERVICE = "com.google.android.gms.gcm.TASK_SERVICE";

    @Override
    public boolean onStartJob(final JobParameters params) {
        final String tag = params.getExtras().getString(EXTRA_TAG);
        final String serviceName = params.getExtras().getString(EXTRA_SERVICE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GcmTaskService service = (GcmTaskService) Class.forName(serviceName)
                            .getDeclaredConstructor().newInstance();
                    service.attach(getApplicationContext());
                    service.onRunTask(new TaskParams(tag));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Log.e("GcmJobDispatcher", "Cannot run task " + tag + " of " + serviceName, e);
                } finally {
                    jobFinished(params, false);
                }
            }
        }, "GcmTask-" + tag).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
