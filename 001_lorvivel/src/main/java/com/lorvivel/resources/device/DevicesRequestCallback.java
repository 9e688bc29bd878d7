package com.lorvivel.resources.device;

/**
 * Result of getKnownDevices.
 */
public interface DevicesRequestCallback {

    void onSuccess(DevicesResponseData devicesResponseData);

    void onFailure(int errorCode);
}
