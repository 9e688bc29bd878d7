/*
 * Removes one node, identified by its lorvivelId, either through a server call or by deleting its
 * local row, and it declares support for both online and offline runs. The id and the display name
 * come from Intent extras, or from the keys that fillJson writes when the command is rebuilt from
 * JSON, so both sides must use the same key names. On success the online path broadcasts a
 * labels-definition update, and on any other outcome it shows a toast naming the node. The offline
 * path deletes from the nodes table and then sends two broadcasts.
 */
package com.lorvivel.command;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.widget.Toast;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.standalonesdk.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a node by lorvivelId on the server when online, and from the local nodes table when
 * offline.
 */
public final class DeleteNodeCommand extends ServiceCommand {
   private String lorvivelId;
   private String nodeName;

   /**
    * Writes the same two keys that the JSONObject constructor reads back. In org.json, putting a
    * null value drops the key, so a missing extra comes back through optString as an empty string.
    */
   @Override
   protected final void fillJson(JSONObject object) throws JSONException {
      object.put("lorvivelId", this.lorvivelId);
      object.put("nodeName", this.nodeName);
   }

   public DeleteNodeCommand(Context context, Intent intent) {
      super(context, intent);
      // getStringExtra returns null when the extra is absent.
      this.lorvivelId = intent.getStringExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID");
      this.nodeName = intent.getStringExtra("com.lorvivel.android.EXTRA_NAME");
   }

   public DeleteNodeCommand(Context context, JSONObject object) {
      super(context, object);
      this.lorvivelId = object.optString("lorvivelId");
      this.nodeName = object.optString("nodeName");
   }

   @Override
   public final boolean runsOnline() {
      return true;
   }

   @Override
   public final boolean runsOffline() {
      return true;
   }

   @Override
   public final void executeOnline2() {
      String baseUrl = LorvivelEndpoints.getAuthUrl(this.getContext());
      // The id is appended to the path as it is; for example, id abc123 gives baseUrl +
      // "api/nodes/abc123".
      String path = "api/nodes/" + this.lorvivelId;
      String url = baseUrl + path;
      VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, 3);
      SyncSource syncSource = this.syncSource;
      builder.withSyncSource(syncSource);
      VolleyRequestBuilder request = builder.build();
      Context context = this.context;
      Context appContext = context.getApplicationContext();
      // Blocks the calling thread until the request completes. A null result skips the FAILED log
      // and goes straight to the toast.
      JSONObject response = NetworkRequestWrapper.executeBlocking(appContext, request);
      if (response != null) {
         boolean success = this.isSuccessResponse(response);
         if (success) {
            Logger.log(this.context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "DeleteNodeCommand", "executeOnline()", "SUCCESS");
            // On success this sends the labels-definition update, not a nodes update, and returns
            // before the toast.
            Intent intent = new Intent("com.lorvivel.android.ACTION_LABELS_DEFINITION_UPDATE");
            Context broadcastContext = this.context;
            broadcastContext.sendBroadcast(intent);
            return;
         }

         Logger.log(this.context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "DeleteNodeCommand", "executeOnline()", "FAILED");
      }

      String nodeName = this.nodeName;
      Object[] formatArgs = new Object[]{nodeName};
      String message = this.context.getString(R.string.lorvivel_sdk_error_occurred_while_trying_to_remove_node, formatArgs);
      // Duration 0 is Toast.LENGTH_SHORT. Both a null response and a non-success response reach
      // this toast.
      Toast toast = Toast.makeText(this.context, message, 0);
      toast.show();
   }

   @Override
   public final void executeOffline() {
      // The returned handler is not kept; the delete goes through DatabaseHelper directly.
      NodeTableHandler.getInstance(this.context);
      Context context = this.context;
      String lorvivelId = this.lorvivelId;
      String where = "lorvivel_id = ?";
      String[] whereArgs = new String[]{lorvivelId};
      String table = "nodes";

      try {
         // Deletes every row whose lorvivel_id equals the id, and zero matches is not an error. An
         // SQLException is printed, and the broadcasts below are still sent.
         DatabaseHelper.getInstance(context).delete(table, where, whereArgs);
      } catch (SQLException e) {
         e.printStackTrace();
      }

      // Sends the general nodes update first, then the per-node deletion carrying the deleted
      // lorvivelId.
      Intent nodesUpdate = new Intent("com.lorvivel.android.ACTION_NODES_UPDATE");
      Context updateContext = this.context;
      updateContext.sendBroadcast(nodesUpdate);
      Intent nodeDeleted = new Intent("com.lorvivel.android.ACTION_NODE_DELETED");
      String deletedId = this.lorvivelId;
      nodeDeleted.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", deletedId);
      Context deletedContext = this.context;
      deletedContext.sendBroadcast(nodeDeleted);
   }

   @Override
   public final boolean requiresAuthentication() {
      return false;
   }
}
