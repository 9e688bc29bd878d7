/*
 * Runs a long-lived Android service that, when collection is enabled in ConfigManager, watches
 * device state through broadcast receivers and a mobile-data settings observer, and starts the
 * shared ScanScheduler with a fixed set of data providers. System broadcasts caught by
 * DeviceStateReceiver are re-packed as "com.lorvivel.LOG_DEVICE_STATE" intents and passed to
 * dispatchIntent; handleIntent turns that action into DeviceStateLogger entries and SensorsManager
 * sensor-state broadcasts. Foreground mode, always using notification id 23, is switched by config
 * in onCreate and onStartCommand, by binding and unbinding, and by a
 * "com.lorvivel.START_FOREGROUND" intent. onDestroy undoes the setup, stopping providers under
 * ScanScheduler.LOCK and unregistering the observer and receivers.
 */
package com.lorvivel.core.data.foreground;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.core.data.collectors.receivers.AudioHeadsetBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.BluetoothBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ScreenBroadcastReceiver;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.wtf.EventParams;
import com.lorvivel.wtf.BatteryStateTracker;
import com.lorvivel.wtf.DeviceStateLogger;
import com.lorvivel.wtf.AppStateUtils;
import com.lorvivel.wtf.ScanScheduler;
import com.lorvivel.wtf.SettingsProvider;
import com.lorvivel.wtf.StateProvider;
import com.lorvivel.wtf.BtWifiProvider;
import com.lorvivel.wtf.PowerProvider;
import com.lorvivel.wtf.ScanEventTracker;
import com.lorvivel.wtf.SystemProvider;
import com.lorvivel.wtf.LocationProvider;
import com.lorvivel.wtf.ConfigManager;
import com.lorvivel.wtf.CoordinationManager;
import com.lorvivel.wtf.NetworkStateTracker;
import com.lorvivel.android.database.DataCollectionUtils;

import java.util.List;

import org.json.JSONArray;

/**
 * Requires API 18 or higher; the SDK checks inside only pick the settings table and the
 * notification setup for newer levels.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ForegroundService extends BaseService {

    /**
     * Callback whose updates stopLocationUpdates removes from the fused location client; removal
     * only happens while this is non-null.
     */
    private LocationCallback locationCallback;
    private boolean locationUpdatesActive;
    /**
     * True once the service has entered foreground mode through onCreate or an activate request;
     * the START_FOREGROUND handler uses it so repeated activate requests neither restart the
     * notification nor log "on" twice.
     */
    private boolean foregroundActive;
    /**
     * Each receiver stays null unless onCreate registered it, which lets unregisterSafely skip the
     * ones never created.
     */
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver powerReceiver;
    private BroadcastReceiver deviceStateReceiver;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver connectivityReceiver;
    /**
     * The ScanScheduler singleton; stays null when collection or foreground mode is disabled, and
     * onDestroy only stops providers when it was set.
     */
    private ScanScheduler collectorHub;

    // set on configuration change so that onUnbind does not restart foreground mode
    private boolean configChanging = false;

    /**
     * One binder instance is handed to every bound client; it exposes no methods, so binding only
     * serves to switch foreground mode off.
     */
    private final IBinder binder = new LocalBinder();

    public final class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        // Collection disabled means no observer, receivers or providers are set up and the service
        // stops itself right away.
        ConfigManager configManager = ConfigManager.getInstance(this);
        if (!configManager.isCollectionEnabled()) {
            // collection is disabled; the notification is only posted while the app is in the foreground
            if (AppStateUtils.isAppInForeground(context)) {
                startForegroundNotification();
            }
            // Returning here leaves every receiver field and collectorHub null.
            stopSelf();
            return;
        }

        // observe the mobile data setting
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            Uri observerUri;
            // The mobile_data setting lives in Settings.Secure before API 17 and in
            // Settings.Global from API 17 on; the observer's onChange reads from the same table
            // chosen by the same check.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                observerUri = Settings.Secure.getUriFor("mobile_data");
            } else {
                observerUri = Settings.Global.getUriFor("mobile_data");
            }
            // Passing false watches only this exact URI, not descendants.
            contentResolver.registerContentObserver(observerUri, false, mobileDataObserver);
        }

        if (ConfigManager.getInstance(context).isForegroundEnabled()) {

            // Id 23 is the same id that startForegroundNotification cancels and reposts, so every
            // path replaces one notification rather than adding another.
            startForeground(23, buildForegroundNotification());

            foregroundActive = true;

            DeviceStateLogger.log(this, EventParams.create("foregroundService", "on", Consts.Source.onChange.name()));

            // register receivers for state change
            screenReceiver = new ScreenBroadcastReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, filter);

            // The wider set of receivers is only registered if the app is in the foreground at
            // creation time; otherwise only the screen receiver runs and the other fields stay
            // null until destruction.
            if (AppStateUtils.isAppInForeground(getApplicationContext())) {
                bluetoothReceiver = new BluetoothBroadcastReceiver();
                IntentFilter bleIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
                bleIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                powerReceiver = new PowerBroadcastReceiver();
                IntentFilter acPowerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
                acPowerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

                // This filter feeds DeviceStateReceiver, and each action added below has a
                // matching branch in handleIntent.
                deviceStateReceiver = new DeviceStateReceiver();

                IntentFilter changeFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
                changeFilter.addAction(Intent.ACTION_SHUTDOWN);
                changeFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
                // Locked boot completed is given as a string literal; handleIntent compares it
                // case-insensitively.
                changeFilter.addAction("android.intent.action.LOCKED_BOOT_COMPLETED");
                changeFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                changeFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                changeFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                changeFilter.addAction(Intent.ACTION_BATTERY_LOW);
                changeFilter.addAction(Intent.ACTION_BATTERY_OKAY);

                headsetReceiver = new AudioHeadsetBroadcastReceiver();
                IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

                registerReceiver(bluetoothReceiver, bleIntentFilter);
                registerReceiver(powerReceiver, acPowerFilter);
                registerReceiver(deviceStateReceiver, changeFilter);
                registerReceiver(headsetReceiver, headsetFilter);

                connectivityReceiver = new ConnectivityBroadcastReceiver();
                IntentFilter connFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, connFilter);
            }

            //data providers:
            BtWifiProvider btWifiProvider = new BtWifiProvider(getApplicationContext(), DataProvider.DataType.BT_WIFI);
            ScanEventTracker scanEventTracker = new ScanEventTracker(context);
            LocationProvider locationProvider = new LocationProvider(context, DataProvider.DataType.LOCATION);
            StateProvider stateProvider = new StateProvider(context);
            SettingsProvider settingsProvider = new SettingsProvider(context);
            SystemProvider systemProvider = new SystemProvider(context);
            PowerProvider powerProvider = new PowerProvider(context);

            //data collector hub:
            collectorHub = ScanScheduler.getInstance();

            //register data providers:
            collectorHub.registerProviders(btWifiProvider, scanEventTracker, locationProvider, stateProvider, settingsProvider, systemProvider, powerProvider);

            //start collecting data:
            collectorHub.startScanning();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reposts the notification while foreground mode is enabled, so the
        // notification survives repeated starts.
        ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
        if (configManager.isForegroundEnabled()) {
            startForegroundNotification();
        }
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; the value
        // returned by the superclass is ignored.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service leaves foreground mode while a client is bound to it.

        stopForegroundNotification();

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // The service leaves foreground mode while a client is bound to it.

        stopForegroundNotification();

        super.onRebind(intent);
    }

    // leaves foreground mode and removes the notification
    private void stopForegroundNotification() {
        // Passing true also removes the notification; clearing configChanging here means a
        // configuration-change flag only affects the next unbind after it.
        stopForeground(true);
        configChanging = false;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind for later clients, which
     * keeps foreground mode off for them as well.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds, the service returns to foreground mode if it is enabled,
        // unless the unbind was caused by a configuration change.
        if (!configChanging && ConfigManager.getInstance(this).isForegroundEnabled()) {
            startForegroundNotification();
        }
        return true;
    }

    private void startForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancelling id 23 first drops any notification still shown under that id before
            // startForeground posts a fresh one.
            notificationManager.cancel(23); // Cancel any previous notification
        }

        startForeground(23, buildForegroundNotification());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Setting the flag makes the next onUnbind skip going back to foreground; the next onBind
        // or onRebind clears it again.
        super.onConfigurationChanged(newConfig);

        // Called when a configuration change occurs (for example, when the screen orientation changes).
        configChanging = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates are removed first, before providers and receivers are torn down.
        stopLocationUpdates();

        // stop and remove all registered data providers
        if (collectorHub != null) {
            // The provider map belongs to ScanScheduler and is shared, so iteration, stopping and
            // clearing happen under its lock; clearing empties the singleton's map, so a later
            // onCreate starts from a fresh set of providers.
            synchronized (ScanScheduler.LOCK) {
                for (DataProvider provider : collectorHub.providers.values()) {
                    provider.stop();
                }
                collectorHub.providers.clear();
            }
        }

        // Logs "off" on every destruction that reaches this point, including after the early
        // stopSelf in onCreate, whose path never logged "on".
        DeviceStateLogger.log(this, EventParams.create("foregroundService", "off", Consts.Source.onChange.name()));

        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            // The observer is unregistered unconditionally, matching the registration in onCreate
            // that happens whenever collection is enabled.
            contentResolver.unregisterContentObserver(mobileDataObserver);
        }

        CoordinationManager.release(getApplicationContext());

        // unregister receivers
        unregisterSafely(bluetoothReceiver);
        unregisterSafely(screenReceiver);
        unregisterSafely(powerReceiver);
        unregisterSafely(deviceStateReceiver);
        unregisterSafely(headsetReceiver);
        unregisterSafely(connectivityReceiver);
    }

    private void stopLocationUpdates() {
        if (locationCallback != null) {
            // The active flag is cleared before the callback is handed to removeLocationUpdates.
            locationUpdatesActive = false;
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.
                    getFusedLocationProviderClient(ForegroundService.this);
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    private Notification buildForegroundNotification() {

        String packageName = getPackageName();
        // The launch intent of this app's own package becomes the notification tap target.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        // NEW_TASK with CLEAR_TASK makes a tap open the launch activity in a fresh task, replacing
        // any existing task of the app.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        String notificationTitle = getString(R.string.foreground_notification_label);
        String appName = getString(R.string.app_name);
        // The label resource is used as a format pattern, with the app name as its single
        // argument.
        String formattedNotificationTitle = String.format(notificationTitle, appName);
        String notificationActionText = getString(R.string.foreground_notification_action_label);
        // The channel id is derived from the app name; for example an app named "Foo" gets the id
        // "Foo Running channel", while the channel's visible name is just the app name.
        String channelName = appName + " " + "Running channel";
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
        // replaces its extras each time.
        PendingIntent callbackIntent = PendingIntent.getActivity(getApplicationContext(),
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing, not auto-cancelled and minimum priority: the notification cannot be swiped away
        // and sits low in the shade on versions without channels.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelName)
                .setSmallIcon(R.drawable.ic_foreground_app)
                .setGroupSummary(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setGroup("foreground_service")
                .setShowWhen(false)
                .setContentIntent(callbackIntent);

        NotificationManager notificationManager;
        // Channels exist only from API 26; the manager is fetched inside the condition, so older
        // versions never look it up here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)) != null) {
            NotificationChannel tmpChannel = notificationManager.getNotificationChannel(channelName);
            // create the channel only once
            if (tmpChannel == null) {
                // On API 26 and above, IMPORTANCE_LOW on the channel governs how the notification
                // is shown; setPriority only applies below that.
                NotificationChannel channel = new NotificationChannel(channelName,
                        appName,
                        NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(channel);
            }
        }

        // From API 24 the title goes in as the inbox summary with the action text as its single
        // line; older versions use plain title and text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setSummaryText(formattedNotificationTitle);
            inboxStyle.addLine(notificationActionText);
            notificationBuilder.setStyle(inboxStyle);
        } else {
            notificationBuilder.setContentTitle(formattedNotificationTitle)
                    .setContentText(notificationActionText);
        }

        return notificationBuilder.build();
    }

    @Override
    protected final void handleIntent(Intent intent) {
        // Three actions are handled: single device-state events, a full state dump, and foreground
        // on/off requests; anything else is ignored.
        if (intent == null || intent.getAction() == null) return;
        // The original broadcast action arrives in the EXTRA_ACTION_NAME extra, with the original
        // extras copied alongside by DeviceStateReceiver.
        if ("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction()) && intent.hasExtra("com.lorvivel.EXTRA_ACTION_NAME")) {
            String actionName = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");
            if (actionName == null)
                return;
            String eventName = null;
            String eventState = null;
            ConfigManager configManager = ConfigManager.getInstance(getApplicationContext());
            // With device-state logging disabled, only Wi-Fi changes are still reported; every
            // other action returns without a log entry or sensor broadcast.
            if (!configManager.isDeviceStateLoggingEnabled()) {
                if (actionName.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    eventName = "wifi";
                    // A missing extra reads as -1, which matches neither state; intermediate
                    // states such as enabling also leave eventState null but are still logged.
                    int wState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    if (wState == WifiManager.WIFI_STATE_DISABLED) {
                        eventState = "off";
                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, false);
                    } else if (wState == WifiManager.WIFI_STATE_ENABLED) {
                        eventState = "on";
                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, true);
                    }
                    DeviceStateLogger.log(getApplicationContext(), EventParams.create(eventName, eventState, Consts.Source.onChange.name()));
                }

                return;
            }
            //intent returns correlating action name
            if (actionName.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    eventName = "enabledLocationProviders";
                    // The enabled providers are logged as a JSON array string; for example gps and
                    // network enabled gives ["gps","network"], and an exception or no providers
                    // gives [].
                    JSONArray providersArray = new JSONArray();

                    List<String> providers = null;
                    try {
                        providers = locationManager.getProviders(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (providers != null && providers.size() > 0) {
                        for (String provider : providers) {
                            providersArray.put(provider);
                        }
                    }
                    eventState = providersArray.toString();
                    // The location sensor state comes from SensorsManager's own check rather than
                    // from the provider list just built.
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.location, !SensorsManager.getInstance().isLocationDisconnected(getApplicationContext()));
                }
            } else if (actionName.equals(Intent.ACTION_SHUTDOWN)) {
                eventName = "device";
                eventState = "off";
            } else if (actionName.equals(Intent.ACTION_BOOT_COMPLETED) || actionName.equalsIgnoreCase("android.intent.action.LOCKED_BOOT_COMPLETED")) {
                eventName = "device";
                eventState = "on";
            } else if (actionName.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                eventName = "wifi";
                int wState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (wState == WifiManager.WIFI_STATE_DISABLED) {
                    eventState = "off";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, false);
                } else if (wState == WifiManager.WIFI_STATE_ENABLED) {
                    eventState = "on";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, true);
                }
            } else if (actionName.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                eventName = "bluetooth";
                // Only STATE_OFF and STATE_ON set a state; turning-on and turning-off states, or a
                // missing extra (-1), leave it null.
                int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (bleState == BluetoothAdapter.STATE_OFF) {
                    eventState = "off";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.bluetooth, false);
                } else if (bleState == BluetoothAdapter.STATE_ON) {
                    eventState = "on";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.bluetooth, true);
                }
            } else if (actionName.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {

                // Airplane changes produce no log entry here; a missing state extra means the
                // change is ignored entirely.
                if (!intent.hasExtra("state"))
                    return;
                boolean on = intent.getBooleanExtra("state", false);
                // Leaving airplane mode triggers a sync tagged as airplane-mode-not-active;
                // entering it does not.
                if (!on) {
                    DataCollectionUtils.sync(getApplicationContext(), true,
                            SyncSource.SyncAirplaneModeNotActive, null);
                }
                // Both directions refresh the battery tracker and pass the new mode to the network
                // tracker.
                BatteryStateTracker.getInstance().refresh(getApplicationContext());
                NetworkStateTracker.getInstance().onAirplaneModeChanged(getApplicationContext(), on, Consts.Source.onChange);
                return;
            } else if (actionName.equals(Intent.ACTION_BATTERY_LOW)) {
                eventName = "battery";
                eventState = "low";
            } else if (actionName.equals(Intent.ACTION_BATTERY_OKAY)) {
                eventName = "battery";
                eventState = "ok";
            }
            // An action name that matches none of the branches still reaches this call with both
            // name and state null.
            DeviceStateLogger.log(getApplicationContext(), EventParams.create(eventName, eventState, Consts.Source.onChange.name()));
        } else if ("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())) {
            DeviceStateLogger.logAllDeviceStates(getApplicationContext());
        } else if ("com.lorvivel.START_FOREGROUND".equals(intent.getAction()) && intent.hasExtra("activate_foreground")) {
            // A false or absent value takes the deactivate branch; true only acts when foreground
            // mode is not already active.
            if (intent.getBooleanExtra("activate_foreground", false)) {
                if (!foregroundActive) {
                    foregroundActive = true;
                    startForegroundNotification();
                    DeviceStateLogger.log(this, EventParams.create("foregroundService", "on", Consts.Source.onChange.name()));
                }
            } else {
                // Leaving foreground removes the notification; below API 26 the service keeps
                // running in the background, while from API 26 it also stops location updates and
                // stops itself.
                stopForeground(true);
                DeviceStateLogger.log(this, EventParams.create("foregroundService", "off", Consts.Source.onChange.name()));
                foregroundActive = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopLocationUpdates();
                    stopSelf();
                    return;
                }
            }
            // The extra is removed after handling on every path except the API 26 stop path, which
            // returns first.
            intent.removeExtra("activate_foreground");
        }
    }

    /**
     * Forwards each received system broadcast into the service's own intent path instead of
     * handling it on the receiver.
     */
    final class DeviceStateReceiver extends BroadcastReceiver {

        /**
         * The private constructor means instances are only created inside this service, in
         * onCreate.
         */
        private DeviceStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConfigManager configManager = ConfigManager.getInstance(context.getApplicationContext());
            // skip when collection is disabled
            if (!configManager.isCollectionEnabled())
                return;

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lorvivel.LOG_DEVICE_STATE");
            // Copying all extras keeps values such as the Wi-Fi state, Bluetooth state and
            // airplane "state" readable by handleIntent from the new intent.
            broadcastIntent.putExtras(intent);
            broadcastIntent.putExtra("com.lorvivel.EXTRA_ACTION_NAME", intent.getAction());
            ForegroundService.this.dispatchIntent(broadcastIntent);
        }
    }

    // logs changes of the mobile data setting
    private ContentObserver mobileDataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

        // The observer is bound to a Handler on the main looper, so callbacks run on the main
        // thread; this single-argument form delegates with a null URI.
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            // -1 is both the default for a missing setting and the starting value when no resolver
            // is available.
            int state = -1;
            ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    state = Settings.Secure.getInt(contentResolver, "mobile_data", -1);
                } else {
                    state = Settings.Global.getInt(contentResolver, "mobile_data", -1);
                }
            }
            String mobileDataState;
            // Only 1 and 0 produce a log entry and a network sensor broadcast; any other value,
            // including -1, returns silently.
            if (state == 1) {
                mobileDataState = "on";
                SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.network, true);
            } else if (state == 0) {
                mobileDataState = "off";
                SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.network, false);
            } else {
                return;
            }
            DeviceStateLogger.log(getApplicationContext(), EventParams.create("mobileData", mobileDataState, Consts.Source.onChange.name()));
        }
    };

    /**
     * Skips receivers that were never created and swallows IllegalStateException from the
     * unregister call, so one failing receiver does not stop the rest from being unregistered.
     */
    private void unregisterSafely(BroadcastReceiver receiver) {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalStateException e) {
                //ignore
            }
        }
    }
}
