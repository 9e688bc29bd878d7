/*
 * Creates a node on the server in the background, saves the parsed result to the local NodeTable,
 * then reports the outcome on the main thread. doInBackground hands off to runCreate, which stores
 * the arguments in a field. onNodeCreated reads that field later, so it relies on AsyncTask
 * running the background step first. Any failure in the request, parsing or saving becomes a null
 * node. A null node takes the error path, which shows a toast and calls onNodeError.
 */
package com.lorvivel.core;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lorvivel.android.object.Node2;
import com.lorvivel.standalonesdk.R;

import org.json.JSONObject;

public class NodeCreateTask extends AsyncTask<NodeActionArgs, Void, Node2> {
    private NodeActionArgs args;

    protected Node2 runCreate(NodeActionArgs ... fireArgs) {
        Thread.currentThread().setName(getClass().getSimpleName());

        // Only the first argument is used. It is kept so the post-execute step can reach the
        // activity and callback.
        args = fireArgs[0];

        Node2 newNode = null;
        try {
            // The node is saved only when the server response parsed into a node. Exceptions from
            // creating or saving both collapse to null.
            newNode = createNode(args.node);
            if (newNode != null) {
                NodeTable.getInstance(args.activity).saveNode(newNode, args.activity);
            }
        } catch(Exception e) {
            newNode = null;
            e.printStackTrace();
        }
        return newNode;
    }

    protected void onNodeCreated(Node2 node) {
        super.onPostExecute(node);

        // After cancellation neither the broadcast, the toast nor the callback fires.
        if (isCancelled()) {
            return;
        }

        Intent intent;
        if (node != null) {
            intent = new Intent(new Intent("com.lorvivel.android.ACTION_NODES_UPDATE"));
            // The broadcast carries the new node's lorvivelId so receivers can tell which node
            // changed.
            intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node.lorvivelId);
            args.activity.sendBroadcast(intent);
            if (args.callback != null) {
                args.callback.onNodeSelected(node, true);
            }
        } else {
            Toast.makeText(args.activity, args.activity.getString(R.string.lorvivel_sdk_error_when_creating_node),
                    Toast.LENGTH_LONG).show();
            if (args.callback != null) {
                // On this branch node is always null, so onNodeError receives null.
                args.callback.onNodeError(node);
            }
        }
    }

    @Override
    protected void onPostExecute(Node2 o) {
        onNodeCreated(o);
    }

    @Override
    protected Node2 doInBackground(NodeActionArgs... objects) {
        return runCreate(objects);
    }

    /**
     * Creates the node on the server and returns the node parsed from the response.
     */
    private Node2 createNode(Node2 node) {
        Node2 created = null;
        String url = MapUrls.BASE_URL + "api/nodes/";
        JSONObject request = new JSONObject();
        try {
            JSONObject nodeJson = node.toJson();
            String entityType = NetworkUtils.getEntityType(node);
            // The type derived from the node goes into its JSON as node_type, and the whole object
            // is wrapped under a node key in the POST body.
            nodeJson.put("node_type", entityType);
            request.put("node", nodeJson);

            LorvivelJsonRequest jsonRequest = new LorvivelJsonRequest(
                    PreferencesManager.getInstance(args.activity), Request.Method.POST, url, request, null, null);
            Response response = RequestManager.getInstance(args.activity).performCachedRequest(jsonRequest, false);

            JSONObject result = (JSONObject)response.result;

            NodeParser parser = new NodeParser();
            // The status code defaults to 0 when the response has no status_code field. A null
            // parser.node comes back as a failed creation.
            parser.parseResponse(((JSONObject)response.result).toString(), result.optInt("status_code", 0));
            created = parser.node;

            FileLogger.getInstance(args.activity).logRequest(url, Request.Method.POST, parser.toLogString());
        } catch (Exception e) {
            created = null;
            e.printStackTrace();
        }
        return created;
    }
}
