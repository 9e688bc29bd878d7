package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * An action a device accepts (a "deice_actions" row), with its arguments.
 */
public class DeviceAction {
    public String action;
    public String humanName;
    public ArrayList<DeviceArg> args = new ArrayList<DeviceArg>();
}
