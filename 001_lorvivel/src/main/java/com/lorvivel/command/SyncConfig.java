/*
 * Holds sync delays and switches with built-in defaults. The four delays rise from shortDelay to
 * extraLongDelay, hourDelay is 60 times shortDelay, and all four switches are on. url and appName
 * start null.
 */
package com.lorvivel.command;

public final class SyncConfig
{
    public long shortDelay;
    public long mediumDelay;
    public long longDelay;
    public long extraLongDelay;
    public long hourDelay;
    public boolean foregroundEnabled;
    public boolean backgroundEnabled;
    public boolean networkEnabled;
    public boolean locationEnabled;
    public String url;
    public String appName;
    
    public SyncConfig() {
        this.shortDelay = 60000L;
        this.mediumDelay = 600000L;
        this.longDelay = 900000L;
        this.extraLongDelay = 1500000L;
        this.hourDelay = 3600000L;
        this.foregroundEnabled = true;
        this.backgroundEnabled = true;
        this.networkEnabled = true;
        this.locationEnabled = true;
    }
}
