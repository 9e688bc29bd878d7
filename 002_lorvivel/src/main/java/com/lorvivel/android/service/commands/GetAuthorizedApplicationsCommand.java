/*
 * Fetches the user's authorized applications from the server with a GET and hands a successful
 * reply to AuthorizedAppsUpdateTask. A failure is only logged. fillJson adds nothing, so a saved
 * form carries only the base fields.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.LorvivelJsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAuthorizedApplicationsCommand extends Command {

	public GetAuthorizedApplicationsCommand(Service service,
			JSONObject jsonCommand) {
		super(service, jsonCommand);
	}

	public GetAuthorizedApplicationsCommand(Service service, Intent intent) {
		super(service, intent);
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public void execute2() {
		final String url = MapUrls.BASE_URL + "api/users/authorized_applications";
        LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Method.GET, url, null,
				new AuthorizedAppsResponseListener(this) {
					@Override
					public void onResponse(JSONObject response) {
                        FileLogger.getInstance(service).logRequest(url, Method.GET, true);
                        // Here this is the anonymous AuthorizedAppsResponseListener, not the
                        // command; the command was given to that listener's constructor.
                        new AuthorizedAppsUpdateTask(this,response).execute();
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
                        // Nothing is retried or queued on error, unlike PostEventCommand and
                        // PushRegistrationCommand.
                        FileLogger.getInstance(service).logRequest(url, Method.GET, false);

					}
				});
		
		requestQueue.getRequestQueue().add(request);
	}



	@Override
	public void cancel() {

	}

	@Override
	public boolean isQueueable() {
		return false;
	}

	@Override
	protected void fillJson(JSONObject json) throws JSONException {
			
	}

}
