package com.lorvivel.command;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lorvivel.android.geofence.LorvivelFence;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps registered fences in the "com_lorvivel_fence_prefs" preferences. Each entry is keyed by
 * fenceKey, and its value is the fence's GeofenceRecord JSON.
 */
public final class FenceManager {

    /**
     * A null context or id does nothing. commit writes synchronously before returning.
     */
    public static void removeFence(Context context, String geofenceId) {

        if (context == null || geofenceId == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("com_lorvivel_fence_prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(geofenceId);
        editor.commit();
    }

    /**
     * Only fences whose key is not yet stored are saved. A duplicate within one call is skipped,
     * because the first copy is saved before the second is checked.
     */
    @TargetApi(18)
    public static void registerFences(Context context, @NonNull LorvivelFence... fences) {

        if (context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();

        List<LorvivelFence> registeredFences = new ArrayList<>();

        for (LorvivelFence fence : fences) {

            if (!isFenceRegistered(applicationContext, fence)) {

                saveFence(applicationContext, fence);

                registeredFences.add(fence);
            }
        }

        // Runs only when at least one fence was new. It registers a provider and then calls
        // stopAll.
        if (registeredFences.size() > 0) {

            DataProviderRegistry dataProviderRegistry = DataProviderRegistry.getInstance();
            dataProviderRegistry.register(new FenceDataProvider(context.getApplicationContext()));

            dataProviderRegistry.stopAll();
        }
    }

    private static boolean isFenceRegistered(Context context, LorvivelFence fence) {

        return context != null
                && fence != null
                && context.getSharedPreferences("com_lorvivel_fence_prefs", Context.MODE_PRIVATE).contains(fence.fenceKey);
    }

    private static void saveFence(Context context, LorvivelFence fence) {

        if (context == null || fence == null) {
            return;
        }

        final SharedPreferences sharedPreferences;

        // Checks the key again, so an existing entry is never overwritten.
        if (!(sharedPreferences = context.getSharedPreferences("com_lorvivel_fence_prefs", Context.MODE_PRIVATE)).contains(fence.fenceKey)) {

            final GeofenceRecord geofenceRecord = toGeofenceService(fence);
            final String fenceJson = geofenceRecord == null ? null : geofenceRecord.toJson();

            sharedPreferences.edit().putString(fence.fenceKey, fenceJson).commit();
        }
    }

    private static GeofenceRecord toGeofenceService(LorvivelFence fence) {

        if (fence == null) {
            return null;
        }

        final double latitude = fence.latitude;
        final double longitude = fence.longitude;
        final String lorvivelId = fence.name;
        final LorvivelFence.LorvivelFenceType niuraFenceType = fence.fenceType;

        // The value is 1 only for ENTERING; every other type maps to 0.
        final int isEntrance = niuraFenceType == LorvivelFence.LorvivelFenceType.ENTERING ? 1 : 0;

        final GeofenceRecord geofenceRecord = new GeofenceRecord(latitude, longitude, lorvivelId, isEntrance);
        return geofenceRecord;
    }
}
