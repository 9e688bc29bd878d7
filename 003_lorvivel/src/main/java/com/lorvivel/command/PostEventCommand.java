/*
 * Sends one named event to the server's events endpoint. The event carries two timestamps,
 * optional metadata JSON, a simulation flag and a nested type/version object. The intent
 * constructor reads what startPostEventService puts in, the JSON constructor reads what
 * writeExtras writes, and executeOnline2 builds the POST body from the fields. On success, the
 * event's row in EventsTable gets the returned status code and the first stored pending command is
 * replayed. On failure, handleRequestFailure adds this command to the pending commands table, so a
 * later success elsewhere can replay it.
 */
package com.lorvivel.command;

import static com.lorvivel.android.utils.Logger.Category.COMMAND;
import static com.lorvivel.android.utils.Logger.Level.ERROR;
import static com.lorvivel.android.utils.Logger.Level.INFO;
import static com.lorvivel.android.utils.Logger.Type.CALLBACK;
import static com.lorvivel.android.utils.Logger.Type.PENDING_COMMAND;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.AppStateHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventCommand extends ServiceCommand {

    private String name;
    /**
     * -1 when the intent extra is missing, and 0 when the key is missing from stored JSON.
     */
    private long detectionTimestamp;
    /**
     * Sent as the event timestamp and used as the lookup key in EventsTable.updateStatus. For a
     * userWokeUp event it is also multiplied by 1000 before being saved as the wake-up timestamp,
     * so 1234 is saved as 1234000.
     */
    private long timestamp;
    /**
     * Null when the extra is absent or cannot be parsed. Android's JSONObject.put with a null
     * value removes the key, so the body then has no metadata entry.
     */
    private JSONObject extraJson;
    private boolean simulation;
    /**
     * Type and version are always sent together as a nested object. Either may be null when the
     * command is built from an intent.
     */
    private String ratatouilleType;
    private String ratatouilleVersion;


    public PostEventCommand(Context context, Intent intent) {
        super(context, intent);
        name = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
        // -1 marks a missing extra. The JSON constructor uses 0 for the same case.
        detectionTimestamp = intent.getLongExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", -1);
        timestamp = intent.getLongExtra("com.neuea.android.EVENT_TIMESTAMP", -1);
        simulation = intent.getBooleanExtra("EXTRA_SIMULATION_EVENT", false);
        ratatouilleType = intent.getStringExtra("EXTRA_RATATOUILLE_TYPE");
        ratatouilleVersion = intent.getStringExtra("EXTRA_RATATOUILLE_VERSION");
        String extra = intent.getStringExtra("com.lorvivel.android.EXTRA_JSON_OBJECT");
        // A malformed string is only printed, and the event is still sent without metadata.
        if (extra != null) {
            try {
                extraJson = new JSONObject(extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public PostEventCommand(Context context, JSONObject command) {
        super(context, command);
        // optLong returns 0 for a missing key, unlike the -1 default in the intent constructor.
        timestamp = command.optLong("timestamp");
        detectionTimestamp = command.optLong("eventDetectionTimestamp");
        name = command.optString("name");
        extraJson = command.optJSONObject("extraJson");
        simulation = command.optBoolean("eventSimulation", false);
        JSONObject ratatouille = command.optJSONObject("ratatouille");
        // When the nested object is absent, type and version stay null. When it is present,
        // optString gives an empty string for a missing entry.
        if(ratatouille != null){
        ratatouilleType = ratatouille.optString("type");
        ratatouilleVersion = ratatouille.optString("version");
        }
    }

    @Override
    public void executeOnline2() {

        // With no logged-in user, the method returns without sending or storing anything, so the
        // event is dropped.
        if (!AppStateHelper.isLoggedIn(appContext)) {
            return;
        }

        String url = ServerUrls.apiUrl + "api/events";
        JSONObject json = new JSONObject();
        // Any exception while building the body is only printed, and the request is sent with
        // whichever keys were already set.
        try {
            json.put("metadata", extraJson);
            json.put("timestamp", timestamp);
            json.put("detectionTimestamp", detectionTimestamp);
            json.put("name", name);
            json.put("test", simulation);
            JSONObject ratatouille = new JSONObject();
            ratatouille.put("type", ratatouilleType);
            ratatouille.put("version", ratatouilleVersion);
            json.put("ratatouille", ratatouille);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // retryCount comes from the base class, which raises it by one on each failure in
        // handleRequestFailure.
        ApiRequest2 runPostEventRequest = new ApiRequest2(settings, Request.Method.POST, url, json, retryCount,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        logger.log(INFO, COMMAND, CALLBACK, "PostEventCommand", "executeOnline()", "Success");
                        // Stays 0 when the response has no status_code, and updateStatus then
                        // receives 0.
                        int statusCode = 0;
                        try {
                            statusCode = response.getInt("status_code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // set the wakeup_timestamp for the user
                        if ("userWokeUp".equals(name)) {
                            SettingsStore.getInstance(appContext).setWakeUpTimestamp(timestamp * 1000l);
                        }
                        try {
                            // The row is located by the timestamp read back from the body, which
                            // holds the same value as the timestamp field.
                            com.lorvivel.android.database.EventsTable.getInstance().updateStatus(getAppContext(), json.getLong("timestamp"), statusCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only the first stored command is replayed, and only after a successful
                        // post.
                        sendNextPendingCommand2();
                    }
                }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                logger.log(ERROR, COMMAND, CALLBACK, "PostEventCommand", "executeOnline()", "Failed: " + error);
                // Stores this command in the pending commands table with a raised retryCount.
                handleRequestFailure(url, Request.Method.POST);
            }
        });
        runPostEventRequest.setSyncSource(syncSource.name());
        volleyManager.getRequestQueue().add(runPostEventRequest);
    }

    /**
     * The value 26 under EXTRA_COMMAND becomes the command id in the base constructor. The other
     * keys must match those the intent constructor reads.
     */
    public static void startPostEventService(Context context, long timestamp, long detectionTimestamp,
                                             String name, JSONObject extraJson, boolean simulation, String ratatouilleType, String ratatouilleVersion) {
        Intent serviceIntent = new Intent(context, LorvivelService.class);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 26);
        serviceIntent.putExtra("EVENT_DETECTION_SYSTEM_TIMESTAMP", detectionTimestamp);
        serviceIntent.putExtra("com.neuea.android.EVENT_TIMESTAMP", timestamp);
        serviceIntent.putExtra("com.lorvivel.android.EXTRA_NAME", name);
        serviceIntent.putExtra("EXTRA_SIMULATION_EVENT", simulation);
        serviceIntent.putExtra("EXTRA_RATATOUILLE_TYPE", ratatouilleType);
        serviceIntent.putExtra("EXTRA_RATATOUILLE_VERSION", ratatouilleVersion);

        // Metadata travels as a string and is parsed again in the intent constructor. When
        // extraJson is null, the extra is left out and the field stays null.
        if (extraJson != null) {
            serviceIntent.putExtra("com.lorvivel.android.EXTRA_JSON_OBJECT", extraJson.toString());
        }
        context.startService(serviceIntent);
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public void onExecuted() {

    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    /**
     * The keys here must match those the JSON constructor reads, for example
     * eventDetectionTimestamp and the nested ratatouille object. Renaming one side loses that
     * value on restored commands.
     */
    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("eventDetectionTimestamp", detectionTimestamp);
        jsonObject.put("name", name);
        jsonObject.put("extraJson", extraJson);
        jsonObject.put("eventSimulation", simulation);
        JSONObject ratatouille = new JSONObject();
        ratatouille.put("type", ratatouilleType);
        ratatouille.put("version", ratatouilleVersion);
        jsonObject.put("ratatouille", ratatouille);
    }

    private void sendNextPendingCommand2() {
        // Rows come back already built as ServiceCommand objects, and the first entry in the list
        // is the one replayed.
        ArrayList<ServiceCommand> commands = com.lorvivel.android.database.PendingCommandsTable.getInstance().getAll(appContext);
        if (commands != null && !commands.isEmpty()) {
            StringBuffer log = new StringBuffer();
            log.append("Retry sending next pending command : ").append(commands.get(0).getCommand()).append(" : ").append(commands.get(0).getCreationTime());
            logger.log(INFO, COMMAND, PENDING_COMMAND, "PostEventCommand", "sendNextPendingCommand()", log.toString());
            // The command is removed before it runs. If its own request then fails, its
            // handleRequestFailure adds it to the table again.
            com.lorvivel.android.database.PendingCommandsTable.getInstance().remove(appContext, commands.get(0));
            commands.get(0).executeOnline2();
        }
    }

}
