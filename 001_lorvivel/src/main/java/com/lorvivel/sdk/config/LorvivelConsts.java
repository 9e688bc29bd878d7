package com.lorvivel.sdk.config;

/**
 * Intent keys shared with the host apps.
 */
public final class LorvivelConsts {
    public static final String EXTRA_ERROR_CODE = "com.lorvivel.android.EXTRA_ERROR_CODE";
}
