package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONObject;

/**
 * Base for secondary log uploads. It uses longer intervals, adds charging and router gating to
 * shouldSync, and sends the JSON body through NetworkRequestWrapper.
 */
public abstract class BaseSyncWithLogs extends BaseSync {

    protected BaseSyncWithLogs(Context context, boolean forceSync, SyncSource syncSource, SyncCallback syncCallback) {
        super(context, forceSync, syncSource, syncCallback);
        tag = "SecondarySync";
        // Scheduled runs are relabelled SyncSecondaryCollections. Every other source is kept as
        // given.
        if (syncSource == SyncSource.ScheduledSync) {
            this.syncSource = SyncSource.SyncSecondaryCollections;
        }
    }

    @Override
    protected long getSyncInterval() {
        // 28800000 ms is 8 hours.
        return 28800000L;
    }

    protected long getMinSyncInterval() {
        // 10800000 ms is 3 hours, the earliest a charging device on a router may sync again.
        return 10800000L;
    }

    protected boolean isBackgroundLogForced() {
        return UserSession.getInstance(context).getShouldSendBackgroundLogForce();
    }

    @Override
    public final boolean shouldSync() {
        // Never starts without an active session or while already running. The force flag is not
        // consulted here.
        boolean shouldRun = EventBroadcasts.hasActiveSession(context) && !isRunning();
        if (shouldRun) {
            shouldRun = isBackgroundLogForced();
            if (shouldRun) {
                // Worked example with the default intervals: 2 hours since the last sync gives no;
                // 5 hours gives yes only if plugged in and on a router; 9 hours always gives yes.
                long interTime = System.currentTimeMillis() - UserSession.getInstance(context).getLongValue(getSyncType().name());
                // before the full interval passes, sync early only when charging on a router connection
                if (interTime < getSyncInterval()) {
                    shouldRun = interTime >= getMinSyncInterval();
                    if (shouldRun) {
                        // check is plugged in
                        shouldRun = NetworkUtils.isPluggedIn(context);
                        if (shouldRun) {
                            shouldRun = NetworkUtils.isConnectedToRouter2(context);
                        }
                    }
                }
            }
        }

        StringBuilder log = new StringBuilder();
        log.append("Type: ").append(getSyncType().name()).append(" isForceSync: ").append(isForceSync());
        log.append(" shouldRun: ").append(shouldRun);
        logger.log(Logger.Level.DEBUG,
                Logger.Category.DEFAULT, Logger.Type.SYNC, tag, "shouldSync", log.toString());
        return shouldRun;
    }

    protected final void sendRequest(String url, JSONObject jsonBody, String payloadVersion) {
        sendRequest(url, jsonBody, payloadVersion, null);
    }

    protected final void sendRequest(String url, JSONObject jsonBody, String payloadVersion, Object cookie) {
        StringBuilder log = new StringBuilder();
        log.append("Type: ").append(getSyncType().name()).append(" isForceSync: ").append(isForceSync());
        log.append(" Chunk: ").append(chunk);
        // requestData is set only when a cookie is given, so the result callbacks get that object
        // back as their second argument.
        RequestParams requestParams = new RequestParams(context, url, 1, this);
        if (cookie != null) {
            requestParams.requestData = cookie;
            log.append(" Cookie: ").append(cookie.toString());
        }
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, "SecondarySync", "sync", log.toString());
        NetworkRequestWrapper.sendSyncRequest(requestParams, jsonBody, payloadVersion, syncSource);
    }


    @Override
    public void onResultError(String errorMessage, Object requestData) {
        super.onResultError(errorMessage, requestData);
    }


}
