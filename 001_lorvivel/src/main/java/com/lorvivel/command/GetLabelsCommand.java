/*
 * Fetches label definitions from the server and stores them locally. A blocking request's response
 * is logged and, on success, parsed into NamedLocation entries, each written as one row of
 * lables_definitions. The labels-definition update broadcast follows every non-null response,
 * whether or not parsing and storing worked. A null response is logged and passed to
 * handleRequestFailure instead. There is no offline work and no JSON payload.
 */
package com.lorvivel.command;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lorvivel.android.consts.Consts.SyncSource;
import com.lorvivel.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetLabelsCommand extends ServiceCommand {
   public GetLabelsCommand(Context context, Intent intent) {
      super(context, intent);
   }

   public GetLabelsCommand(Context context, JSONObject object) {
      super(context, object);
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
   public final void executeOnline2() {
      String baseUrl = LorvivelEndpoints.getAuthUrl(this.context);
      String url = baseUrl + "api/labels";
      VolleyRequestBuilder.Builder2 builder = new VolleyRequestBuilder.Builder2(url, 0);
      SyncSource syncSource = this.syncSource;
      builder.withSyncSource(syncSource);
      VolleyRequestBuilder request = builder.build();
      Context context = this.context;
      // Blocks until the request finishes. Null means no response, which is handled after the if.
      JSONObject response = NetworkRequestWrapper.executeBlocking(context, request);
      if(response != null) {
         String message = "response: " + response;
         Logger.log(this.context, Logger.Level.INFO, Logger.Category.COMMAND, Logger.Type.CALLBACK, "GetLabelsCommand", "executeOnline()", message);

         try {
            boolean success = this.isSuccessResponse(response);
            if(success) {
               LabelsResponse labelsResponse = new LabelsResponse();
               // status_code defaults to 0 when the key is missing.
               int statusCode = response.optInt("status_code", 0);
               labelsResponse.parseResponse(response.toString(), statusCode);
               ArrayList labels = labelsResponse.labels;
               // initialize runs even when the parsed list turns out to be empty.
               LabelTableHandler labelTable = LabelTableHandler.Holder.getInstance();
               labelTable.initialize(this.getContext());
               // A null or empty list leaves both the table and the in-memory collections
               // untouched.
               if(labels != null && !labels.isEmpty()) {
                  for (NamedLocation label : (ArrayList<NamedLocation>) labels) {
                     Context labelContext = this.getContext();
                     // Each label maps field by field onto the columns below. priority is boxed
                     // because ContentValues takes an Integer.
                     ContentValues values = new ContentValues();
                     values.put("column_value", label.value);
                     values.put("column_display_name", label.displayName);
                     values.put("lorvivel_id", label.lorvivelId);
                     values.put("column_priority", Integer.valueOf(label.priority));
                     values.put("node_type", label.type);
                     values.put("image_ur", label.imageUrl);
                     values.put("column_thoumb_url", label.imageThumbUrl);
                     DatabaseHelper.getInstance(labelContext).insert("lables_definitions", values);
                  }

                  // The three in-memory collections are emptied only after every row was inserted,
                  // so the handler then holds none of the earlier labels.
                  labelTable.labels.clear();
                  labelTable.labelBuffer.clear();
                  labelTable.labelCache.clear();
               }
            }
         } catch (Exception e) {
            Logger.getInstance(this.context).log(Logger.Level.ERROR, Logger.Category.COMMAND, "GetLabelsCommand", "executeOnline()", e);
         }

         Intent intent = new Intent("com.lorvivel.android.ACTION_LABELS_DEFINITION_UPDATE");
         this.context.sendBroadcast(intent);
         return;
      }

      Logger.log(this.context, Logger.Level.ERROR, Logger.Category.COMMAND, Logger.Type.CALLBACK, "GetLabelsCommand", "executeOnline()", "FAILED");
      this.handleRequestFailure(url, 0);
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
}
