package com.lorvivel.core.data.collectors.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.service.location.LocationHandlerJob;
import com.lorvivel.android.service.location.LocationHandlerService;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.wtf.LocationData;
import com.lorvivel.wtf.ScanEventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds a Location from the JSON held under "key". It then hands the location on with a source
 * and a sync source chosen from EXTRA_ACTION. From API 26 it goes to LocationHandlerJob, below
 * that to LocationHandlerService. Always returns success.
 */
public class GoogleLocationReceiverWork extends Worker {

    public Data inputData;

    public GoogleLocationReceiverWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        inputData = getInputData();
    }

    @NonNull
    @Override
    public Result doWork() {

        Logger.log(getApplicationContext(),
                Logger.Level.INFO,
                Logger.Category.JOB_SERVICE,
                Logger.Type.LOCATION,
                "GoogleLocationReceiverWork",
                "doWork",
                null);

        String key = inputData.getString("key");

        // Provider starts empty. If the JSON cannot be parsed, this blank Location is still passed
        // on below.
        Location location = new Location("");
        try {
            JSONObject jsonObject = new JSONObject(key);

            // optDouble yields NaN for a missing key. The long casts below turn NaN into 0, so a
            // missing time or elapsed-realtime reads as 0. A missing latitude or longitude stays
            // NaN.
            location.setAccuracy((float) jsonObject.optDouble("KEY_LOCATION_ACCURACY"));
            location.setBearing((float) jsonObject.optDouble("KEY_LOCATION_BEARING"));
            location.setAltitude(jsonObject.optDouble("KEY_LOCATION_ALTITUDE"));
            location.setElapsedRealtimeNanos((long) jsonObject.optDouble("KEY_LOCATION_ELAPS_REALTIME_NANOS"));
            location.setLatitude(jsonObject.optDouble("KEY_LOCATION_LAT"));
            location.setLongitude(jsonObject.optDouble("KEY_LOCATION_LON"));
            // optString gives "" when the provider is absent.
            location.setProvider(jsonObject.optString("KEY_LOCATION_PROVIDER"));
            location.setSpeed((float) jsonObject.optDouble("KEY_LOCATION_SPEED"));
            location.setTime((long) jsonObject.optDouble("KEY_LOCATION_TIME"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        @Nullable final String action;

        action = inputData.getString("EXTRA_ACTION");


        Context context = getApplicationContext();

        SystemMonitor systemMonitor = new SystemMonitor();
        systemMonitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.LOCATION_ONGOING);

        DeviceStateMonitor.getInstance(context).checkState(2);

        ScanEventTracker.track(context, "LOCATION");

        // the action decides the logged location source and the sync source
        LocationsLoggingTableHandler.LocationSource locationSourceReceived;
        final SyncSource syncSourceReceived;
        // A switch on a null String throws NullPointerException. Null is therefore replaced by "",
        // which falls to the default branch.
        switch (action != null ? action : "") {
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC":
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE":
                locationSourceReceived = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSourceReceived = SyncSource.LocationUpdate;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC":
                locationSourceReceived = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSourceReceived = SyncSource.AppGoesToTheForeground;
                break;
            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC":
                locationSourceReceived = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSourceReceived = SyncSource.SilentPush;
                break;
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.OTHER_APPS":
                locationSourceReceived = LocationsLoggingTableHandler.LocationSource.otherApps;
                syncSourceReceived = SyncSource.LocationUpdate;
                break;
            // This case shares the default, so any unknown action is treated as a continuous
            // update.
            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE":
            default:
                locationSourceReceived = LocationsLoggingTableHandler.LocationSource.continuous;
                syncSourceReceived = SyncSource.LocationUpdate;
                break;
        }

        String reportStatus;

        // From API 26, background service starts are restricted, so the location is handed to
        // JobScheduler instead.
        if (Build.VERSION.SDK_INT >= 26) {

            Context appContext = context.getApplicationContext();
            int locationSourceOrdinal = locationSourceReceived.ordinal();
            JobScheduler jbs = (JobScheduler) appContext.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);

            if (jbs != null) {

                LocationData locationData = LocationData.from(location);
                // PersistableBundle cannot carry a Location, so its fields are flattened here.
                // Float fields are widened to double and must be read back with getDouble.
                PersistableBundle pBundle1 = new PersistableBundle();
                pBundle1.putDouble("KEY_LOCATION_ACCURACY", locationData.accuracy);
                pBundle1.putDouble("KEY_LOCATION_BEARING", locationData.bearing);
                pBundle1.putDouble("KEY_LOCATION_ALTITUDE", locationData.altitude);
                pBundle1.putLong("KEY_LOCATION_ELAPS_REALTIME_NANOS", locationData.elapsedRealtimeNanos);
                pBundle1.putDouble("KEY_LOCATION_LAT", locationData.latitude);
                pBundle1.putDouble("KEY_LOCATION_LON", locationData.longitude);
                pBundle1.putString("KEY_LOCATION_PROVIDER", locationData.provider);
                pBundle1.putDouble("KEY_LOCATION_SPEED", locationData.speed);
                pBundle1.putLong("KEY_LOCATION_TIME", locationData.time);

                PersistableBundle pBundle = new PersistableBundle();
                pBundle.putPersistableBundle("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", pBundle1);
                // Enum ordinals are sent, so reordering LocationSource or SyncSource changes what
                // the receiver decodes.
                pBundle.putInt("LOCATION_UPDATE_SOURCE", locationSourceOrdinal);
                pBundle.putString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE",
                        "LorvivelLocationHelper : onNewLocationReported");

                // Every switch branch sets a defined source, so force sync is requested on each
                // run. The flag is an int here but a boolean on the service path.
                if (syncSourceReceived != null && syncSourceReceived != SyncSource.NotDefined) {
                    pBundle.putInt("com.lorvivel.android.EXTRA_FORCE_SYNC", 1);
                    pBundle.putInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSourceReceived.ordinal());
                }

                // hand the location to LocationHandlerJob to be processed right away
                ComponentName jobName = new ComponentName(appContext, LocationHandlerJob.class);

                JobInfo jobInfo;
                // Fixed id: scheduling again replaces any job still pending with this id. If
                // several locations arrive before the job runs, only the newest is kept.
                JobInfo.Builder configBuilder = new JobInfo.Builder(Consts.Reserved.LOCATION_UPDATES, jobName);
                configBuilder.setExtras(pBundle);

                configBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

                // A zero deadline lets the job run as soon as possible, without waiting for other
                // constraints.
                configBuilder.setOverrideDeadline(0L);

                jobInfo = configBuilder.build();

                jbs.schedule(jobInfo);
            }
            reportStatus = "scheduled JobService";


        } else {
            Context appContext = context.getApplicationContext();
            int locationSourceOrdinal = locationSourceReceived.ordinal();
            Intent serviceIntent = new Intent(appContext, LocationHandlerService.class);

            if (syncSourceReceived != null && syncSourceReceived != SyncSource.NotDefined) {
                serviceIntent.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
                serviceIntent.putExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSourceReceived.ordinal());
            }

            serviceIntent.putExtra("LOCATION_UPDATE_SOURCE", locationSourceOrdinal);
            serviceIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE",
                    "LorvivelLocationHelper : onNewLocationReported");

            // Below API 26 the Location is passed whole as a Parcelable, with no flattening.
            serviceIntent.putExtra("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", location);

            appContext.startService(serviceIntent);
            reportStatus = "started service";

        }

        Logger.getInstance(context).log(Logger.Level.INFO, Logger.Category.DATA, Logger.Type.LOCATION, "LorvivelLocationHelper"
                , "onNewLocationReported()", reportStatus);

        // Pairs with the start() call above; both branches reach it.
        systemMonitor.succeed(context, SystemMonitor.Info.COMPLETE);

        Logger.log(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION,
                "GoogleLocationReceiver", "onReceive()", "Location Received");
        return Result.success();
    }
}
