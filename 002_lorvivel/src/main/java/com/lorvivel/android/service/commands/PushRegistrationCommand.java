/*
 * Registers this device's push registration id with the server through a PUT. The query carries
 * the Android ID, the registration id and the weave channel. registerPush starts LorvivelService
 * with id 27, and CommandFactory builds this class from that Intent or from the JSON written by
 * fillJson. A successful reply stores the id as synced through GcmRegistrar; a failed one puts the
 * command into PendingCommandTable. Nothing is sent unless the user is registered and the
 * requesting package is the running one.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.GcmRegistrar;
import com.lorvivel.core.MapUrls;
import com.lorvivel.core.LorvivelHelper;
import com.lorvivel.core.LorvivelJsonRequest;
import com.lorvivel.core.PendingCommandTable;
import com.lorvivel.core.ServiceScheduler;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrationCommand extends Command {
	private String registrationId;
	private String authorizedApp;
	public PushRegistrationCommand(Service service, Intent extras) {
		super(service, extras);
		registrationId = extras.getStringExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID");
		authorizedApp = extras.getStringExtra("com.lorvivel.android.AUTHORIZED_APP");
	}
	
	/**
	 * optString gives "" for a missing key, so a record without registeredApplicationPackage fails
	 * the package check in execute2 and sends nothing.
	 */
	public PushRegistrationCommand(Service service, JSONObject jsonCommand) {
		super(service, jsonCommand);
		registrationId = jsonCommand.optString("registrationId");
		authorizedApp = jsonCommand.optString("registeredApplicationPackage");
	}
	
	@Override
	public void execute2()  {
		if(!LorvivelHelper.isRegistered(service)){
			Log.i(getClass().getSimpleName(), "User is not logged in , can't register device to fcm.");
			return;
		}
		// Calling equals on the service's package name also turns a null authorizedApp into an
		// early return. A command built from an Intent without the AUTHORIZED_APP extra therefore
		// never sends.
		if(!service.getPackageName().equals(authorizedApp)){
			Log.i(getClass().getSimpleName(), "Trying to register device with fcm, with an app("+authorizedApp+")" +
					" that didn't requested it, will not run on this application's context("+service.getPackageName()
					+")");
			return;
		}
		String deviceId = Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The channel is read when the command runs, not when it was created, so a restored
		// command uses the current value.
		String weaveChannel = ServiceScheduler.getInstance().getWeaveChannel();
		// Query values are percent-encoded, e.g. "My App" becomes "My%20App". deviceId goes into
		// the query unchanged.
		String weaveChannelParameter = Uri.encode(weaveChannel);
		String url = MapUrls.BASE_URL + "api/users/register_device?device_type=android&device_identifier="+deviceId+"&registration_code="+Uri.encode(registrationId)+"&application="+weaveChannelParameter;
		
		FileLogger.getInstance(service).logMessage("Info", "SendPushRegistrationId is registrationId valid ? " + (!TextUtils.isEmpty(registrationId)));
		LorvivelJsonRequest request = new LorvivelJsonRequest(settings, Method.PUT, url,null, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				FileLogger.getInstance(service).logRequest(url, Method.PUT, true);
				// Only a successful PUT records the id as synced; the failure path does not touch
				// GcmRegistrar.
				GcmRegistrar.saveSyncedRegistrationId(service,registrationId);
				
			}
			
		}, new ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				FileLogger.getInstance(service).logRequest(url, Method.PUT, false);
				FileLogger.getInstance(service).logMessage("Error","failed to SendPushRegistrationId");
			 	PendingCommandTable.getInstance().enqueue(PushRegistrationCommand.this);
				
			}
		});
		
		// Volley will not cache this response, so a repeated registration is not answered from its
		// cache.
		request.setShouldCache(false);
		requestQueue.getRequestQueue().add(request);
		
	}


	/**
	 * Sends command 27 through LorvivelService. authorizedApp must be the running app's package, or
	 * execute2 returns early.
	 */
	public static void registerPush(Context applicationContext, final String authorizedApp,final String registrationId) {
		Intent registerPush = new Intent(applicationContext, LorvivelService.class);
		registerPush.putExtra("com.lorvivel.android.EXTRA_COMMAND", 27);
		registerPush.putExtra("com.lorvivel.android.AUTHORIZED_APP", authorizedApp);
		registerPush.putExtra("com.lorvivel.android.EXTRA_REGISTRATION_ID", registrationId);
		applicationContext.startService(registerPush);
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
	public void cancel() {
		
	}


	@Override
	public boolean isQueueable() {
		return false;
	}

	@Override
	protected void fillJson(JSONObject jsonObject) throws JSONException {
		// These two keys are the ones the JSON constructor reads back.
		jsonObject.put("registrationId", registrationId);
		jsonObject.put("registeredApplicationPackage", authorizedApp);
		
	}

}
