package com.lorvivel.wtf;

import android.content.Context;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.DataProviderRegistry;
import com.lorvivel.command.StepsDataProvider;
import com.lorvivel.core.data.providers.DataProvider;

/**
 * Called where a scan or a location fix starts data collection: makes sure a steps provider is
 * registered, as the 001 ScanJobService and GoogleLocationReceiver do at the same place.
 */
public class ScanEventTracker {

    public static void trackEvent(Context context, String source) {
        // A nonzero result means no steps provider is registered yet.
        if (DataProviderRegistry.getInstance().requestSync(true, DataProvider.DataType.STEPS, null) != 0) {
            DataProviderRegistry.register(new StepsDataProvider(context.getApplicationContext()));
            Logger.getInstance(context).log(Logger.Level.DEBUG, Logger.Category.DATA, Logger.Type.SCAN, "ScanEventTracker",
                    "trackEvent()", "steps provider registered on " + source);
        }
    }

    public static void track(Context context, String source) {
        trackEvent(context, source);
    }
}
