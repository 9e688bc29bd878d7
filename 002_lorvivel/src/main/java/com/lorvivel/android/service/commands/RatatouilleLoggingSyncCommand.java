/*
 * Uploads unsynced rows from RatatouilleLogTable in one gzip-enabled POST, then marks the sent
 * timestamp range as synced and deletes rows older than two days. A stored error timestamp
 * throttles runs: after a failed POST, later runs return early until isStale accepts that time,
 * unless forceSync is set. Without Wi-Fi the command is queued instead of sending. When exactly
 * 500 records were sent, another full sync is requested at once.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.core.ActivityStateStore;
import com.lorvivel.core.FeaturesPerMinute;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.core.RatatouilleLogTable;
import com.lorvivel.core.SyncScheduler;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatatouilleLoggingSyncCommand extends Command
{
    private boolean forceSync;
    /**
     * Holds 0 after a success and the failure time in milliseconds after an error.
     */
    private final String lastErrorTimestampKey = "LAST_RATATOUILLE_LOGGING_SYNC_ERROR_TIMESTAMP";

    public RatatouilleLoggingSyncCommand(Service service, Intent intent) {
        super(service, intent);
        // forceSync bypasses the error throttle in execute2; fillJson saves it so a queued copy
        // keeps it.
        forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        syncSource = NetworkUtils.getSyncSource(intent);
    }

    public RatatouilleLoggingSyncCommand(Service service, JSONObject json) {
        super(service, json);
        forceSync = json.optBoolean("forceSync", false);
        // A command rebuilt from the pending table tags its samples as a retry.
        syncSource = Consts.SyncSource.RetryFromNonSuccessfulSend;
    }

    @Override
    public void cancel() {
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        json.put("forceSync", forceSync);
    }

    @Override
    public boolean isQueueable() {
        return true;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void execute2() {
        long lastErrorTimestamp = settings.getPreferences().getLong(lastErrorTimestampKey, 0);
        // With a recorded error the run is skipped until isStale accepts that time, unless
        // forceSync is set.
        if (!forceSync && !isStale(lastErrorTimestamp)) {
            return;
        }
        final String url = MapUrls.BASE_URL + "api/logging/ratatouille";
        try {
            ArrayList<RatatouilleLogTable.LogRecord> records = RatatouilleLogTable.getInstance().getUnsynced(service);
            JSONObject postPayload = new JSONObject();

            // Records whose entry is null are left out, so the array can be shorter than records;
            // the log line below counts array items.
            JSONArray allSamplesJsonArray=buildRecordsJson(records);

            if (records == null || records.size() == 0) {
                return;
            }
            String errorLogMessage = "SyncRatatouilleLoggingCommand command: num of records: " + allSamplesJsonArray.length();
            analytics.log("Info", errorLogMessage);
            postPayload.put("items", allSamplesJsonArray);


            // Only Wi-Fi counts here; on other connections the command is queued and the built
            // payload is dropped, since a later run reads the table again.
            if (!NetworkUtils.isWifiConnected(service)) {

                PendingCommandTable.getInstance().enqueue(this);
                analytics.log("Info", "Not sending ratatouille logging, there's no wifi connection");
                return;
            }

            LorvivelJsonRequest postRequest = new LorvivelJsonRequest(settings, Request.Method.POST, url, postPayload,
                    new Response.Listener<JSONObject>() {

                        public void onSyncSuccess(JSONObject jsonObject) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, true);
                            boolean shouldTrigerYet = false;
                            if (records != null && !records.isEmpty())
                            {
                                 // Exactly 500 records is taken as a sign that more may be
                                 // waiting: 500 sent triggers another sync, 499 does not.
                                 shouldTrigerYet = records.size() == 500;
                                 // Records are marked synced only after the server accepted the
                                 // POST.
                                 markRecordsSynced(records);
                            }
                            // Resetting to 0 lifts the throttle for later runs.
                            settings.edit().putLong(lastErrorTimestampKey, 0).commit();
                            analytics.log("Info", "synced succsessfully with server Ratatouille logging data");

                            // Two days is 1000*60*60*24*2 = 172,800,000 ms, and the cutoff passed
                            // to deleteRange is in seconds: now = 1,000,000,000,000 ms gives
                            // 999,827,200.
                            long twoDaysMs = 1000L*60*60*24*2;
                            long twoDaysAgoSeconds = (System.currentTimeMillis() - twoDaysMs)/1000;
                            RatatouilleLogTable.getInstance().deleteRange(service, 0, twoDaysAgoSeconds);

                            if (shouldTrigerYet) {
                                SyncScheduler.requestSyncAll(service, Consts.SyncSource.SyncRatatouilleLoggingCommand);
                            }
                        }

                        @Override
                        public void onResponse(JSONObject object) {
                            onSyncSuccess(object);
                        }
                    },

                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.POST, false);
                            Log.w(RatatouilleLoggingSyncCommand.class.getSimpleName(),
                                    "error during connection to server in SyncRatatouilleLoggingCommand", error);
                            analytics.log("Error", "an error occurred when tried to sync RatatouilleLogging data with server!");
                            // Recording the failure time makes later non-forced runs return early
                            // until isStale accepts it.
                            settings.edit().putLong(lastErrorTimestampKey, System.currentTimeMillis()).commit();
                        }

                    });

            postRequest.setShouldCache(false);
            postRequest.setGzipEnabled(true);
            requestQueue.getRequestQueue().add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = "an exception occurred when tried to perform SyncRatatouilleLoggingCommand ["
                    + e.getClass().getName() + ": " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()) + "]";
            analytics.log("Error", errorMessage);
        }
    }

    /**
     * Turns each record's entry into JSON through ActivityStateStore and tags it with this
     * command's syncSource; records without an entry are skipped, and a failed tag put still keeps
     * the sample.
     */
    private JSONArray buildRecordsJson(ArrayList<RatatouilleLogTable.LogRecord> records)
    {
        JSONArray allSamplesJsonArray = new JSONArray();
        for (RatatouilleLogTable.LogRecord logRecord : records)
        {
            FeaturesPerMinute entry =  logRecord.entry;
            if (entry != null)
            {
                JSONObject singleSampleJson = ActivityStateStore.toJson(service, entry);
                try {
                    singleSampleJson.put("syncSource", syncSource);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (singleSampleJson!=null) {
                    allSamplesJsonArray.put(singleSampleJson);
                }
            }
        }
        return allSamplesJsonArray;
    }

    /**
     * Finds the smallest and largest entry timestamps among records that have an entry and marks
     * that range synced; timestamps 30, 10, 20 give min 10 and max 30. found lets the first entry
     * seed both bounds, so the starting 0 never wins, and with no entries nothing is marked.
     */
    protected void markRecordsSynced(ArrayList<RatatouilleLogTable.LogRecord> records) {

        long max = 0;
        long min = 0;
        boolean found = false;
        for (RatatouilleLogTable.LogRecord record : records) {
            if (record.entry == null) {
                continue;
            }
            if (!found || record.entry.getTimestamp() > max) {
                max = record.entry.getTimestamp();
            }
            if (!found || record.entry.getTimestamp() < min) {
                min = record.entry.getTimestamp();
            }
            found = true;
        }
        if (!found) {
            return;
        }

        RatatouilleLogTable.getInstance().markSynced(getService(), min, max);
    }
}
