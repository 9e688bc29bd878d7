package com.lorvivel.command;

import android.content.Context;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

public final class PermissionStateChecker {
  private Context context;
  
  public PermissionStateChecker(Context paramContext) {
    this.context = paramContext;
  }
  
  /**
   * Sets mIsActive on each permission in place. Returns a new list of the same objects in the same
   * order. Null or empty input is returned unchanged.
   */
  public final ArrayList<Permission> markActivePermissions(ArrayList<Permission> paramArrayList) {
    if (paramArrayList == null || paramArrayList.isEmpty())
      return paramArrayList; 
    ArrayList<Permission> arrayList = new ArrayList();
    // A permission is active when an event definition with its name is known
    for (int i = 0; i < paramArrayList.size(); i++) {
      try {
        EventDefinitionTableHandler.getInstance();
        EventDefinition eventDefinition = EventDefinitionTableHandler.getDefinitionByName(this.context, paramArrayList.get(i).getName());
        paramArrayList.get(i).mIsActive = eventDefinition != null;
      } catch (Exception exception) {
        exception.printStackTrace();
        paramArrayList.get(i).mIsActive = false;
      } 
      arrayList.add(paramArrayList.get(i));
    } 
    return arrayList;
  }
}
