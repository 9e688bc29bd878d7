/*
 * Marks each permission active when EventDefinitionStore holds an event definition with the same
 * name, and returns the same Permission objects in a new list.
 */
package com.lorvivel.core;

import android.content.Context;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.sdk.object.Permission;

import java.util.ArrayList;

public class PermissionStatusChecker {

    private Context context;

    public PermissionStatusChecker(Context context)
    {
        this.context = context;
    }

    /**
     * Null or empty input is returned as it is, not copied. The flags are set on the caller's own
     * objects, and the order is kept. A lookup that throws sets that entry inactive instead of
     * ending the loop.
     */
    public ArrayList<Permission> checkStatus(ArrayList<Permission> inPermissions )
    {
        if (inPermissions == null || inPermissions.isEmpty())
            return inPermissions;

        ArrayList<Permission> outPermissions = new ArrayList<Permission>();
        for (int i = 0; i < inPermissions.size(); i++)
        {
            try {
                EventDefinition eventDefinition = EventDefinitionStore.getInstance().getByName(context, inPermissions.get(i).getName());
                inPermissions.get(i).mIsActive = (eventDefinition != null);
            }
            catch (Exception e )
            {
                e.printStackTrace();
                inPermissions.get(i).mIsActive = false;
            }
            outPermissions.add(inPermissions.get(i));
        }
        return outPermissions;
    }
}
