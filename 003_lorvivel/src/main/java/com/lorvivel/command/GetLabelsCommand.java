/*
 * Fetches the label definitions from the server and replaces the local labels table with them.
 * executeOnline queues a GET on the Volley request queue. On success the JSON goes to
 * ParseLabelsTask, which parses it, then clears and refills the table on a background thread. The
 * task then broadcasts a labels-definition update from the main thread. A failed request is passed
 * to handleRequestFailure with the same URL and method. The command is not persisted or retried,
 * and it requires a network.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.LabelsTable;
import com.lorvivel.android.object.Label;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLabelsCommand extends ServiceCommand {
    public GetLabelsCommand(final Context appContext, final Intent params) {
	super(appContext, params);
    }

    public GetLabelsCommand(final Context appContext, final JSONObject params) {
	super(appContext, params);
    }

    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {

    }

    @Override
    public boolean isPersistent() {
	return false;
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
    public void executeOnline() {
	final String url = ApiUrls.baseUrl + "api/labels";
	ApiRequest2 request = new ApiRequest2(settings, Method.GET, url, null,
		retryCount, new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
			Logger.log(appContext, Level.INFO, Category.COMMAND,
				Type.CALLBACK, GetLabelsCommand.class
					.getSimpleName(), "executeOnline()",
				"SUCCESS");
			new ParseLabelsTask().execute(response);
		    }
		}, new Response.ErrorListener() {

		    @Override
		    public void onErrorResponse(VolleyError error) {
			Logger.log(appContext, Level.ERROR, Category.COMMAND,
				Type.CALLBACK, GetLabelsCommand.class
					.getSimpleName(), "executeOnline()",
				"FAILED: " + error);
			handleRequestFailure(url, Method.GET);
		    }
		});
	// Tagging with the sync source name groups this request with others from the same source, so
	// Volley can cancel them together by tag.
	request.setTag(syncSource.name());
	// Disabling cache
	request.setShouldCache(false);
	volleyManager.getRequestQueue().add(request);
    }

    /**
     * The work is split across two threads: parsing and database writes run off the main thread,
     * and the broadcast runs after them on the main thread.
     */
    private class ParseLabelsTask extends AsyncTask<JSONObject, Void, Void> {

	protected Void doInBackground(JSONObject... params) {
	    Thread.currentThread().setName(getClass().getSimpleName());
	    try {
		JSONObject labelsJson = params[0];
		// A non-success response leaves the table untouched, yet onPostExecute still sends the
		// update broadcast afterwards.
		if (isSuccessResponse(labelsJson)) {
		    LabelsResponse getLabelsResponse = new LabelsResponse();
		    getLabelsResponse.parse(labelsJson.toString(), labelsJson
			    .optInt("status_code", 0));
		    ArrayList<Label> labels = getLabelsResponse
			    .labels;
		    LabelsTable tableObject = LabelsTable.getInstance();
		    // The table is cleared before the list is checked, so a missing or empty label list
		    // empties the table. commit is called only when at least one label was inserted.
		    tableObject.clear(getAppContext());
		    if ((labels != null) && (!labels.isEmpty())) {
			for (Label label : labels) {
			    tableObject.insert(getAppContext(), label);
			}
			tableObject.commit();
		    }
		}

	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
	    notifyUpdate(result);
	}

	protected void notifyUpdate(Void result) {
	    Intent intent = new Intent("com.lorvivel.android.ACTION_LABELS_DEFINITION_UPDATE");
	    appContext.sendBroadcast(intent);
	}

    }

    @Override
    public void onExecuted() {

    }

}
