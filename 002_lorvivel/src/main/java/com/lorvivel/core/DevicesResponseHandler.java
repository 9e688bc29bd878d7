/*
 * Wraps the reply as DevicesResponseData and reports it on a 200, 201 or 204 status, otherwise the
 * fixed message Error fetching devices.
 */
package com.lorvivel.core;

import com.lorvivel.resources.device.DevicesResponseData;

public class DevicesResponseHandler extends BaseResponseHandler {
    public DevicesResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }

    @Override
    public void onResponse(Object response) {
        DevicesResponseData processedResponse = DevicesResponseData.fromJson(response);
        if (isSuccessCode(processedResponse.getStatusCode())) {
            notifySuccess(processedResponse);
        }
        else{
            notifyError("Error fetching devices");
        }
    }
}
