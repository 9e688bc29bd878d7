/*
 * Runs as a started Android service that, while a user session exists, watches device state and
 * can run in the foreground with a minimum-priority ongoing notification. onCreate registers a
 * mobile-data settings observer. When the session asks for foreground mode, it also shows the
 * notification, registers broadcast receivers (only when NetworkUtils.isOreoAndSdkTarget26 holds)
 * and registers five data providers in the shared DataProviderRegistry. ActionForwardReceiver
 * turns selected system broadcasts into LOG_DEVICE_STATE intents through enqueueIntent.
 * processIntent turns those intents into DeviceStateReporter rows and SensorsManager sensor
 * broadcasts. onDestroy undoes these registrations, logs the service as off and calls
 * LorvivelCoordinator.startCoordination.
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
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.service.BaseService;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.core.data.collectors.receivers.AudioHeadsetBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.BluetoothBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.core.data.collectors.receivers.ScreenBroadcastReceiver;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.command.ActivityDataProvider;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.DeviceStateReporter;
import com.lorvivel.command.DeviceStateTableHandler;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.FenceDataProvider;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.PeriodicScanProvider;
import com.lorvivel.command.ScannerDataProvider;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.command.TimestampPrefs;
import com.lorvivel.command.UserSession;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.standalonesdk.R;

import java.util.List;

import org.json.JSONArray;

/**
 * Binding gives clients nothing because onBind returns null. Work arrives through start commands
 * and through processIntent, which overrides a BaseService method.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ForegroundService extends BaseService {

    /**
     * Shared singleton registry set in onCreate. It stays null when onCreate returns before
     * provider setup, and onDestroy checks for that.
     */
    private DataProviderRegistry collectorManager;
    private BroadcastReceiver connectivityReceiver;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver powerReceiver;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver bluetoothReceiver;
    private BroadcastReceiver actionReceiver;
    /**
     * Periodic Bluetooth/Wi-Fi scan provider, also handed to collectorManager, so onDestroy stops
     * it through registry.providers.
     */
    private DataProvider btWifiProvider;
    /**
     * True only after all six receivers were registered in onCreate. onDestroy unregisters them
     * only when it is true, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiversRegistered;

    /**
     * Also set and cleared by the START_FOREGROUND branch of processIntent, where it blocks a
     * second startForeground call while the notification is already shown.
     */
    private boolean foregroundActive;// will be true after foreground notification will appear

    @Override
    public void onCreate() {

        super.onCreate();

        final Context context = getApplicationContext();

        // Stop the service if there is no active session
        if (!EventBroadcasts.hasActiveSession(this)) {
            // stopSelf only asks the system to stop the service; the rest of this onCreate still
            // runs, and onDestroy comes later.
            this.stopSelf();
        }
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            // The mobile_data setting lives in Settings.Secure before API 17 and in
            // Settings.Global from API 17 on, the same split the observer uses when reading it.
            Uri mobileDataUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1? Settings.Secure.getUriFor("mobile_data"): Settings.Global.getUriFor("mobile_data");
            // Registered before the foreground check, so it exists whenever onCreate ran, which is
            // why onDestroy unregisters it without a flag. notifyForDescendants is false, so only
            // this exact URI triggers it.
            contentResolver.registerContentObserver(mobileDataUri,false, mobileDataObserver);
        }

        // In non-foreground mode the method returns here: no notification, receivers or providers
        // are set up, and collectorManager stays null.
        if (!UserSession.getInstance(context).isAsForeground()) {
            return;
        }

        // Every startForeground call in this class uses id 23, so repeated calls update one
        // notification rather than adding another.
        startForeground(23, buildNotification());
        foregroundActive = true;
        // Writes the on row; onDestroy and the stop branch of processIntent write the matching off
        // row.
        DeviceStateReporter.logStateValues(this, DeviceStateTableHandler.createValues("foregroundService", "on", Consts.Source.onChange.name()));

        // register to screen, bluetooth, etc. events
        if (NetworkUtils.isOreoAndSdkTarget26(getApplicationContext())) {
            // Receivers are registered in code only under this condition. Each filter groups the
            // related actions for one receiver.
            screenReceiver = new ScreenBroadcastReceiver();
            IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);

            bluetoothReceiver = new BluetoothBroadcastReceiver();
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            powerReceiver = new PowerBroadcastReceiver();
            IntentFilter powerFilterFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            powerFilterFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

            // Takes exactly the actions processIntent translates: location providers, shutdown,
            // both boot actions, Wi-Fi state, Bluetooth adapter state, airplane mode and battery
            // low or okay.
            actionReceiver = new ActionForwardReceiver();
            IntentFilter actionFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
            actionFilter.addAction(Intent.ACTION_SHUTDOWN);
            actionFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            actionFilter.addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED);
            actionFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            actionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            actionFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            actionFilter.addAction(Intent.ACTION_BATTERY_LOW);
            actionFilter.addAction(Intent.ACTION_BATTERY_OKAY);

            headsetReceiver = new AudioHeadsetBroadcastReceiver();
            IntentFilter headSetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

            //Register Receivers:
            registerReceiver(screenReceiver, screenFilter);
            registerReceiver(bluetoothReceiver, bluetoothFilter);
            registerReceiver(powerReceiver, powerFilterFilter);
            registerReceiver(actionReceiver, actionFilter);
            registerReceiver(headsetReceiver, headSetFilter);

            //separate network events from others:
            connectivityReceiver = new ConnectivityBroadcastReceiver();
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, connectivityFilter);

            // Set only after every registerReceiver call above has run.
            receiversRegistered = true;
        } else {
            receiversRegistered = false;
        }

        // bluetooth/wifi scanning provider:
        btWifiProvider = new PeriodicScanProvider(DataProvider.DataType.BT_WIFI);

        StepsDataProvider stepsDataProvider = new StepsDataProvider(context);

        DataProvider locationData = new ActivityDataProvider(context, DataProvider.DataType.LOCATION);

        ScannerDataProvider sensorDataProvider = new ScannerDataProvider(context, DataProvider.DataType.AR);

        FenceDataProvider aiFenceProvider = new FenceDataProvider(context);

        collectorManager = DataProviderRegistry.getInstance();
        // onDestroy later stops and clears every provider held in the registry, not just these
        // five.
        collectorManager.registerAll(btWifiProvider, stepsDataProvider, locationData, sensorDataProvider, aiFenceProvider);

        // Registering started the providers; those that did not start are stopped here.
        collectorManager.stopAll();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startID) {


        // Each start command shows the foreground notification again with the same id when the
        // session is in foreground mode.
        if (UserSession.getInstance(getApplicationContext()).isAsForeground()) {
            startForeground(23, buildNotification());
        }

        super.onStartCommand(intent, flags, startID);
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the last intent.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // collectorManager is null when onCreate returned early. The providers are stopped and
        // cleared while holding DataProviderRegistry.providersLock, so the shared registry is not changed
        // from another thread during the loop, and the singleton keeps no providers from this
        // instance.
        if (collectorManager != null ) {
            DataProviderRegistry registry = collectorManager;
            // stop and remove all registered providers
            synchronized (DataProviderRegistry.providersLock) {
                for (DataProvider provider : registry.providers.values()) {
                    provider.stop();
                }
                registry.providers.clear();
            }
        }

        // Logged on every destroy, including when onCreate returned before writing the on row.
        DeviceStateReporter.logStateValues(this, DeviceStateTableHandler.createValues("foregroundService", "off", Consts.Source.onChange.name()));
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(mobileDataObserver);
        }
        // Runs on every destroy, including after the early stopSelf in onCreate.
        LorvivelCoordinator.startCoordination(getApplicationContext());

        //unregister broadcast receivers:
        if (receiversRegistered) {
            // Removes each receiver registered in onCreate; clearing the flag afterwards prevents
            // a second unregister pass.
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(powerReceiver);
            unregisterReceiver(actionReceiver);
            unregisterReceiver(headsetReceiver);
            unregisterReceiver(connectivityReceiver);
            receiversRegistered = false;
        }

    }

    /**
     * Builds the ongoing, minimum-priority notification whose tap opens the app's launch activity
     * as a new, cleared task. On API 26 and up it also creates the low-importance channel that the
     * builder names.
     */
    private Notification buildNotification() {
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();

        Intent main = pm.getLaunchIntentForPackage(packageName);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String runningNotificationTitle = String.format(getString(R.string.foreground_notification_label), getString(R.string.app_name));
        // Serves as both the channel id and the builder's channel. For example, app name Foo gives
        // the id "Foo Running channel", while the channel's visible name is just Foo.
        String appName = getString(R.string.app_name) + " Running channel";
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one PendingIntent and
        // replace its extras.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 /* Request code */,
                main, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), appName)
                        .setSmallIcon(R.drawable.ic_foreground_app);

        mBuilder.setGroupSummary(false);
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
        mBuilder.setGroup("foreground_service");
        mBuilder.setShowWhen(false);
        mBuilder.setContentIntent(activityPendingIntent);

        String appLabel = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android keeps one channel per id, so creating it on every build leaves a single
            // channel. An existing channel keeps its importance.
            NotificationChannel channel = new NotificationChannel(appName,appLabel,NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // From API 24 the text goes into an InboxStyle summary plus one line; older versions get a
        // plain title and content text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setSummaryText(runningNotificationTitle);
            inboxStyle.addLine(getString(R.string.foreground_notification_action_label));

            mBuilder.setStyle(inboxStyle);
        } else {
            mBuilder.setContentTitle(runningNotificationTitle);
            mBuilder.setContentText(getString(R.string.foreground_notification_action_label));
        }

        Notification notification = mBuilder.build();

        return notification;
    }

    /**
     * Copies a received broadcast into a LOG_DEVICE_STATE intent, keeping its extras and storing
     * its action under EXTRA_ACTION_NAME. It then queues the copy through enqueueIntent, so the
     * mapping to rows happens in processIntent rather than in onReceive.
     */
    final class ActionForwardReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent logUpdate = new Intent();
            logUpdate.setAction("com.lorvivel.LOG_DEVICE_STATE");
            // processIntent reads EXTRA_WIFI_STATE, BluetoothAdapter.EXTRA_STATE and the airplane
            // "state" flag from this copy, so the extras must be carried over.
            logUpdate.putExtras(intent);
            logUpdate.putExtra("com.lorvivel.EXTRA_ACTION_NAME", intent.getAction());
            enqueueIntent(logUpdate);
        }
    }

    /**
     * Checks three actions in turn: forwarded LOG_DEVICE_STATE intents, LOG_ALL_DEVICE_STATES and
     * START_FOREGROUND. Any other intent, or one with no action, is ignored.
     */
    @Override
    public final void processIntent(final Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if ("com.lorvivel.LOG_DEVICE_STATE".equals(intent.getAction()) && intent.hasExtra("com.lorvivel.EXTRA_ACTION_NAME")) {
            String action = intent.getStringExtra("com.lorvivel.EXTRA_ACTION_NAME");
            if (action == null) {
                return;
            }
            String entryName = null;
            String entryValue = null;
            // Without the background-log-force flag, only Wi-Fi changes produce a row; every other
            // forwarded action returns here without logging.
            if (!UserSession.getInstance(getApplicationContext()).getShouldSendBackgroundLogForce()) {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // If the extra is absent, the state is -1. For example, WIFI_STATE_DISABLED
                    // yields the row wifi/off and a wifi=false sensor broadcast.
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    entryName = "wifi";
                    if (state == WifiManager.WIFI_STATE_DISABLED) {
                        entryValue = "off";
                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, false);
                    } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                        entryValue = "on";
                        SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, true);
                    }
                }
                else {
                    return;
                }
                DeviceStateReporter.logStateValues(getApplicationContext(), DeviceStateTableHandler.createValues(entryName, entryValue, Consts.Source.onChange.name()));
                return;
            }
            // With the flag set, each forwarded action maps to one name/value pair, logged once
            // after this chain.
            if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

                if (locationManager != null) {
                    entryName = "enabledLocationProviders";

                    JSONArray providerList = new JSONArray();
                    List<String> providers = null;
                    try {
                        // getProviders(true) lists only enabled providers. If it throws, providers
                        // stays null and the value is an empty JSON array. With gps and network
                        // enabled, the value is ["gps","network"].
                        providers = locationManager.getProviders(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (providers != null && providers.size() > 0) {
                        for (String provider : providers) {
                            providerList.put(provider);
                        }
                    }
                    entryValue = providerList.toString();
                    // The sensor state comes from SensorsManager.isLocationDisconnected, not from
                    // the provider list built above.
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.location, !SensorsManager.getInstance().isLocationDisconnected(getApplicationContext()));
                }
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                entryName = "device";
                entryValue = "off";
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equalsIgnoreCase(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
                entryName = "device";
                entryValue = "on";
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                entryName = "wifi";
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    entryValue = "off";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, false);
                } else if (state == WifiManager.WIFI_STATE_ENABLED) {
                    entryValue = "on";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.wifi, true);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                entryName = "bluetooth";
                if (state == BluetoothAdapter.STATE_OFF) {
                    entryValue = "off";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.bluetooth, false);
                } else if (state == BluetoothAdapter.STATE_ON) {
                    entryValue = "on";
                    SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.bluetooth, true);
                }
            } else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                entryName = "airplaneMode";
                // A true "state" means airplane mode turned on. Turning it off also starts a
                // forced server sync through TimestampPrefs.
                if (intent.hasExtra("state")){
                    boolean state = intent.getBooleanExtra("state", false);
                    entryValue = state ? "on" : "off";
                    if (!state) {
                        TimestampPrefs.syncWithServerIfNecessary(getApplicationContext(), true,SyncSource.SyncAirplaneModeNotActive, null);
                    }
                }
            } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
                entryName = "battery";
                entryValue = "low";
            } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
                entryName = "battery";
                entryValue = "ok";
            }
            DeviceStateReporter.logStateValues(getApplicationContext(), DeviceStateTableHandler.createValues(entryName, entryValue, Consts.Source.onChange.name()));
            return;
        }
        if ("com.lorvivel.LOG_ALL_DEVICE_STATES".equals(intent.getAction())) {
            // Writes a full device-state snapshot through logDeviceState2 instead of a single
            // change row.
            DeviceStateReporter.logDeviceState2(getApplicationContext());
            return;
        }

        // start or stop foreground notification
        if ("com.lorvivel.START_FOREGROUND".equals(intent.getAction()) && intent.hasExtra("activate_foreground")) {
            boolean activate = intent.getBooleanExtra("activate_foreground", false);
            if (activate) {
                // Only the first activation shows the notification and writes the on row; further
                // activations while active do nothing.
                if (!foregroundActive) {  // start
                    foregroundActive = true;
                    startForeground(23, buildNotification());
                    DeviceStateReporter.logStateValues(this, DeviceStateTableHandler.createValues("foregroundService", "on", Consts.Source.onChange.name()));
                }
            }else { // stop
                // stopForeground(true) also removes the notification; the service keeps running as
                // a started service.
                stopForeground(true);
                DeviceStateReporter.logStateValues(this, DeviceStateTableHandler.createValues("foregroundService", "off", Consts.Source.onChange.name()));
                foregroundActive = false;
            }
            // After the extra is removed, this Intent object no longer matches the
            // START_FOREGROUND branch if it is processed again.
            intent.removeExtra("activate_foreground");
        }
    }

    // observer for "mobile_data" changes:
    private ContentObserver mobileDataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        // Callbacks run on a Handler bound to the main looper. The one-argument form delegates so
        // both callback variants share one handler.
        @Override
        public final void onChange(final boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public final void onChange(final boolean selfChange, final Uri uri) {
            final ContentResolver cr = getContentResolver();
            // -1 stands for an unread value, both when the resolver is null and when the setting
            // is missing. Only 1 and 0 go on to produce a row.
            int mobile_data = -1;
            if (cr != null) {
                mobile_data = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1? Settings.Secure.getInt(cr,"mobile_data", -1): Settings.Global.getInt(cr,"mobile_data", -1);
            }

            String entryValue = "";
            // A setting of 1 logs the row mobileData/on and reports the network sensor as on; 0
            // logs off and reports it as off.
            if (mobile_data == 1) {
                entryValue = "on";
                SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.network, true);
            } else if (mobile_data == 0) {
                entryValue = "off";
                SensorsManager.getInstance().broadcastSensorState(getApplicationContext(), SensorType.network, false);
            } else {
                return;
            }

            DeviceStateReporter.logStateValues(getApplicationContext(), DeviceStateTableHandler.createValues("mobileData", entryValue, Consts.Source.onChange.name()));
        }
    };

}
