package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command that does nothing.
 */
public class NoOpCommand extends ServiceCommand {
    public NoOpCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public NoOpCommand(Context context, JSONObject args) {
        super(context, args);
    }

    @Override
    synchronized public void onExecuted() {
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    /**
     * Reported as retryable with no network need, while executeOnline2 does nothing either way.
     */
    @Override
    public boolean isRetryable() {
        return true;
    }

    @Override
    public void executeOnline2() {}

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    protected void writeExtras(JSONObject writeTo) throws JSONException {
    }

    /**
     * Does nothing with the context it receives.
     */
    public static void notifyChange(Context context) {
    }


}
