package com.lorvivel.android.service.location;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.RequiresApi;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.wtf.LocationData;
import com.lorvivel.wtf.LocationUpdateHandler;
import com.lorvivel.wtf.TaskExecutor;

/**
 * JobScheduler path for location updates; the location arrives as a nested PersistableBundle.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class LocationHandlerJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters parameters) {

        // The handler is created on the calling thread and captured by the task.
        final LocationUpdateHandler locationUpdateHandler = new LocationUpdateHandler(getApplicationContext());
        TaskExecutor.getInstance().execute(getApplicationContext(), "LocationHandlerJobThread", new Runnable() {
            @Override
            public void run() {
                Logger.getInstance(getApplicationContext()).log(Logger.Level.INFO, Logger.Category.JOB_SERVICE, Logger.Type.LOCATION, "LocationHandlerJob",
                        "handleLocationUpdate()", null);
                PersistableBundle extras = parameters.getExtras();
                // App state is updated on every run, even when the extras carry no location.
                DeviceStateMonitor.getInstance(locationUpdateHandler.context).checkState(1);

                // Without the location extra nothing is handled, but the job still finishes below.
                if (extras != null && extras.containsKey("com.lorvivel.android.location.ACTION_LOCATION_CHANGE")) {
                    PersistableBundle locationParam = extras.getPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE");
                    LocationData locationData = LocationData.fromBundle(locationParam);
                    LocationUpdateHandler.updateLastLocation(locationData);

                    final int locationUpdateSource = extras.getInt("LOCATION_UPDATE_SOURCE", -1);

                    // Stored as an int here; only 1 forces a sync, and a missing key reads as 0.
                    boolean shouldSync = extras.getInt("com.lorvivel.android.EXTRA_FORCE_SYNC") == 1;
                    // -1 when absent; passed through unchanged.
                    int syncSource = extras.getInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", -1);
                    locationUpdateHandler.handleLocation(locationData, locationUpdateSource, syncSource, shouldSync);
                }
                // Reached on every path; false asks for no reschedule.
                jobFinished(parameters, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

}
