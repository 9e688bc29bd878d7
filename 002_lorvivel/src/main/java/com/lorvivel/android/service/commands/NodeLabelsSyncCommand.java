/*
 * Remote command that applies label changes to one node on the server: ids to remove go out as a
 * DELETE with ids[] query parameters, ids to add go out as a POST with an "ids" array, both to the
 * node's labels URL. The two requests are independent, and each success asks NodesCommand for a
 * refresh when shouldRefreshNodes is set, so a run with both sets can request two refreshes. State
 * comes from intent extras or from JSON written by fillJson, which uses the keys the JSON
 * constructor reads back. Failures are only logged.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PreferencesManager;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeLabelsSyncCommand extends Command {

    private String nodeId;
    /**
     * Defaults to true in both constructors when the value is absent.
     */
    private boolean shouldRefreshNodes = true;
    /**
     * Both sets must be non-null before fillJson or execute2 run; the JSON constructor always
     * creates them, while the intent constructor takes whatever the extras hold, so callers must
     * supply both.
     */
    private HashSet<String> labelsToAdd;
    private HashSet<String> labelsToRemove;

    public static final String className = NodeLabelsSyncCommand.class.getSimpleName();

    /**
     * Intent extra keys are prefixed with the class name, e.g.
     * "NodeLabelsSyncCommand.param.LorvivelId".
     */
    public final static String nodeIdParam = className + ".param.LorvivelId";
    public final static String labelsRemoveParam = className + ".param.lablesRemoveInServer";
    public final static String labelsAddParam = className + ".param.lablesToAddInServer";

    public NodeLabelsSyncCommand(Service service, Intent intent) {
        super(service, intent);
        // getSerializableExtra results are cast unchecked to HashSet<String>; an extra holding
        // another Set type throws ClassCastException here.
        labelsToRemove = (HashSet<String>) intent.getSerializableExtra(labelsRemoveParam);
        labelsToAdd = (HashSet<String>) intent.getSerializableExtra(labelsAddParam);
        nodeId = intent.getStringExtra(nodeIdParam);
        // The refresh flag uses a fixed extra key, not one of the class-prefixed keys above.
        shouldRefreshNodes = intent.getBooleanExtra("com.lorvivel.android.SHOULD_REFESH_NODES_WHEN_FINISH", true);
    }

    @Override
    protected void fillJson(JSONObject json) throws JSONException {
        // The add list is written under "newLablesToAddInServer" and the remove list under
        // "lablesToRemoveInServer", the exact keys the JSON constructor reads.
        json.put("shouldRefreshNodesWhenFinish", shouldRefreshNodes);
        JSONArray lablesToAddInServer = new JSONArray();
        for (String label : labelsToAdd) {
            lablesToAddInServer.put(label);
        }
        JSONArray lablesToRemoveInServer = new JSONArray();
        for (String label : labelsToRemove) {
            lablesToRemoveInServer.put(label);
        }
        json.put("lablesToRemoveInServer", lablesToRemoveInServer);
        json.put("newLablesToAddInServer", lablesToAddInServer);
        json.put("nodeId", nodeId);
    }

    @Override
    public boolean isQueueable() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public void cancel() {}

    public NodeLabelsSyncCommand(Service service, JSONObject json) {
        super(service, json);
        try {
            shouldRefreshNodes = json.optBoolean("shouldRefreshNodesWhenFinish", true);
            nodeId = json.optString("nodeId");
            JSONArray lablesToAddInServer = json.optJSONArray("newLablesToAddInServer");
            JSONArray lablesToRemoveInServer = json.optJSONArray("lablesToRemoveInServer");
            labelsToAdd = new HashSet<String>();
            labelsToRemove = new HashSet<String>();
            // A missing array leaves its set empty, so execute2 then sends no request for that
            // side.
            if (lablesToAddInServer != null) {
                for (int i = 0; i < lablesToAddInServer.length(); i++) {
                    labelsToAdd.add(lablesToAddInServer.getString(i));
                }
            }
            if (lablesToRemoveInServer != null) {
                for (int i = 0; i < lablesToRemoveInServer.length(); i++) {
                    labelsToRemove.add(lablesToRemoveInServer.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute2() {
        // Shared base for both requests, ending in "?" so query parameters can follow; nodeId "n1"
        // gives BASE_URL + "api/nodes/n1/labels?".
        StringBuilder url = new StringBuilder(ApiConfig.BASE_URL)
                .append("api/nodes/").append(nodeId).append("/labels?");

        /**
         * Remove existing labels / delete
         */
        if (!labelsToRemove.isEmpty()) {
            try {
                // The DELETE still carries an empty JSON object as body; the ids travel only in
                // the query string.
                JSONObject postPayload = new JSONObject();
                // A copy is extended so that url keeps no ids for the POST below.
                StringBuilder urlDelete = new StringBuilder(url.toString());

                // skipFirst becomes true after the first id and then makes every later id start
                // with "&"; ids {"a","b"} give "labels?ids[]=a&ids[]=b", in HashSet iteration
                // order.
                boolean skipFirst = false;
                for(String labelUUID : labelsToRemove)
                {
                    if (skipFirst)
                        urlDelete.append("&");

                    urlDelete.append("ids[]=").append(labelUUID);
                    skipFirst = true;
                }

                LorvivelJsonRequest postRequest = new LorvivelJsonRequest(PreferencesManager.getInstance(service), Request.Method.DELETE, urlDelete.toString(),
                        postPayload,
                        new Response.Listener<JSONObject>() {
                            public void onLabelsUpdated(JSONObject object) {
                                // Logged under the base URL, not the URL with the ids appended.
                                FileLogger.getInstance(service).logRequest(url.toString(), Request.Method.DELETE, true);
                                if (shouldRefreshNodes)
                                    NodesCommand.requestNodesUpdate(service);
                            }

                            @Override
                            public void onResponse(JSONObject object) {
                                onLabelsUpdated(object);
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                FileLogger.getInstance(service).logRequest(url.toString(), Request.Method.DELETE, false);
                                // The failure is only logged; the command is not queued again, in
                                // line with isQueueable returning false.
                                Log.e(this.getClass().getSimpleName(), "Failed to update labels");
                            }

                        });

                requestQueue.getRequestQueue().add(postRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Adding labels - POST
         */
        if (!labelsToAdd.isEmpty())
        {
            try {
                // For adding, the ids travel in the body, e.g. {"ids":["a","b"]}, sent to the base
                // URL with its trailing "?".
                JSONObject postPayload = new JSONObject();
                JSONArray labelsIds = new JSONArray();
                for (String labelId : labelsToAdd) {
                    labelsIds.put(labelId);
                }
                postPayload.put("ids", labelsIds);

                LorvivelJsonRequest postRequest = new LorvivelJsonRequest(PreferencesManager.getInstance(service),
                        Request.Method.POST, url.toString(),
                        postPayload,
                        new Response.Listener<JSONObject>() {
                            public void onLabelsAdded(JSONObject object) {
                                if (shouldRefreshNodes)
                                    NodesCommand.requestNodesUpdate(service);
                            }

                            @Override
                            public void onResponse(JSONObject object) {
                                onLabelsAdded(object);
                            }
                        },

                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Add failures go to Logcat only, with no FileLogger entry.
                                Log.e(this.getClass().getSimpleName(), "Failed to add label");
                            }
                        });

                requestQueue.getRequestQueue().add(postRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
