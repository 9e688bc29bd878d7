package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.networkproxy.sync.tasks.SilentPushSync;

/**
 * A factory to create {@link BaseSync}
 */
public final class SyncTaskFactory {

    /**
     * Returns null for types not listed, so callers must check the result.
     */
    public static BaseSync create(Context context, SyncType syncType, SyncSource syncSource, SyncCallback callback) {
        switch (syncType) {
            case WIFI:
                return new WifiSync(context, syncSource, callback);
            case BLE:
                return new BleSync(context, syncSource, callback);
            case SENSORS:
                return new SensorsSync(context, syncSource, callback);
            case RAT_LOGS:
                return new RatLogsSync(context, syncSource, callback);
            case DEBUG_LOGS:
                return new DebugLogsSync(context, syncSource, callback);
            case CHANNELS:
                return new ChannelsSync(context, syncSource, callback);
            case DEVICE_STATE:
                return new DeviceStateSync(context, syncSource, callback);
            case USER_NODES:
                return new UserNodesSync(context, syncSource, callback);
            case GENERAL_COMMANDS:
                return new GeneralCommandsSync(context, syncSource, callback);
            case SILENT_PUSH_A_POINTS:
                // SilentPushSync has no forced form. createForced builds the same instance as
                // here.
                return new SilentPushSync(context, syncSource, SilentPushSync.SilentPushSyncType.ACCESS_POINTS, callback);
            case SILENT_PUSH_LOCATION:
                return new SilentPushSync(context, syncSource, SilentPushSync.SilentPushSyncType.LOCATION, callback);
            case MONITORING:
                // MONITORING ignores the given source and always uses SystemMonitoringSync.
                return new MonitoringSync(context, SyncSource.SystemMonitoringSync, callback);
            case USER_ATTRS:
                return new UserAttributesSync(context, syncSource, callback);
            case ENGAGEMENTS:
                return new EngagementsSync(context, syncSource, callback);

            //noinspection UnnecessaryDefault
            default:
                return null;
        }
    }

    /**
     * Same mapping as create, but passes the force flag where a constructor accepts one.
     */
    public static BaseSync createForced(Context context, SyncType syncType, SyncSource syncSource, SyncCallback callback) {
        switch (syncType) {
            case WIFI:
                return new WifiSync(context, true, syncSource, callback);
            case BLE:
                return new BleSync(context, true, syncSource, callback);
            case SENSORS:
                return new SensorsSync(context, true, syncSource, callback);
            case RAT_LOGS:
                return new RatLogsSync(context, true, syncSource, callback);
            case DEBUG_LOGS:
                return new DebugLogsSync(context, true, syncSource, callback);
            case CHANNELS:
                return new ChannelsSync(context, true, syncSource, callback);
            case DEVICE_STATE:
                return new DeviceStateSync(context, true, syncSource, callback);
            case USER_NODES:
                return new UserNodesSync(context, true, syncSource, callback);
            case GENERAL_COMMANDS:
                return new GeneralCommandsSync(context, true, syncSource, callback);
            case SILENT_PUSH_A_POINTS:
                return new SilentPushSync(context, syncSource, SilentPushSync.SilentPushSyncType.ACCESS_POINTS, callback);
            case SILENT_PUSH_LOCATION:
                return new SilentPushSync(context, syncSource, SilentPushSync.SilentPushSyncType.LOCATION, callback);
            case MONITORING:
                // The byte argument only picks the forced constructor overload. The source is
                // again fixed to SystemMonitoringSync.
                return new MonitoringSync(context, SyncSource.SystemMonitoringSync, callback, (byte) 0);
            case USER_ATTRS:
                return new UserAttributesSync(context, true, syncSource, callback);
            case ENGAGEMENTS:
                // (byte) 0 picks a different EngagementsSync constructor overload than create
                // uses.
                return new EngagementsSync(context, syncSource, callback, (byte) 0);

            //noinspection UnnecessaryDefault
            default:
                return null;
        }
    }
}
