package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.NodeTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a node by its lorvivel id, on the server in execute2 and from the local node table in
 * cancel.
 */
public class RemoveNodeCommand extends Command {

    private String lorvivelId;
    private String nodeName;

    /**
     * Reads the keys that fillJson writes; a missing key gives an empty string.
     */
    public RemoveNodeCommand(Service service, JSONObject obj) {
        super(service, obj);
        lorvivelId = obj.optString("lorvivelId");
        nodeName = obj.optString("nodeName");
    }

    public RemoveNodeCommand(Service service, Intent intent) {
        super(service, intent);
        lorvivelId = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID");
        nodeName = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
    }

    @Override
    public boolean isQueueable() {
        return false;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    protected void fillJson(JSONObject obj) throws JSONException {
        obj.put("lorvivelId", lorvivelId);
        obj.put("nodeName", nodeName);
    }

    @Override
    public void execute2() {
        // lorvivelId is the last path segment of the DELETE URL.
        String url = MapUrls.BASE_URL + "api/nodes/" + lorvivelId;
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Request.Method.DELETE, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response that is not a success is handled like a network error, but
                        // without a VolleyError.
                        if (isSuccess(response)) {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.DELETE, true);
                            Intent intent = new Intent("com.lorvivel.android.ACTION_LABELS_DEFINITION_UPDATE");
                            service.sendBroadcast(intent);
                        } else {
                            FileLogger.getInstance(service).logRequest(url, Request.Method.DELETE, false);
                            onRemoveNodeError(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRemoveNodeError(error);
                    }
                });
        // The DELETE response is not stored in Volley's cache.
        request.setShouldCache(false);
        requestQueue.getRequestQueue().add(request);
    }

    @Override
    public void cancel() {
        // The table delete runs off the main thread. The broadcasts follow in onPostExecute, after
        // the row is gone.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                NodeTable.getInstance(getService()).deleteNode(getService(), lorvivelId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent intent = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
                service.sendBroadcast(intent);
                Intent intent2 = new Intent("com.lorvivel.android.ACTION_NODE_DELETED");
                intent2.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", lorvivelId);
                service.sendBroadcast(intent2);
            }
        }.execute();
    }

    protected void onRemoveNodeError(VolleyError error) {
        // The error is not inspected; every failure shows the same toast naming the node.
        Toast.makeText(service, service.getString(R.string.lorvivel_sdk_error_occurred_while_trying_to_remove_node, nodeName), Toast.LENGTH_SHORT).show();
    }


    /**
     * key is sent as the lorvivel id.
     */
    public static void start(Context context, String key, String name) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 4);
        intent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", key);
        intent.putExtra("com.lorvivel.android.EXTRA_NAME", name);
        context.startService(intent);

    }
}
