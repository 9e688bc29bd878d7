package com.lorvivel.resources.user;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's phone number, as answered by the user phone request ({"data":{"phone":...}}).
 */
public class UserPhone extends BaseResponseData {

    private String phone;

    public UserPhone(Object rawData) {
        super(rawData);
    }

    /**
     * A missing "data" or "phone" leaves the phone null.
     */
    public static UserPhone fromJson(Object response) {
        UserPhone userPhone = new UserPhone(response);
        try {
            JSONObject data = new JSONObject(response.toString()).optJSONObject("data");
            if (data != null && data.has("phone"))
                userPhone.phone = data.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userPhone;
    }

    public String getPhone() {
        return phone;
    }
}
