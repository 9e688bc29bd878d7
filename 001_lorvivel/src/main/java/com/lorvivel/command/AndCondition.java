package com.lorvivel.command;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Condition of type "and" over a list of child conditions.
 */
public final class AndCondition extends CompositeCondition {

    /**
     * Reads its children from the "conditions" array.
     */
    public AndCondition(JSONObject json) throws JSONException {
        super(json);
    }

    public AndCondition() {
        super();
    }

}
