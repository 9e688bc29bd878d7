/*
 * Job service that asks DataCollectionUtils to schedule the secondary collections when run, doing
 * the same work as SyncSecondaryCollectionsIntentService but from a JobScheduler job. It
 * implements CollectionsSyncListener, whose node and raw-object callbacks all have empty bodies
 * here.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.CollectionsSyncListener;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncSecondaryCollectionsJobService extends JobService implements CollectionsSyncListener {

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStartJob()",
                null);
        DataCollectionUtils.scheduleSecondaryCollections(this.getApplicationContext());
        // Returning false reports the job finished as soon as scheduling has been requested.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, getClass().getSimpleName(), "onStopJob()",
                null);
        // False asks for no reschedule when the system stops the job.
        return false;
    }

    @Override
    public void onNodesReceived(ArrayList<Node2> nodes) {

    }

    @Override
    public void onNodesUpdated(ArrayList<Node2> nodes) {

    }

    @Override
    public void onRawObjectsReceived(ArrayList<Object> raw_objects) {

    }

    @Override
    public void onNodeUpdated(Node2 node, boolean locallyUpdated) {

    }

    @Override
    public void onNodeRemoved(Node2 node) {

    }
}
