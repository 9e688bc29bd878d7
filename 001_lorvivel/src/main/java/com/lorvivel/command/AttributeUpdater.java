package com.lorvivel.command;

import android.content.Context;

/**
 * Stores user attributes in the user session
 */

public final class AttributeUpdater {

    /**
     * The cached value is merged into the new attribute before it replaces the cache. A null
     * attribute is stored without merging.
     */
    public static void saveAttribute(Context context, BaseAttribute attribute) {
        JsonSerializable oldValue = UserSession.getInstance(context).getUserAttribute();
        if (attribute != null) {
            attribute.updateAttribute(oldValue);
        }
        UserSession.getInstance(context).setUserAttribute(attribute);
    }

    public static void resetAttribute(Context context) {
        UserSession.getInstance(context).setUserAttribute(new JsonAttributes());
    }
}
