package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offline command whose only work is in onExecuted, which clears the stored pending intent.
 * executeOnline does nothing.
 */
public class ClearPendingIntentCommand extends ServiceCommand {

    public ClearPendingIntentCommand(Context appContext, Intent params) {
	super(appContext, params);
    }

    public ClearPendingIntentCommand(Context appContext, JSONObject params) {
	super(appContext, params);
    }

    @Override
    protected void writeExtras(JSONObject jsonObject) throws JSONException {

    }

    @Override
    public boolean isPersistent() {
	return false;
    }

    @Override
    public boolean requiresNetwork() {
	return false;
    }

    @Override
    public boolean isRetryable() {
	return true;
    }

    @Override
    public void executeOnline() {

    }

    @Override
    public void onExecuted() {
	// The cast selects the PendingIntent overload for the null argument.
	PendingIntentManager.getInstance(getAppContext()).setPendingIntent((PendingIntent) null);
    }

}
