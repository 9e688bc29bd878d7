/*
 * Parses the permissions JSON reply for GetPermissionsRequestExecutor and reports the result
 * through its notify methods.
 */
package com.lorvivel.command;

import com.android.volley.Response;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PermissionsFetcherCallback implements Response.Listener<JSONObject> {
  final GetPermissionsRequestExecutor executor;
  
  PermissionsFetcherCallback(GetPermissionsRequestExecutor executor) {
    this.executor = executor;
  }
  
  public final void onResponse(JSONObject response) {
    JSONArray jSONArray = response.optJSONArray("permissions");
    // A missing or empty permissions array is reported as error code 8, not as an empty success.
    if (jSONArray == null || jSONArray.length() == 0) {
      this.executor.notifyError(8);
      return;
    } 
    ArrayList<Permission> arrayList = new ArrayList();
    int i = 0;
    while (i < jSONArray.length()) {
      try {
        arrayList.add(Permission.fromJson(jSONArray.getJSONObject(i)));
      } catch (JSONException jSONException) {
        // An entry that fails to parse is skipped. Three entries with one bad object give a list
        // of two, and an array where every entry is bad still reports success with an empty list.
        jSONException.printStackTrace();
      } 
      i++;
    } 
    this.executor.notifySuccess(arrayList);
  }
}
