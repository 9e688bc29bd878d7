package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.lorvivel.android.utils.Logger;

public class UpdateNodesInBackgroundIntentService extends IntentService {

    public UpdateNodesInBackgroundIntentService(String name) {
        super(name);
    }

    public UpdateNodesInBackgroundIntentService() {
        super(UpdateNodesInBackgroundIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent p_intent) {
        // Returns without forwarding when there is no context or intent. Otherwise it always asks
        // CommandService to run command 3.
        if (getApplicationContext() == null)
            return;

        if (p_intent == null)
            return;

        Logger.logEvent(getApplicationContext(), Logger.Level.DEBUG, Logger.Category.SERVICE, Logger.Type.DEFAULT, getClass().getSimpleName(), "onHandleIntent()", null);

        Intent i = new Intent(getApplicationContext(), CommandService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
        getApplicationContext().startService(i);
    }


}
