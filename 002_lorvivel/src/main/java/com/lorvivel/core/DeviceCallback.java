/*
 * Callback contract that extends NodeCallback with a hook for receiving updated Device objects.
 */
package com.lorvivel.core;

import com.lorvivel.resources.device.Device;

public interface DeviceCallback extends NodeCallback {
    void onDeviceUpdate(Device node);
}
