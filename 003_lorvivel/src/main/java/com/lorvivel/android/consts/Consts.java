package com.lorvivel.android.consts;

import java.io.Serializable;

public class Consts {
    public enum Source {
        continuous, onChange
    }
    public static String extraTypeKey = "com.lorvivel.android.EXTRA_TYPE";
    public enum PickersCookie {
        None,
        UpdatePerson,
        UpdatePlaceFromFreeLabel,
        NewPlace
    }

    public enum PickersSelection {
        People,
        Places,
        Activities,
        Services,
        Account,
        Date,
        Time,
        Name,
        None,
        NodeWasAddedAndLabeled,
    }

    /**
     * Enum constants serialize by name, so renaming one breaks reading previously serialized
     * values.
     */
    public enum SyncSource implements Serializable {
        NotDefined,
        AppGoesToTheForeground,
        Ble,
        DataSyncJobService,
        SyncSecondaryCollections,
        WakeUp,
        EventDetectedLocally,
        SyncDataAfterEvent,
        GeofenceEvent,
        LocationUpdate,
        ActivityRecognitionFlushPreviousMinuteBatch,
        SyncCollectedLocationsAndActivities,
        SyncAirplaneModeNotActive,
        PowerConnected,
        RatatouillePostChannelsRequest,
        SyncRatatouilleLoggingCommand,
        ExitDeviceIdle,
        ActivityRecognitionEvent,
        ApiServices,
        NightSyncJob,
        Authentication,
        RetryAfterNetworkConnection,
        ErrorCantExtractSource,
        RetryFromNonSuccessfulSend,
        ScheduledSync,
        ServiceCommandSync,
        SilentPush,
        SystemMonitoringSync,
    }

    public enum LorvivelStateAlert {
        None,
        Permission,
        Sensor,
    }

    /**
     * Products are computed in int and then widened. 25 min = 1,500,000 ms and 8 h = 28,800,000 ms
     * both fit, but an interval of about 25 days or more would overflow without an L suffix.
     */
    public static long interval25Minutes = 1000 * 60 * 25;   // 25m
    public static long interval30Minutes = 1000 * 60 * 30;   // 30m
    public static long interval8Hours = 1000 * 60 * 60 * 8; // 8h
    public static long interval3Hours = 1000 * 60 * 60 * 3; // 3h
    /**
     * 60,000 ms.
     */
    public static long interval1Minute = 1000 * 60;
    /**
     * Both 15-minute fields equal 900,000 ms.
     */
    public static long interval15MinutesA = 1000 * 60 * 15;
    public static long SYNC_AFTER_EVENT_DELAY = 1000 * 60 * 15;

    /**
     * The JobScheduler job ids the SDK schedules; stopDataCollection cancels each of them.
     */
    public static final class Reserved {
        public static final int STOP_CUSTOM_STEP_DETECTOR = 802160640;
        public static final int RAW_DATA_SYNC = 802160642;
        public static final int GROUPED_SYNC = 802160645;
        public static final int LOCATION_UPDATES = 802160646;
        public static final int KEPT_SCHEDULED = 802160647;
        public static final int RUNNING_MODE = 802160648;
        public static final int PUSH_REQUEST = 802160651;
    }
}
