// Stand-in for the unserved Placer places SDK (com.placer.client): only remembers whether it was
// activated and for which user; no places service runs here.
package com.placer.client;

import android.content.Context;

public final class Placer {

    private static volatile boolean active;

    private Placer() {
    }

    public static void activateWithKey(Context context, String apiKey) {
        active = true;
    }

    public static void setUserId(String id) {
        // Nothing to tell: there is no places service.
    }

    public static boolean isActive(Context context) {
        return active;
    }

    public static void deactivate(Context context) {
        active = false;
    }
}
