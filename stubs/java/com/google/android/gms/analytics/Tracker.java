// Stand-in for the unserved Google Analytics library (play-services-analytics-impl): keeps the
// values set on it; send delivers nothing, as there is no analytics service here.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> values = new HashMap<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        synchronized (values) {
            values.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Does nothing: hits are not recorded or sent anywhere.
     */
    public void send(Map<String, String> params) {
    }
}
