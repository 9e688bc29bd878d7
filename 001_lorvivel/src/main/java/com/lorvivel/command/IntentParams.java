package com.lorvivel.command;

import android.content.Intent;

/**
 * Base class for parameters that are put into an intent as extras.
 */
public class IntentParams {

    public String appId;

    public IntentParams(String appId) {
        this.appId = appId;
    }

    /**
     * Subclasses call this before adding their own extras, so the app id is always present.
     */
    public void addExtras(Intent intent) {
        intent.putExtra("com.lorvivel.android.EXTRA_APP_ID", appId);
    }
}
