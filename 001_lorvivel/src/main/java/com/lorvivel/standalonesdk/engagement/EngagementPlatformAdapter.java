package com.lorvivel.standalonesdk.engagement;

import android.content.Context;

import com.lorvivel.command.AttributeUpdater;

/**
 * Entry point for setting engagement user attributes.
 */
public class EngagementPlatformAdapter {
    /**
     * Hands the built attribute on as it is; nothing here checks its contents.
     */
    public static void setEngagementAttribute(Context context, EngagementUserAttribute engagementAttribute) {
        // Save attribute
        AttributeUpdater.saveAttribute(context, engagementAttribute);
    }
}
