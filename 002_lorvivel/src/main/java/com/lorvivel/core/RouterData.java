package com.lorvivel.core;

/**
 * One Wi-Fi router seen or connected to: its MAC (BSSID), network name (SSID), signal strength
 * and the time of the sample.
 */
public class RouterData {
    private String mac;
    private boolean connected;
    private String networkName;
    private long timestamp;
    private int signalStrength;

    public RouterData() {
    }

    public RouterData(String mac, boolean connected, String networkName, long timestamp) {
        this.mac = mac;
        this.connected = connected;
        this.networkName = networkName;
        this.timestamp = timestamp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public int getSignalStrength() {
        return signalStrength;
    }
}
