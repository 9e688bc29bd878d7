package com.lorvivel.sdk.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base response data class .<br/>
 * All responses data objects should inherit from this class
 */
public class BaseResponseData {

    protected int status_code;

    public static final int DEFAULT_STATUS_CODE = 9001;

    /**
     * Get the status code of the response.
     *
     * @return status code
     */
    public int getStatusCode() {
        return status_code;
    }

    /**
     * An Integer is taken directly as the status code. Anything else is parsed from its string
     * form.
     */
    public BaseResponseData(Object jsonObject) {
        try {
            if (jsonObject != null) {
                //status code
                if (jsonObject instanceof Integer) {
                    status_code = (Integer) jsonObject;
                } else {
                    JSONObject jsonObj = new JSONObject(jsonObject.toString());
                    // A missing "status_code" gives 9001. A null input or a parse failure leaves
                    // 0.
                    status_code = jsonObj.has("status_code") ? jsonObj.getInt("status_code") : DEFAULT_STATUS_CODE;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
