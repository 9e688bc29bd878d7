package com.lorvivel.command;

import android.content.Context;

import org.json.JSONObject;

/**
 * Adds nothing to MovementEvent; both constructor arguments are passed straight through.
 */
public final class JsonRecord extends MovementEvent
{
    public JsonRecord(final Context context, final JSONObject jsonObject) {
        super(context, jsonObject);
    }
}
