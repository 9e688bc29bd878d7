package com.lorvivel.wtf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DatabaseHelper;
import com.lorvivel.wifiscan.utils.IpUtils;

import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the hosts that answer on the Wi-Fi subnet, stores one "visible_devices_in_network" row per
 * host (uploaded to api/logging/wifi) and broadcasts "lorvivel_network_discover_completed" when
 * done or stopped.
 */
public class NetworkDiscoverer {

    private static final int REACH_TIMEOUT_MS = 300;

    public volatile boolean running;
    public volatile boolean active;

    public NetworkDiscoverer() {
    }

    public NetworkDiscoverer(Context context) {
    }

    public void discover(Context context) {
        start(context);
    }

    public synchronized void start(Context context) {
        if (running) {
            return;
        }
        running = true;
        active = true;
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    scanSubnet(appContext);
                } catch (Exception e) {
                    Logger.getInstance(appContext).log(Logger.Level.ERROR, Logger.Category.SERVICE, Logger.Type.NETWORK, "NetworkDiscoverer",
                            "start()", e.getMessage());
                } finally {
                    running = false;
                    active = false;
                    appContext.sendBroadcast(new Intent("lorvivel_network_discover_completed").setPackage(appContext.getPackageName()));
                }
            }
        }, "NetworkDiscovererThread").start();
    }

    public void stop() {
        running = false;
        active = false;
    }

    private void scanSubnet(Context context) throws JSONException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager != null ? wifiManager.getDhcpInfo() : null;
        if (dhcpInfo == null || dhcpInfo.ipAddress == 0) {
            return;
        }
        // DhcpInfo holds addresses low byte first; the host part is the last octet, as IpUtils
        // reads it (class D).
        int prefixLength = IpUtils.toPrefixLength(dhcpInfo.netmask);
        int hostCount = 1 << (32 - prefixLength);
        int own = IpUtils.getOctet(dhcpInfo.ipAddress, IpUtils.IpClass.D);
        int first = own & ~(hostCount - 1);
        int base = dhcpInfo.ipAddress & 0x00FFFFFF;
        for (int host = first + 1; host < first + hostCount - 1 && running; host++) {
            if (host == own) {
                continue;
            }
            String address = IpUtils.toDottedString(base | (host << 24));
            try {
                InetAddress inetAddress = InetAddress.getByName(address);
                if (inetAddress.isReachable(REACH_TIMEOUT_MS)) {
                    JSONObject device = new JSONObject();
                    device.put("ip", address);
                    device.put("hostname", inetAddress.getCanonicalHostName());
                    device.put("timestamp", System.currentTimeMillis() / 1000);
                    ContentValues values = new ContentValues();
                    values.put("timestamp", System.currentTimeMillis());
                    values.put("location_json_data", device.toString());
                    DatabaseHelper.getInstance(context).insert("visible_devices_in_network", values);
                }
            } catch (java.io.IOException e) {
                Logger.getInstance(context).log(Logger.Level.WARNING, Logger.Category.SERVICE, Logger.Type.NETWORK, "NetworkDiscoverer",
                        "scanSubnet()", address + ": " + e.getMessage());
            }
        }
    }
}
