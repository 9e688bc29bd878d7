/*
 * Base for the service's commands: each one is built either from an Intent whose id sits under
 * com.lorvivel.android.EXTRA_COMMAND or from JSON saved earlier. toJson writes that id, the
 * creation time and a layer mark, then lets the subclass add its own fields through fillJson. The
 * constructor looks up the preference, request and logging instances once, so subclasses can use
 * them from execute2. Subclasses answer isRemote, isLocal and isQueueable and put their work in
 * execute2. isSuccess and isStale help read server replies and judge age.
 */
package com.lorvivel.android.service.commands;

import android.app.Service;
import android.content.Intent;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.TimeWindow;
import com.lorvivel.core.FileLogger;
import com.lorvivel.core.NetworkUtils;
import com.lorvivel.core.PreferencesManager;
import com.lorvivel.core.RequestManager;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command {
	private int command;
	private long startTime;
	protected Service service;
	protected PreferencesManager settings;
	protected RequestManager requestQueue; 
	protected FileLogger analytics;
	private long creationTime;
	protected Consts.SyncSource syncSource = Consts.SyncSource.NotDefined;
	
	/**
	 * startTime and creationTime both come from the clock here. An Intent with no extras leaves
	 * command at 0.
	 */
	public Command(Service service, Intent intent) {
		super();
		this.service = service;
		if(intent.getExtras() != null){
			this.command = intent.getExtras().getInt("com.lorvivel.android.EXTRA_COMMAND");
		}
		this.startTime = System.currentTimeMillis();
		settings = PreferencesManager.getInstance(this.service); 
		requestQueue = RequestManager.getInstance(this.service);
		analytics = FileLogger.getInstance(this.service.getApplicationContext());
		creationTime = System.currentTimeMillis();
		
	}
	
		/**
		 * Chains to the Intent constructor with an empty Intent, so command stays 0 until it is
		 * read here, and startTime is the time of restoring, not of first creation. A missing
		 * "command" key is caught and leaves 0. A missing creationTime becomes 0 through optLong.
		 */
		public Command(Service service, JSONObject object) {
			this(service,new Intent());
			try {
				command = object.getInt("command");
				creationTime = object.optLong("creationTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	public abstract boolean isRemote();
	public abstract boolean isLocal();
	public abstract void execute2();
	public abstract void cancel();
	public abstract boolean isQueueable();
	protected abstract void fillJson(JSONObject object) throws JSONException;
	
	/**
	 * The base keys are written before fillJson, so a subclass that puts "command", "creationTime"
	 * or "layer" would overwrite them. A JSONException is printed and the partly filled object is
	 * still returned.
	 */
	public final JSONObject toJson(){
		JSONObject result = new JSONObject();
		try {
			result.put("command", command);
			result.put("creationTime", creationTime);
			// The 001 command.PendingCommandTable queues its own ids in the same table; this mark
			// tells the rows of this layer apart (PendingCommandTable.MARK).
			result.put("layer", "002");
			fillJson(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	
	}
	
	public int getCommand() {
		return command;
	}



	public long getStartTime() {
		return startTime;
	}

	public Service getService() {
		return service;
	}

	
	/**
	 * Equality is by startTime alone. Two commands of different types made in the same millisecond
	 * compare equal, and a command rebuilt from JSON equals the one it was saved from only if both
	 * got the same millisecond.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(obj instanceof Command){
			return ((Command)obj).getStartTime() == this.startTime;
		}
		return false;
	}

	/**
	 * status_code wins over status when both exist. {"status_code":201} gives true,
	 * {"status":"SUCCESS"} gives true, {"status_code":404,"status":"success"} gives false, and an
	 * object with neither key gives false.
	 */
	public boolean isSuccess(JSONObject jsonObject){
		if(jsonObject.has("status_code")){
			try {
				int statusCode = jsonObject.getInt("status_code");
				return statusCode == HttpsURLConnection.HTTP_OK || statusCode == HttpsURLConnection.HTTP_CREATED;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		else if(jsonObject.has("status")){
			try {
				return jsonObject.getString("status").equalsIgnoreCase("success");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	// stale after one hour, and only while a network is available
	public boolean isStale(long timestamp) {
		// The bound is inclusive: a timestamp exactly 3600000 ms old already counts as stale.
		return System.currentTimeMillis()- timestamp >= 3600000L && NetworkUtils.isNetworkConnected(service);
		
	}
	

	public void sendItems(TimeWindow timeWindow, String metadata) {
		if(timeWindow != null)
			sendItems(timeWindow.entries,metadata);
	}
	public void sendItems(JSONArray jsonArray, String metadata) {
		// Null or empty arrays return before anything is logged. Otherwise only the item count and
		// the metadata are written to the "DB" log.
		if(jsonArray == null || jsonArray.length() == 0)
			return;
		FileLogger.getInstance(service).logMessage("DB", getClass().getSimpleName() + " Sending " +jsonArray.length() +" items to the server " + metadata);
		
	}



}
