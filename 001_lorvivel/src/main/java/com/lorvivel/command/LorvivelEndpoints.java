package com.lorvivel.command;

import android.content.Context;
import android.net.Uri;

import com.lorvivel.standalonesdk.BuildConfig;

/**
 * Hands out the server base URLs of the environment kept in UserSession (ENV_API_URL for the API,
 * ENV_INPUT_API_URL for the input API). The route is read once and cached until clearCache().
 */
public final class LorvivelEndpoints {

    public static boolean isStaging = !"production".equals(BuildConfig.FLAVOR);

    /**
     * Key appended to the Google Maps web API URLs (MapUrls); none is configured.
     */
    public static String mapsApiKey = "";

    /**
     * Host of the API URL of the cached route; null until the route is first read.
     */
    public static String host;

    private static EnvironmentRoute config;

    public static synchronized EnvironmentRoute getConfig(Context context) {
        if (config == null) {
            config = UserSession.getInstance(context).getEnvironment();
            host = Uri.parse(config.apiUrl).getHost();
        }
        return config;
    }

    public static synchronized void clearCache() {
        config = null;
    }

    public static String getAuthUrl(Context context) {
        return getConfig(context).apiUrl;
    }

    public static String getApiUrl(Context context) {
        return getConfig(context).inputUrl;
    }
}
