/*
 * Composite condition whose text form is that of its first child, so it needs at least one child
 * when toString is called.
 */
package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionList extends CompositeCondition {


    public ConditionList() {
        super();
    }

    public ConditionList(JSONObject o) throws JSONException {
        super(o);
    }

    @Override
    public final String toString() {
        final Condition condition = (Condition) getChildren().get(0);
        return condition.toString();
    }
}
