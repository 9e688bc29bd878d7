package com.lorvivel.command;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.networkproxy.sync.SyncType;

import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs syncs: each {@link SyncType} through the {@link BaseSync} task that {@link SyncTaskFactory}
 * builds for it, at most one task per type at a time, and only when the task is ready (session,
 * interval, gating). A completed sync stores its time under the type's name (forced ones under the
 * force key), which the tasks' interval checks read.
 */
public final class SyncManager {

    private static SyncManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final EnumMap<SyncType, BaseSync> runningTasks = new EnumMap<>(SyncType.class);

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public void startSync(Context context, boolean forceSync, SyncSource syncSource, SyncType... syncTypes) {
        startGroupSync(context, syncSource, new SyncGroup(forceSync, null, syncTypes));
    }

    /**
     * Starts every type of the group; the group's callback gets the group id once each of them has
     * completed, failed or was not started.
     */
    public void startGroupSync(Context context, SyncSource syncSource, SyncGroup group) {
        Context appContext = context.getApplicationContext();
        Logger.log(appContext, Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "SyncManager", "startGroupSync",
                "group: " + group.groupId + " source: " + syncSource + " types: " + group.syncTypes + " isForce: " + group.forceSync);
        GroupTracker tracker = new GroupTracker(group);
        if (group.syncTypes.isEmpty()) {
            tracker.done();
        }
        for (SyncType syncType : group.syncTypes) {
            startTask(appContext, syncType, syncSource, group.forceSync, tracker);
        }
    }

    private void startTask(final Context context, final SyncType syncType, final SyncSource syncSource, final boolean forceSync, final GroupTracker tracker) {
        final BaseSync[] holder = new BaseSync[1];
        SyncCallback callback = new SyncCallback() {
            @Override
            public void onSyncCompleted2(SyncType type, boolean isForceSync) {
                UserSession session = UserSession.getInstance(context);
                if (isForceSync) {
                    session.setForceLongValue(type.name(), System.currentTimeMillis());
                } else {
                    session.setLongValue(type.name(), System.currentTimeMillis());
                }
                finish(syncType, holder[0], tracker);
            }

            @Override
            public void onSyncFailed2(SyncType type, boolean retry, String error, int failedHttpCode, boolean isForceSync) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, "SyncManager", "onSyncFailed",
                        "Type: " + type + " code: " + failedHttpCode + " retry: " + retry + " error: " + error);
                finish(syncType, holder[0], tracker);
                if (retry && !holder[0].skipsRetry()) {
                    startSync(context, isForceSync, syncSource, syncType);
                }
            }
        };
        BaseSync task = forceSync ? SyncTaskFactory.createForced(context, syncType, syncSource, callback)
                : SyncTaskFactory.create(context, syncType, syncSource, callback);
        holder[0] = task;
        boolean start;
        synchronized (runningTasks) {
            start = task != null && !runningTasks.containsKey(syncType) && task.isReady();
            if (start) {
                runningTasks.put(syncType, task);
                task.markRunning();
            }
        }
        if (!start) {
            Logger.log(context, Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "SyncManager", "startTask",
                    "Type: " + syncType + " not started, source: " + syncSource);
            tracker.done();
            return;
        }
        executor.execute(task);
    }

    private void finish(SyncType syncType, BaseSync task, GroupTracker tracker) {
        synchronized (runningTasks) {
            if (runningTasks.get(syncType) == task) {
                runningTasks.remove(syncType);
            }
        }
        tracker.done();
    }

    /**
     * Lollipop and later: after delayMillis, even in idle mode, the data-sync request is broadcast
     * with the source, and the receiver runs the raw-data sync group (which holds the given types).
     */
    public void scheduleDelayedSyncJob(Context context, long delayMillis, SyncSource syncSource, SyncType[] syncTypes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long triggerAt = System.currentTimeMillis() + delayMillis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, buildSyncIntent(context, syncSource));
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, buildSyncIntent(context, syncSource));
        }
    }

    /**
     * Before Lollipop: the same request through a plain alarm.
     */
    public void scheduleDelayedSyncAlarm(Context context, long delayMillis, SyncSource syncSource, SyncType[] syncTypes) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, buildSyncIntent(context, syncSource));
    }

    private static PendingIntent buildSyncIntent(Context context, SyncSource syncSource) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    private static final class GroupTracker {
        private final SyncGroup group;
        private int pending;

        GroupTracker(SyncGroup group) {
            this.group = group;
            this.pending = group.syncTypes.size();
        }

        synchronized void done() {
            pending--;
            if (pending <= 0 && group.callback != null) {
                group.callback.onRequestId(group.groupId);
            }
        }
    }
}
