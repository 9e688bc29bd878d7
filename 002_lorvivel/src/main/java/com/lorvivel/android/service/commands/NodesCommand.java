package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.NodeTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command 3: downloads the user's nodes, {"nodes":[{"node":{...}}...]}, replaces the stored nodes
 * with them and broadcasts ACTION_NODES_UPDATE.
 */
public class NodesCommand extends Command {

    public NodesCommand(Service service, Intent intent) {
        super(service, intent);
    }

    public NodesCommand(Service service, JSONObject json) {
        super(service, json);
    }

    @Override
    public void execute2() {
        final String url = ApiConfig.BASE_URL + "api/nodes/";
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, true);
                        new ParseNodesTask(response).execute();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.getInstance(service).logRequest(url, Request.Method.GET, false);
                    }
                });
        request.setShouldCache(false);
        requestQueue.getRequestQueue().add(request);
    }

    private class ParseNodesTask extends AsyncTask<Void, Void, Void> {
        private final JSONObject json;

        ParseNodesTask(JSONObject json) {
            this.json = json;
        }

        /**
         * Every node is parsed before the table is touched, so a response without "nodes" or with
         * a bad entry leaves the stored nodes as they are.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            JSONArray nodesJson = json.optJSONArray("nodes");
            if (!isSuccess(json) || nodesJson == null) {
                return null;
            }
            NodeTable nodeTable = NodeTable.getInstance(service);
            try {
                ArrayList<Node2> nodes = new ArrayList<Node2>();
                for (int i = 0; i < nodesJson.length(); i++) {
                    Node2 node = new Node2();
                    node.updateFromJson(nodesJson.getJSONObject(i).getJSONObject("node"));
                    nodes.add(node);
                }
                nodeTable.beginTransaction2(service);
                try {
                    nodeTable.clearTable(service);
                    for (Node2 node : nodes) {
                        nodeTable.saveNode(node, service);
                    }
                    nodeTable.setTransactionSuccessful2(service);
                } finally {
                    nodeTable.endTransaction2(service);
                }
                nodeTable.loadNodes(service);
            } catch (Exception e) {
                Logger.getInstance(service).log(Logger.Level.ERROR, Logger.Category.COMMAND, "NodesCommand", "doInBackground()", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_NODES_UPDATE"));
        }
    }

    @Override
    public void cancel() {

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

    /**
     * The command has no parameters, so there is nothing to persist.
     */
    @Override
    protected void fillJson(JSONObject json) throws JSONException {

    }

    /**
     * Asks LorvivelService to run command 3, this command.
     */
    public static void requestNodesUpdate(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        context.startService(intent);
    }
}
