/*
 * Validates feature engagement events and saves them through EngagementStore. Both public methods
 * run the same checks in a fixed order: engagement enabled, active session, valid feature name,
 * then value length. Each returns the code of the first failed check without saving anything. When
 * all checks pass, a record stamped with the SDK and app version names goes to
 * EngagementStore.saveEngagement. Only tagEngagementFeature records an action;
 * tagEngagementAttempt saves a FeatureEngagementRecord without one.
 */
package com.lorvivel.standalonesdk.engagement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lorvivel.standalonesdk.BuildConfig;
import com.lorvivel.command.EngagementStore;
import com.lorvivel.command.EventBroadcasts;
import com.lorvivel.command.FeatureEngagement;
import com.lorvivel.command.FeatureEngagementRecord;
import com.lorvivel.command.NetworkUtils;
import com.lorvivel.command.ReportSender;
import com.lorvivel.command.ReservedPlaceholder;
import com.lorvivel.command.UserSession;

/**
 * Tags engagement features and attempts for Lorvivel's engagement service.
 */
public class LorvivelEngagements {

    // possible return codes
    public static final int SUCCESS = 0;
    /**
     * Every code other than SUCCESS that the methods below return is negative and means nothing
     * was saved.
     */
    public static final int ERROR_MANDATORY_PARAM = -1;
    public static final int ERROR_CLIENT_NOT_LOGGED_IN = -2;
    public static final int ERROR_CLIENT_INVALID_FEATURE_NAME_PARAM = -3;
    public static final int ERROR_CLIENT_INVALID_VALUE_PARAM = -4;
    public static final int ERROR_CLIENT_ENGAGEMENT_DISABLED = -5;

    /**
     * Tag a feature-status from within the Client app.
     *
     * @param context context
     * @param featureName  name of the feature.
     * @param featureKey key of the feature.
     * @param action {@link EngagementFeatureAction}
     * @param value optional feature value.
     * @return error code
     */
    public static int tagEngagementFeature(Context context, @NonNull String featureName, String featureKey,
                                           EngagementFeatureAction action, String value) {
        int resultCode = SUCCESS;
        // The action becomes its lowercase constant name, so OPT_OUT becomes "opt_out". This runs
        // before any check, so a null action throws a NullPointerException even when engagement is
        // disabled.
        final String act = action.name().toLowerCase();
        Context appContext = context;

        if (!UserSession.getInstance(appContext).isEngagementEnabled())
            return ERROR_CLIENT_ENGAGEMENT_DISABLED;

        if (!EventBroadcasts.hasActiveSession(appContext))
            return ERROR_CLIENT_NOT_LOGGED_IN;

        if (!ReportSender.isValidIdentifier(featureName))
            return ERROR_CLIENT_INVALID_FEATURE_NAME_PARAM;

        // featureKey is never validated; only the feature name and the value are checked before
        // saving.
        if (!ReportSender.isWithinMaxLength(value))
            return ERROR_CLIENT_INVALID_VALUE_PARAM;

        final String sdkVersion = BuildConfig.VERSION_NAME;
        final String appVersion = NetworkUtils.getAppVersionName(appContext);
        new ReservedPlaceholder();

        FeatureEngagement featureEngagement = new FeatureEngagement();
        featureEngagement.setFeatureName(featureName);
        featureEngagement.setInstanceId(featureKey);
        featureEngagement.action = act;
        featureEngagement.setAppVersion(appVersion);
        featureEngagement.setSdkVersion(sdkVersion);

        // A null or empty value is left unset on the record rather than stored as an empty string.
        if (!TextUtils.isEmpty(value))
            featureEngagement.setValue(value);

        EngagementStore.saveEngagement(appContext, featureEngagement);

        // resultCode is still the initial SUCCESS here, because every failing check returns
        // directly.
        return resultCode;
    }

    /**
     * Tags an attempt to use a feature.
     * @param context context
     * @param name  name of feature
     * @param key   key of feature
     * @param value optional value
     * @return  error code
     */
    public static int tagEngagementAttempt(final Context context, @NonNull final String name, final String key,
                                              final String value){
        int resultCode = SUCCESS;
        final Context appContext = context;

        if (!UserSession.getInstance(appContext).isEngagementEnabled()) {
            resultCode = ERROR_CLIENT_ENGAGEMENT_DISABLED;
            return resultCode;
        }

        // ensure active session
        if (!EventBroadcasts.hasActiveSession(appContext)) {
            resultCode = ERROR_CLIENT_NOT_LOGGED_IN;
            return resultCode;
        }

        // check name
        if (!ReportSender.isValidIdentifier(name)) {
            resultCode = ERROR_CLIENT_INVALID_FEATURE_NAME_PARAM;
            return resultCode;
        }

        // check value
        if (!ReportSender.isWithinMaxLength(value)) {
            resultCode  = ERROR_CLIENT_INVALID_VALUE_PARAM;
            return resultCode;
        }

        final String sdkVersion = BuildConfig.VERSION_NAME;
        final String appVersion = NetworkUtils.getAppVersionName(appContext);
        new ReservedPlaceholder();

        // Unlike tagEngagementFeature, no action is set on this record, yet it goes to the same
        // saveEngagement call.
        FeatureEngagementRecord engagementRecord = new FeatureEngagementRecord ();

        engagementRecord.setFeatureName(name);
        engagementRecord.setInstanceId(key);
        engagementRecord.setAppVersion(appVersion);
        engagementRecord.setSdkVersion(sdkVersion);

        if (!TextUtils.isEmpty(value))
            engagementRecord.setValue(value);

        EngagementStore.saveEngagement(appContext, engagementRecord);

        return resultCode;
    }
}
