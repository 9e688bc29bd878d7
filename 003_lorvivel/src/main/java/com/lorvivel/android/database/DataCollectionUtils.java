package com.lorvivel.android.database;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.command.RatatouilleLoggingCommand;
import com.lorvivel.command.SyncManager;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.UserSession;
import com.lorvivel.networkproxy.sync.SyncType;

/**
 * The 003 name of the sync throttling helpers: hands on to TimestampPrefs and SyncManager, so
 * that both parts share the same last-sync times and sync paths.
 */
public class DataCollectionUtils {

    /**
     * Starts the raw-data sync of TimestampPrefs. The third argument is taken by the callers but
     * has no counterpart there. A forced sync is the one KEY_LAST_SYNC_DATA times (DataSyncJobService).
     */
    public static void syncWithServerIfNecessary2(Context context, boolean forceSync, boolean unused, Consts.SyncSource syncSource) {
        if (forceSync) {
            UserSession.getInstance(context).setLongValue("KEY_LAST_SYNC_DATA", System.currentTimeMillis());
        }
        TimestampPrefs.syncWithServerIfNecessary(context, forceSync, syncSource, null);
    }

    public static boolean isSyncIntervalElapsed(Context context, String key, long interval) {
        return TimestampPrefs.isStale(context, key, interval);
    }

    public static boolean shouldPerformSync(Context context, String key, long interval) {
        return TimestampPrefs.isStale(context, key, interval);
    }

    /**
     * Uploads the secondary collections (logs, ratatouille logs, sensors,
     * device state, user nodes, general commands).
     */
    public static void scheduleSecondaryCollections(Context context) {
        SyncManager.getInstance().startSync(context.getApplicationContext(), false, Consts.SyncSource.SyncSecondaryCollections,
                new SyncType[]{SyncType.DEBUG_LOGS, SyncType.RAT_LOGS, SyncType.SENSORS, SyncType.DEVICE_STATE, SyncType.USER_NODES, SyncType.GENERAL_COMMANDS});
    }

    /**
     * Runs the next chunk of the ratatouille-log upload: the command is rebuilt with the chunk
     * number and sync source its intent constructor reads (no built factory maps its id 45).
     */
    public static void startChunkedSync(Context context, int chunkNumber) {
        Intent intent = new Intent();
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 45);
        intent.putExtra("chunk_number", chunkNumber);
        intent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", Consts.SyncSource.ServiceCommandSync.ordinal());
        new RatatouilleLoggingCommand(context, intent).executeOnline2();
    }
}
