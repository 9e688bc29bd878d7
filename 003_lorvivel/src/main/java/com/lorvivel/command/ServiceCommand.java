/*
 * Base class for background commands. It holds the command id, start and creation times, retry
 * count, sync source and chunk number, plus shared handles to settings, the network queue and the
 * logger. The intent constructor fills these from an intent. The JSON constructor runs it on an
 * empty intent, then overwrites the id, creation time and retry count from stored JSON. toJson
 * writes those three fields and lets each subclass add its own through writeExtras, and
 * handleRequestFailure and addToPendingCommands2 add the command to the pending commands table.
 */
package com.lorvivel.command;

import static com.lorvivel.android.utils.Logger.Category.COMMAND;
import static com.lorvivel.android.utils.Logger.Level.DEBUG;
import static com.lorvivel.android.utils.Logger.Type.PENDING_COMMAND;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.SyncBatch;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceCommand {

    // the command
    private int command;
    /**
     * Set at construction and never restored from JSON. equals compares only this value, so two
     * commands are equal exactly when their start times match.
     */
    private long startTime;
    protected Context appContext;
    protected SettingsStore settings;
    protected NetworkManager volleyManager;
    protected Logger logger;
    /**
     * Unlike startTime, this is restored from JSON, so a replayed command keeps its original
     * creation time.
     */
    private long creationTime;
    /**
     * Number of failed attempts, raised in handleRequestFailure and saved under the retry key.
     */
    protected int retryCount;
    /**
     * Stays NotDefined unless a subclass assigns it.
     */
    protected Consts.SyncSource syncSource = Consts.SyncSource.NotDefined;
    protected int chunkNumber = 1;


    public ServiceCommand(Context appContext, Intent intent) {
        // Only the application context is kept, not the caller's.
        this.appContext = appContext.getApplicationContext();

        // Without extras the command id stays 0, which is what happens during the JSON
        // constructor's empty-intent call.
        if (intent.getExtras() != null) {
            this.command = intent.getExtras().getInt("com.lorvivel.android.EXTRA_COMMAND");
        }
        // get the chunk number from the intent
        this.chunkNumber = intent.getIntExtra("chunk_number", 1);
        this.startTime = System.currentTimeMillis();
        settings = SettingsStore.getInstance(this.appContext);
        volleyManager = NetworkManager.getInstance(this.appContext);
        logger = Logger.getInstance(appContext.getApplicationContext());
        creationTime = System.currentTimeMillis();
        retryCount = 0;

    }

    public ServiceCommand(Context context, JSONObject command) {

        // Delegating with an empty Intent sets up the handles and times first. As a result, a
        // restored command has chunkNumber 1 and a startTime equal to the moment it was restored.
        this(context, new Intent());
        try {
            // getInt throws when "command" is missing. The two reads below are then skipped, so
            // creationTime stays the current time and retryCount stays 0.
            this.command = command.getInt("command");
            this.creationTime = command.optLong("creationTime");
            retryCount = command.optInt("retry");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public abstract boolean requiresNetwork();

    public abstract boolean isRetryable();

    public abstract void executeOnline2();

    public abstract void onExecuted();

    public abstract boolean isPersistent();
    protected abstract void writeExtras(JSONObject jsonObject) throws JSONException;
    /**
     * Final, so every subclass serializes the shared fields the same way. A JSONException from
     * writeExtras is printed and the object is returned as filled so far.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("command", command);
            json.put("creationTime", creationTime);
            json.put("retry", retryCount);
            writeExtras(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getCommand() {
        return command;
    }

    public long getStartTime() {
        return startTime;
    }

    public Context getAppContext() {
        return appContext;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null ){
            return false;
        } else if (o instanceof ServiceCommand) {
            return (((ServiceCommand) o).getStartTime() == startTime);
        }

        return false;
    }

    /**
     * status_code takes precedence: 201 gives true and 404 gives false. The status string is
     * consulted only when status_code is absent, and a response with neither key counts as
     * failure.
     */
    public boolean isSuccessResponse(JSONObject response) {
        if (response.has("status_code")) {
            int statusCode;
            try {
                statusCode = response.getInt("status_code");
                return (statusCode == 200 || statusCode == 201) ;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else if (response.has("status")) {
            try {
                return response.getString("status").equalsIgnoreCase("success");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     *
     * @param lastCommandSendTime long
     * @return boolean if it is the time to retry after the last send command time
     */
    public boolean isDueForRetry(long lastCommandSendTime) {
        // Both conditions must hold: at least an hour (3600000 ms) since the last send, and a
        // network connection. For example, 59 minutes later it returns false even when connected.
        return System.currentTimeMillis() - lastCommandSendTime >= 3600000L
                && DeviceUtils.isNetworkConnected(appContext);
    }

    public void sendData(SyncBatch data, String url) {
        if (data != null) {
            sendDataArray(data.items, url);
        }
    }
    public void sendDataArray(JSONArray dataArray, String url) {
        if (dataArray != null && dataArray.length() != 0) {
            return;
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void addToPendingCommands2(String log) {
        com.lorvivel.android.database.PendingCommandsTable.getInstance().add(this);
        logger.log(DEBUG, COMMAND, PENDING_COMMAND, "ServiceCommand", "addToPendingCommands()", "Reason = " + log);
    }

    /**
     * retryCount is raised before the command is added, so the stored command already carries the
     * new count.
     */
    protected void handleRequestFailure(String url, int method) {
        // failed to send data to server, put it back to pending commands
        retryCount++;
        StringBuffer buffer = new StringBuffer();
        buffer.append("URL = ").append(url).append("METHOD = ").append(method).append("Request failed");
        logger.log(DEBUG, COMMAND, PENDING_COMMAND, "ServiceCommand", "addToPendingCommands()", buffer.toString());
        com.lorvivel.android.database.PendingCommandsTable.getInstance().add(this);
    }
}
