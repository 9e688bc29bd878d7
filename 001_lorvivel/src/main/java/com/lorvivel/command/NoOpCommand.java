/*
 * Does nothing: it declares offline support only, and its online, offline and serialization hooks
 * are all empty.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoOpCommand extends ServiceCommand {
   @Override
   protected final void fillJson(JSONObject object) throws JSONException {
   }

   public NoOpCommand(Context context, Intent intent) {
      super(context, intent);
   }

   public NoOpCommand(Context context, JSONObject object) {
      super(context, object);
   }

   /**
    * Reporting false online and true offline limits the command to the offline path, whose body is
    * empty anyway.
    */
   @Override
   public final boolean runsOnline() {
      return false;
   }

   @Override
   public final boolean runsOffline() {
      return true;
   }

   @Override
   public final void executeOnline2() {
   }

   @Override
   public final void executeOffline() {
   }

   @Override
   public final boolean requiresAuthentication() {
      return false;
   }
}
