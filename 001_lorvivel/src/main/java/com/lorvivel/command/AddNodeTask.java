package com.lorvivel.command;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.standalonesdk.R;

import org.json.JSONObject;

/**
 * Posts a new node to the server in the background, stores the node the server returns and reports
 * the outcome to the listener.
 */
public final class AddNodeTask extends AsyncTask<DialogParams, Void, Node2> {
    private DialogParams params;
    
    /**
     * Returns null on any failure, and also when the server returned no node.
     */
    private Node2 createNode(final DialogParams... array) {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        final Node2 node = null;
        this.params = array[0];
        try {
            final Node2 node2 = this.createNodeBlocking2(this.params.node);
            Node2 returnNode = node2;
            if (node2 != null) {
                NodeTableHandler.getInstance(this.params.activity);
                // The node the server returned is stored, not the one that was sent.
                NodeTableHandler.saveNode(node2, this.params.activity);
                returnNode = node2;
            }
            return returnNode;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return node;
        }
    }

    private Node2 createNodeBlocking2(Node2 node2) {
        String url = LorvivelEndpoints.getAuthUrl(this.params.activity) + "api/nodes/";

        JSONObject body = new JSONObject();

        try {
            JSONObject jsonNode = node2.toJson();
            // The request body is {"node": {...}}, and the node JSON also carries a node_type
            // derived from the node.
            jsonNode.put("node_type", NetworkUtils.getEntityType(node2));

            body.put("node", jsonNode);

            VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(
                    url,
                    Request.Method.POST);
            builder.withBody(body);
            VolleyRequestBuilder build = builder.build();


            ApiRequest2 request = build.build(this.params.activity);

            ImageRequestManager requestManager = ImageRequestManager.getInstance(params.activity);

            // A synchronous network call, so it must stay off the main thread.
            Response response = requestManager.executeRequest(request);

            JSONObject resultAsJson = (JSONObject) response.result;

            NodeResponse resp = new NodeResponse();

            // A missing status_code is passed as 0.
            resp.parseResponse(((JSONObject) response.result).toString(), resultAsJson.optInt("status_code", 0));

            resp.index = node2.status;

            String message = String.format("Success: %s : %s : %s", new Object[]{resp.getValid(), "POST", url});
            Logger.log(this.params.activity, Logger.Level.INFO, Logger.Category.DEFAULT,
                    Logger.Type.CALLBACK, "AddServiceTask", "createNodeBlocking()", message);

            Node2 nodeFromJsonBuffer = resp.node;
            return nodeFromJsonBuffer;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, including a result that is not a JSONObject, ends here with null.
        return null;
    }
    
    @Override
    protected final void onPostExecute(final Node2 node2) {
        super.onPostExecute(node2);
        if (!this.isCancelled()) {
            // On failure the listener is called without a null check, so a listener must be set.
            if (node2 == null) {
                Toast.makeText(this.params.activity, this.params.activity.getString(R.string.lorvivel_sdk_error_when_creating_node), 1).show();
                this.params.listener.onError();
            }
            else {
                final Activity activity = this.params.activity;
                // Broadcasts the new node's id so other components can refresh.
                final Intent intent = new Intent(new Intent("com.lorvivel.android.ACTION_NODES_UPDATE"));
                intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node2.lorvivelId);
                activity.sendBroadcast(intent);
                if (this.params.listener != null) {
                    this.params.listener.onNodeSaved(node2, true);
                }
            }
        }
    }
    
    @Override
    protected final Node2 doInBackground(final DialogParams... array) {
        return this.createNode(array);
    }
}
