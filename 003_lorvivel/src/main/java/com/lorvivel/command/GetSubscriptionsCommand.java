/*
 * Synchronises subscriptions in two passes: direction out first, then direction in. executeOnline2
 * requests out with clearExisting true, so the subscriptions table is emptied before the first
 * batch is saved. When that pass ends, whether it succeeded or failed, getSubscriptions runs again
 * for in without clearing, so those rows are added to the earlier ones. Parsing and saving run in
 * an AsyncTask started from the Volley success callback. startSubscriptionsSync starts
 * LorvivelService with this command's code in the command extra.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorvivel.android.database.SubscriptionsTableHandler;
import com.lorvivel.android.object.Subscription;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.android.utils.Logger.Category;
import com.lorvivel.android.utils.Logger.Level;
import com.lorvivel.android.utils.Logger.Type;
import com.lorvivel.core.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSubscriptionsCommand extends ServiceCommand {

    public GetSubscriptionsCommand(Context appContext, JSONObject json) {
	super(appContext, json);
    }

    public GetSubscriptionsCommand(Context appContext, Intent intent) {
	super(appContext, intent);
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {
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

    /**
     * direction goes into the query string unchanged. Only the value out, in any case, triggers
     * the follow-up in request, so the chain stops after two requests.
     */
    public void getSubscriptions(final String direction,
	    final boolean clearExisting) {
	String url = ApiConfig.baseUrl
		+ "api/subscriptions?direction="
		+ direction;
	ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Method.GET, url, null,
		new Response.Listener<JSONObject>() {
		    @Override
		    public void onResponse(final JSONObject json) {
			Logger.log(context, Level.INFO, Category.COMMAND,
				Type.CALLBACK, "GetSubsriptionsCommand",
				"getSubscriptions()", "SUCCESS");
			new AsyncTask<Void, Void, Void>() {
			    @Override
			    protected Void doInBackground(Void... params) {
				try {
				    SubscriptionsTableHandler subscriptionsTable = SubscriptionsTableHandler.getInstance();
				    // Clearing happens only on the first pass. If the out request fails, nothing
				    // is cleared, and the in pass adds to the rows already stored.
				    if (clearExisting) {
					subscriptionsTable
						.clearAll(getContext());
				    }
				    JSONArray subscriptions = json
					    .optJSONArray("items");
				    // A missing or empty items array saves nothing, but onPostExecute still starts
				    // the in pass.
				    if (subscriptions != null
					    && subscriptions.length() != 0) {
					for (int i = 0; i < subscriptions
						.length(); i++) {
					    // Each entry has its own try, so one malformed item is skipped and the
					    // rest of the array is still saved.
					    try {
						Subscription subscription = Subscription
							.fromJson(subscriptions
								.getJSONObject(i));
						subscriptionsTable
							.save(getContext(),
								subscription);
					    } catch (JSONException e) {
						e.printStackTrace();
					    }
					}
				    }
				} catch (Exception e) {
				    e.printStackTrace();
				}
				return null;
			    }

			    @Override
			    protected void onPostExecute(Void result) {
				fetchInbound(result);
			    }

			    protected void fetchInbound(Void result) {
				if (direction.equalsIgnoreCase("out")) {
				    getSubscriptions("in", false);
				}
			    }

			}.execute();
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
			Logger.log(context, Level.ERROR, Category.COMMAND,
				Type.CALLBACK, "GetSubsriptionsCommand",
				"getSubscriptions()", "FAILED: " + error);
			if (direction.equalsIgnoreCase("out")) {
			    getSubscriptions("in", false);
			}

		    }
		});
	request.setTag(syncSource.name());
	storage.getRequestQueue().add(request);
    }

    @Override
    public void executeOnline2() {
	getSubscriptions("out", true);
    }

    @Override
    public void executeOffline() {

    }

    public static void startSubscriptionsSync(Context context) {
	Intent intent = new Intent(context, LorvivelService.class);
	intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 40);
	context.startService(intent);
    }

}
