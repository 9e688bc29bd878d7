/*
 * Replaces the stored event definitions with those in a JSON reply's "items" array on a background
 * thread, then broadcasts on the main thread that the update finished. Only entries whose state is
 * 2 are kept. Saving happens inside one store transaction, and the store's cache is cleared
 * afterwards.
 */
package com.lorvivel.android.service.commands;

import android.content.Intent;
import android.os.AsyncTask;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.core.EventDefinitionStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventDefinitionUpdateTask extends AsyncTask<Void, Void, Void> {
    final JSONObject json;
    final EventDefinitionsResponseListener owner;

    EventDefinitionUpdateTask(EventDefinitionsResponseListener owner, JSONObject json) {
        this.owner = owner;
        this.json = json;
    }

    protected Void parseDefinitions(Void... voids) {
        try {
            EventDefinitionStore eventDefinitionStore = EventDefinitionStore.getInstance();
            // The table is cleared before the array is checked, so a reply with missing or empty
            // "items" leaves no definitions stored; the early return below then also skips
            // clearCache.
            eventDefinitionStore.clearTable(owner.command.getService());
            JSONArray definitions = json.optJSONArray("items");
            if (definitions == null || definitions.length() == 0) {
                return null;
            }

            eventDefinitionStore.beginTransaction(this.owner.command.getService());
            try {
            for (int i = 0; i < definitions.length(); i++) {
                try {
                    JSONObject eventDefinationObject = definitions.getJSONObject(i);
                    // optInt gives 0 when "state" is missing or not a number, so such entries are
                    // skipped along with every state other than 2.
                    if (eventDefinationObject.optInt("state") != 2) {
                        continue;
                    }
                    EventDefinition eventDefinition = EventDefinition.fromJson(eventDefinationObject);
                    eventDefinitionStore.saveDefinition(eventDefinition, this.owner.command.getService());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            eventDefinitionStore.setTransactionSuccessful(this.owner.command.getService());
            } finally {
            // endTransaction sits in finally so the transaction is closed even when saving throws
            // something other than JSONException.
            eventDefinitionStore.endTransaction(this.owner.command.getService());
            }
            eventDefinitionStore.clearCache();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onUpdateComplete(Void aVoid) {
        // onPostExecute calls this on the main thread even after parse errors or an empty list, so
        // both broadcasts go out on every run; only the second carries the service's package name.
        owner.command.service.sendBroadcast(new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_UPDATE"));
        Intent intent = new Intent("com.lorvivel.android.ACTION_EVENT_DEFINITION_DONE");
        intent.putExtra("com.lorvivel.android.EXTRA_PACKAGE", this.owner.command.service.getPackageName());
        owner.command.service.sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onUpdateComplete(aVoid);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return parseDefinitions(voids);
    }
}
