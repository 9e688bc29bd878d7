package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds and removes labels on one node. Removals go as a DELETE with ids in the query string,
 * additions as a POST with a JSON body. The two requests are independent and may finish in either
 * order.
 */
public class UpdateLabelsCommand extends ServiceCommand {

    public static final String TAG = UpdateLabelsCommand.class.getSimpleName();
    private boolean shouldRefreshNodesWhenFinish = true;

    /**
     * Intent extra keys. The JSON keys used by writeExtras keep the spelling "lables", and the
     * JSON constructor must match them.
     */
    public static final String PARAM_LORVIVEL_ID = TAG + ".param.LorvivelId";

    public static final String PARAM_LABELS_REMOVE = TAG + ".param.lablesRemoveInServer";
    public static final String PARAM_LABELS_ADD = TAG + ".param.lablesToAddInServer";
    private HashSet<String> labelsToRemove;
    private HashSet<String> labelsToAdd;
    private String nodeId;

    public UpdateLabelsCommand(Context context,
                               Intent intent) {
        super(context, intent);
        // Both label extras must be present, because executeOnline2 and writeExtras use the sets
        // without null checks.
        labelsToRemove = (HashSet<String>) intent.getSerializableExtra(PARAM_LABELS_REMOVE);
        labelsToAdd = (HashSet<String>) intent.getSerializableExtra(PARAM_LABELS_ADD);
        nodeId = intent.getStringExtra(PARAM_LORVIVEL_ID);
        shouldRefreshNodesWhenFinish = intent.getBooleanExtra("com.lorvivel.android.SHOULD_REFESH_NODES_WHEN_FINISH", true);
    }

    /**
     * Both sets are always created, empty when an array is missing. A missing nodeId becomes ""
     * through optString.
     */
    public UpdateLabelsCommand(Context context, JSONObject readFrom) {
        super(context, readFrom);

        try {
            shouldRefreshNodesWhenFinish = readFrom.optBoolean("shouldRefreshNodesWhenFinish", true);
            nodeId = readFrom.optString("nodeId");
            JSONArray array = readFrom.optJSONArray("newLablesToAddInServer");
            JSONArray arrayToRemove = readFrom.optJSONArray("lablesToRemoveInServer");
            labelsToAdd = new HashSet<String>();
            labelsToRemove = new HashSet<String>();
            // A bad element stops reading at that point, and the labels read before it are kept.
            for (int i = 0; array != null && i < array.length(); i++) {
                labelsToAdd.add(array.getString(i));
            }
            for (int i = 0; arrayToRemove != null && i < arrayToRemove.length(); i++) {
                labelsToRemove.add(arrayToRemove.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void executeOnline2() {

        // The base ends in "?" so ids can follow. The POST below uses this same URL, trailing "?"
        // included.
        StringBuilder requestStringBuf = new StringBuilder(Endpoints.baseUrl).append("api/nodes/").append(nodeId).append("/labels?");

        if (!labelsToRemove.isEmpty()) {
            try {
                JSONObject body = new JSONObject();
                // A copy is used so the base URL stays unchanged for the POST.
                StringBuilder builder = new StringBuilder(requestStringBuf.toString());
                Iterator<String> i = labelsToRemove.iterator();
                int counter = 0;

                // For labels a and b, this gives ".../labels?ids[]=a&ids[]=b"; set order decides
                // the sequence.
                while (i.hasNext()) {
                    String label = i.next();
                    if (counter != 0) {
                        builder.append("&");
                    }
                    builder.append("ids[]=").append(label);
                    counter++;
                }
                // The DELETE body is empty, so the ids travel only in the query.
                ApiRequest2 deleteRequest = new ApiRequest2(SettingsStore.getInstance(context), Method.DELETE, builder.toString(), body,

                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Logger.log(
                                        context,
                                        Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "UpdateLabelsCommand", "executeOnline()", "SUCCESS");
                                // Each successful request can start a nodes sync, so a command
                                // with both adds and removes may start two.
                                if (shouldRefreshNodesWhenFinish) {
                                    SyncUserNodesCommand.startSync(context);
                                }

                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(
                                context,
                                Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "UpdateLabelsCommand", "executeOnline()", "FAILED: " + error);
                    }
                });
                storage.getRequestQueue().add(deleteRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!labelsToAdd.isEmpty()) {

            try {
                JSONObject body = new JSONObject();
                JSONArray ids = new JSONArray();

                Iterator<String> i = labelsToAdd.iterator();
                while (i.hasNext()) {
                    String label = i.next();
                    ids.put(label);
                }

                body.put("ids", ids);

                ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Method.POST, requestStringBuf.toString(), body, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (shouldRefreshNodesWhenFinish) {
                            SyncUserNodesCommand.startSync(context);
                        }
                    }

                }, new Response.ErrorListener() {

                    // Add failures are ignored without logging.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                // Only the POST carries a sync source.
                request.setSyncSource(syncSource.name());
                storage.getRequestQueue().add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public boolean runsOnline() {
        return true;
    }

    public boolean isRetryable() {
        return false;
    }

    @Override
    public void executeOffline() {
    }

    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean runsOffline() {
        return false;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected void fillJson(JSONObject writeTo) throws JSONException {
        // Keys mirror the JSON constructor; a change on one side loses data on a rebuild.
        writeTo.put("shouldRefreshNodesWhenFinish", shouldRefreshNodesWhenFinish);

        JSONArray array = new JSONArray();
        Iterator<String> i = labelsToAdd.iterator();
        while (i.hasNext()) {
            String label = i.next();
            array.put(label);
        }

        JSONArray arrayToRemove = new JSONArray();
        Iterator<String> iToRemove = labelsToRemove.iterator();
        while (iToRemove.hasNext()) {
            String label = iToRemove.next();
            arrayToRemove.put(label);
        }

        writeTo.put("lablesToRemoveInServer", arrayToRemove);
        writeTo.put("newLablesToAddInServer", array);
        writeTo.put("nodeId", nodeId);
    }
}
