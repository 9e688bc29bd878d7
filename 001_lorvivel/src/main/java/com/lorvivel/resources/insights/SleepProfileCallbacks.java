package com.lorvivel.resources.insights;

import android.os.Bundle;

/**
 * Result of getSleepProfile.
 */
public interface SleepProfileCallbacks {

    void onSuccess(SleepProfileData sleepProfileData);

    void onFailure(Bundle bundle, int errorCode);
}
