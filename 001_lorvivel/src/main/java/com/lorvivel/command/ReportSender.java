package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stores user engagement reports
 */

public final class ReportSender {

    /**
     * Stores a session engagement report.
     *
     * @param isEngagementByNotification
     * @param ctx
     * @return 0 on success, -5 if engagement reporting is disabled, -2 without a valid session
     */
    public static int sendReport(Context ctx, boolean isEngagementByNotification) {
        // The engagement check comes first, so a user with engagement disabled gets -5 even
        // without a session.
        if (UserSession.getInstance(ctx).isEngagementEnabled() == false) {
            return -5;
        }
        if (EventBroadcasts.hasActiveSession(ctx) == false) {
            return -2;
        }

        // This literal is stored as the SDK version; it is not read from the device.
        String osVersion = "5.3.1.4(MDX)";
        String appVersion = NetworkUtils.getAppVersionName(ctx);
        new ReservedPlaceholder();
        SessionEngagement engagement = new SessionEngagement(isEngagementByNotification);
        engagement.setSdkVersion(osVersion);
        engagement.setAppVersion(appVersion);
        EngagementStore.saveEngagement(ctx, engagement);
        return 0;
    }

    /**
     * Stores a push engagement report.
     *
     * @param ctx
     * @return 0 on success, -5 if engagement reporting is disabled, -2 without a valid session
     */
    public static int sendDefaultReport(Context ctx) {
        if (UserSession.getInstance(ctx).isEngagementEnabled() == false) {
            return -5;
        }
        if (EventBroadcasts.hasActiveSession(ctx) == false) {
            return -2;
        }

        String osVersion = "5.3.1.4(MDX)";
        String appVersion = NetworkUtils.getAppVersionName(ctx);
        new ReservedPlaceholder();
        PushEngagement engagement = new PushEngagement();
        engagement.setSdkVersion(osVersion);
        engagement.setAppVersion(appVersion);
        EngagementStore.saveEngagement(ctx, engagement);
        return 0;
    }


    /**
     *  A valid identifier MUST have the following characteristics:
     *  1. A length of 1-32 characters
     *  2. Consist of any of the following characters: [a-z][A-Z][0-9][-][_]
     */
    public static boolean isValidIdentifier(String identifier) {

        // Verify it's not null or empty
        if (TextUtils.isEmpty(identifier)) {
            return false;
        }
        // Check if the identifier conforms to the RegEx of valid characters ([a-z][A-Z][0-9][-][_])
        if (!identifier.matches("^[a-zA-Z0-9_-]+$")) {
            return false;
        }
        // Checked after the regex, so 33 valid characters still fail. Examples: "a-b_1" passes;
        // "a.b" and a 33-character string fail.
        if (identifier.length() > 32) {
            return false;
        }
        return true;
    }


    /**
     * An empty identifier is accepted; otherwise it may have at most 32 characters.
     */
    public static boolean isWithinMaxLength(String identifier) {
        // Null counts as empty and is accepted.
        if (!TextUtils.isEmpty(identifier)) {

            if (identifier.length() <= 32) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
