package com.lorvivel.android.service.commands;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Listener of a command's authorized-applications request; AuthorizedAppsUpdateTask reaches the
 * command through it.
 */
abstract class AuthorizedAppsResponseListener implements Response.Listener<JSONObject> {

    final Command command;

    AuthorizedAppsResponseListener(Command command) {
        this.command = command;
    }
}
