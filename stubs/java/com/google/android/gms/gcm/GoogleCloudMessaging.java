// Stand-in for the unserved Google Play services GCM library: push registration. There is no push
// service here, so register always fails the way GCM does when its service cannot be reached.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Never returns a token: throws IOException("SERVICE_NOT_AVAILABLE").
     */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
