package com.lorvivel.standalonesdk.engagement;

// Actions that can be reported for a tagged engagement feature.
public enum EngagementFeatureAction {
    /**
     * Reported as the lowercase constant name, so OPT_OUT is sent as "opt_out".
     */
    SUCCESS,
    SNOOZE,
    CLOSE,
    REJECT,
    OPT_OUT,
}
