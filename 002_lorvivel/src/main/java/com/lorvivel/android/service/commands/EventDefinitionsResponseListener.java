package com.lorvivel.android.service.commands;

import com.android.volley.Request;
import com.android.volley.Response;
import com.lorvivel.core.FileLogger;

import org.json.JSONObject;

/**
 * Logs the successful GET and hands the response to EventDefinitionUpdateTask.
 */
class EventDefinitionsResponseListener implements Response.Listener<JSONObject> {

    final LoadEventDefinitionsCommand command;
    final String url;

    EventDefinitionsResponseListener(LoadEventDefinitionsCommand command, String url) {
        this.command = command;
        this.url = url;
    }

    @Override
    public void onResponse(JSONObject json) {
        FileLogger.getInstance(command.service).logRequest(url, Request.Method.GET, true);
        // The task gets this listener, and through it the command and its service.
        new EventDefinitionUpdateTask(this, json).execute();
    }
}
