/*
 * Uploads stored debug log records to the logging endpoint in batches, subject to service state
 * and timing. executeOnline2 checks that the service is enabled and asks isSyncAllowed whether the
 * time since the last successful upload permits a run, then starts syncDebugLogs2 on a new
 * background thread. syncDebugLogs2 claims a shared in-progress flag, reads recent logs and posts
 * them only when there are more than 200. Each success deletes the sent records, records the sync
 * time, raises chunkNumber and calls syncDebugLogs2 again, so batches keep going until 200 or
 * fewer records remain or a request fails.
 */
package com.lorvivel.command;

import static com.lorvivel.android.utils.Logger.Category.COMMAND;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Level.ERROR;
import static com.lorvivel.android.utils.Logger.Level.INFO;
import static com.lorvivel.android.utils.Logger.Type.CALLBACK;
import static com.lorvivel.android.utils.Logger.Type.SYNC;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.utils.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendLogServiceCommand extends SyncGuardCommand {

    public SendLogServiceCommand(Context context, Intent intent) {
        super(context, intent);
        // The sync source is taken from the intent through DeviceUtils. It is used only for
        // logging and for tagging the request.
        this.syncSource = DeviceUtils.getSyncSource(intent);
    }

    public SendLogServiceCommand(Context context, JSONObject command) {
        super(context, command);
        // A command rebuilt from stored JSON is always tagged RetryAfterNetworkConnection,
        // whatever started it originally.
        this.syncSource = Consts.SyncSource.RetryAfterNetworkConnection;
    }

    @Override
    public void executeOnline2() {
        // isSyncAllowed repeats this check. Here the method returns without the command being
        // stored as pending, and the sync source is logged.
        if (!SettingsStore.getInstance(context).isServiceEnabled()) {
            logger.log(DEBUG, COMMAND, SYNC, "SendLogServiceCommand", "executeOnline()", "Service is not enable for the user. SyncSource = " + syncSource.name());
            return;
        }

        // The last successful upload time is the one set in the success callback below. When
        // isSyncAllowed refuses, it may also add this command as pending.
        boolean shouldRunCommand = isSyncAllowed(SettingsStore.getInstance(context).getLastLogsSyncTime());
        logger.log(DEBUG, COMMAND, SYNC, "SendLogServiceCommand", "executeOnline()", "shouldRunCommand: " + shouldRunCommand + " SyncSource = " + syncSource.name());

        if (!shouldRunCommand) {
            return;
        }

            Runnable syncLogsCommand = new Runnable() {

                @Override
                public void run() {
                    syncDebugLogs2();
                }
            };
        // The upload starts on a new thread. The class lock in syncDebugLogs2 keeps two such
        // threads from both claiming the in-progress flag.
        BackgroundRunner.getInstance().runOnNewThread(context, getClass().getSimpleName(), syncLogsCommand);

    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public void executeOffline() {

    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {

    }

    private void syncDebugLogs2() {
        // Stops a second upload from starting while one is in flight. The flag is checked and set
        // together under a class lock, and cleared in both callbacks or when nothing is sent.
        synchronized (SendLogServiceCommand.class) {
            if (SettingsStore.getInstance(context).isSendingLogsOngoingProcess()) {
                logger.log(DEBUG, COMMAND, SYNC, "SendLogServiceCommand", "syncDebugLogs()", "isSendingLogsOngoingProcess " + "syncSource: " + syncSource.name());
                return;
            }
            SettingsStore.getInstance(context).setSendingLogsOngoingProcess(true);
        }

        logger.log(DEBUG, COMMAND, SYNC, "SendLogServiceCommand", "syncDebugLogs()", "syncSource: " + syncSource.name());
        final String url = Endpoints.loggingUrl + "api/logging/debug_logs";
        // The same array is later passed to deleteRange, so deletion is based on the records that
        // were sent.
        final JSONArray logs = com.lorvivel.android.database.LogTableHandler.getInstance().getRecentAsJson(context);
        // With 200 or fewer records, nothing is posted and the flag is released. For example, 150
        // records stay in the table until a later run finds more than 200.
        if (logs.length() > 200) {
            JSONObject requestObj = new JSONObject();
            try {
                // A JSONException here is only printed, and the request then goes out without the
                // data key.
                requestObj.put("data", logs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ApiRequest2 logsSenderRequest = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.POST, url, requestObj, retryCount,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // The flag is cleared before the recursive call below, which claims it
                            // again under the class lock.
                            SettingsStore.getInstance(context).setSendingLogsOngoingProcess(false);
                            // isSyncAllowed measures from this time on the next run.
                            SettingsStore.getInstance(context).setLastLogsSyncTime(System.currentTimeMillis());
                            logger.log(INFO, COMMAND, CALLBACK, "SendLogServiceCommand", "syncDebugLogs()", "SUCCESS");
                            com.lorvivel.android.database.LogTableHandler.getInstance().deleteRange(context, logs);

                            // if it was a request due to big amount of logs, send it again:
                            chunkNumber++;
                            // Each follow-up batch is tagged with the raised chunkNumber, so
                            // successive requests go out as chunk 1, 2, 3 and so on. The loop
                            // stops when a read returns 200 or fewer records.
                            syncDebugLogs2();
                        }
                    },
                    new Response.ErrorListener() {

                        public void onErrorResponse(VolleyError error) {
                            // Clearing the flag lets a later run try again. handleRequestFailure
                            // raises retryCount and stores the command as pending.
                            SettingsStore.getInstance(context).setSendingLogsOngoingProcess(false);
                            handleRequestFailure(url, Request.Method.POST);
                            logger.log(ERROR, COMMAND, SYNC, "SendLogServiceCommand", "syncDebugLogs()", "Failed: " + error);
                        }
                    });
            SettingsStore.getInstance(context).setSendingLogsOngoingProcess(true);
            logsSenderRequest.setSyncSource(syncSource.name());
            logsSenderRequest.setSyncRequest(true);
            // The chunk number starts at the value from the intent's chunk_number extra, default
            // 1.
            logsSenderRequest.setChunkNumber(chunkNumber);
            logsSenderRequest.setDataFormatVersion("1");
            NetworkManager.getInstance(context).getRequestQueue().add(logsSenderRequest);
        } else {
            // This releases the claim made under the lock. Without it, every later run would stop
            // at the in-progress check.
            SettingsStore.getInstance(context).setSendingLogsOngoingProcess(false);
        }

    }
}
