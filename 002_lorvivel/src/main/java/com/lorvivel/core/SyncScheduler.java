package com.lorvivel.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.LorvivelService;

/**
 * Starts the 002 sync commands on LorvivelService: 7 posts the collected channels (routers, idle
 * records, activities, locations, steps); a full sync adds 8 (Bluetooth devices), 22 (visible
 * devices), 38 (Bluetooth GATT), 47 (sensors log), 55 (Ratatouille log) and 56 (device states).
 * Each command gets the force flag and the sync source.
 */
public class SyncScheduler {
    private static final int[] SYNC_ALL_COMMANDS = {8, 22, 38, 47, 55, 56};

    public static void sync(Context context, boolean forceSync, boolean syncAll, Consts.SyncSource syncSource) {
        FileLogger.getInstance(context).logMessage("Info", "SyncScheduler.sync: force=" + forceSync + " all=" + syncAll + " source=" + syncSource);
        startCommand(context, 7, forceSync, syncSource);
        if (syncAll) {
            for (int command : SYNC_ALL_COMMANDS) {
                startCommand(context, command, forceSync, syncSource);
            }
        }
    }

    /**
     * Syncs the collected channels only, for example again while more rows wait.
     */
    public static void requestForegroundSync(Context context, boolean forceSync, Consts.SyncSource syncSource) {
        startCommand(context, 7, forceSync, syncSource);
    }

    public static void requestSyncAll(Context context, Consts.SyncSource syncSource) {
        sync(context, false, true, syncSource);
    }

    /**
     * Sends ACTION_DATA_SYNC_REQUIRED with the sync source after delayMillis (0 sends it now). Each
     * delay has its own alarm, so several delays can wait at once; the same delay again replaces
     * the waiting one.
     */
    public static void scheduleSync(Context context, long delayMillis, Consts.SyncSource syncSource) {
        Intent intent = new Intent("com.lorvivel.android.ACTION_DATA_SYNC_REQUIRED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
        if (delayMillis <= 0) {
            context.sendBroadcast(intent);
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (delayMillis / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
    }

    public static void startCommand(Context context, int command, boolean forceSync, Consts.SyncSource syncSource) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", command);
        intent.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", forceSync);
        intent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource);
        context.startService(intent);
    }
}
