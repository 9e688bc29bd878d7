/*
 * Posts a named event with its timestamps, metadata, test flag and ratatouille type and version to
 * api/events, asynchronously through NetworkRequestWrapper.enqueue. Fields come from intent extras
 * or from the JSON that fillJson wrote. On success the listener takes the first pending command,
 * deletes its stored row and runs it, so each successful post drains one more queued command. On
 * error, handleRequestFailure raises the retry count and stores this event as pending. Nothing is
 * sent without an active session.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an event to the server.
 */
public final class PostEventCommand extends ServiceCommand {

    private String eventName;
    private long timestamp;
    private long detectionTimestamp;
    private JSONObject extraJson;
    private boolean simulation;

    //Ratatouille data
    private String ratatouilleType;
    /**
     * Grouped under a nested "ratatouille" object, both in the request body and in persisted JSON.
     */
    private String ratatouilleVersion;

    public PostEventCommand(Context context, Intent intent) {
        super(context, intent);

        eventName = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
        // Missing timestamps default to -1 here, but to 0 when restored from JSON, because optLong
        // defaults to 0.
        detectionTimestamp = intent.getLongExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP",
                -1);
        timestamp = intent.getLongExtra("com.neuea.android.EVENT_TIMESTAMP", -1);
        simulation = intent.getBooleanExtra("EXTRA_SIMULATION_EVENT", false);
        ratatouilleType = intent.getStringExtra("EXTRA_RATATOUILLE_TYPE");
        ratatouilleVersion = intent.getStringExtra("EXTRA_RATATOUILLE_VERSION");

        // Malformed metadata is only logged and leaves extraJson null; the event can still be sent
        // without it.
        if (intent.getStringExtra("com.lorvivel.android.EXTRA_JSON_OBJECT") != null) {
            try {
                extraJson = new JSONObject(intent.getStringExtra("com.lorvivel.android.EXTRA_JSON_OBJECT"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public PostEventCommand(Context context, JSONObject restoredCommandJson) {
        super(context, restoredCommandJson);

        // Keys mirror fillJson; eventDetectionTimestamp and eventSimulation here become
        // detectionTimestamp and test in the request body.
        timestamp = restoredCommandJson.optLong("timestamp");
        detectionTimestamp = restoredCommandJson.optLong("eventDetectionTimestamp");
        eventName = restoredCommandJson.optString("name");
        extraJson = restoredCommandJson.optJSONObject("extraJson");
        simulation = restoredCommandJson.optBoolean("eventSimulation", false);

        // An absent ratatouille object leaves both type and version null.
        JSONObject ratatouille = restoredCommandJson.optJSONObject("ratatouille");
        if (ratatouille != null) {
            ratatouilleType = ratatouille.optString("type");
            ratatouilleVersion = ratatouille.optString("version");
        }
    }

    @Override
    public final void executeOnline2() {
        // Without a session the method returns at once; the event is neither sent nor queued as
        // pending.
        if (!EventBroadcasts.hasActiveSession(context)) {
            return;
        }

        final String url = LorvivelEndpoints.getAuthUrl(getContext()) + "api/events";

        // JSONObject.put with a null value removes the key, so a null extraJson, type or version
        // is left out of the body rather than written as null.
        final JSONObject body = new JSONObject();
        try {
            body.put("metadata", extraJson);
            body.put("timestamp", timestamp);
            body.put("detectionTimestamp", detectionTimestamp);
            body.put("name", eventName);
            body.put("test", simulation);

            JSONObject ratatouille = new JSONObject();
            ratatouille.put("type", ratatouilleType);
            ratatouille.put("version", ratatouilleVersion);

            body.put("ratatouille", ratatouille);
        } catch (Exception e) {
            e.printStackTrace();
        }

        VolleyRequestBuilder.Builder2 builder =
                new VolleyRequestBuilder.Builder2(url, Request.Method.POST);
        builder.withBody(body)
                .withSyncSource(syncSource);
        // Runs once the request succeeds; it chains further work only when the pending list is
        // non-empty.
        builder.withSuccessListener(new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                // After a successful post, retry the next pending command
                PendingCommandTable.getInstance();
                ArrayList<ServiceCommand> pendingCommands =
                        PendingCommandTable.getPendingCommands(context);

                if (!pendingCommands.isEmpty()) {
                    StringBuffer buffer = new StringBuffer();

                    buffer.append("Retry sending next pending command : ");
                    buffer.append(pendingCommands.get(0).commandType).append(" : ").append(pendingCommands.get(0).creationTime);

                    logger.log(Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.PENDING_COMMAND, "PostEventCommand", "sendNextPendingCommand()", buffer.toString());

                    PendingCommandTable.getInstance();
                    ServiceCommand nextCommand = pendingCommands.get(0);
                    try {
                        // The stored row is found by a LIKE on the JSON bundle containing the
                        // creation time: creationTime 123456 gives the pattern %123456%, and rows
                        // whose bundle contains that number are deleted.
                        String selection = "column_json_bundle LIKE ?";
                        String[] selectionArgs = {"%" + String.valueOf(nextCommand.creationTime) + "%"};
                        DatabaseHelper.getInstance(context).delete("table_network_pending_commands", selection, selectionArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The row is already deleted, so if this run fails the command's own failure
                    // handling must queue it again; if it is another PostEventCommand, its success
                    // repeats this step.
                    pendingCommands.get(0).executeOnline2();
                }
            }
        });
        builder.withErrorListener(new Response.ErrorListener() {

            @Override
            public final void onErrorResponse(VolleyError error) {
                logger.log(Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "PostEventCommand", "executeOnline()",
                        "Failed");
                // Counts the failure and stores this command in the pending table for a later
                // retry.
                handleRequestFailure(url, Request.Method.POST);
            }
        });

        NetworkRequestWrapper.enqueue(context.getApplicationContext(), builder.build());
    }

    @Override
    public final boolean runsOnline() {
        return true;
    }

    @Override
    public final boolean runsOffline() {
        return false;
    }

    @Override
    public final void executeOffline() {
        // do nothing
    }

    @Override
    public final boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected final void fillJson(JSONObject json) throws JSONException {
        // Writes the keys the JSON constructor reads, so a queued event restores with the same
        // name, timestamps, metadata and flags.
        json.put("timestamp", timestamp);
        json.put("eventDetectionTimestamp", detectionTimestamp);
        json.put("name", eventName);
        json.put("extraJson", extraJson);
        json.put("eventSimulation", simulation);
        JSONObject ratatouille = new JSONObject();
        ratatouille.put("type", ratatouilleType);
        ratatouille.put("version", ratatouilleVersion);

        json.put("ratatouille", ratatouille);
    }
}
