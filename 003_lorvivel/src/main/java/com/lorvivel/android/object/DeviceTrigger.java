package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * A trigger of a device rule (a "device_triggers" row): its operators and arguments.
 */
public class DeviceTrigger {
    public String techName;
    public String humanName;
    public ArrayList<String> operators = new ArrayList<String>();
    public ArrayList<DeviceArg> args = new ArrayList<DeviceArg>();
}
