/*
 * Parses the reply into CapabilitiesResponse and reports it as success for a 200, 201 or 204
 * status; any other status reports the fixed text Error fetching user details.
 */
package com.lorvivel.core;

import com.lorvivel.command.CapabilitiesResponse;

public class CapabilitiesResponseHandler extends BaseResponseHandler {

    public CapabilitiesResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }


    @Override
    public void onResponse(Object response) {
        CapabilitiesResponse processedResponse = CapabilitiesResponse.parse(response);
        if (isSuccessCode(processedResponse.getStatusCode())) {
            notifySuccess(processedResponse);
        }
        else{
            notifyError("Error fetching user details");
        }
    }
}
