/*
 * Starts a user-nodes sync: the online path hands it to SyncManager with the inherited forceSync
 * and syncSource. There is no offline work and no JSON payload. startSync lets other code queue
 * this work through CommandService as a non-forced sync.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.networkproxy.sync.SyncType;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncUserNodesCommand extends ServiceCommand {
   public SyncUserNodesCommand(Context context, Intent intent) {
      super(context, intent);
   }

   public SyncUserNodesCommand(Context context, JSONObject object) {
      super(context, object);
   }

   @Override
   public final void executeOnline2() {
      Context context = this.getContext();
      Context appContext = context.getApplicationContext();
      boolean forceSync = this.forceSync;
      SyncSource syncSource = this.syncSource;
      SyncType syncType = SyncType.USER_NODES;
      SyncManager.getInstance().startSync(appContext, forceSync, syncSource, syncType);
   }

   @Override
   public final boolean runsOnline() {
      return true;
   }

   @Override
   public final boolean runsOffline() {
      return false;
   }

   @Override
   public final void executeOffline() {
   }

   @Override
   public final boolean requiresAuthentication() {
      return false;
   }

   @Override
   protected final void fillJson(JSONObject object) throws JSONException {
   }

   public static void startSync(Context context) {
      Intent intent = new Intent(context, CommandService.class);
      // The command is chosen by the integer stored under EXTRA_COMMAND, and force sync is
      // explicitly set to false.
      intent.putExtra("com.lorvivel.android.EXTRA_COMMAND", 3);
      intent.putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", false);
      Context appContext = context.getApplicationContext();
      // Started from the application context instead of the caller's context.
      CommandService.startWork(appContext, intent);
   }
}
