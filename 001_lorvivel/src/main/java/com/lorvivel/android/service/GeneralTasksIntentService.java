package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Ignores the intent's contents and always forwards command 56 to CommandService.
 */
public class GeneralTasksIntentService extends IntentService {


    public GeneralTasksIntentService(String name) {
        super(name);
    }

    public GeneralTasksIntentService() {
        super(GeneralTasksIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent i = new Intent(this, CommandService.class);
        i.putExtra("com.lorvivel.android.EXTRA_COMMAND", 56);
        startService(i);

    }
}
