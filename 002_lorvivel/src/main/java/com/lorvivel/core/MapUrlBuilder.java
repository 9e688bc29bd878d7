/*
 * Fills the WIDTH, HEIGHT, LATITUDE and LONGITUDE markers of MapUrls.STATIC_MAP_MARKERS_URL to
 * build a static map image URL.
 */
package com.lorvivel.core;

import android.graphics.Bitmap;

import java.util.Locale;

public class MapUrlBuilder {
    private static Bitmap bitmap = null;


    public static String buildStaticMapUrl(double latitude, double longitude, int width, int height) {
        // Locale.US keeps a dot as the decimal separator, and four decimals are kept, so latitude
        // 48.85837 becomes 48.8584.
        String long_formatted = String.format(Locale.US, "%.4f", longitude);
        String lat_formatted = String.format(Locale.US, "%.4f", latitude);
        String resultUrl = MapUrls.STATIC_MAP_MARKERS_URL.replaceAll("WIDTH",  String.valueOf(width));
        resultUrl = resultUrl.replaceAll("HEIGHT", String.valueOf(height));
        resultUrl = resultUrl.replaceAll("LATITUDE", lat_formatted);
        resultUrl = resultUrl.replaceAll("LONGITUDE", long_formatted);

        return resultUrl;
    }
}
