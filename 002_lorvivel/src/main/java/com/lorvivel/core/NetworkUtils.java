/*
 * Static helpers that query connectivity, Wi-Fi, Bluetooth, battery and package state through
 * Android system services, and build the phone's Node2 record. There is no instance state. Battery
 * level is shared through PreferencesManager: saveBatteryLevel writes a fraction under a fixed key
 * and getBatteryLevel reads it back, so reads return 0 until a save has happened.
 * isNetworkConnected also reports Wi-Fi and network sensor state to SensorsManager.
 * scheduleDozeAlarm records a DeviceIdleEvent in DeviceIdleStore and may arm a wake-up alarm.
 */
package com.lorvivel.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.object.DeviceIdleEvent;
import com.lorvivel.android.statealert.SensorsManager;
import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.resources.sensors.SensorType;
import com.lorvivel.standalonesdk.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

/**
 * Utility methods for the device's network, Bluetooth and battery state and for application info.
 */
public class NetworkUtils {

    /** Returns true if the network is connected and is able to transfer data and communication */
    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the next line
        // treats as not connected.
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // Check if currently connected to network
        boolean networkConnected = activeNetInfo != null && activeNetInfo.isConnected();

        // This is a side effect of the query. Only when offline, each radio found disabled is
        // reported to SensorsManager as false, so a call can broadcast zero, one or two sensor
        // states.
        if(!networkConnected) {
      	  if(!isWifiEnabled(context)) {
      		  SensorsManager.getInstance().broadcastSensorState(context, SensorType.wifi,false);
             }
      	  if(!isMobileDataEnabled(context)) {
      		  SensorsManager.getInstance().broadcastSensorState(context, SensorType.network,false);
            }
        }
        return networkConnected;
    }

    /** Returns true if the wifi is connected recieve data and communication */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** Returns true if the wifi is enabled */
    public static boolean isWifiEnabled(Context context) {
        // Below API 17 the answer comes from WifiManager. From API 17 on it comes from the global
        // WIFI_ON setting, where any non-zero value means on.
        if (Build.VERSION.SDK_INT < 17) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        }

        boolean enabled = false;
        try {
            enabled = (Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON) != 0);
        }
        catch (Settings.SettingNotFoundException e) {
            // A missing setting leaves enabled at false, so the method reports Wi-Fi as off.
            e.printStackTrace();
        }
        return enabled;
    }

    /** Returns true if the bluetooth is on */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    /** Returns true if the device supports bluetooth LE */
    public static boolean isBluetoothLeSupported(Context context) {
        // Use this check to determine whether BLE is supported on the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 18 this returns false before the package feature check is made.
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
                Context.BLUETOOTH_SERVICE);
        // Both the platform feature and an actual adapter are needed for true.
        return bluetoothManager.getAdapter() != null;
    }

    /** Returns the address of the gateway connected */
    public static String getGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifiManager.getDhcpInfo();
        // The empty default is replaced in every path: by the formatted address on success, or by
        // an early null return on any exception.
        String gateway = "";

        try {
            // intToBytes emits the int high byte first, so the dotted string comes out in reverse
            // octet order. For example, if the four octets come out as "d.c.b.a", the loop below
            // rebuilds them as "a.b.c.d".
            gateway = InetAddress.getByAddress(intToBytes(d.gateway)).getHostAddress();

            // InetAddress gives the IP reversed, so we save the reversed IP (!)
            String[] arr = gateway.split("\\.");
            gateway = "";
            // Walks the split octets from last to first and puts a dot after every octet except
            // the one at index 0, so no trailing dot is added.
            for (int i=arr.length-1 ; i>=0 ; i--) {
                gateway += arr[i];
                if (i != 0) {
                    gateway += ".";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null DhcpInfo being dereferenced, makes the result null
            // rather than the empty string.
            return null;
        }

        return gateway;
    }

    /** Returns the int as big-endian bytes */
    public static byte[] intToBytes(int v) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bs);
        // writeInt writes four bytes, most significant first. For example, 0x01020304 becomes {1,
        // 2, 3, 4}.
        ds.writeInt(v);
        ds.flush();
        return bs.toByteArray();
    }

    /** Enables the Bluetooth adapter if the device supports Bluetooth LE */
    public static void enableBluetoothLe(Context context) {
        // Every failure inside is printed and swallowed, so callers get no signal whether enabling
        // happened. enable() only starts the switch and does not wait for the adapter to turn on.
        try {
            if (context == null) {
                return;
            }

            if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns true if mobile data is enabled by user, false otherwise*/
    public static boolean isMobileDataEnabled(Context context){
        // The true default is what callers see whenever the reflective call below fails.
        boolean mobile_data = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            // Resolves the runtime class of the manager. getDeclaredMethod searches only that
            // class, not its superclasses.
            Class clazz = Class.forName(cm.getClass().getName());
            Method method = clazz.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobile_data = (Boolean)method.invoke(cm);
        }
        catch(Exception e)
        {
            // Private API not accessible, assume mobile data is enabled
        }
        return mobile_data;
    }

    /** Returns the BSSID of the connected wifi AP */
    public static String getWifiBssid(Context context) {
        // Get WiFi status
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        // Returns null when there is no connection info or Wi-Fi is not connected. Otherwise
        // quotes and "&quot;" entities are stripped from the BSSID.
        if (info == null) {
            return null;
        }

        if (!isWifiConnected(context)) {
            return null;
        }

        // Reached only when connection info exists and Wi-Fi is connected, so a null here comes
        // from WifiInfo itself.
        String bssid = info.getBSSID();
        if (bssid != null) {
        	bssid= bssid.replace("&quot;", "").replace("\"", "");
        }

        return bssid;
    }
    
    /** Returns the rssi of the last connected wifi AP */
    public static int getWifiRssi(Context context) {
        // Get WiFi status
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        // Returns 0 when there is no connection info. Unlike the SSID and BSSID getters, this one
        // does not check that Wi-Fi is connected, so the value reflects whatever WifiInfo holds.
        if (info == null) {
            return 0;
        }

        return info.getRssi();
    }

    /** Returns the SSID of the connected wifi AP */
    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        if (info == null) {
            return null;
        }

        if (!isWifiConnected(context)) {
            return null;
        }

        // Android reports UTF-8 SSIDs wrapped in double quotes. Stripping them turns "\"Home\""
        // into "Home", and "&quot;" entities are removed too.
        String ssid = info.getSSID();
        if (ssid != null) {
        	ssid= ssid.replace("&quot;", "").replace("\"", "");
        }

        return ssid;
    }
    
    /**
     * Returns null only when there is no connection info. No connection check is made, and the
     * value is passed through without stripping.
     */
    public static String getWifiMacAddress(Context context) {
      
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if(info == null) 
            return null;
        
        String mac = info.getMacAddress();
        return mac;
    }
    
    /**
     * Puts the separator only between elements. For example, {"a","b","c"} with "," gives "a,b,c",
     * a single element gives itself, and an empty array gives "".
     */
    public static String joinWithSeparator(String[] strings, String separator){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            builder.append(strings[i]);
            if(i < (strings.length - 1)){
                builder.append(separator);
            }
        }
        return builder.toString();
    }
    
	 /**
	  * Looks up this app's own ApplicationInfo to read its label, and falls back to "UnknownName"
	  * when the package cannot be found.
	  */
	 public static String getAppName(Context context)
	    {
	        PackageManager pm = context.getPackageManager();
	        ApplicationInfo ai;
	        String appName;
	        try
	        {
	            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
	        }
	        catch (final PackageManager.NameNotFoundException e)
	        {
	            ai = null;
	        }
	        appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "UnknownName");
	        return appName;
	    }

	    /**
	     * Reads versionName from this app's own PackageInfo, and returns "UnknownVersion" if the
	     * package lookup fails.
	     */
	    public static String getAppVersionName(Context context)
	    {
	        String versionName;
	        PackageInfo packageInfo;
	        try
	        {
	            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        }
	        catch (final PackageManager.NameNotFoundException e)
	        {
	            e.printStackTrace();
	            versionName = "UnknownVersion";
	            return versionName;
	        }
	        versionName = packageInfo.versionName;
	        return versionName;
	    }
	    
	    /**
	     * A fixed string compiled into the library, independent of the host app's own version.
	     */
	    public static String getLibraryVersion() {
			return "4.1.8";
		}
	    
	    /**
	     * Reads versionCode from this app's PackageInfo, with -1 as the result when the package
	     * lookup fails.
	     */
	    public static int getAppVersionCode(Context context)
	    {
	        int versionCode;
	        PackageInfo packageInfo;
	        try
	        {
	            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        }
	        catch (final PackageManager.NameNotFoundException e)
	        {
	            e.printStackTrace();
	            versionCode = -1;
	            return versionCode;
	        }
	        versionCode = packageInfo.versionCode;
	        return versionCode;
	    }

	    /**
	     * Builds a fresh Node2 on each call. The type and vendor come from string resources, the
	     * name from Build.MODEL, and the network fields from the Wi-Fi and interface helpers. The
	     * remaining numeric and text fields are fixed.
	     */
	    public static com.lorvivel.android.object.Node2 createDeviceInfo(Context context) {

            com.lorvivel.android.object.Node2 deviceInfo = new com.lorvivel.android.object.Node2();
            // nodeAlias and mac both take the Wi-Fi MAC, so both are null when there is no
            // connection info. ip is "" when no IPv4 address is found.
            deviceInfo.nodeAlias = getWifiMacAddress(context);
            deviceInfo.type = context.getString(R.string.lorvivel_sdk_node_type_android);
            deviceInfo.nodeType = "device";
            deviceInfo.vendor = context.getString(R.string.lorvivel_sdk_vendor_phone);
            deviceInfo.communicationType = 5;
            deviceInfo.deviceId = 2;
            deviceInfo.name = Build.MODEL;
            deviceInfo.mac = NetworkUtils.getWifiMacAddress(context);
            deviceInfo.ip = NetworkUtils.getLocalIpAddress();
            return deviceInfo;
    }

  /** Returns the first non-loopback IPv4 address, or an empty string */
  public static String getLocalIpAddress() {
    String ip = "";

    try {
      // Iterates interfaces and their addresses in the order the platform lists them. It returns
      // on the first non-loopback address that is IPv4, so IPv6 addresses are skipped rather than
      // returned.
      for (Iterator<NetworkInterface> en =
          Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
          en.hasNext(); ) {
        NetworkInterface i = en.next();
        for (Iterator<InetAddress> ee =
             Collections.list(i.getInetAddresses()).iterator();
             ee.hasNext(); ) {
          InetAddress ia = ee.next();
          if (!ia.isLoopbackAddress()) {
            String localAddress = ia.getHostAddress().toUpperCase();
            if (ia instanceof Inet4Address) {
              return localAddress;
            }
          }
        }
      }
    } catch (Exception e) {
      // Any exception during the walk leaves the result as the empty string.
      e.printStackTrace();
    }
    return ip;
  }

  /**
   * The checks run in order (device, then person, then location) and the first match wins. A node
   * matching none of them gives null.
   */
  public static String getEntityType(com.lorvivel.android.object.Node2 node) {
        if (node.isDevice()) return "device";

        if (node.isPerson()) return "person";

        if (node.isLocation())
            return "location";

        return null;
    }

	/**
	 * The step-detector feature constant exists only from API 19, so older versions answer false
	 * without asking.
	 */
	public static boolean hasStepDetector(Context context) {
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
	    {
	    	return false;
	    }
	    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
	}
    
    public static float getBatteryLevel(Context context) 
    {
    	// Returns the fraction last stored by saveBatteryLevel, or 0 if nothing has been saved
    	// yet.
    	SharedPreferences pref = PreferencesManager.getInstance(context).getPreferences();
    	return pref.getFloat("com.lorvivel.android.KEY_BATTERY_LEVEL",0);
    }
    
    public static void saveBatteryLevel(Context context)
    {
    	
    	    // With a null receiver, registerReceiver registers nothing and returns the last sticky
    	    // battery-changed intent, giving the current level at once.
    	    Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    	    // Stores a fraction, not a percentage. For example, level 45 with scale 100 gives
    	    // 0.45.
    	    float battery_level = ((float)level / (float)scale);
    	    
    	  
    	    // commit writes synchronously, so a getBatteryLevel call right after this sees the new
    	    // value.
    	    PreferencesManager.getInstance(context).edit().putFloat("com.lorvivel.android.KEY_BATTERY_LEVEL", battery_level).commit();

    	
    }

    public static boolean hasPermission(Context context,String permission) {
        // Asks PackageManager about this app's own package name, so it answers only for the
        // calling app.
        int res = context.getPackageManager().checkPermission(permission, context.getPackageName());
        return PackageManager.PERMISSION_GRANTED == res;
    }
    
    public static boolean isWeaveInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			String lorvivelApp;
			// ApiConfig.debugMode picks which of the two fixed package names to look for. The
			// other name is never checked here.
			if(ApiConfig.debugMode){
				lorvivelApp = "com.lorvivel.weave.staging";
			}
			else {
				lorvivelApp = "com.lorvivel.weave";
			}
			pm.getPackageInfo(lorvivelApp, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
    
    public static boolean isWeaveReady(Context context) {
    	// Both conditions are required. The preference lookup runs only when the package is
    	// installed.
    	return isWeaveInstalled(context) && PreferencesManager.getInstance(context).isWeaveLoggedIn();
    }
    
    public static void loadImageUrl(CircleImageView imageView, String imageUrl)
    {
    	// Null or empty URLs leave whatever image the view already shows.
    	if(!TextUtils.isEmpty(imageUrl))
    	{
    		imageView.setImageUrl(imageUrl);
    	}
    }
    
    public static boolean isCharging(Context context)
    {
    	boolean isCharging = false;
    	// Reads the sticky battery-changed intent as saveBatteryLevel does, without registering a
    	// receiver.
    	Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	
    	int prolgugLevel = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    	// Only the AC and USB values count. Any other EXTRA_PLUGGED value, including the -1
    	// default when the extra is absent, gives false.
    	isCharging = (prolgugLevel == BatteryManager.BATTERY_PLUGGED_AC || 
    				 prolgugLevel == BatteryManager.BATTERY_PLUGGED_USB);
    	 
    	
    	return isCharging;
    }

    /**
     * Changes only the first character. For example, "wifi" becomes "Wifi", and null or "" is
     * returned unchanged.
     */
    public static String capitalize(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        return Character.toUpperCase(string.charAt(0)) + string.substring(1, string.length());
    }

    /**
     * Mirrors capitalize: for example, "Wifi" becomes "wifi", and null or "" is returned
     * unchanged.
     */
    public static String uncapitalize(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        return Character.toLowerCase(string.charAt(0)) + string.substring(1, string.length());
    }
    
    /**
     * NotDefined covers a null intent, an absent extra and an extra of another type. instanceof is
     * false for null, so no separate null check is needed.
     */
    public static Consts.SyncSource getSyncSource(Intent intent)
    {
    	if(intent == null)
    	{
    		return Consts.SyncSource.NotDefined;
    	}
		Serializable serializable = intent.getSerializableExtra("com.lorvivel.android.sync.EXTRA_SYNC_SOURCE");
		if( serializable instanceof Consts.SyncSource)
		{
			return (Consts.SyncSource)serializable;
		}
		return Consts.SyncSource.NotDefined;
    }

	public static void scheduleDozeAlarm(Context context) {
      long currentTime = System.currentTimeMillis();
      PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
      // On API 23 and up, while the device is not idle, only an event with a 0 next trigger is
      // recorded and no alarm is set. Any other case takes the alarm branch.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isDeviceIdleMode()) {
          DeviceIdleEvent deviceIdle = new DeviceIdleEvent(currentTime, 0L, pm.isDeviceIdleMode());
          DeviceIdleStore.getInstance().insertDeviceIdle(context, deviceIdle);
      }
      else{
            // 1000 × 60 × 30 = 1,800,000 ms, so the alarm fires thirty minutes after currentTime.
            long periodicInterval = 1000 * 60 * 30;
            long nextTrigger = currentTime + periodicInterval;

            DeviceIdleEvent deviceIdle = new DeviceIdleEvent(currentTime, nextTrigger, pm.isDeviceIdleMode());
            DeviceIdleStore.getInstance().insertDeviceIdle(context, deviceIdle);

          Intent intent = new Intent("com.lorvivel.android.ACTION_EVENT_FROM_DOZE");
          intent.putExtra("EXTRA_DOZE_DATA", nextTrigger);
          AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
          // The request code is the trigger time in whole seconds cast to int. Triggers in
          // different seconds therefore get separate one-shot PendingIntents, and the broadcast
          // carries nextTrigger in EXTRA_DOZE_DATA.
          PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) (nextTrigger / 1000), intent, PendingIntent.FLAG_ONE_SHOT);
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the exact-while-idle call lets the wake-up fire during device idle.
            // Earlier versions use the plain RTC_WAKEUP set.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
          }
          else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent);
          }
      }
    }

    public static boolean isWeaveApp(Context context) {
      // True when this app's own package name equals either of the two fixed names.
      return "com.lorvivel.weave".equals(context.getPackageName()) ||
        "com.lorvivel.weave.staging".equals(context.getPackageName());
    }
}
