package com.lorvivel.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.core.data.foreground.ForegroundService;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.standalonesdk.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

/**
 * Static helpers for connectivity, device, package and sync checks. Most failures are swallowed
 * and turned into false, null, "" or a fallback value.
 */
public final class NetworkUtils {

    /**
     * @return true if the default Bluetooth adapter exists and is enabled
     */
    public static boolean isBluetoothEnabled () {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        if (!adapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /**
     * True only when the active network reports connected. Otherwise it broadcasts false for the
     * Wi-Fi and mobile-network sensors whose radios are off, and returns false. Any exception
     * yields false.
     */
    public static boolean isNetworkAvailable2(final Context context) {
        boolean isNetworkAvailable = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
            {
                return false;
            }

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
            {
                isNetworkAvailable = true;
            }
            else
            {
                // Broadcast the sensor states, so UI that uses these values will be updated
                if (!NetworkUtils.isWifiEnabled(context))
                {
                    SensorsManager.getInstance().broadcastSensorState(context.getApplicationContext(), SensorType.wifi, false);
                }

                if (!isMobileDataEnabled(context))
                {
                    SensorsManager.getInstance().broadcastSensorState(context.getApplicationContext(), SensorType.network, false);
                }
            }
            return isNetworkAvailable;
        }
        catch (Exception e)
        {
            // A null context reaches this catch from the first line of the try, so it can't be
            // used for logging.
            if (context != null)
            {
                Logger.getInstance(context.getApplicationContext()).log(Logger.Level.ERROR, Logger.Category.UTILS, "com.lorvivel.android.utils.Utils", "isNetworkAvailable()", e);
            }
            return false;
        }
    }


    public static boolean isConnectedToRouter2(final Context context) {
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
            {
                return false;
            }

            // A null NetworkInfo for Wi-Fi throws here and lands in the catch, giving false.
            return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        catch (Exception e)
        {
            Logger.getInstance(context.getApplicationContext()).log(Logger.Level.ERROR, Logger.Category.UTILS, "com.lorvivel.android.utils.Utils", "isConnectedToRouter()", e);
            return false;
        }
    }


    public static boolean isWifiEnabled(Context context)
    {
        // Settings.Global exists from API 17; older devices ask WifiManager instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null && wifi.isWifiEnabled()) {
                return true;
            } else {
                return false;
            }
        } else {
            boolean enabled = false;
            try {
                // Any nonzero WIFI_ON counts as enabled. A missing setting leaves false.
                enabled = (Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON) != 0);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();

            }
            return enabled;
        }
    }


    public static boolean isBluetoothLeSupported(Context context) {
        // BluetoothManager and FEATURE_BLUETOOTH_LE need API 18, so older devices report no BLE
        // support.
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            // Checks if Bluetooth is supported on the device.
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the DHCP gateway as dotted IPv4 text, or null when there is no WifiManager or the
     * conversion fails.
     */
    public static String getGatewayIp(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (mWifiManager != null)
        {
            DhcpInfo dhcp = mWifiManager.getDhcpInfo();
            try
            {
                int hostAddress = dhcp.gateway;
                ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
                DataOutputStream dataOS = new DataOutputStream(byteOS);
                dataOS.writeInt(hostAddress);
                dataOS.flush();
                InetAddress inetAddress = InetAddress.getByAddress(byteOS.toByteArray());
                String ip = inetAddress.getHostAddress();
                // The octets come out in reverse order; put them back in order
                String[] reversedIpSegments = ip.split("\\.");
                String reversedIp = "";
                for (int i = reversedIpSegments.length - 1; i >= 0; i--)
                {
                    reversedIp += reversedIpSegments[i];
                    if (i != 0)
                    {
                        reversedIp += ".";
                    }
                }
                return reversedIp;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return null;

    }

    // Uses the hidden getMobileDataEnabled method; assumes enabled when it can't be read
    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager conman = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Class conmanClass;
        boolean result;
        try {
            conmanClass = Class.forName(conman.getClass().getName());
            Method getMobileDataEnabledMethod = conmanClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);

            result = (Boolean) getMobileDataEnabledMethod.invoke(conman);

        } catch (Exception e) {
            // Any failure reports enabled, including a missing service or a null return that can't
            // be unboxed. So isNetworkAvailable2 never broadcasts the network sensor as off from a
            // state it couldn't read.
            result = true;
        }
        return result;
    }



    /**
     * Get the BSSID from WifiManager, or null when not connected to Wi-Fi
     */
    public static String getWifiBssid(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info == null) {
                return null;
            }
            // A non-null WifiInfo alone is not enough; the BSSID is returned only while Wi-Fi
            // reports connected.
            if (!isConnectedToRouter2(context)) {
                return null;
            }
            return stripQuotes(info.getBSSID());
        }
        return null;
    }


    /**
     * Removes every &quot; entity and double quote anywhere in the string, not only at the ends.
     * Null passes through. Example: "\"home\"" becomes home.
     */
    public static String stripQuotes(String str) {
        if (str != null) {
            str = str.replace("&quot;", "").replace("\"", "");
        }
        return str;
    }

    /**
     * Get the wifi mac address from WifiManager
     */
    private static String getWifiMacAddress(Context ctx) {
        WifiManager wifiMgr = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info == null) {
                return null;
            } else {
                return info.getMacAddress();
            }
        }
        return null;
    }





    /**
     * Iterates over a string array of items
     * and returns them as one string
     * separated by the separator string.
     */
    public static String join(String[] array, String separator) {
        // An empty array gives "", a null array throws, and null elements are appended as "null".
        // Example: {"a","b"} with "," gives "a,b".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }



        /**
         * @return Version name of the client application or "UnknownVersion" if failed
         */
        public static String getAppVersionName(Context ctx) {
            PackageInfo pInfo;
            try {
                pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "UnknownVersion";
            }
            return pInfo.versionName;
        }

        /**
         * @return VersionCode of the client application or -1 if failed
         */
        public static int getAppVersionCode(Context ctx) {
            PackageInfo pInfo;

            try {
                pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return -1;
            }
            return pInfo.versionCode;
        }



    /**
     * @return a node describing this Android device
     */
    public static Node2 buildDeviceInfo(Context ctx) {
        // nodeAlias and mac both hold the Wi-Fi MAC, which may be null. ip is "" when no IPv4
        // address is found.
        Node2 node = new Node2();
        node.nodeAlias = getWifiMacAddress(ctx);
        node.type = ctx.getString(R.string.lorvivel_sdk_node_type_android);
        node.nodeType = "device";
        node.vendor = ctx.getString(R.string.lorvivel_sdk_vendor_phone);
        node.communicationType = 5;
        node.deviceId = 2;
        node.name = Build.MODEL;
        node.mac = getWifiMacAddress(ctx);
        node.ip = getLocalIpAddress();
        return node;
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or "" when none
     * is found or enumeration fails.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Upper-casing only affects IPv6 hex digits, and those addresses are never
                        // returned, so IPv4 text is unchanged.
                        String ip = inetAddress.getHostAddress().toUpperCase();
                        if (inetAddress instanceof Inet4Address) { // only IPv4 addresses are returned
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Checks run in this order: device first, then the nodeType text, then location. A non-device
     * node with a null nodeType throws here. An unmatched node yields null.
     */
    public static Object getEntityType(Node2 node) {
        if (node.isDevice()) {
            return "device";
        } else if (node.nodeType.equalsIgnoreCase("person")) {
            return "person";
        } else if (node.isLocation()) {
            return "location";
        }
        return null;
    }

    /**
     *
     * Check that the device has api level 19 or above and supports TYPE_STEP_DETECTOR
     *
     */
    public static boolean hasStepDetector(Context context) {
        // FEATURE_SENSOR_STEP_DETECTOR is only defined from KITKAT, so older devices return false
        // before it is queried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR)) {
            return false;
        }
        return true;
    }


    public static boolean isCompanionAppInstalled(Context context) {
        final PackageManager pm = context.getPackageManager();
        try {
            // Staging builds look for the staging companion package. Only its presence matters;
            // the PackageInfo is discarded.
            String packageName = LorvivelEndpoints.isStaging ? "com.lorvivel.weave.staging" : "com.lorvivel.weave";
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sets the image URL on the view unless it is empty
     * @param imageUrl
     */
    public static void loadImageUrl(CircleImageView imageView, String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            imageView.setImageUrl(imageUrl);
        }
    }


    public static boolean isPluggedIn(Context context) {
        boolean ret = false;
        // A null receiver only reads the sticky battery broadcast and registers nothing, so there
        // is nothing to unregister.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count. Any other plug type, or a missing extra (-1), gives false.
            ret = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }
        return ret;
    }




    /**
     * Parses the sync request source from the intents extras,
     * used for reporting the source
     */
    public static SyncSource getSyncSource(Intent intent) {
        if (intent == null) {
            return SyncSource.ErrorCantExtractSource;
        }

        SyncSource source = SyncSource.ErrorCantExtractSource;
        try {
            // The extra holds an enum ordinal, so reordering SyncSource changes how stored values
            // decode.
            int syncSourceInt = intent.getIntExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE", SyncSource.ErrorCantExtractSource.ordinal());
            // A negative or out-of-range ordinal throws here and falls back to
            // ErrorCantExtractSource.
            source = SyncSource.values()[syncSourceInt];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }


    /**
     * @param context
     * @return true if this is the companion app, release or staging build
     */
    public static boolean isCompanionApp (Context context){
        if("com.lorvivel.weave".equals(context.getPackageName()) ||
                "com.lorvivel.weave.staging".equals(context.getPackageName())){
            return true;
        }
        return false;
    }

    /**
     * @param context
     * @return true if ApiLevel is O and the SDK the app was built for is also O and above
     */
    public static boolean isOreoAndSdkTarget26 (Context context){
        try {
            // Both the app's targetSdkVersion and the running device must be at O (API 26) or
            // above.
            boolean isTargetSdk26X = false;
            ApplicationInfo info = context.getApplicationContext().getApplicationInfo();
            if (null != info) {
                isTargetSdk26X = info.targetSdkVersion >= Build.VERSION_CODES.O;
            }
            if(!isTargetSdk26X){
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return true;
            } else{
                return false;
            }
        } catch(Exception e){
            Logger.getInstance(context).log(Logger.Level.ERROR, Logger.Category.UTILS,
                    "Utils", "isOreoAndSDKTarget26", e);
            return false;
        }
    }


    /**
     * Checks whether the app declares a broadcast receiver for the state alert action
     * in its manifest
     *
     * @param context
     * @return ComponentName of the first matching receiver, or null if there is none
     */
    public static ComponentName getHostStateReceiver(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent("com.lorvivel.android.ACTION_LORVIVEL_STATE_ALERT");
            intent.setPackage(context.getPackageName());
            List<ResolveInfo> lorvivelStateReceivers = pm.queryBroadcastReceivers(intent, 0);
            if (lorvivelStateReceivers != null && !lorvivelStateReceivers.isEmpty()) {
                // Only the first matching receiver is used, and its class name is paired with this
                // context's package.
                return new ComponentName(context, lorvivelStateReceivers.get(0).activityInfo.name);
            }
        } catch (Exception e) {
            Logger.getInstance(context)
                    .log(Logger.Level.ERROR, Logger.Category.UTILS,
                            "Utils", "getHostLorvivelStateReceiver()", e);
        }

        return null;
    }


    /**
     *
     * Requests a location sync, collects Wi-Fi and BLE data (syncing each once collected)
     * and syncs the user attributes
     *
     * @param syncSource
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void startDataCollectionWithSync(@NonNull final Context context, final SyncSource syncSource) {
        // Location sync is requested before the scans start. The Wi-Fi and BLE syncs run only from
        // their own onComplete callbacks. User attributes sync right away at the end, without
        // waiting for either scan.
        DataProviderRegistry.getInstance().requestSync(true, DataProvider.DataType.LOCATION, syncSource);
        // Collect visible Wi-Fi access points
        VisibleApDataProvider visibleApDataProvider = new VisibleApDataProvider(context, DataProvider.DataType.WIFI, new ScanListener() {
            @Override
            public final void onFinished() {
                SyncManager.getInstance().startSync(context, true, syncSource, SyncType.WIFI, SyncType.SILENT_PUSH_A_POINTS);
            }

            @Override
            public final void onError(int reason, String error) {
                // A failed scan is only logged; no sync runs for that data type.
                Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", error);
            }
        });

        // Collect Bluetooth data
        ScanRunnerDataProvider scanRunnerDataProvider = new ScanRunnerDataProvider(context, DataProvider.DataType.BLUETOOTH, new ScanListener() {
            @Override
            public final void onFinished() {
                SyncManager.getInstance().startSync(context, true, syncSource, SyncType.BLE, SyncType.SILENT_PUSH_A_POINTS);
            }

            @Override
            public final void onError(int reason, String error) {
                Logger.log(context, Logger.Level.ERROR, Logger.Category.NETWORK, Logger.Type.CALLBACK, "Utils", "dataCollectionWithSync", error);
            }
        });

        DataProviderRegistry.register(visibleApDataProvider);
        DataProviderRegistry.register(scanRunnerDataProvider);

        // Sync the user attributes
        SyncManager.getInstance().startSync(context, true, syncSource, SyncType.USER_ATTRS);
    }





    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void toggleForegroundService (boolean activateForeground, Context context){
        // The same intent is used to start and to stop; the extra only matters on the start path.
        Intent intent = new Intent(context, ForegroundService.class);
        intent.setAction("com.lorvivel.START_FOREGROUND");
        intent.putExtra("activate_foreground", activateForeground);
        if (activateForeground) {
            // From O, starting a service from the background needs startForegroundService, and the
            // service must then call startForeground promptly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.stopService(intent);
        }
    }
}
