package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.database.DataCollectionUtils;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.ratatouille.RatatouillePersistence;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads unsynced Ratatouille rows to the logging endpoint and chains further chunks while full
 * pages come back. It is persistent, so it can be rebuilt from what writeExtras stores.
 */
public class RatatouilleLoggingCommand extends SyncGuardCommand {

    private boolean forceSync;

    public RatatouilleLoggingCommand(Context context, Intent intent) {
        super(context, intent);
        forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        syncSource = DeviceUtils.getSyncSource(intent);
    }

    /**
     * A command rebuilt from JSON always reports RetryAfterNetworkConnection and restarts counting
     * at chunk 1.
     */
    public RatatouilleLoggingCommand(Context context, JSONObject args) {
        super(context, args);
        forceSync = args.optBoolean("forceSync", false);
        syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
        chunkNumber = 1;
    }

    @Override
    public void executeOnline2() {
        if (!SettingsStore.getInstance(context).isRatatouilleSyncDisabled()) {
            // The last-sync time is written only when a run ends with no more data, so the chunks
            // of one run all see the same stamp.
            final boolean shouldRunCommand = isSyncAllowed(SettingsStore.getInstance(context).getLastRatatouilleSyncTime());
            String msgLine2 = String.format("SyncSource: %s, shouldRunCommand: %s", syncSource.name(), Boolean.valueOf(shouldRunCommand));
            logger.log(Logger.Level.DEBUG,
                    Logger.Category.COMMAND,
                    Logger.Type.SYNC,
                    "SyncRatatouilleLoggingCommand", "executeOnline()", msgLine2);
            if (!shouldRunCommand) {
                return;
            }

            final String url = ApiConfig.baseUrl + "api/logging/ratatouille";

            try {
                final ArrayList<RatatouilleLogTable.LogEntry> items = RatatouilleLogTable.getInstance().getUnsynced(context);

                JSONObject body = new JSONObject();
                JSONArray jsonItems = toJsonArray(items);
                // An empty result returns here without sending anything; it ends the run, so the
                // in-progress flag is cleared and the sync time recorded.
                if (items == null || items.size() == 0) {
                    SettingsStore.getInstance(context).setRatatouilleSyncInProgress(false);
                    SettingsStore.getInstance(context).setLastRatatouilleSyncTime(System.currentTimeMillis());
                    return;
                }
                body.put("items", jsonItems);

                ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Method.POST, url, body, retryCount, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        boolean hasMoreUnsyncedData = false;

                        if (items != null && !items.isEmpty()) {
                            // A reply for exactly 200 rows is taken to mean more may remain. If
                            // the table hands out 200 at a time, 450 rows go out as 200, 200 and
                            // 50, and only the 50-row reply ends the chain.
                            if (items.size() == 200) {
                                hasMoreUnsyncedData = true;
                                chunkNumber++;
                            }

                            // Rows are removed only after the server accepts them, so a failed
                            // post resends the same rows next time.
                            deleteSyncedRange(items);
                        }

                        //Prune the DB
                        long pruneLimitStamp = (System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000) / 1000L;
                        // The cutoff is now minus 172,800,000 ms (two days), divided down to
                        // seconds. The product is int arithmetic and stays below Integer.MAX_VALUE
                        // only up to about 24 days.
                        RatatouilleLogTable.getInstance().deleteInRange(context, 0, pruneLimitStamp);

                        String msgLine2 = String.format("SUCCESS, hasMoreUnsyncedData: %s", hasMoreUnsyncedData);
                        logger.log(Logger.Level.INFO,
                                Logger.Category.COMMAND,
                                Logger.Type.CALLBACK,
                                "SyncRatatouilleLoggingCommand", "executeOnline()", msgLine2);
                        if (hasMoreUnsyncedData) {
                            DataCollectionUtils.startChunkedSync(context, chunkNumber);
                        } else {
                            // The in-progress flag is cleared and the sync time recorded only on
                            // the final chunk. While chunks continue, the flag stays set.
                            SettingsStore.getInstance(context).setRatatouilleSyncInProgress(false);
                            SettingsStore.getInstance(context).setLastRatatouilleSyncTime(System.currentTimeMillis());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure clears the flag but deletes nothing, so the unsent rows stay
                        // queued.
                        SettingsStore.getInstance(context).setRatatouilleSyncInProgress(false);
                        handleRequestFailure(url, 1);
                        logger.log(Logger.Level.ERROR,
                                Logger.Category.COMMAND,
                                Logger.Type.CALLBACK,
                                "SyncRatatouilleLoggingCommand", "executeOnline()", "FAILED: " + error);
                    }
                });
                // The flag is set just before enqueueing; each callback path clears it or passes
                // it on to the next chunk.
                SettingsStore.getInstance(context).setRatatouilleSyncInProgress(true);
                request.setSyncSource(syncSource.name());
                request.setShouldCache(false);
                request.setSyncRequest(true);
                request.setChunkNumber(chunkNumber);
                request.setDataFormatVersion("1");
                storage.getRequestQueue().add(request);
            } catch (Exception e) {
                logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, "SyncRatatouilleLoggingCommand", "executeOnline()", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows with no persistence, or whose JSON is null, are skipped. A put failure drops only that
     * one item.
     */
    private JSONArray toJsonArray(ArrayList<RatatouilleLogTable.LogEntry> items) {
        JSONArray array = new JSONArray();
        for (RatatouilleLogTable.LogEntry item : items) {
            RatatouillePersistence d = item.persistence;
            if (d != null) {
                JSONObject itemObject = d.toJson();
                try {
                    if (itemObject != null) {
                        itemObject.put("syncSource", syncSource);
                        array.put(itemObject);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * The list must be non-empty, because get(0) throws otherwise. Deletion uses the oldest to
     * newest timestamp, so rows skipped by toJsonArray that fall inside that range are removed as
     * well.
     */
    protected void deleteSyncedRange(ArrayList<RatatouilleLogTable.LogEntry> itemsToSend) {
        // find the oldest and the newest timestamp of the sent items
        long start = itemsToSend.get(0).timestamp;
        long end = itemsToSend.get(0).timestamp;
        for (RatatouilleLogTable.LogEntry item : itemsToSend) {
            if (item.timestamp > end) end = item.timestamp;
            if (item.timestamp < start) start = item.timestamp;
        }

        RatatouilleLogTable.getInstance().deleteInRange(getContext(), start, end);
    }

    @Override
    public void executeOffline() {
    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    /**
     * The command is persisted but not retried; writeExtras carries only forceSync across.
     */
    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected void fillJson(JSONObject writeTo) throws JSONException {
        // The JSON constructor reads this back under the same key.
        writeTo.put("forceSync", forceSync);
    }
}
