/*
 * Reads status codes from JSON objects.
 */
package com.lorvivel.sdk.object;

import org.json.JSONObject;

public class JsonResponseData extends BaseResponseData<JSONObject>{

    public JsonResponseData(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void parseResponse(JSONObject response){
        // optInt yields 0 when the key is absent, not DEFAULT_STATUS_CODE as in the base class.
        status_code = response.optInt(STATUS_CODE);
        mResponse = response;
    }
}
