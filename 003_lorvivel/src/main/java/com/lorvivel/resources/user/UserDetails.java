/*
 * Wraps a user details response. fromJson re-parses the response text, keeps status and timestamp
 * with defaults, and builds a nested UserDetailsData from the data object. The nested class holds
 * name, email, id and image URL, and its own fromJson and toJson do the field mapping; the outer
 * toJson only forwards to it. getData returns that nested object for the caller to read.
 */
package com.lorvivel.resources.user;

import android.text.TextUtils;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing a user details response.
 */
public class UserDetails extends BaseResponseData {

    private String status;
    private long timestamp;
    /**
     * Set only when the response contains a data object; otherwise null.
     */
    private UserDetailsData data;

    public UserDetails(Object originalResponseObject) {
        super(originalResponseObject);
    }

    public static UserDetails fromJson(Object userDetailsObject) {
        // The original response object goes to the base class before parsing. A response whose
        // text is not a JSON object makes the JSONObject constructor throw, leaving every field at
        // its default.
        UserDetails userDetails = new UserDetails(userDetailsObject);
        try {
            if (userDetailsObject != null) {
                JSONObject userDetailsJsonObject = new JSONObject(userDetailsObject.toString());
                userDetails.status = userDetailsJsonObject.has("status") ? userDetailsJsonObject.getString("status") : "";
                userDetails.timestamp = userDetailsJsonObject.has("timestamp") ? userDetailsJsonObject.getLong("timestamp") : 0;
                // getJSONObject throws when data is missing or not an object. The catch keeps the
                // status and timestamp already read and leaves data null.
                userDetails.data = UserDetailsData.fromJson(userDetailsJsonObject.getJSONObject("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userDetails;
    }

    /**
     * Relies on data having been set by fromJson. When data is null, as after a null or data-less
     * response, this throws NullPointerException.
     */
    public JSONObject toJson() {
        return data.toJson();
    }

    public UserDetailsData getData() {
        return data;
    }

    /**
     * Class representing user details response object
     */
    public static class UserDetailsData {

        private String name;
        private String email;
        private String lorvivelId;
        private String imageUrl;

        /**
         * Returns the user full name
         *
         * @return user name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the user email

         * @return user email
         */
        public String getEmail() {
            return email;
        }

        /**
         * Returns the user lorvivel id

         * @return user lorvivel id
         */
        public String getLorvivelId() {
            return lorvivelId;
        }

        /**
         * Returns user image url

         * @return user image url
         */
        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * Keys missing from the response give empty strings rather than null; a null argument
         * returns an instance whose fields are all null.
         */
        public static UserDetailsData fromJson(JSONObject dataObject) {
            UserDetailsData data = new UserDetailsData();
            if (dataObject != null) {
                try {
                    JSONObject userDetailsJsonObject = new JSONObject(dataObject.toString());
                    data.name = userDetailsJsonObject.has("name") ? userDetailsJsonObject.getString("name") : "";
                    data.email = userDetailsJsonObject.has("email") ? userDetailsJsonObject.getString("email") : "";
                    data.lorvivelId = userDetailsJsonObject.has("lorvivelId") ? userDetailsJsonObject.getString("lorvivelId") : "";
                    data.imageUrl = userDetailsJsonObject.has("imageUrl") ? userDetailsJsonObject.getString("imageUrl") : "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        /**
         * An empty name or email is left out. lorvivelId and imageUrl are put even when empty, but a
         * null value drops the key.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                if (!TextUtils.isEmpty(name))
                    jsonObject.put("name", name);
                if (!TextUtils.isEmpty(email))
                    jsonObject.put("email", email);
                jsonObject.put("lorvivelId", lorvivelId);
                jsonObject.put("imageUrl", imageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
