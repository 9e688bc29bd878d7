package com.lorvivel.wtf;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ImageRequestManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Sends a UserDetailsRequest and waits for its answer on the calling (worker) thread.
 */
public class UserDetailsFetcher {

    private final UserDetailsRequest request;

    public UserDetailsFetcher(UserDetailsRequest request) {
        this.request = request;
    }

    // The response body, or null when the request failed or took longer than 30 seconds.
    public JSONObject fetch() {
        request.future.setRequest(ImageRequestManager.getInstance(request.context).getRequestQueue().add(request));
        try {
            return request.future.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.getInstance(request.context).log(Logger.Level.ERROR, Logger.Category.DEFAULT, Logger.Type.CALLBACK,
                    "UserDetailsFetcher", "fetch()", "FAILED: " + e);
            return null;
        }
    }
}
