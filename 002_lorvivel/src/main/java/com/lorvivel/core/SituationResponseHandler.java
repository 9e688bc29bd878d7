/*
 * Wraps the reply as ProgressiveSituationData and on a 200, 201 or 204 status passes its inner
 * getData result, not the wrapper, to the listener; otherwise a fixed error text is sent.
 */
package com.lorvivel.core;

import com.lorvivel.resources.situation.ProgressiveSituationData;

public class SituationResponseHandler extends BaseResponseHandler {


    public SituationResponseHandler(ResultCallback2 listener, Object tag) {
        super(listener, tag);
    }


    @Override
    public void onResponse(Object response) {
        ProgressiveSituationData processedResponse = ProgressiveSituationData.fromJson(response);
        if (isSuccessCode(processedResponse.getStatusCode())) {
            notifySuccess(processedResponse.getData());
        }
        else{
            notifyError("Error fetching user details");
        }
    }
}
