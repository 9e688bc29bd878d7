/*
 * Base of the condition tree, whose static factory picks a subclass from the "type" field,
 * compared ignoring case.
 */
package com.lorvivel.command;

import com.lorvivel.android.object.subscriptioncondition.SubscriptionConditionDay;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Condition
{
    /**
     * A missing "type" throws JSONException from getString; a type other than or, and, date, day
     * or time returns null.
     */
    public static Condition fromJson(JSONObject json) throws JSONException {

        String type = json.getString("type");
        Condition condition = null;

        if ("or".equalsIgnoreCase(type))
        {
            // The "or" type is built as a ConditionList.
            condition = new ConditionList(json);
        } else if ("and".equalsIgnoreCase(type))
        {
            condition = new AndCondition(json);
        } else if ("date".equalsIgnoreCase(type))
        {
            condition = new DateRangeSpec(json);
        } else if ("day".equalsIgnoreCase(type))
        {
            condition = new SubscriptionConditionDay(json);
        } else if ("time".equalsIgnoreCase(type))
        {
            condition = new TimeOfDayRange(json);
        }

        return condition;
    }

    /**
     * Leaf conditions report null here; composite conditions override it with their child list.
     */
    public ArrayList<Condition> getChildren() {
        return null;
    }



}
