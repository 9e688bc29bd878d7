package com.lorvivel.command;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvivel.android.bt.BluetoothStateReceiver;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.database.DatabaseHelper;
import com.lorvivel.android.geofence.GeofenceManager;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.receiver.DeviceStateMonitorReceiver;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.service.ActivityLocationWatchdogIntentService;
import com.lorvivel.android.service.ActivityLocationWatchdogJobService;
import com.lorvivel.android.service.DataSyncJobService;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.service.DeviceStateJobService;
import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.android.service.GPSListenerService;
import com.lorvivel.android.service.GeneralTasksIntentService;
import com.lorvivel.android.service.GeneralTasksJobService;
import com.lorvivel.android.service.InternetConnectivityService;
import com.lorvivel.android.service.JobServiceManager;
import com.lorvivel.android.service.KeepAliveSyncJobService;
import com.lorvivel.android.service.MiscEventsService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.RunningModeService;
import com.lorvivel.android.service.ScanVisibleAccessPointIntentService;
import com.lorvivel.android.service.ScanVisibleAccessPointJobService;
import com.lorvivel.android.service.StepDetectionService;
import com.lorvivel.android.service.SyncNodesJobService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.service.SyncSecondaryCollectionsJobService;
import com.lorvivel.android.service.UpdateNodesInBackgroundIntentService;
import com.lorvivel.android.service.VisibleAccessPointsService;
import com.lorvivel.android.service.activity.ActivityRecognitionTimerService;
import com.lorvivel.android.service.ble.ScanBleIntentService;
import com.lorvivel.android.service.ble.ScanBleJobService;
import com.lorvivel.android.utils.ActivityStore;
import com.lorvivel.android.utils.AppStateHelper;
import com.lorvivel.android.utils.CacheCleaner;
import com.lorvivel.android.utils.DeviceUtils;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.LorvivelConfig;
import com.lorvivel.core.NodeParser;
import com.lorvivel.gms.ActivityRecognizer;

import org.json.JSONObject;

/**
 * Starts and stops the background services and periodic jobs, and tears down stored user state on
 * logout. Job ids here must match between scheduleJob and cancelJob, and must be unique among this
 * app's JobScheduler jobs.
 */
public class LorvivelManager {

	public static LorvivelManager instance;

    /**
     * Creates the shared instance on the first call. Later calls return that same object unless
     * the public field is reassigned.
     */
    public static LorvivelManager getInstance() {
        if (instance == null) {
            instance = new LorvivelManager();
        }
        return instance;
    }

	protected LorvivelConfig listener = new LorvivelConfig();

	private JobServiceManager serviceManager;

	/**
	 * The service manager exists only on API 21 and up. Below that, getServiceManager returns
	 * null.
	 */
	public LorvivelManager() {
		if (Build.VERSION.SDK_INT >= 21) {
			serviceManager = new JobServiceManager();
		}
	}

	public void initDatabase(Context context){
		DatabaseHelper.getInstance(context);
	}

	/**
	 * The database is opened before anything else, then the config is replaced. The new crash
	 * handler forwards to whatever default handler was installed before, so an uncaught exception
	 * still ends the way it did before. Each call to initialize wraps the handler once more, so
	 * crashes are logged once per call.
	 */
	public void initialize(final Context context, LorvivelConfig config) {
		initDatabase(context);
		this.listener = config;
		Log.i(getClass().getSimpleName(), "Acme initializing");
		// Captured before the replacement so that crashes still reach the earlier handler.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Logger.log(context.getApplicationContext(), Logger.Level.WARNING, Logger.Category.DEFAULT, getClass().getSimpleName(), "init()", e);
				if (previousHandler != null) {
					previousHandler.uncaughtException(t, e);
				}
			}
		});
	}

	public LorvivelConfig getListener() {
		return listener;
	}

	/**
	 * Returns an empty string when the context is null or the label lookup throws.
	 */
	public static String getAppName(Context cxt) {
		String appName = "";
		if (cxt == null){
			return appName;
		}
		try {
			appName = cxt.getApplicationInfo().loadLabel(cxt.getPackageManager()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appName;
	}

	public void startCoordinator(Context context) {
		LorvivelCoordinator.startCoordination(context);
	}

	public void stopCoordinator(Context context) {
		LorvivelCoordinator.stopCoordination(context);
	}

	/**
	 * Does nothing unless credentials are stored, so a logged-out user gets no services or jobs.
	 * Repeated calls do not stack jobs: scheduleJob cancels the same id first, and an alarm set
	 * with an equal PendingIntent replaces the earlier one.
	 */
	public void startServices(Context context) {
		if (SettingsStore.getInstance(context).getCredentials() != null) {
			context.startService(getMiscEventsIntent(context));
			context.startService(getDeviceStateMonitorIntent(context));
			context.startService(getDeviceIdleIntent(context));
			context.startService(getInternetConnectivityIntent(context));
			context.startService(getStepDetectionIntent(context));
			updateServiceState(context);

            // The BLE job is scheduled only where BLE is supported. stopServices cancels job 1003
            // under the same condition.
            if (DeviceUtils.isBleSupported(context)){
                // Intervals are in milliseconds: 900000 is 15 minutes, 2700000 is 45 minutes,
                // 3600000 is 1 hour and 14400000 is 4 hours. On newer Android versions, periodic
                // jobs cannot run more often than every 15 minutes, so 900000 is already at that
                // minimum.
                scheduleJob(context, 1003, 900000L,
                        Build.VERSION.SDK_INT >= 21 ? ScanBleJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getScanBlePendingIntent(context));
            }

			// Below API 21 the job class is null and only the PendingIntent is used. Jobs 666 and
			// 1005 pass no PendingIntent, so they do not run at all on those versions.
			scheduleJob(context, 45, 2700000L, Build.VERSION.SDK_INT >= 21 ? DataSyncJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getSyncRawDataPendingIntent(context));
			scheduleJob(context, 666, 900000L, Build.VERSION.SDK_INT >= 21 ? KeepAliveSyncJobService.class : null, JobInfo.NETWORK_TYPE_NONE, null);
			scheduleJob(context, 777, Consts.interval3Hours, Build.VERSION.SDK_INT >= 21 ? SyncSecondaryCollectionsJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getSyncSecondaryPendingIntent(context));
			scheduleJob(context, 1001, Consts.interval30Minutes, Build.VERSION.SDK_INT >= 21 ? ActivityLocationWatchdogJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getActivityWatchdogPendingIntent(context));
			scheduleJob(context, 888, 14400000L, Build.VERSION.SDK_INT >= 21 ? SyncNodesJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getUpdateNodesPendingIntent(context));
                scheduleJob(context, 1005, 3600000L, Build.VERSION.SDK_INT >= 21 ? DeviceStateJobService.class : null, JobInfo.NETWORK_TYPE_NONE, null);
            scheduleJob(context, 1004, Consts.interval15MinutesA, Build.VERSION.SDK_INT >= 21 ? ScanVisibleAccessPointJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getScanVisibleAccessPendingIntent(context));
			// Running mode is restored from the saved setting after the other services have
			// started.
			RunningModeService.updateRunningModeNotification(context, SettingsStore.getInstance(context).isRunningModeEnabled());
		}
	}

	/**
	 * On API 21 and up, cancelAll removes every job this app scheduled, including job 1002 from
	 * resetSession. After that, the cancelJob calls below only matter before API 21, where they
	 * cancel the matching alarms. Calls that pass a null PendingIntent have no effect there.
	 */
	public void stopServices(Context context) {
        GeofenceManager.getInstance().stopMonitoring();
        if (DeviceUtils.isBleSupported(context)){
            cancelJob(context, 1003, getScanBlePendingIntent(context));
        }
		context.stopService(getMiscEventsIntent(context));
		context.stopService(getDeviceStateMonitorIntent(context));
		context.stopService(getDeviceIdleIntent(context));
		context.stopService(getInternetConnectivityIntent(context));
		context.stopService(getStepDetectionIntent(context));
		context.stopService(new Intent(context, LorvivelService.class));
		context.stopService(new Intent(context, GPSListenerService.class));
		context.stopService(new Intent(context, ActivityRecognitionTimerService.class));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.cancelAll();
		}
		cancelJob(context, 777, getSyncSecondaryPendingIntent(context));
		cancelJob(context, 45, getSyncRawDataPendingIntent(context));
		cancelJob(context, 1001, getActivityWatchdogPendingIntent(context));
		ActivityRecognizer activityUpdatesHelper = new ActivityRecognizer(context.getApplicationContext(), null);
		activityUpdatesHelper.stopUpdates();
		cancelJob(context, 888, getUpdateNodesPendingIntent(context));
            cancelJob(context, 1005, null);
        cancelJob(context, 1004, getScanVisibleAccessPendingIntent(context));
		cancelJob(context, 666, null);
        RunningModeService.updateRunningModeNotification(context, false);
        context.stopService(new Intent(context, LorvivelCoordinator.class));
	}

	public Intent getDeviceStateMonitorIntent(Context context) {
		Intent intent = new Intent(context, DeviceStateMonitorService.class);
		return intent;
	}

	public Intent getMiscEventsIntent(Context context) {
		Intent intent = new Intent(context, MiscEventsService.class);
		return intent;
	}

	public Intent getDeviceIdleIntent(Context context) {
		Intent intent = new Intent(context, DeviceIdleService.class);
		return intent;
	}

	public Intent getInternetConnectivityIntent(Context context) {
		Intent intent = new Intent(context, InternetConnectivityService.class);
		return intent;
	}

	public Intent getStepDetectionIntent(Context context) {
		Intent intent = new Intent(context, StepDetectionService.class);
		return intent;
	}

	public Intent getVisibleAccessPointsIntent(Context context) {
		Intent intent = new Intent(context, VisibleAccessPointsService.class);
		return intent;
	}

	/**
	 * All these PendingIntents use request code 0. They stay distinct because each targets a
	 * different service class. Building one again returns a PendingIntent equal to the stored one,
	 * which is how cancelJob finds the alarm to remove.
	 */
	private PendingIntent getUpdateNodesPendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, UpdateNodesInBackgroundIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getSyncSecondaryPendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, SyncSecondaryCollectionsIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getSyncRawDataPendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, SyncRawDataService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getActivityWatchdogPendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, ActivityLocationWatchdogIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getGeneralTasksPendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, GeneralTasksIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getScanBlePendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, ScanBleIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private PendingIntent getScanVisibleAccessPendingIntent(Context context) {
		return PendingIntent.getService(context, 0, new Intent(context, ScanVisibleAccessPointIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// Uses JobScheduler on API 21+, otherwise a repeating alarm with the given PendingIntent
	public void scheduleJob(Context context, int jobId, long interval, Class<?> jobService, int requiredNetworkType, PendingIntent pendingIntent) {
		// jobService must be non-null on API 21 and up, or building the ComponentName throws.
		// Cancelling first leaves at most one job per id, and its period restarts from now.
		if (Build.VERSION.SDK_INT >= 21) {
			JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			scheduler.cancel(jobId);

			JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, jobService));
			builder.setRequiredNetworkType(requiredNetworkType);
			// The interval is in milliseconds.
			builder.setPeriodic(interval);
			scheduler.schedule(builder.build());
		} else if (pendingIntent != null) {
			try {
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// The first run fires immediately, then repeats every interval. RTC_WAKEUP wakes
				// the device. On API 19 and up, repeating alarms are inexact. Failures are logged,
				// not rethrown.
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log(context.getApplicationContext(), Logger.Level.WARNING,
						Logger.Category.DEFAULT, "Acme", "activateScheduleTask()", e);
			}
		}
	}

	/**
	 * On API 21 and up only the id matters and the PendingIntent is ignored. Below that, both the
	 * alarm and the PendingIntent itself are cancelled, so the next getter call creates a fresh
	 * one.
	 */
	public void cancelJob(Context context, int jobId, PendingIntent pendingIntent) {
		if (Build.VERSION.SDK_INT >= 21) {
			JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			scheduler.cancel(jobId);
		} else if (pendingIntent != null) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	/**
	 * Settings are cleared first so the credentials are gone, which makes startServices a no-op
	 * from then on. Services and jobs started by startServices are not stopped here; the only job
	 * cancelled is 1002.
	 */
	public void logout2(Context aContext) {
		Logger.log(aContext.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, "Acme", "logout()", null);
		SettingsStore.getInstance(aContext).clear();
		setReceiversEnabled(aContext, false);
		NetworkManager networkManager = NetworkManager.getInstance(aContext);
		networkManager.reset();
		stopCoordinator(aContext);
		com.lorvivel.android.service.commands.SignificantPlacesCommand.start(aContext, false);
		ActivityStore activityStore = ActivityStore.getInstance(aContext.getApplicationContext());
		activityStore.clear();
		networkManager.getRequestQueue().getCache().clear();
		new CacheCleaner().clear(aContext);
		LocationHelper.clearPlace(aContext);

		// Other apps receive the package name of the app that logged out.
		Intent loggedOutIntent = new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT");
		loggedOutIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", aContext.getPackageName());
		aContext.sendBroadcast(loggedOutIntent);
		cancelJob(aContext, 1002, getGeneralTasksPendingIntent(aContext));
		AppStateHelper.cancelAllAlarms(aContext);
		// The database is wiped last, after every other store is cleared. It is then initialized
		// again through the same call that initialize uses.
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(aContext);
		dbHelper.clearAll(aContext);
		initDatabase(aContext);
	}

	/**
	 * Sync is requested first and the refresh last, with the restart tasks run in between in this
	 * fixed order.
	 */
	public void restart(final Context context, String userId) {
		requestSync(context);
		SessionRestartTask.run(context);
		UserRestartTask.run(context, userId);
		DataRestartTask.run(context);
		StateRestartTask.run(context);
		requestRefresh(context);
	}

	private void requestRefresh(Context context) {
		Intent intent = new Intent(context, LorvivelService.class);
		// LorvivelService reads the command as an int extra, so these codes must match what it
		// expects.
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
		context.startService(intent);
	}

	public void requestSync(Context context) {
		Intent intent = new Intent(context, LorvivelService.class);
		intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
		context.startService(intent);
	}

	public void updatePlaceClustersIfAllowed(Context context){
		if (!AppStateHelper.isLoggedIn(context)){
			return;
		}
		updatePlaceClusters(context);
	}

	/**
	 * Runs at most once per 24 hours (86400000 ms). A missing timestamp reads as 0, so the first
	 * call always schedules. If the clock is set back, nothing is scheduled until it passes the
	 * stored time plus 24 hours again. commit() writes the timestamp synchronously.
	 */
	public void updatePlaceClusters(Context context) {
		//call only once per day
		SettingsStore settingsStore = SettingsStore.getInstance(context);
		SharedPreferences sp = settingsStore.getPreferences();
		long lastUpdateTime = sp.getLong("place_cluster_last_update", 0);
		if (System.currentTimeMillis() - lastUpdateTime > 86400000L) {
			com.lorvivel.android.service.commands.SignificantPlacesCommand.start(context, true);
			SettingsStore.getInstance(context).getEditor().putLong("place_cluster_last_update", System.currentTimeMillis()).commit();
		}
	}

	/**
	 * Returns null on any exception, including a missing or non-JSON result. It also returns
	 * whatever node the parsed response holds, which may itself be null. entity_source is sent
	 * only when it is non-empty.
	 */
	public Node2 createNode(Context context, Node2 node, String entity_source) {
		Node2 returnedNode = null;
		final String url = ApiConfig.baseUrl + "api/nodes/";
		JSONObject jsonRequest = new JSONObject();
		try {
			JSONObject jsonNode = node.toJson();
			jsonNode.put("node_type", DeviceUtils.getNodeType(node));
			jsonRequest.put("node", jsonNode);
			if (!TextUtils.isEmpty(entity_source)) {
				jsonRequest.put("entity_source", entity_source);
			}
			ApiRequest2 request = new ApiRequest2(SettingsStore.getInstance(context), Request.Method.POST, url, jsonRequest, SettingsStore.getInstance(context).getCredentials(), null, null);
			Response volleyResponse = NetworkManager.getInstance(context).execute(request, false);
			JSONObject responseObject = (JSONObject) volleyResponse.result;
			NodeParser response = new NodeParser();
			// status_code defaults to 0 when the response body does not contain it.
			response.parseResponse(((JSONObject) volleyResponse.result).toString(), responseObject.optInt("status_code", 0));
			response.id = node.status;
			String debugInfo = String.format("Success: %s : %s : %s", response.isSuccess(), "POST", url);
			Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "Acme", "createNodeBlocking()", debugInfo);
			returnedNode = response.node;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnedNode;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting the activity from a non-Activity context. If no app
	 * handles mailto:, startActivity throws ActivityNotFoundException, which is not caught here.
	 */
	public void contactSupport(Context context) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("text/plain");
		String uriText = "mailto:support@acme.example";
		emailIntent.setData(Uri.parse(uriText));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(emailIntent);
	}

	/**
	 * Job 1002 repeats every 18000000 ms, which is 5 hours. logout2 cancels it again.
	 */
	public void resetSession(Context context, String userId) {
		AppStateHelper.cancelAllAlarms(context);
		LorvivelManager.getInstance().startCoordinator(context);
		LorvivelManager.getInstance().restart(context, userId);
		scheduleGeneralTasks(context);
	}

	public void scheduleGeneralTasks(Context context) {
		scheduleJob(context, 1002, 18000000L, Build.VERSION.SDK_INT >= 21 ? GeneralTasksJobService.class : null, JobInfo.NETWORK_TYPE_NONE, getGeneralTasksPendingIntent(context));
	}

	/**
	 * Below API 21, no nightly sync is scheduled.
	 */
	public void updateServiceState(Context context) {
		if (Build.VERSION.SDK_INT >= 21) {
			JobServiceManager.scheduleStartNightSync2(context.getApplicationContext(), false);
		}
	}

	/**
	 * Returns false for any result other than SUCCESS, and also when the check throws.
	 */
	public static boolean isGooglePlayServicesAvailable2(Context context) {
		try {
			return ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public JobServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Turns all three receivers on or off together. DONT_KILL_APP keeps the process alive while
	 * the setting changes. The enabled state persists across restarts until it is set again.
	 */
	public static void setReceiversEnabled(Context context, boolean isEnabled) {
		ComponentName component = new ComponentName(context, LorvivelReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(component, isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		ComponentName _deviceStateComponent = new ComponentName(context, DeviceStateMonitorReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(_deviceStateComponent, isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		ComponentName _bluetoothStateComponent = new ComponentName(context, BluetoothStateReceiver.class);
		context.getPackageManager().setComponentEnabledSetting(_bluetoothStateComponent, isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}


}
