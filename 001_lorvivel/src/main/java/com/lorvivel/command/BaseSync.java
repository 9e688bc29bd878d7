package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Base of every sync task. run() calls performSync. Each successful response calls onChunkSync,
 * which increments chunk and calls performSync again. The loop ends only when a subclass calls
 * onSyncCompleted2 or an error reaches onSyncFailed2.
 */
public abstract class BaseSync implements RequestCallback, SyncCallback, Runnable {

    public Context context;
    protected Logger logger;
    protected Logger syncLogger;
    protected boolean forceSync;
    protected UUID requestId;
    protected SyncCallback callback;
    protected int chunk;
    public JSONObject requestBody;
    protected boolean running;
    public String tag = "SyncTask";
    protected String apiUrl;
    protected String authUrl;
    public SyncSource syncSource;

    protected BaseSync(Context context, SyncSource syncSource, SyncCallback callback) {
        this(context, false, syncSource, callback);
    }

    public BaseSync(Context context, boolean forceSync, SyncSource syncSource, SyncCallback callback) {
        this.context = context;
        logger = syncLogger = Logger.getInstance(context);
        this.callback = callback;
        // Chunks are numbered from 1.
        chunk = 1;
        this.forceSync = forceSync;
        this.syncSource = syncSource;
        // A random id per instance. setRequestId may replace it.
        requestId = UUID.randomUUID();
        // The URLs are read once here, so this instance never sees later endpoint changes.
        apiUrl = LorvivelEndpoints.getApiUrl(context);
        authUrl = LorvivelEndpoints.getAuthUrl(context);
    }

    public abstract SyncType getSyncType();

    public final boolean isForceSync() {
        return forceSync;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void markRunning() {
        running = true;
    }

    @Override
    public void run() {
        // Set before performSync. It is cleared only in onSyncCompleted2 and onSyncFailed2.
        running = true;
        logger.log(Logger.Level.DEBUG, Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "run()", this.toString());
        performSync();
    }

    public boolean shouldSync() {
        // Without an active session this is always false. Forcing skips the interval check. For
        // example, with a 4 hour interval and a last sync 5 hours ago, it returns true. Running
        // state is not checked here.
        if (EventBroadcasts.hasActiveSession(context)) {
            boolean shouldRun;
            if (forceSync) {
                shouldRun = true;
            } else {
                shouldRun = System.currentTimeMillis() - UserSession.getInstance(context)
                        .getLongValue(getSyncType().name()) >= getSyncInterval();

                Logger.log(context, Logger.Level.DEBUG,
                        Logger.Category.SYNC_MANAGER, Logger.Type.SYNC, tag, "shouldRun()", this.toString() + " should be run: " + shouldRun);
            }
            if (shouldRun) {
                return true;
            }
        }
        return false;
    }

    protected abstract void performSync();

    protected abstract long getSyncInterval();

    /**
     * an indication that the current chunk has been completely synced
     */
    public void onChunkSync() {
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK,
                tag, "onChunkSyncCompleted()", this.toString() + " chunk: " + chunk);
        // Incremented before performSync, so the next request sees the new chunk number.
        chunk++;
        performSync();
    }

    @Override
    public void onSyncCompleted2(SyncType syncType, boolean isForceSync) {
        // The callback runs before running is cleared, so isRunning still returns true inside it.
        callback.onSyncCompleted2(syncType, isForceSync);
        running = false;
    }

    @Override
    public void onSyncFailed2(SyncType syncType, boolean retry, String error, int failedHttpCode, boolean isForceSync) {
        callback.onSyncFailed2(syncType, retry, error, failedHttpCode, isForceSync);
        running = false;
        logger.log(Logger.Level.ERROR, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK,
                tag, "onSyncFailed()", this.toString() + " with error: " + error);
    }

    @Override
    public void onResultSuccess(BaseResponseData responseData, Object requestData) {
        String logString = this.toString();
        if (requestData != null) {
            logString += requestData.toString();
        }
        logger.log(Logger.Level.INFO, Logger.Category.SYNC_MANAGER, Logger.Type.CALLBACK, tag, " onResultSuccess()", logString);

        onChunkSync();
    }

    @Override
    public void onResultError(String errorMessage, Object requestData) {
        logger.log(Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, tag, "onResultError()", this.toString() + " with error: " + errorMessage);
        // Errors are reported with retry false and failedHttpCode -1.
        onSyncFailed2(getSyncType(), false, errorMessage, -1, forceSync);
    }

    public final void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    public final UUID getRequestId() {
        return requestId;
    }

    public final String getApiUrl() {
        return this.apiUrl;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(tag).append(" : ").append(getSyncType()).append(" : ").append(requestId).append(" : Source: ").append(syncSource)
                .append(" : isForce: ").append(forceSync).append(" : ");
        return sb.toString();
    }

    /**
     * Whether the sync manager may start this task now; subclasses add their own conditions.
     */
    public boolean isReady() {
        return shouldSync();
    }

    /**
     * True for tasks that are not started again when a failure asks for a retry.
     */
    protected boolean skipsRetry() {
        return false;
    }
}
