/*
 * Asks the server whether the installed app version is accepted and stores the version the app
 * must have. executeOnline puts the version code into the validate URL and queues an uncached GET.
 * On a response, the required version is set either to the server's minimumVersion or to the
 * current version code, and a user-data-updated broadcast is sent. On a failed request only an
 * error is logged. The command is not persisted or retried.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVersionStatusCommand extends ServiceCommand {

    public GetVersionStatusCommand(final Context appContext,
	    final Intent params) {
	super(appContext, params);
    }

    public GetVersionStatusCommand(final Context appContext,
	    final JSONObject json) {
	super(appContext, json);
    }

    @Override
    public boolean isPersistent() {
	return false;
    }

    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {
    }

    @Override
    public void onExecuted() {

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
	String urlTemplate = ApiConfig.baseUrl
		+ "api/validate?version=number&platform=android";
	final int versionCode = DeviceUtils.getVersionCode(appContext);
	// The placeholder word number is replaced, so version code 42 gives the query
	// version=42&platform=android.
	final String url = urlTemplate.replace(
		"number",
		String.valueOf(versionCode));

	ApiRequest2 request = new ApiRequest2(settings, Method.GET, url, null,
		new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(JSONObject response) {
			Logger.log(appContext, Level.INFO, Category.COMMAND,
				Type.CALLBACK, GetVersionStatusCommand.class
					.getSimpleName(), "executeOnline()",
				"SUCCESS");
			try {
			    String status = response.getString("status");
			    // On failure only the first entry of errors is read. A missing minimumVersion is
			    // read as -1 and leaves the stored requirement unchanged.
			    if (status.equalsIgnoreCase("failure")) {
				JSONArray errors = response
					.getJSONArray("errors");
				JSONObject errorReason = errors.getJSONObject(0);
				int minimumVersion = errorReason.optInt(
					"minimumVersion", -1);
				if (minimumVersion != -1) {
				    settings.setRequiredVersion(minimumVersion);
				}
			    } else {
				// Any status other than failure records the current version code as the
				// requirement.
				settings.setRequiredVersion(versionCode);
			    }
			} catch (Exception e) {
			    Logger.logError(appContext, Level.ERROR, Category.COMMAND,
				    "GetVersionStatusCommand", "executeOnline()",
				    e);
			    e.printStackTrace();
			}
			Intent userDataUpdated = new Intent(
				"com.lorvivel.android.ACTION_USER_DATA_UPDATED");
			appContext.sendBroadcast(userDataUpdated);
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
			Logger.log(appContext, Level.ERROR, Category.COMMAND,
				Type.CALLBACK, GetVersionStatusCommand.class
					.getSimpleName(), "executeOnline()",
				"FAILED: " + error);
		    }
		});
	request.setTag(syncSource.name());
	request.setShouldCache(false);
	volleyManager.getRequestQueue().add(request);
    }


}
