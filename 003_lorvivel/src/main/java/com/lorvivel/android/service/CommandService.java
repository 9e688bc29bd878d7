package com.lorvivel.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.lorvivel.wtf.Command;
import com.lorvivel.wtf.CommandExecutor;
import com.lorvivel.wtf.CommandParser;

/**
 * Parses the command straight from the intent, unlike CommandJob, which reads a JSON string extra.
 */
public class CommandService extends IntentService {
    public CommandService() {
        super("CommandService");
    }

    @Override
    protected void onHandleIntent(@NonNull Intent intent) {
        // IntentService handles intents one at a time on this worker thread.
        Thread.currentThread().setName("CommandServiceThread");
        Command command = CommandParser.parse(getApplicationContext(), intent);
        CommandExecutor.execute(getApplicationContext(), command);
    }
}
