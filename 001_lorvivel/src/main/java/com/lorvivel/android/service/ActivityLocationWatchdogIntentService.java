/*
 * Handles each started intent on the IntentService worker thread by only logging a debug entry,
 * without reading the intent's contents.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

public class ActivityLocationWatchdogIntentService extends IntentService {

    public ActivityLocationWatchdogIntentService() {
        // The simple class name also names the worker thread.
        super(ActivityLocationWatchdogIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION, getClass().getSimpleName(), "onHandleIntent()", null);
    }
}
