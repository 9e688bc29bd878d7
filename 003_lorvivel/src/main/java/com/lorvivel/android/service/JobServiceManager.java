/*
 * Tracks running JobService instances by job id so a job can be finished through the instance that
 * started it, and wraps JobScheduler calls that schedule or cancel the app's jobs. addJob2 stores
 * a service only when its id is free, and finishJob2 finds it by the id in the JobParameters,
 * reports completion and frees the id. The static methods need only a Context:
 * scheduleStartNightSync2 replaces job 280 with a one-shot run at a randomized late-evening time,
 * and scheduleNightSyncData registers the periodic job 281.
 */
package com.lorvivel.android.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.lorvivel.android.service.jobservices.StartNightSyncJobService;
import com.lorvivel.android.utils.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobServiceManager {

    /**
     * Holds at most one service per job id; entries come from addJob2 and leave only through
     * finishJob2, and the map belongs to this instance rather than being static.
     */
    private HashMap<Integer, JobService> jobServices = new HashMap<Integer, JobService>();

    /**
     * Returns false and keeps the existing entry when the id is already held, so a later service
     * never replaces an earlier one.
     */
    public boolean addJob2(int jobId, JobService jobService) {
        if (!hasJob(jobId)) {
            jobServices.put(jobId, jobService);
            Logger.log(jobService, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, "JobServiceManager", "addJob()",
                    String.format("Job: %s JobId: %d", jobService.getClass().getSimpleName(), jobId));
            return true;
        }
        return false;
    }

    public boolean hasJob(int jobId) {
        return jobServices.containsKey(jobId);
    }

    /**
     * Returns true only when a service is stored under the id in params; with null params or an
     * unknown id the scheduler is told nothing.
     */
    public boolean finishJob2(JobParameters params, boolean needsReschedule) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        if (params == null) {
            return false;
        }
        int jobId = params.getJobId();
        JobService jobService = jobServices.get(jobId);
        if (jobService != null) {
            jobService.jobFinished(params, needsReschedule);
            // Removing the entry after jobFinished frees the id for the next addJob2.
            jobServices.remove(jobId);
            Logger.log(jobService, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.DEFAULT, "JobServiceManager", "finishJob()",
                    String.format("Job: %s JobId: %d", jobService.getClass().getSimpleName(), jobId));
            return true;
        }
        return false;
    }

    /**
     * Picks 22:50–22:59 or 23:00–23:09 with equal odds, on the next day when
     * needToRescheduleNextStartNight is set. Example: called at 21:00 without reschedule, with
     * scheduleToday true, minute 55 and second 30, it targets 22:55:30, a delay of 6,930,000 ms.
     */
    public static void scheduleStartNightSync2(Context context, boolean needToRescheduleNextStartNight) {
        Calendar now = Calendar.getInstance();
        long currentTimeMillis = now.getTimeInMillis();

        boolean scheduleToday = (Math.random() < 0.5);

        if (needToRescheduleNextStartNight) {
            now.add(Calendar.DATE, 1);
        }

        now.set(Calendar.HOUR_OF_DAY, scheduleToday ? 22 : 23);
        long minuteRand = scheduleToday ? (50 + new Random().nextInt(10)) : new Random().nextInt(10);
        now.set(Calendar.MINUTE, (int) minuteRand);
        // nextInt(59) yields seconds 0 to 58.
        now.set(Calendar.SECOND, new Random().nextInt(59));

        long timeDiffMillis = now.getTimeInMillis() - currentTimeMillis;
        JobScheduler jobSchedulerInternal = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling 280 first leaves only the newly computed time pending.
        jobSchedulerInternal.cancel(280);

        JobInfo.Builder builder = new JobInfo.Builder(280, new ComponentName(context, StartNightSyncJobService.class));
        // Equal minimum latency and override deadline make the job due at that exact delay, with
        // no network, idle or charging condition.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setPersisted(true)
                .setMinimumLatency(timeDiffMillis)
                .setOverrideDeadline(timeDiffMillis);

        jobSchedulerInternal.schedule(builder.build());

        StringBuilder builderToPrint = new StringBuilder();
        builderToPrint.append("reschedule: ");
        builderToPrint.append(needToRescheduleNextStartNight);
        builderToPrint.append(" scheduled to: ");
        builderToPrint.append(now.getTime());

        Logger.log(context, Logger.Level.DEBUG, Logger.Category.JOB_SERVICE, Logger.Type.SYNC, "JobServiceManager", "scheduleStartNightSync()" + needToRescheduleNextStartNight, builderToPrint.toString());
    }

    public static void scheduleNightSyncData(Context context) {
        final JobScheduler jobSchedulerInternal = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(281, new ComponentName(context, NightSyncDataJobService.class));
        builder.setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

        // The period is 1,200,000 ms (20 minutes) plus 0 to 58 whole seconds; nextInt returning 30
        // gives 1,230,000 ms.
        long periodicTime = 1200000L + (1000 * new java.util.Random().nextInt(59));
        builder.setPeriodic(periodicTime);

        jobSchedulerInternal.schedule(builder.build());
    }

    public static void cancelJob(Context context, int jobId) {
        final JobScheduler jobSchedulerInternal = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobSchedulerInternal.cancel(jobId);
    }
}
