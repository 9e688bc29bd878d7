/*
 * Downloads the user's nodes, rewrites the local nodes table with them and registers geofences for
 * location nodes. executeOnline2 logs the request, then queues an uncached GET. A response goes to
 * ParseNodesTask and a failure goes to handleRequestFailure. ParseNodesTask does all table and
 * geofence work in doInBackground. It sends the nodes-update broadcast from that background thread
 * whatever the outcome. startNodesSync starts LorvivelService with this command's code in the
 * command extra.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.NodesTable;
import com.lorvivel.android.geofence.GeofenceEnterRequest;
import com.lorvivel.android.geofence.GeofenceExitRequest;
import com.lorvivel.android.geofence.GeofenceManager;
import com.lorvivel.android.object.Node;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.statealert.StateAlertManager;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserNodesCommand extends ServiceCommand {

    public GetUserNodesCommand(final Context appContext, final Intent params) {
	super(appContext, params);
    }

    public GetUserNodesCommand(final Context appContext, final JSONObject json) {
	super(appContext, json);
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
    }

    @Override
    public void executeOnline2() {
	final String url = ApiUrls.baseUrl + "api/nodes/";
	logger.logEvent(
		Level.INFO,
		Category.COMMAND,
		Type.CALLBACK,
		GetUserNodesCommand.class.getSimpleName(),
		"executeOnline()",
		new StringBuilder().append("syncSource = ").append(syncSource.name())
			.append(" Request: ").append(Method.GET)
			.append(" URL: ").append(url).toString());
	ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Method.GET, url, null,
		retryCount, new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
			logger.logEvent(Level.INFO, Category.COMMAND, Type.CALLBACK,
				GetUserNodesCommand.class.getSimpleName(),
				"executeOnline", "SUCCESS");
			new ParseNodesTask().execute(response);
		    }

		}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
			logger.logEvent(Level.ERROR, Category.COMMAND, Type.CALLBACK,
				GetUserNodesCommand.class.getSimpleName(),
				"executeOnline", "FAILED: " + error);
			handleRequestFailure(url, Method.GET);
		    }
		});
	request.setTag(syncSource.name());
	// Disabling cache
	request.setShouldCache(false);
	storage.getRequestQueue().add(request);

    }

    @Override
    public boolean requiresAuthentication() {
	return false;
    }

    @Override
    public boolean runsOnline() {
	return true;
    }

    @Override
    public boolean runsOffline() {
	return false;
    }

    private class ParseNodesTask extends
	    AsyncTask<JSONObject, Void, NodesResponse> {

	protected NodesResponse doInBackground(
			JSONObject... params) {
	    Thread.currentThread().setName(getClass().getSimpleName());
	    JSONObject nodesJson = params[0];
	    // For a non-success response the table is left as it was and no geofence is registered,
	    // but the broadcast below still goes out.
	    if (isSuccessResponse(nodesJson)) {
		NodesResponse getNodesResponse = new NodesResponse();
		getNodesResponse.parse(nodesJson.toString(),
			nodesJson.optInt("status_code", 0));
		ArrayList<Node> nodes = getNodesResponse
			.getNodes();
		NodesTable nodesTable = NodesTable
			.getInstance(getContext());
		// The table is cleared before the loop, so a success response with zero nodes leaves it
		// empty once commit runs.
		nodesTable.clear(getContext());
		final Context applicationContext = getContext()
			.getApplicationContext();
		// Every node is inserted before the permission check, so nodes are stored even when their
		// geofences cannot be registered.
		for (Node node : nodes) {
		    nodesTable.insert(node, getContext());
		    // handleLocationRequest is asked again for every node. A false result logs a warning
		    // and skips only that node's geofence step.
		    if (!StateAlertManager.getInstance().handleLocationRequest(
			    applicationContext)) {
			logger.logEvent(Level.WARNING, Category.COMMAND, Type.LOCATION,
				"PraseNodesTask", "doInBackground",
				"location permission is not granted by the user");
			continue;
		    }
		    // Only nodes whose type equals location, ignoring case, get an enter request and an
		    // exit request registered together with the geofence manager.
		    if (node.getType().equalsIgnoreCase("location")) {
			GeofenceEnterRequest enterRequest = new GeofenceEnterRequest(node);
			GeofenceExitRequest exitRequest = new GeofenceExitRequest(
				node);
			GeofenceManager.getInstance()
				.register(enterRequest, exitRequest);
		    }
		}
		// commit runs once, after all inserts.
		nodesTable.commit(getContext());
	    }
	    // The broadcast is sent from the background thread, not from onPostExecute. The task's
	    // result is always null.
	    Intent intent = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
	    context.sendBroadcast(intent);
	    return null;

	}
	
    }

    @Override
    public void executeOffline() {

    }

    public static void startNodesSync(Context context) {
	Intent intent = new Intent(context, LorvivelService.class);
	intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
	context.startService(intent);
    }

}
