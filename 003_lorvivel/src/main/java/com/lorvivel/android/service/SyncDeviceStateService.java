package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorvivel.android.object.StateEvent;
import com.lorvivel.wtf.StateEventListener;

import java.util.ArrayList;

/**
 * This service purpose is to sync the current device state, by asking LorvivelService to do it.
 */

@TargetApi(21)
public class SyncDeviceStateService extends JobService implements StateEventListener {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Intent intent = new Intent(getApplicationContext(), LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 55);
        getApplicationContext().startService(intent);
        // Returning false tells JobScheduler the job is already done, because the sync itself runs
        // in LorvivelService, so jobFinished is never called here.
        return false;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobScheduler not to reschedule, since the work was already handed
        // off at start.
        return false;
    }


    @Override
    public void onEventReceived(StateEvent stateEvent) {

    }

    @Override
    public void onEventsReceived(ArrayList<StateEvent> stateEvents) {

    }

    @Override
    public void onObjectsReceived(ArrayList<Object> arrayList) {

    }

    @Override
    public void onEventUpdated(StateEvent stateEvent, boolean b) {

    }

    @Override
    public void onEventsRemoved(ArrayList<StateEvent> arrayList) {

    }
}
