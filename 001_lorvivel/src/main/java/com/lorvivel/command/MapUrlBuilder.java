package com.lorvivel.command;

import android.graphics.Bitmap;

import java.util.Locale;

public final class MapUrlBuilder {
    public static String buildStaticMapUrl(double lat, double lng) {
        // Locale.US keeps a dot as the decimal separator. For example, 32.08412345 becomes
        // "32.0841".
        String longitude = String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(lng)});
        String latitude = String.format(Locale.US, "%.4f", new Object[]{Double.valueOf(lat)});
        return MapUrls.staticMapMarkersUrl.replaceAll("WIDTH", "200").replaceAll("HEIGHT", "200").replaceAll("LATITUDE", latitude).replaceAll("LONGITUDE", longitude);
    }

    private static Bitmap mapBitmap = null;
}
