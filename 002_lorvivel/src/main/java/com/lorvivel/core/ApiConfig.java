package com.lorvivel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * The request URLs of the 002 and 003 parts. The bases are the setting that command.UserSession
 * keeps in the "lorvivel_preferences" file (ENV_API_URL, ENV_INPUT_API_URL, defaults as there), so
 * one setting points every request at one server. load runs when PreferencesManager or UserSession
 * is created, and a change of the setting is applied at once. Each base ends with "/".
 */
public class ApiConfig {
    public static String apiBaseUrl = "https://wapi.vendor.example/";
    public static String inputApiUrl = "https://inputapi.vendor.example/";
    public static String BASE_URL = apiBaseUrl;
    public static String API_BASE_URL = apiBaseUrl;
    public static String baseUrl = apiBaseUrl;
    public static String API_BASE_ADDRESS = apiBaseUrl;
    public static String apiHost = Uri.parse(apiBaseUrl).getHost();
    /** Base of the Google Places web API (nearby search and its pages); a setting like the others. */
    public static String googlePlacesUrl = "https://maps.googleapis.com/maps/api/place/";
    /** The host app's Google API key, from its manifest meta-data "com.google.android.geo.API_KEY". */
    public static String googleApiKey = "";
    public static boolean debugMode = false;

    // SharedPreferences keeps its listeners weakly, so the listener is held here.
    private static SharedPreferences preferences;
    private static final SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (sharedPreferences == preferences && ("ENV_API_URL".equals(key) || "ENV_INPUT_API_URL".equals(key))) {
                apply(sharedPreferences);
            }
        }
    };

    public static synchronized void load(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("lorvivel_preferences", Context.MODE_PRIVATE);
        if (prefs != preferences) {
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(listener);
            }
            preferences = prefs;
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
        apply(prefs);
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getString("com.google.android.geo.API_KEY") != null) {
                googleApiKey = metaData.getString("com.google.android.geo.API_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Keeps the key it has.
        }
    }

    private static synchronized void apply(SharedPreferences prefs) {
        apiBaseUrl = prefs.getString("ENV_API_URL", "https://wapi.vendor.example/");
        inputApiUrl = prefs.getString("ENV_INPUT_API_URL", "https://inputapi.vendor.example/");
        BASE_URL = apiBaseUrl;
        API_BASE_URL = apiBaseUrl;
        baseUrl = apiBaseUrl;
        API_BASE_ADDRESS = apiBaseUrl;
        apiHost = Uri.parse(apiBaseUrl).getHost();
        MapUrls.BASE_URL = apiBaseUrl;
        MapUrls.BASE_PATH = inputApiUrl;
        loggingUrl = inputApiUrl;
    }

    /** Base of the log and sensor uploads (the input API), as 003 Endpoints names it. */
    public static String loggingUrl = inputApiUrl;

    /** Host of the log-file upload (SendLogIntentService): a setting, as the bases are. */
    public static String logHostUrl = "https://logging.example/";
}
