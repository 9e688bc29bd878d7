/*
 * Puts the app id extra through the base class and then one device name string extra onto an
 * intent.
 */
package com.lorvivel.command;

import android.content.Intent;

final public class DeviceNameParams extends IntentParams {

    private String deviceName;

    public DeviceNameParams(String appId, String deviceName) {
        super(appId);
        this.deviceName = deviceName;
    }

    @Override
    public void addExtras(Intent intent) {
        super.addExtras(intent);
        intent.putExtra("com.lorvivel.android.EXTRA_DEVICE_NAME", this.deviceName);
    }

}
