/*
 * Base for the commands in this package. Each is built from an Intent or from JSON it wrote
 * earlier, reports whether it runs online or offline and whether it needs authentication, and
 * serializes itself with toJson, which adds subclass fields through fillJson. Both constructors
 * set the application context, the shared UserSession, ImageRequestManager and Logger, and rename
 * the current thread after the concrete class. Failures go through handleRequestFailure or
 * addPendingWithReason into the pending-command table, from which commands are later restored and
 * replayed.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.consts.Consts.SyncSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for sdk commands that can be executed online or offline and persisted as json.
 */
public abstract class ServiceCommand {

    /**
     * Read from EXTRA_COMMAND or the "command" key, and written back by toJson.
     */
    public int commandType;
    /**
     * Clock time at construction, replaced on restore by the saved value; PostEventCommand finds
     * stored rows by this number.
     */
    public long creationTime;
    protected int retryCount;
    protected boolean forceSync;
    protected ImageRequestManager storage;
    protected UserSession session;
    protected Context context;
    protected SyncSource syncSource = SyncSource.ServiceCommandSync;
    protected int chunkNumber = 1;
    protected Logger logger;

    /**
     * Set from the clock at construction and never persisted, so equals treats a restored command
     * as distinct from the one that saved it.
     */
    private long identity;

    public ServiceCommand(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        // An Intent without extras, such as the empty one from the JSON constructor, leaves
        // commandType 0 and forceSync false.
        if (intent.getExtras() != null) {
            commandType = intent.getExtras().getInt("com.lorvivel.android.EXTRA_COMMAND");
            forceSync = intent.getBooleanExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
        }
        chunkNumber = intent.getIntExtra("chunk_number", 1);
        identity = System.currentTimeMillis();

        session = UserSession.getInstance(this.context);
        storage = ImageRequestManager.getInstance(this.context);

        logger = Logger.getInstance(this.context.getApplicationContext());

        creationTime = System.currentTimeMillis();
        retryCount = 0;
        Thread.currentThread().setName(getClass().getSimpleName());
    }

    public ServiceCommand(Context context, JSONObject restoredCommandJson) {
        // Chains to the Intent constructor with an empty Intent for the shared setup, then
        // overwrites the persisted fields.
        this(context, new Intent());

        try {
            // getInt throws when "command" is missing, and the catch then skips the reads that
            // follow, leaving creationTime at construction time and retryCount and forceSync at
            // their defaults.
            commandType = restoredCommandJson.getInt("command");

            creationTime = restoredCommandJson.optLong("creationTime");
            retryCount = restoredCommandJson.optInt("retry");
            // toJson does not write forceSync, so a restored command reads it as false.
            forceSync = restoredCommandJson.optBoolean("forceSync");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Thread.currentThread().setName(getClass().getSimpleName());
    }

    public abstract boolean runsOnline();

    public abstract boolean runsOffline();

    public abstract void executeOnline2();

    public abstract void executeOffline();

    public abstract boolean requiresAuthentication();

    protected abstract void fillJson(JSONObject json) throws JSONException;

    /**
     * The base keys go in before fillJson, so subclasses add only their own; a JSONException is
     * logged, and the partly filled object is returned.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("command", commandType);
            json.put("creationTime", creationTime);
            json.put("retry", retryCount);
            fillJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public final Context getContext() {
        return context;
    }

    /**
     * Equality depends only on identity, the millisecond at which the object was constructed.
     */
    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        if (object == null) {
            return false;
        }

        if (object instanceof ServiceCommand) {
            ServiceCommand command = (ServiceCommand) object;
            if (command.identity == this.identity) {
                isEqual = true;
            }
        }

        return isEqual;
    }

    /**
     * status_code takes precedence over status, so {"status_code":404,"status":"success"} gives
     * false. Only 200 or 201, or a status of "success" in any case, count as success. A
     * non-numeric code, or neither key, gives false.
     */
    public static boolean isSuccessResponse(JSONObject jsonObject) {
        if (jsonObject.has("status_code")) {
            int status;
            try {
                status = jsonObject.getInt("status_code");
                if (status == 200 || status == 201) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (jsonObject.has("status")) {
            try {
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public final void addPendingWithReason(String reason) {
        PendingCommandTable.getInstance();
        PendingCommandTable.enqueue(this);
        logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND, "ServiceCommand", "addToPendingCommands()",
                "Reason = " + reason);
    }

    /**
     * retryCount is raised before enqueue, so the stored copy carries the new count.
     */
    protected final void handleRequestFailure(String url, int method) {
        retryCount++;
        StringBuffer buffer = new StringBuffer();

        buffer.append("URL = ").append(url).append(" METHOD = ").append(method).append("Request failed");

        logger.log(Logger.Level.DEBUG, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND, "ServiceCommand", "addToPendingCommands()", buffer.toString());
        PendingCommandTable.getInstance();
        PendingCommandTable.enqueue(this);
    }

    /**
     * True an hour (3600000 ms) or more after the last send, and only while a network is connected.
     */
    public boolean isDueForRetry(long lastCommandSendTime) {
        return System.currentTimeMillis() - lastCommandSendTime >= 3600000L
                && NetworkUtils.isNetworkAvailable2(context);
    }

    /**
     * A null batch is ignored; otherwise its items go to sendDataArray.
     */
    public void sendData(com.lorvivel.android.object.SyncBatch data, String url) {
        if (data != null) {
            sendDataArray(data.items, url);
        }
    }

    public void sendDataArray(org.json.JSONArray dataArray, String url) {
        if (dataArray != null && dataArray.length() != 0) {
            return;
        }
    }
}
