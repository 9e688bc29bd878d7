/*
 * Marks each permission active or inactive by looking up an event definition with the same name,
 * setting mIsActive on the objects in place.
 */
package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

public final class PermissionStateChecker {
  private Context context;
  
  public PermissionStateChecker(Context context) {
    this.context = context;
  }
  
  public final ArrayList<Permission> markActivePermissions(ArrayList<Permission> permissions) {
    // A null or empty list is returned as the same reference, unchanged.
    if (permissions == null || permissions.isEmpty())
      return permissions; 
    ArrayList<Permission> arrayList = new ArrayList();
    // A permission is active when an event definition with its name is known
    for (int i = 0; i < permissions.size(); i++) {
      try {
        EventDefinitionTableHandler.getInstance();
        EventDefinition eventDefinition = EventDefinitionTableHandler.getDefinitionByName(this.context, permissions.get(i).getName());
        permissions.get(i).mIsActive = eventDefinition != null;
      } catch (Exception exception) {
        exception.printStackTrace();
        permissions.get(i).mIsActive = false;
      } 
      // The returned list is new, but it holds the same Permission objects in the same order.
      arrayList.add(permissions.get(i));
    } 
    return arrayList;
  }
}
