package com.lorvivel.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.lorvivel.wtf.NetworkDiscoverer;

/**
 * The discovery runs asynchronously. The job ends when the completion broadcast arrives or the
 * system stops it.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class NetworkDiscoverJobService extends JobService {

    private BroadcastReceiver discoverReceiver;

    private IntentFilter discoverFilter;

    private NetworkDiscoverer discoverer;

    @Override
    public boolean onStartJob(final JobParameters params) {

        // On the first completion broadcast it finishes the job without rescheduling, then removes
        // itself.
        discoverReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    if ("lorvivel_network_discover_completed".equalsIgnoreCase(intent.getAction())) {
                        NetworkDiscoverJobService.this.jobFinished(params, false);

                        try {
                            unregisterReceiver(this);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
            }
        };

        discoverFilter = new IntentFilter("lorvivel_network_discover_completed");
        // Registered before start so the completion broadcast can't be missed.
        registerReceiver(discoverReceiver, discoverFilter);

        discoverer = new NetworkDiscoverer();
        discoverer.start(getApplicationContext());

            // True keeps the job open until the receiver calls jobFinished.
            return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // When the system stops the job, discovery halts and the receiver is dropped; it may
        // already be gone, hence the catch. The job is not rescheduled.
        if (discoverer != null && discoverer.running) {
            discoverer.stop();
        }

        // unregister receiver
        if (discoverReceiver != null) {
            try {
                unregisterReceiver(discoverReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
