/*
 * Wraps a raw response and works out an integer status code from it at construction, through
 * parseResponse, which subclasses may override. Because the override runs inside this constructor,
 * it runs before any subclass field initializers.
 */
package com.lorvivel.sdk.object;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponseData<T> {

    public static final int DEFAULT_STATUS_CODE = 9001;
    protected static final String STATUS_CODE = "status_code";
    protected int status_code;
    protected T mResponse;

    public int getStatusCode() {
        return status_code;
    }

    public T getResponse(){
        return mResponse;
    }

    public BaseResponseData(T response){
        mResponse = response;
        parseResponse(response);
    }

    /**
     * An Integer becomes the code directly. A JSONObject, or a value whose toString parses as
     * JSON, gives its "status_code" entry: {"status_code":200} gives 200, and {} gives 9001. Null
     * or unparsable input leaves the code at 0.
     */
    protected void parseResponse(T response) {
        if(response != null){
            try {
                if (response instanceof Integer) {
                    status_code = (Integer)response;
                    return;
                }
                JSONObject jObject;
                if(response instanceof JSONObject){
                    jObject = (JSONObject) response;
                }else {
                    jObject = new JSONObject(response.toString());
                }

                status_code = jObject.has(STATUS_CODE) ? jObject.getInt(STATUS_CODE) : DEFAULT_STATUS_CODE;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
