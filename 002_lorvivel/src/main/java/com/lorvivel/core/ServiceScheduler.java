/*
 * Schedules, starts and cancels the SDK's background work from one process-wide instance:
 * initialize sets its config and the start methods read it. Periodic work goes through
 * scheduleJob, which uses JobScheduler by job id on API 21 and up and falls back to a repeating
 * alarm on a PendingIntent below that. Wifi scans use GCM periodic tasks with an alarm fallback,
 * and daily work uses clock-time alarms. Each cancel method rebuilds the same PendingIntent to
 * match the scheduled one, then cancels both the alarm and the intent. startAllServices and
 * stopAllServices pair these up, and logout also clears stored user state.
 */
package com.lorvivel.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.lorvivel.android.ble.BleDetectionService;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.object.Node2;
import com.lorvivel.android.service.activity.ActivityRecognitionIntentService;
import com.lorvivel.android.service.ActivityLocationWatchdogIntentService;
import com.lorvivel.android.service.DataSyncJobService;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.service.DeviceStateMonitorService;
import com.lorvivel.android.service.KeepAliveSyncJobService;
import com.lorvivel.android.service.MiscEventsService;
import com.lorvivel.android.service.LorvivelGcmTaskService;
import com.lorvivel.android.service.LorvivelService;
import com.lorvivel.android.service.NightSyncDataService;
import com.lorvivel.android.service.RunningModeService;
import com.lorvivel.android.service.SendLogIntentService;
import com.lorvivel.android.service.SendLogJobService;
import com.lorvivel.android.service.StepDetectionService;
import com.lorvivel.android.service.SyncDeviceStateIntentService;
import com.lorvivel.android.service.SyncDeviceStateService;
import com.lorvivel.android.service.SyncNodesJobService;
import com.lorvivel.android.service.UpdateNodesInBackgroundIntentService;
import com.lorvivel.android.service.commands.LocationAndActivityUpdatesRegistrationCommand;
import com.lorvivel.android.utils.DeviceUtils;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class ServiceScheduler {
    public static ServiceScheduler instance;

    /**
     * Starts as a default config, so flags can be read before initialize replaces it.
     */
    protected LorvivelConfig config = new LorvivelConfig();

    public static ServiceScheduler getInstance() {
        if (instance == null) {
            instance = new ServiceScheduler();
        }
        return instance;
    }

    public void initBootstrap(Context context) {
        // Only makes sure the database manager singleton exists; logout calls this again right
        // after resetting the database.
        DatabaseManager.getInstance(context);
    }

    public void initialize(final Context context, LorvivelConfig config) {
        initBootstrap(context);
        this.config = config;

        Log.i(getClass().getSimpleName(), "Acme initializing");
        // The earlier handler is captured before being replaced, so after the crash is written to
        // the file log it still runs and existing crash handling is kept.
        final Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                FileLogger.getInstance(context).logWithTrace("Error", "uncaughtException", ex);

                if (originalHandler != null) {
                    originalHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    public LorvivelConfig getConfig() {
        return config;
    }

    public String getWeaveChannel() {
        // Falls back to "weave_2" when the configured channel is null or empty.
        return TextUtils.isEmpty(config.weaveChannel) ? "weave_2" : config.weaveChannel;
    }

    public void startCoordinator(Context context) {
        LorvivelCoordinator.startCoordination(context);
    }

    public void stopCoordinator(Context context) {
        LorvivelCoordinator.stopCoordination(context);
    }

    public void startAllServices(final Context context) {
        // The servicesDisabled flag blocks only starting; stopAllServices does not check it.
        if (getConfig().servicesDisabled) {
            return;
        }

        updateLocationUpdates(context, true);

        if (config.wifiScanEnabled) {
            scheduleWifiScan(context);
        }

        // BLE scanning needs both device support and the config flag.
        if (DeviceUtils.isBleSupported(context) && config.bleScanEnabled) {
            scheduleBleScan(context);
        }

        scheduleStepDetection(context);

        scheduleWatchdogAlarm(context, System.currentTimeMillis() + config.watchdogDelayMillis);

        startMiscEvents(context);

        // Job 45 runs DataSyncJobService every 2700000 ms (45 minutes) on any network. With a null
        // PendingIntent nothing is scheduled below API 21, and the null service class there is
        // never read.
        scheduleJob(context, 45, 2700000L,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : DataSyncJobService.class,
                JobInfo.NETWORK_TYPE_ANY, null);

        startDeviceStateMonitor(context);

        startDeviceIdle(context);

        scheduleDailyDigest(context);

        // Job 666 runs every 600000 ms (10 minutes) and needs no network; it also runs only on API
        // 21 and up.
        scheduleJob(context, 666, 600000L,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : KeepAliveSyncJobService.class,
                JobInfo.NETWORK_TYPE_NONE, null);

        scheduleSendLogs(context);

        // Job 777 runs every 28800000 ms (8 hours) on unmetered networks. This one passes a
        // PendingIntent, so older versions get a repeating alarm for SyncDeviceStateIntentService
        // instead.
        scheduleJob(context, 777, 28800000L,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : SyncDeviceStateService.class,
                JobInfo.NETWORK_TYPE_UNMETERED, getDeviceStateSyncPendingIntent(context));

        // The running-mode notification follows the stored runner preference here; stopAllServices
        // forces it off.
        RunningModeService.updateRunningModeNotification(context, PreferencesManager.getInstance(context).isRunner());

        scheduleNightSync(context);
    }

    public void stopAllServices(Context context) {
        updateLocationUpdates(context, false);

        if (config.wifiScanEnabled) {
            cancelWifiScan(context);
        }

        // Unlike the start path, this checks only API 18 and the flag, not isBleSupported, so it
        // may cancel a scan that was never scheduled; cancelling an absent alarm has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && config.bleScanEnabled) {
            cancelBleScan(context);
        }

        cancelStepDetection(context);

        cancelWatchdogAlarm(context);

        stopMiscEvents(context);

        stopDeviceStateMonitor(context);

        // Cancels every JobScheduler job of the app on API 21 and up, including 45, 666, 777, 888
        // and 999. Below API 21 it does nothing.
        cancelAllJobs(context);

        stopDeviceIdle(context);

        cancelDailyDigest(context);

        cancelSendLogs(context);

        // On API 21 and up, jobs 999 and 777 are already gone after cancelAllJobs. Below that,
        // these calls cancel the fallback alarms (send logs only while its preference is on).
        cancelDeviceStateSync(context);

        RunningModeService.updateRunningModeNotification(context, false);

        cancelNightSync(context);
    }

    public void updateLocationUpdates(Context context, boolean registerWithGoogle) {
        LocationAndActivityUpdatesRegistrationCommand.startCommand(context, registerWithGoogle, true, true, true, LocationAndActivityUpdatesRegistrationCommand.OnlyAction.None);
    }

    private void startDeviceStateMonitor(Context context) {
        context.startService(new Intent(context, DeviceStateMonitorService.class));
    }

    private void stopDeviceStateMonitor(Context context) {
        context.stopService(new Intent(context, DeviceStateMonitorService.class));
    }

    public void stopMiscEvents(Context context) {
        context.stopService(new Intent(context, MiscEventsService.class));
    }

    public void startMiscEvents(Context context) {
        context.startService(new Intent(context, MiscEventsService.class));
    }

    public void scheduleWatchdogAlarm(final Context context, long startTimeMillis) {
        // Below API 19, the existing alarm and its PendingIntent are cancelled before a new one is
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cancelWatchdogAlarm(context);
        }

        // obtained after the cancel so the alarm does not get an already cancelled intent
        PendingIntent pendingIntent = getWatchdogPendingIntent(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One-shot wake-up alarm at an absolute wall-clock time; startAllServices passes now plus
        // config.watchdogDelayMillis.
        am.set(AlarmManager.RTC_WAKEUP, startTimeMillis, pendingIntent);
    }

    private PendingIntent getWatchdogPendingIntent(Context context) {
        // Request code 0 with an action-less intent, so the same call in cancelWatchdogAlarm
        // yields a matching PendingIntent.
        return PendingIntent.getService(context, 0, getWatchdogIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getWatchdogIntent(Context context) {
        return new Intent(context, ActivityLocationWatchdogIntentService.class);
    }

    public void scheduleNodeSync(Context context) {
        // On API 21 and up this removes job 888 before it is scheduled again. Below that it
        // cancels the old alarm and its PendingIntent, and the next call builds a fresh one.
        cancelNodeSync(context);

        // Job 888 runs every 14400000 ms (4 hours) on unmetered networks, with an alarm for
        // UpdateNodesInBackgroundIntentService below API 21.
        scheduleJob(context, 888, 14400000L,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : SyncNodesJobService.class,
                JobInfo.NETWORK_TYPE_UNMETERED, getNodeSyncPendingIntent(context));
    }

    private void cancelNodeSync(Context context) {
        cancelJob(context, 888, getNodeSyncPendingIntent(context));
    }

    private PendingIntent getNodeSyncPendingIntent(Context context) {
        Intent intent = new Intent(context, UpdateNodesInBackgroundIntentService.class);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void logout(final Context context) {
        FileLogger.getInstance(context).logMessage("Info", "User logging out");

        PreferencesManager pref = PreferencesManager.getInstance(context);

        // These run before clearPreferences because cancelSendLogs reads shouldSendBackgroundLog
        // from the preferences; after clearing it could skip the cancel.
        cancelSendLogs(context);
        cancelDeviceStateSync(context);

        pref.clearPreferences();

        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.cancelAllRequests();

        // The database is reset first, and initBootstrap then fetches the manager singleton again
        // for later callers.
        DatabaseManager.getInstance(context).reset(context);

        initBootstrap(context);

        stopCoordinator(context);

        com.lorvivel.android.service.commands.SignificantPlacesCommand.start(context, false);
        EventTracker.getInstance(context.getApplicationContext()).release(context);
        // Empties the request queue's response cache, so responses cached for this user are not
        // served after logout.
        requestManager.getRequestQueue().getCache().clear();
        new GcmRegistrar().clearPrefs(context);
        CurrentPlaceManager.getInstance().clearPlace(context);
        cancelNodeSync(context);
        // Other components learn of the logout from this broadcast; the extra carries the calling
        // app's package name.
        Intent intent = new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT");
        intent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void cancelAllJobs(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancelAll();
        }
    }

    public void scheduleStepDetection(Context context) {
        PendingIntent pendingIntent = StepDetectionService.createPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires now and then every 300000 ms (5 minutes) until cancelled.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000, pendingIntent);
    }

    public void cancelStepDetection(Context context) {
        // Built the same way as in scheduleStepDetection so that it matches that alarm. Afterwards
        // the PendingIntent itself is cancelled and the running service is stopped.
        PendingIntent pendingIntent = StepDetectionService.createPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        pendingIntent.cancel();

        context.stopService(new Intent(context, StepDetectionService.class));
    }

    public void scheduleBleScan(final Context context) {
        PendingIntent pendingIntent = getBleScanPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run is immediate, and the interval comes from config.bleScanIntervalMillis.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), getConfig().bleScanIntervalMillis, pendingIntent);
    }

    public void cancelBleScan(final Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent sender = getBleScanPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(sender);
        sender.cancel();
    }

    private PendingIntent getBleScanPendingIntent(Context context, int flag) {
        return PendingIntent.getService(context, 0, getBleScanIntent(context), flag);
    }

    public Intent getBleScanIntent(Context context) {
        Intent intent = new Intent(context, BleDetectionService.class);
        // The action keeps this PendingIntent apart from the action-less BleDetectionService one
        // that ScanPromptManager uses for its retry; extras alone would not, since matching
        // ignores them.
        intent.setAction("com.lorvivel.android.ACTION_SCAN_BLE");
        intent.putExtra("com.lorvivel.library.EXTRA_COMMAND", 1);
        return intent;
    }

    public void scheduleWifiScan(Context context) {
        // Without Play services this returns before the alarm fallback, so no wifi or router scan
        // is scheduled at all.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return;
        }

        boolean useAlarmManager = false;

        // Both fallback PendingIntents are built before GCM is tried. Their different actions keep
        // them distinct, although both target LorvivelService with request code 0.
        PendingIntent pendingIntent = getWifiScanPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent visibleRouterPendingIntent = getVisibleRoutersPendingIntent(context);

        // Wifi device scan: period 3600 s with 600 s flex, so it may run in the last 10 minutes of
        // each hour, and only on an unmetered network while charging.
        PeriodicTask wifi_job_task = new PeriodicTask.Builder()
                .setRequiredNetwork(PeriodicTask.NETWORK_STATE_UNMETERED)
                .setRequiresCharging(true)
                .setPeriod(3600L)
                .setFlex(600L)
                .setTag("wifi_devices_scan")
                .setService(LorvivelGcmTaskService.class)
                .setUpdateCurrent(true)
                .build();

        // Router scan: every 900 s with 300 s flex, on any network and without charging.
        // setUpdateCurrent(true) replaces an existing task with the same tag instead of adding
        // another.
        PeriodicTask scanRouter_task = new PeriodicTask.Builder()
                .setRequiredNetwork(PeriodicTask.NETWORK_STATE_ANY)
                .setRequiresCharging(false)
                .setPeriod(900L)
                .setFlex(300L)
                .setTag("visible_routers_scan")
                .setService(LorvivelGcmTaskService.class)
                .setUpdateCurrent(true)
                .build();


        try {
            GcmNetworkManager gcm = GcmNetworkManager.getInstance(context);
            gcm.schedule(wifi_job_task);
            gcm.schedule(scanRouter_task);
        } catch (Exception e) {
            e.printStackTrace();
            useAlarmManager = true;
        }

        // fall back to alarms when the tasks could not be scheduled
        if (useAlarmManager) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    3600000L,
                    pendingIntent);

            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    900000L,
                    visibleRouterPendingIntent);
        }

    }

    public void cancelWifiScan(Context context) {

        PendingIntent fair_device_intent = getWifiScanPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent scanRouter_intent = getVisibleRoutersPendingIntent(context);

        if (isPlayServicesAvailable(context)) {
            GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);

            if (networkManager != null) {
                networkManager.cancelTask("wifi_devices_scan", LorvivelGcmTaskService.class);
                networkManager.cancelTask("visible_routers_scan", LorvivelGcmTaskService.class);
            }
        } else {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(fair_device_intent);
            alarmManager.cancel(scanRouter_intent);
        }
        // Both PendingIntents are cancelled on either path, including the ones created at the top
        // of this method.
        fair_device_intent.cancel();
        scanRouter_intent.cancel();

    }

    public void cancelWatchdogAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getWatchdogPendingIntent(context);

        am.cancel(pendingIntent);

        pendingIntent.cancel();
    }

    public PendingIntent getWifiScanPendingIntent(Context context, int flag) {
        return PendingIntent.getService(context, 0, getWifiScanIntent(context), flag);
    }

    public Intent getWifiScanIntent(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 18);
        intent.setAction("com.lorvivel.android.ACTION_PERFORM_WIFI_SCAN");
        return intent;
    }

    public PendingIntent getVisibleRoutersPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, getVisibleRoutersIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent getVisibleRoutersIntent(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 57);
        intent.setAction("com.lorvivel.android.ACTION_PERFORM_VISIBLE_ROUTERS_SCAN");
        return intent;
    }

    public void startDeviceIdle(Context context) {
        context.startService(new Intent(context, DeviceIdleService.class));
    }

    public void stopDeviceIdle(Context context) {
        context.stopService(new Intent(context, DeviceIdleService.class));
    }

    private void scheduleDailyDigest(final Context context) {
        PendingIntent pendingIntent = getDailyDigestPendingIntent(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();

        // Targets 12:00:30 local time today and keeps the current milliseconds. Called at 15:00,
        // that moment has already passed, so the alarm fires right away and then repeats every
        // INTERVAL_DAY.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 30);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void cancelDailyDigest(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getDailyDigestPendingIntent(context);

        am.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * Carries no action, so any other action-less LorvivelService PendingIntent with request code 0
     * would share it and overwrite command 56.
     */
    private PendingIntent getDailyDigestPendingIntent(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the collection commands in a fixed order, from the status refresh (command 3) to
     * command 51; messageId goes only to the capabilities request.
     */
    public void resetCollection(Context context, String messageId) {
        requestStatusRefresh(context);

        com.lorvivel.android.service.commands.DevicesSyncCommand.startCommand(context);

        com.lorvivel.android.service.commands.GetCapabilitiesCommand.requestCapabilities(context, messageId);

        com.lorvivel.android.service.commands.WifiScanCommand.start(context);

        com.lorvivel.android.service.commands.LoadEventDefinitionsCommand.requestEventDefinitions(context);

        requestCommand51(context);
    }

    private void requestCommand51(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        context.startService(intent);
    }

    public void requestStatusRefresh(Context context) {
        Intent intent = new Intent(context, LorvivelService.class);
        intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        context.startService(intent);
    }

    public void refreshPlacesIfAuthorized(Context context) {
        if (!LorvivelHelper.isRegistered(context)) {
            return;
        }

        refreshPlaceClusters(context);
        refreshVersionDeprecation(context, false);
    }

    public void refreshPlaceClusters(Context context) {
        SharedPreferences preferences = PreferencesManager.getInstance(context).getPreferences();
        long lastPlacesUpdateTimestamp = preferences.getLong("place_cluster_last_update", 0);
        // Limited to once per 86400000 ms (24 hours), and a missing timestamp reads as 0, so the
        // first call always runs. With the last run at 10:00 and now 09:00 the next day, 23 hours
        // have passed and the refresh is skipped.
        if (System.currentTimeMillis() - lastPlacesUpdateTimestamp > 86400000L) {
            com.lorvivel.android.service.commands.SignificantPlacesCommand.start(context, true);
            // commit writes synchronously, so the new timestamp is stored before this method
            // returns.
            PreferencesManager.getInstance(context).edit().putLong("place_cluster_last_update", System.currentTimeMillis()).commit();
        }
    }

    public void refreshVersionDeprecation(Context context, boolean force) {
        SharedPreferences preferences = PreferencesManager.getInstance(context).getPreferences();
        long lastVersionCheck = preferences.getLong("last_time_checked_version_deprecation", 0);
        // Same limit with 10800000 ms (3 hours); force skips the wait and still resets the
        // timestamp.
        if (System.currentTimeMillis() - lastVersionCheck > 10800000L || force) {
            com.lorvivel.android.service.commands.VersionCheckCommand.start(context);
            PreferencesManager.getInstance(context).edit().putLong("last_time_checked_version_deprecation", System.currentTimeMillis()).commit();
        }
    }

    public Node2 saveNode(Context context, Node2 node, String entitySource) {
        // Returns the parsed node, or null on any exception. That includes a null response, or a
        // result that is null or not a JSONObject.
        String url = MapUrls.BASE_URL + "api/nodes/";

        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject entityData = node.toJson();

            // The body is {"node": node JSON plus node_type, "entity_source": source}, with
            // entity_source left out when the source is null or empty.
            entityData.put("node_type", DeviceUtils.getNodeType(node));

            jsonObject.put("node", entityData);

            if (!TextUtils.isEmpty(entitySource)) {
                jsonObject.put("entity_source", entitySource);
            }

            //Upload the Node properties
            LorvivelJsonRequest request = new LorvivelJsonRequest(
                    PreferencesManager.getInstance(context),
                    Request.Method.POST,
                    url,
                    jsonObject,
                    PreferencesManager.getInstance(context).getAccessToken(),
                    null,
                    null);
            // The response arrives as the return value and its result is read at once; both
            // listener arguments above are null.
            Response jsonResponse = RequestManager.getInstance(context).performCachedRequest(request, false);


            JSONObject jsonResult = (JSONObject) jsonResponse.result;
            NodeParser parser = new NodeParser();

            parser.parseResponse(((JSONObject) jsonResponse.result).toString(), jsonResult.optInt("status_code", 0));

            // A missing status_code becomes 0, both in the parse call and on the parser.
            parser.statusCode = jsonResult.optInt("status_code", 0);

            FileLogger.getInstance(context).logRequest(url, Request.Method.POST, parser.toLogString());

            return parser.node;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public PendingIntent getActivityRecognitionPendingIntent(Context context) {
        // Request code 0 with no action or extras, so every call returns the same PendingIntent.
        return PendingIntent.getService(context, 0, new Intent(context, ActivityRecognitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void openSupportEmail(Context context) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.setData(Uri.parse("mailto:support@acme-sdk.example"));
        // NEW_TASK lets this start from a context that is not an Activity, such as a service or
        // the application.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(emailIntent);
    }

    public static String getAppName(Context context) {
        // Returns null for a null context and the label text when the label is a resource. When
        // labelRes is 0, as for a label given as a literal, it returns an empty string.
        if (context == null) {
            return null;
        }

        int labelId = context.getApplicationInfo().labelRes;
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return "";
    }

    public void scheduleSendLogs(Context context) {
        // Scheduling and cancelling both do nothing while shouldSendBackgroundLog is false.
        if (!PreferencesManager.getInstance(context).shouldSendBackgroundLog()) {
            return;
        }

        // Job 999 runs every 10800000 ms (3 hours) on unmetered networks, with an alarm for
        // SendLogIntentService below API 21.
        scheduleJob(context, 999, 10800000L,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : SendLogJobService.class,
                JobInfo.NETWORK_TYPE_UNMETERED, getSendLogPendingIntent(context));
    }

    public void cancelSendLogs(Context context) {
        if (!PreferencesManager.getInstance(context).shouldSendBackgroundLog()) {
            return;
        }

        cancelJob(context, 999, getSendLogPendingIntent(context));
    }

    private static PendingIntent getSendLogPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, SendLogIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void restartSdk(final Context context, final String messageId) {
        // Goes through getInstance, which returns this same object once the singleton exists. The
        // version check is forced, so it runs even within its 3-hour window.
        LorvivelHelper.requestCommand43(context);
        ServiceScheduler.getInstance().startCoordinator(context);
        ServiceScheduler.getInstance().resetCollection(context, messageId);
        ServiceScheduler.getInstance().refreshVersionDeprecation(context, true);
    }

    public void scheduleNightSync(Context context) {
        // only 21 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 0);
        // Aims at 23:00 today at a random second from 0 to 58 (nextInt(59) excludes 59), which
        // spreads devices across the minute. A time already past fires at once and then repeats
        // daily.
        calendar.set(Calendar.SECOND, new Random().nextInt(59)); // random second within the minute

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                getNightSyncPendingIntent(context));
    }

    public void cancelNightSync(Context context) {
        // only 21 and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = getNightSyncPendingIntent(context);

        am.cancel(pendingIntent);

        pendingIntent.cancel();

        // After cancelling, the service is started directly with NIGHT_SYNC_START false, the
        // opposite of the true carried by the alarm intent.
        context.startService(getNightSyncIntent(context, false));
    }

    private PendingIntent getNightSyncPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, getNightSyncIntent(context, true), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Intent getNightSyncIntent(Context context, boolean nightSyncActivated) {
        Intent intent = new Intent(context, NightSyncDataService.class);
        intent.putExtra("NIGHT_SYNC_START", nightSyncActivated);
        return intent;
    }

    private void cancelDeviceStateSync(Context context) {
        cancelJob(context, 777, getDeviceStateSyncPendingIntent(context));
    }

    private static PendingIntent getDeviceStateSyncPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, SyncDeviceStateIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * serviceClass is read only on API 21 and up, and pendingIntent only below it, where null
     * means no fallback. Scheduling an existing id replaces that job. On API 24 and up
     * JobScheduler raises periods under 15 minutes to 15, which affects job 666's 10 minutes.
     */
    public void scheduleJob(Context context, int jobId, long intervalMillis, Class<?> serviceClass, int networkType, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, serviceClass));

            builder.setRequiredNetworkType(networkType);
            builder.setPeriodic(intervalMillis);

            jobScheduler.schedule(builder.build());
        } else if (pendingIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The fallback alarm fires first now, then every intervalMillis.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalMillis, pendingIntent);
        }
    }

    /**
     * pendingIntent is used only below API 21 and must be non-null there; every caller shown
     * passes one.
     */
    public void cancelJob(Context context, int jobId, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(jobId);
        } else {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static boolean isPlayServicesAvailable(Context context){
        try{
            // Any exception from the availability check counts as unavailable.
            return (ConnectionResult.SUCCESS == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
