/*
 * Clears the pending intent held by PendingIntentManager as an offline-only command. It needs no
 * authentication, adds nothing to its JSON form, and its online step does nothing.
 */
package com.lorvivel.command;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class ClearPendingIntentCommand extends ServiceCommand {

    public ClearPendingIntentCommand(Context appContext, Intent params) {
	super(appContext, params);
    }

    public ClearPendingIntentCommand(Context appContext, JSONObject params) {
	super(appContext, params);
    }

    @Override
    protected void fillJson(JSONObject jsonObject) throws JSONException {

    }

    @Override
    public boolean requiresAuthentication() {
	return false;
    }

    @Override
    public boolean runsOnline() {
	return false;
    }

    @Override
    public boolean runsOffline() {
	return true;
    }

    @Override
    public void executeOnline2() {

    }

    @Override
    public void executeOffline() {
	// The cast fixes which setPendingIntent signature the null argument binds to.
	PendingIntentManager.getInstance(getContext()).setPendingIntent((PendingIntent) null);
    }

}
