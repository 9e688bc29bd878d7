/*
 * Each time this background intent handler is started, it logs the call and then makes two calls
 * to other classes. The first is ServiceWatchdog.restartIfNecessary, given LorvivelService. The
 * second is LocationRegistrationCommand.restartLocationIfNecessary2, given CommandService.
 */
package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;
import com.lorvivel.command.ServiceWatchdog;
import com.lorvivel.command.LocationRegistrationCommand;

/**
 * Restarts LorvivelService and its location collection when needed.
 */
public class ActivityLocationWatchdogIntentService extends IntentService{

    public ActivityLocationWatchdogIntentService(String name) {
        super(name);
    }

    /**
     * The platform creates the service through this no-argument constructor, and IntentService
     * names its worker thread after the simple class name passed here.
     */
    public ActivityLocationWatchdogIntentService(){
        super(ActivityLocationWatchdogIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.log(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.LOCATION, this.getClass().getSimpleName(), "onHandleIntent()", null);
        ServiceWatchdog.restartIfNecessary(this, LorvivelService.class);
        LocationRegistrationCommand.restartLocationIfNecessary2(this, CommandService.class);
    }
}
