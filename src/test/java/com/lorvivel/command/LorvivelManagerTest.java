package com.lorvivel.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.lorvivel.server.AndroidKeyStoreStandIn;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 003 LorvivelManager starts the collection jobs only for a session that the 001 side holds. */
@RunWith(RobolectricTestRunner.class)
public class LorvivelManagerTest {

    @Test
    public void startServicesSchedulesTheJobsOnceTheSessionHasAToken() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        LorvivelManager.getInstance().startServices(context);
        assertEquals(0, scheduler.getAllPendingJobs().size());

        UserSession.getInstance(context).setAccessToken("sdk-token");
        LorvivelManager.getInstance().startServices(context);
        Set<Integer> ids = new HashSet<>();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            ids.add(job.getId());
        }
        for (int id : new int[]{45, 666, 777, 1001, 888, 1005, 1004}) {
            assertTrue("job " + id, ids.contains(id));
        }
    }
}
