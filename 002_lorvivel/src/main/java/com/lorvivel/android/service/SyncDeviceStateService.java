package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.object.Node2;
import com.lorvivel.core.NodeCallback;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncDeviceStateService extends JobService implements NodeCallback{
    @Override
    public boolean onStartJob(JobParameters params) {
        // Does what SyncDeviceStateIntentService does: starts LorvivelService with command 56. It
        // returns false because no work is left running for this job.
        Intent intent = new Intent(getApplicationContext(), LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        getApplicationContext().startService(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * The NodeCallback methods are empty; this job reacts to none of them.
     */
    @Override
    public void onNodesLoaded(ArrayList<Node2> nodes2) {

    }

    @Override
    public void onNodesUpdated(ArrayList<Node2> node2s) {

    }

    @Override
    public void onItemsLoaded(ArrayList<Object> arrayList) {

    }

    @Override
    public void onNodeSelected(Node2 node, boolean isChecked) {

    }

    @Override
    public void onNodeError(Node2 node) {

    }

}
