package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * An event a device reports (a "device_events" row), with its arguments.
 */
public class DeviceEvent {
    public String techName;
    public String humanName;
    public ArrayList<DeviceArg> args = new ArrayList<DeviceArg>();
}
