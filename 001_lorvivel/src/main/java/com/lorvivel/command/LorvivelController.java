/*
 * Runs the SDK's lifecycle on the device. init2 stores the config and chains a crash handler.
 * startDataCollection starts the background services, schedules the hourly grouped sync and
 * registers the data providers. stopDataCollection undoes these steps, and logout2 also clears the
 * session, receivers, pending requests, alarms, database and tracker. scheduleTask and cancelTask
 * choose JobScheduler from Lollipop on and AlarmManager below it. On Lollipop and later only the
 * job id counts, and below it only the PendingIntent, so callers pass -1 or null for the side that
 * goes unused. createNodeBlocking3 posts a node to the auth server and returns the parsed result,
 * and sendCommands queues the CommandService commands that follow authentication.
 */
package com.lorvivel.command;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.DeadObjectException;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.receiver.DeviceStateMonitorReceiver;
import com.lorvivel.android.receiver.LorvivelReceiver;
import com.lorvivel.android.receiver.ScanRequestReceiver;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.service.DeviceIdleService;
import com.lorvivel.android.service.InternetConnectivityService;
import com.lorvivel.android.service.RunningModeService;
import com.lorvivel.android.service.ScanVisibleAccessPointIntentService;
import com.lorvivel.android.service.SyncJobService;
import com.lorvivel.android.service.SyncRawDataService;
import com.lorvivel.android.service.SyncSecondaryCollectionsIntentService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.collectors.receivers.AudioHeadsetBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.BluetoothBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleARReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleFenceReceiver;
import com.lorvivel.core.data.collectors.receivers.GoogleLocationReceiver;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ScreenBroadcastReceiver;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.data.providers.DataProvider;

import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Initializes the SDK and controls data collection, task scheduling and logout.
 */
@RequiresApi(18)
public final class LorvivelController {

    /**
     * Only built on Lollipop and later, so it is null on older releases.
     */
    public JobServiceManager jobHelper;


    /**
     * Holds a default SyncConfig until init2 replaces it.
     */
    protected SyncConfig config = new SyncConfig();

    /**
     * Created on the first getInstance call. Because the field is public, other code can also set
     * it directly.
     */
    public static LorvivelController instance;

    public static LorvivelController getInstance() {
        if (instance == null) {
            instance = new LorvivelController();
        }
        return instance;
    }

    /**
     * The JobServiceManager is made only where JobScheduler exists, at API 21 and later.
     */
    public LorvivelController() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            jobHelper = new JobServiceManager();
        }
    }

    /**
     * The call to DatabaseHelper.getInstance opens the database helper before anything else runs.
     * The previous default handler is captured before the new one is installed, so a crash is
     * logged first and then passed on to it. When there was no previous handler, only the log
     * happens.
     */
    public final void init2(Context context, final SyncConfig lorvivelConfig) {
        final Context context2 = context;
        DatabaseHelper.getInstance(context2);

        config = lorvivelConfig;

        this.getClass().getSimpleName();

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.logThrowable(context2.getApplicationContext(), Logger.Level.WARNING, Logger.Category.DEFAULT, this.getClass().getSimpleName(), "init()", throwable);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public final SyncConfig getConfig() {
        return config;
    }

    /**
     * Returns "" for a null context or when loading the label throws, so callers never get null.
     */
    public static String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        String applicationName;
        try {
            applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return applicationName;
    }

    /**
     * Does nothing without an access token. The grouped sync repeats every 60*60*1000 = 3,600,000 ms
     * (one hour). The raw-data sync is LorvivelManager.startServices' job 45 (its alarm before
     * Lollipop), which LorvivelCoordinator runs with this.
     */
    public static void startDataCollection(Context context)
            throws DeadObjectException, SecurityException {

        // Without an access token nothing is started or scheduled, and the method returns quietly.
        if (UserSession.getInstance(context).getAccessToken() != null) {
            // The three services are started only when isOreoAndSdkTarget26 is false, because Oreo
            // restricts startService from the background for apps targeting API 26.
            if (!NetworkUtils.isOreoAndSdkTarget26(context)) {
                context.startService(getConnectivityIntent(context));
                context.startService(getForegroundServiceIntent(context));
                context.startService(getDeviceIdleIntent(context));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // scheduleTask cancels any job with the same id before scheduling, so calling this
                // again does not stack duplicate jobs.
                scheduleTask(context, Consts.Reserved.GROUPED_SYNC, 60*60*1000, SyncJobService.class, null);
            } else {
                // On pre-Lollipop releases the -1 job id is ignored. The secondary-collections
                // PendingIntent drives a repeating alarm that fires right away and then hourly.
                scheduleTask(context, -1, 60*60*1000, null, getSecondaryCollectionsIntent(context));
            }

            final DataProviderRegistry dataProviderRegistry = DataProviderRegistry.getInstance();
            // The five providers are made fresh on each call and registered together.
            // Bluetooth/Wi-Fi scanning is the only one built without a context.
            DataProvider blueTooth = new PeriodicScanProvider(DataProvider.DataType.BT_WIFI);
            DataProvider locationProvider = new ActivityDataProvider(context, DataProvider.DataType.LOCATION);
            DataProvider activityRecognition = new ScannerDataProvider(context, DataProvider.DataType.AR);
            DataProvider stepDetector = new StepsDataProvider(context);
            DataProvider fenceProvider = new FenceDataProvider(context);


            // register providers
            dataProviderRegistry.registerAll(blueTooth, locationProvider, activityRecognition, stepDetector, fenceProvider);

            // Registering started the providers; those that did not start are stopped and stay
            // registered, so stopDataCollection can look them up by type.
            dataProviderRegistry.stopAll();
            // Updates the running-mode notification from the session's isRunner flag.
            RunningModeService.updateRunningModeNotification(context, UserSession.getInstance(context).isRunner());
        }
    }

    /**
     * Unlike startDataCollection this does not check the access token, so it also tears down after
     * logout.
     */
    public static void stopDataCollection(Context context) {
        if (!NetworkUtils.isOreoAndSdkTarget26(context)) {
            context.stopService(getConnectivityIntent(context));
            context.stopService(getForegroundServiceIntent(context));
            context.stopService(getDeviceIdleIntent(context));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().
                    getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // Reads every public field of Consts.Reserved through reflection as an int job id,
                // so adding a constant there also makes it cancelled here. getInt ignores its
                // argument for static fields.
                for (Field field : Consts.Reserved.class.getFields()) {
                    try {
                        int jobId = field.getInt(field);
                        if(!(jobId==Consts.Reserved.KEPT_SCHEDULED)) // this job stays scheduled
                        jobScheduler.cancel(jobId);
                    } catch (IllegalAccessException ex) {
                        // A field that cannot be read is logged, and the loop goes on with the
                        // remaining ids.
                        Logger.getInstance(context.getApplicationContext()).log(Logger.Level.ERROR,
                                Logger.Category.AUTHENTICATION, "Acme", "deactivateDataCollectionFromCoordinator()", ex);
                    }
                }
            }
        }
        // On Lollipop and later this cancels job RAW_DATA_SYNC; below it, it cancels the
        // SyncRawDataService alarm and its PendingIntent.
        cancelTask(context, Consts.Reserved.RAW_DATA_SYNC, getRawDataIntent(context));

        final DataProviderRegistry dataProviderRegistry = DataProviderRegistry.getInstance();
        final ContextReference contextReference = new ContextReference(context.getApplicationContext());
        // The lock is held across every lookup, stop and the final clear, so no other holder of
        // providersLock sees the registry half torn down.
        synchronized (DataProviderRegistry.providersLock) {
            DataProviderRegistry dataProviderRegistry2 = DataProviderRegistry.getInstance();
            // context2 may be null; the fallbacks that need a context are then skipped.
            Context context2 = (Context) contextReference.contextRef.get();
            // For each type, the registered provider is stopped. When none is registered, a new
            // instance is made just to call stop, so stopping does not depend on the registry
            // being filled.
            for (DataProvider.DataType dataType : DataProvider.DataType.values()) {
                switch (dataType) {
                    case BT_WIFI:
                        DataProvider blueToothProvider = dataProviderRegistry2.getProvider(DataProvider.DataType.BT_WIFI);
                        if (blueToothProvider == null) {
                            // The Bluetooth/Wi-Fi fallback needs no context, so it always runs.
                            blueToothProvider = new PeriodicScanProvider(DataProvider.DataType.BT_WIFI);

                        }
                        blueToothProvider.stop();
                        break;

                    case LOCATION:
                        DataProvider locationProvider = dataProviderRegistry2.getProvider(DataProvider.DataType.LOCATION);
                        if (locationProvider != null) {
                            locationProvider.stop();
                            break;
                        } else if (context2 != null) {
                            new ActivityDataProvider(context2, DataProvider.DataType.LOCATION).stop();
                        }
                        break;


                    case AR:
                        DataProvider activityProvider = dataProviderRegistry2.getProvider(DataProvider.DataType.AR);
                        if (activityProvider != null) {
                            activityProvider.stop();
                            break;
                        } else if (context2 != null) {
                            new ScannerDataProvider(context2, DataProvider.DataType.AR).stop();
                        }
                        break;

                    case STEPS:

                        DataProvider stepsProvider = dataProviderRegistry2.getProvider(DataProvider.DataType.STEPS);
                        if (stepsProvider == null) {
                            if (context2 != null) {
                                // With no steps provider registered, the step listener is
                                // unregistered directly instead.
                                BackgroundStepsCollector.unregisterStepListener(context2.getApplicationContext());
                            }
                        } else {
                            stepsProvider.stop();
                        }
                        break;

                    case FENCE:
                        DataProvider fenceProvider = dataProviderRegistry2.getProvider(DataProvider.DataType.FENCE);
                        if (fenceProvider == null) {
                            if(context2 != null)
                              new FenceDataProvider(context2.getApplicationContext()).stop();
                        }
                        else
                        {
                            fenceProvider.stop();
                        }
                        break;
                    // Types without a case here are left alone.
                    default:
                        break;
                }
            }
            // After every type is stopped, the registry is emptied, so a later startDataCollection
            // registers fresh providers.
            dataProviderRegistry.providers.clear();
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the grouped-sync job is cancelled by id. Below it, the scan
            // and secondary alarms are cancelled through PendingIntents that must match the ones
            // used when setting them: same action, target class and request code 0.
            cancelTask(context, Consts.Reserved.GROUPED_SYNC, null);
        } else {
            // The BLE scan alarm is cancelled only where Bluetooth LE is supported.
            if (NetworkUtils.isBluetoothLeSupported(context)) {
                Intent scanBLE = new Intent("com.lorvivel.android.ACTION_SCAN_BLE");
                scanBLE.setClass(context, ScanRequestReceiver.class);
                cancelTask(context, -1, PendingIntent.getBroadcast(context, 0, scanBLE, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            Intent intent = new Intent("com.lorvivel.android.ACTION_SCAN_VAP");
            intent.setClass(context.getApplicationContext(), ScanRequestReceiver.class);
            cancelTask(context, -1, PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            cancelTask(context, -1, getSecondaryCollectionsIntent(context));
        }

        // Sets the notification's running mode to false whatever the session says.
        RunningModeService.updateRunningModeNotification(context, false);
    }

    public static Intent getForegroundServiceIntent(Context context) {
        return new Intent(context, ForegroundService.class);
    }

    public static Intent getDeviceIdleIntent(Context context) {
        return new Intent(context, DeviceIdleService.class);
    }

    public static Intent getConnectivityIntent(Context context) {
        return new Intent(context, InternetConnectivityService.class);
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so scheduleTask and cancelTask both resolve to
     * the same PendingIntent.
     */
    private static PendingIntent getSecondaryCollectionsIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context,
                        SyncSecondaryCollectionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getRawDataIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context,
                SyncRawDataService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * On Lollipop and later, jobServiceClass must be non-null, because the ComponentName is built
     * from it, and intent is ignored. On older releases jobId and jobServiceClass are ignored, and
     * a null intent schedules nothing.
     */
    public static void scheduleTask(Context context, int jobId, long interval , Class<?> jobServiceClass, PendingIntent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // scheduleTask
            JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().
                    getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                // cancel existing job if exists
                jobScheduler.cancel(jobId);

                JobInfo.Builder jobInfo = new JobInfo.Builder(jobId, new ComponentName(context, jobServiceClass));
                // NETWORK_TYPE_NONE means the job has no network requirement, so it runs offline
                // too.
                jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                // Newer platform releases raise periodic intervals below their minimum. The hourly
                // interval used here is above it.
                jobInfo.setPeriodic(interval);
                jobScheduler.schedule(jobInfo.build());
            }
            else
            {
                Logger.log(context.getApplicationContext(), Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.DEFAULT, "Acme", "activateScheduleTask()", "JobScheduler is Null");
            }
        }else {
            if (intent != null) {
                try {
                    AlarmManager alarm = (AlarmManager) context.getApplicationContext()
                            .getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP starting at the current time fires once right away and then every
                    // interval milliseconds, waking the device.
                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.logThrowable(context.getApplicationContext(), Logger.Level.WARNING, Logger.Category.DEFAULT, "Acme", "activateScheduleTask()", ex);
                }
            }
        }
    }

    /**
     * Mirrors scheduleTask: on Lollipop and later only jobId is used, and below it only the
     * PendingIntent.
     */
    public static void cancelTask(Context context, int jobId, PendingIntent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(jobId);
        }
        else {
            if (intent != null) {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(intent);
                // Cancelling the PendingIntent itself as well as the alarm means a later
                // getService with the same arguments creates a new one.
                intent.cancel();
            }
        }
    }

    /**
     * Order matters. Preferences are reset and receivers disabled before the requests are
     * cancelled and coordination stopped, so that nothing restarts collection midway. The database
     * is reset near the end, after everything that might still write to it has stopped.
     */
    public static void logout2(Context context) {
        final Context context2 = context;

        Logger.log(context.getApplicationContext(), Logger.Level.DEBUG, Logger.Category.AUTHENTICATION, Logger.Type.DEFAULT, "Acme", "logout()", null);

        UserSession command = UserSession.getInstance(context);

        // stopService matches the service by component, so the action and extra on this intent do
        // not change which service stops.
        if (command.isAsForeground()) {
            Intent startSelf = new Intent(context, ForegroundService.class);
            startSelf.setAction("com.lorvivel.START_FOREGROUND");
            startSelf.putExtra("activate_foreground", false);
            context.stopService(startSelf);
        }
        command.resetPreferences();

        // make sure receivers always in disabled state
        setReceiversEnabled(context,false);

        final ImageRequestManager imageRequestManager = ImageRequestManager.getInstance(context);
        // cancel any ongoing request
        imageRequestManager.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        LorvivelCoordinator.stopCoordination(context);

        // clear the request cache
        imageRequestManager.getRequestQueue().getCache().clear();

        GcmRegistrar.clearPreferences(context);
        LocationHelper.getInstance();
        LocationHelper.clearPlace(context);

        // The receivers of the apps with the coordinator hear of the logout: the others coordinate
        // again, so one of them takes the collection over (this app's own receiver ignores it).
        Intent broadcastIntent = new Intent("com.lorvivel.android.ACTION_USER_LOGGED_OUT");
        // Puts this app's package name on the broadcast as the extra
        // com.lorvivel.android.AUTHORIZED_APP.
        broadcastIntent.putExtra("com.lorvivel.android.AUTHORIZED_APP", context.getPackageName());
        for (ResolveInfo coordinator : LorvivelCoordinator.coordinators(context)) {
            // Each send targets one coordinator package explicitly, so the broadcast reaches that
            // app's LorvivelReceiver only.
            broadcastIntent.setComponent(new ComponentName(coordinator.serviceInfo.packageName, LorvivelReceiver.class.getName()));
            context.sendBroadcast(broadcastIntent);
        }

        // cancel the pending intents of the scheduled alarms
        final Context applicationContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {

            // Each PendingIntent is rebuilt with the same action or target class and request code
            // 0 as when the alarm was set. Only such a match lets AlarmManager.cancel find the
            // alarm.
            Intent intent = new Intent("com.lorvivel.android.ACTION_SYNC_RAW_DATA_POST_AUTHENTICATION");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            intent = new Intent("com.lorvivel.android.ACTION_DATA_COLLECTION_ACTIVATION_NEEDED");
            pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            intent = new Intent(applicationContext, SyncSecondaryCollectionsIntentService.class);
            pendingIntent = PendingIntent.getService(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            // raw data intent
            intent = new Intent(applicationContext, SyncRawDataService.class);
            pendingIntent = PendingIntent.getService(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);

            intent = new Intent(applicationContext, ScanVisibleAccessPointIntentService.class);
            pendingIntent = PendingIntent.getService(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }

        SatellitesTracker.stop();

        DatabaseHelper.getInstance(context2);
        // The getInstance call just before reset makes sure a helper exists for reset to work on.
        DatabaseHelper.reset(context2);

        // Shuts down the tracker's engine and its worker thread. The static instance is then
        // dropped.
        RatatouilleTracker tracker = RatatouilleTracker.getInstance(context2.getApplicationContext());
        if (tracker.ratatouille != null) {
            tracker.ratatouille.shutdown();
            tracker.ratatouille = null;
        }
        if (RatatouilleTracker.instance != null) {
            RatatouilleTracker.instance = null;
        }

        DatabaseHelper.getInstance(context2);
    }

    /**
     * Blocks until the request returns. The URL is the auth URL with "api/nodes/" appended, so the
     * auth URL must end with a slash. The body is {"node": {...node fields, "node_type": ...}},
     * plus "entity_source" when that argument is not null or empty. Any exception, including a
     * response result that is not a JSONObject, is printed and gives null.
     */
    public static Node2 createNodeBlocking3(Context context, Node2 node, String entitySource)
    {

        String authUrl = LorvivelEndpoints.getAuthUrl(context);
        String url = String.format("%sapi/nodes/", authUrl);
        JSONObject authBody = new JSONObject();
        NodeResponse nodeResponse = new NodeResponse();
        try {
            JSONObject jsonNode = node.toJson();
            jsonNode.put("node_type", NetworkUtils.getEntityType(node));
            authBody.put("node", jsonNode);

            if (!TextUtils.isEmpty(entitySource)) {
                authBody.put("entity_source", entitySource);
            }

            VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, Request.Method.POST);
            // The user's access token is passed to withPath.
            builder.withBody(authBody).withPath(UserSession.getInstance(context).getAccessToken());
            VolleyRequestBuilder volleyRequestBuilder = builder.build();

            Response response = ImageRequestManager.getInstance(context).executeRequest(volleyRequestBuilder.build(context));

            // The status comes from the body's status_code field, and 0 is used when it is absent.
            int httpCode = ((JSONObject)response.result).optInt("status_code", 0);

            nodeResponse.parseResponse(response.result.toString(), httpCode);
            // The node's status is copied into the response's index field.
            nodeResponse.index = node.status;

            String message = String.format("Success: %s : %s : %s", nodeResponse.getValid(), "POST", url);

            Logger.log(context, Logger.Level.INFO, Logger.Category.DEFAULT, Logger.Type.CALLBACK, "Acme", "createNodeBlocking()", message);
            return nodeResponse.node;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Starts coordination, then queues CommandService commands 28, 3 (forced sync), 12, 13
     * (carrying appUid), 24 and 51, in that order. The getInstance() calls only ensure the
     * singleton exists.
     */
    public static void sendCommands(final Context context, String appUid){

        final Intent publicKeysUpload = new Intent(context, CommandService.class);
        publicKeysUpload.putExtra("com.lorvivel.android.EXTRA_COMMAND", 28);
        // Command 28 is queued before coordination starts; the other commands are queued after it.
        CommandService.startWork(context.getApplicationContext(), publicKeysUpload);

        LorvivelController.getInstance();
        LorvivelCoordinator.startCoordination(context);
        LorvivelController.getInstance();

        final Intent trainingList = new Intent(context, CommandService.class);
        trainingList.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        trainingList.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
        CommandService.startWork(context.getApplicationContext(), trainingList);

        final Intent sysData = new Intent(context, CommandService.class);
        sysData.putExtra("com.lorvivel.android.EXTRA_COMMAND", 12);
        CommandService.startWork(context.getApplicationContext(), sysData);

        final Intent userData = new Intent(context, CommandService.class);
        userData.putExtra("com.lorvivel.android.EXTRA_COMMAND", 13);
        userData.putExtra("com.lorvivel.android.EXTRA_APP_UID", appUid);
        CommandService.startWork(context.getApplicationContext(), userData);

        final Intent satelliteInfoUpload = new Intent(context, CommandService.class);
        satelliteInfoUpload.putExtra("com.lorvivel.android.EXTRA_COMMAND", 24);
        CommandService.startWork(context.getApplicationContext(), satelliteInfoUpload);

        final Intent requestEngagement = new Intent(context, CommandService.class);
        requestEngagement.putExtra("com.lorvivel.android.EXTRA_COMMAND", 51);
        CommandService.startWork(context.getApplicationContext(), requestEngagement);

        // The steps of the 003 session restart (LorvivelManager.resetSession) that the commands
        // above do not: the subscriptions (40), the location registration (17) and job 1002.
        UserRestartTask.run(context, appUid);
        StateRestartTask.run(context);
        LorvivelManager.getInstance().scheduleGeneralTasks(context);
    }


    /**
     * Returns true only when Google Play services reports SUCCESS; any other code, or an
     * exception, gives false.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int x = 0;

        try {
            int responseCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if(responseCode == ConnectionResult.SUCCESS)
                x = 0;
            else
                x=1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        if (x != 0) {
            return false;
        }

        return true;
    }

    /**
     * Sets the same state on ten receivers. An explicit ENABLED state overrides the manifest,
     * while DISABLED stops delivery even of broadcasts declared there. DONT_KILL_APP keeps the app
     * process running through the change. logout2 calls this with false.
     */
    public static void setReceiversEnabled(Context context, boolean enabled){
        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        packageManager.setComponentEnabledSetting(new ComponentName(context, LorvivelReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // device state monitor controlled receiver
        packageManager.setComponentEnabledSetting(new ComponentName(context, DeviceStateMonitorReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, ScanRequestReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, GoogleARReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, GoogleLocationReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, GoogleFenceReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, AudioHeadsetBroadcastReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, PowerBroadcastReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, ScreenBroadcastReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        packageManager.setComponentEnabledSetting(new ComponentName(context, BluetoothBroadcastReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
