package com.lorvivel.command;

import com.lorvivel.networkproxy.sync.SyncType;

/**
 * Told by a sync task when it ends: completed, or failed with its error and HTTP code (-1 when no
 * response came).
 */
public interface SyncCallback {

    void onSyncCompleted2(SyncType syncType, boolean isForceSync);

    void onSyncFailed2(SyncType syncType, boolean retry, String error, int failedHttpCode, boolean isForceSync);
}
