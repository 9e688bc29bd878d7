/*
 * Receives fused location results, takes the first location and hands it as JSON in a Bundle to
 * LorvivelLocationHandler or LorvivelLocationWorker via CommandLauncher. The intent action decides
 * which LocationSource is attached and whether a forced sync is requested with a SyncSource.
 * Before that, it may run a device state check and makes sure a StepsDataProvider is registered. A
 * SystemMonitor records either completion or a no-data failure.
 */
package com.lorvivel.core.data.collectors.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.google.android.gms.location.LocationResult;
import com.lorvivel.android.database.LocationsLoggingTableHandler;
import com.lorvivel.android.service.location.LorvivelLocationHandler;
import com.lorvivel.android.service.location.LorvivelLocationWorker;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.monitoring.MonitorAction;
import com.lorvivel.core.monitoring.SystemMonitor;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.command.CommandLauncher;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.DeviceStateMonitor;
import com.lorvivel.command.LocationHandler;
import com.lorvivel.command.StepsDataProvider;

import java.util.List;

import org.json.JSONException;

@RequiresApi(
        api = Build.VERSION_CODES.JELLY_BEAN_MR2
)
public class GoogleLocationReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        SyncSource syncSource = null;

        SystemMonitor systemMonitor = new SystemMonitor();
        systemMonitor.recordAction(MonitorAction.DATA_COLLECTION, SystemMonitor.ActionType.LOCATION_ONGOING);

        // The device state check runs only when NetworkUtils.isOreoAndSdkTarget26 reports
        // true.
        if (NetworkUtils.isOreoAndSdkTarget26(context)) {
            DeviceStateMonitor.getInstance(context)
                    .checkState(2);
        }

        if (DataProviderRegistry.getInstance().requestSync(true, DataProvider.DataType.STEPS, null) != 0) {
            DataProviderRegistry.register(new StepsDataProvider(context.getApplicationContext()));
        }

        // The location is extracted before the action switch, so a null location still passes
        // through the mapping and then takes the failure branch.
        Location location = extractLocation(context, intent);

        LocationsLoggingTableHandler.LocationSource locationSource = null;

        // Maps the action to a location source and an optional sync source. For example,
        // IMMEDIATE_LOCATION_UPDATE gives onDemand with no sync source, so no force-sync extras
        // are added, while SILENT_PUSH_WITH_SYNC gives onDemand plus SilentPush.
        switch(intent.getAction()) {

            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.LOCATION_UPDATE":
                locationSource = LocationsLoggingTableHandler.LocationSource.continuous;
                syncSource = SyncSource.LocationUpdate;

                break;

            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.IMMEDIATE_LOCATION_UPDATE":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;

                break;

            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_APP_FOREGROUND_WITH_SYNC":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.AppGoesToTheForeground;

                break;

            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_SILENT_PUSH_WITH_SYNC":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.SilentPush;

                break;

            case "com.lorvivel.android.receiver.ACTION_IMMEDIATE_LOCATION_DEFAULT_WITH_SYNC":
                locationSource = LocationsLoggingTableHandler.LocationSource.onDemand;
                syncSource = SyncSource.LocationUpdate;

                break;

            case "com.lorvivel.android.receiver.LorvivelGoogleApiClientReceiver.OTHER_APPS":
                locationSource = LocationsLoggingTableHandler.LocationSource.otherApps;
                syncSource = SyncSource.LocationUpdate;
        }

        if (location != null) {
            Bundle intentExtras = new Bundle();

            // Force-sync extras are added only when a sync source was chosen and it is not
            // NotDefined. The source travels as an ordinal, so reordering the SyncSource constants
            // changes how receivers read it.
            if (syncSource != null && syncSource != SyncSource.NotDefined) {
                intentExtras.putBoolean("com.lorvivel.android.EXTRA_FORCE_SYNC", true);
                intentExtras.putInt("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", syncSource.ordinal());
            }

            // LocationSource also travels as an ordinal and depends on the enum's declaration
            // order.
            intentExtras.putInt("LOCATION_UPDATE_SOURCE", locationSource.ordinal());
            intentExtras.putString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE_SOURCE", "LorvivelLocationHelper : onNewLocationReported");

            try {
                // If locationToJson throws, the command is not started; the exception is logged
                // and the monitor below still records completion.
                intentExtras.putString("com.lorvivel.android.location.ACTION_LOCATION_CHANGE", LocationHandler.locationToJson(location));
                CommandLauncher.startCommand(context.getApplicationContext(), LorvivelLocationHandler.class, LorvivelLocationWorker.class, intentExtras);
            } catch (JSONException jsonException) {
                Logger.logThrowable(context, Logger.Level.ERROR, Logger.Category.DATA, "LorvivelLocationHelper", "onNewLocationReported()", jsonException);
            }

            systemMonitor.succeed(context, SystemMonitor.Info.COMPLETE);

        } else {
            // A null location, whether there was no result, an empty list or an extraction error,
            // is recorded as a NO_DATA failure.
            systemMonitor.failWithError(context, "Received location is null", 123098, SystemMonitor.Info.NO_DATA);

        }


        Logger.logMessage(context, Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.LOCATION, "GoogleLocationReceiver", "onReceive()", "Location Received");

    }

    /**
     * Returns the first entry of the result's locations. It returns null when there is no result,
     * when the list is empty, or when any exception occurs, which is logged.
     */
    private static Location extractLocation(Context context, Intent intent) {
        try {

            LocationResult locationResult;
            if ((locationResult = LocationResult.extractResult(intent)) == null) {
                return null;

            } else {
                List<Location> lastLocations;

                if ((lastLocations = locationResult.getLocations()).isEmpty()) {
                    return null;
                }

                return lastLocations.get(0);
            }
        } catch (Exception e) {
            Logger.getInstance(context)
                    .logException(Logger.Level.ERROR, Logger.Category.RECEIVER,
                            "GoogleLocationReceiver", "extractLocationFromIntent", e);
            return null;
        }
    }

}
