package com.lorvivel.android.object;

import java.util.ArrayList;

/**
 * An argument of a device action, event or trigger (an "args" row), with its constraints.
 */
public class DeviceArg {
    public String name;
    public String type;
    public ArrayList<ArgConstraint> constraints = new ArrayList<ArgConstraint>();
}
