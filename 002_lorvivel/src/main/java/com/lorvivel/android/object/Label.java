/*
 * A label attached to nodes, carrying a value, display name, priority, type and image URLs,
 * serialized to JSON under the same camel-case keys. Parsing always goes through fromJsonString,
 * which fills defaults for missing keys. highestPriority picks the label that Node2 uses for its
 * description and primary label name.
 */
package com.lorvivel.android.object;

import android.text.TextUtils;

import com.lorvivel.command.BaseModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Label whose identity for equals and hashCode depends only on lorvivelId.
 */
public class Label extends BaseModel {

    public String value;
    public String displayName;
    public String lorvivelId;
    public int priority;
    public String type;
    public String imageUrl;
    public String imageThumbUrl;

    public Label() {

    }

    @Override
    public String toString() {
        try
        {
            // toJson catches JSONException itself, so this fallback only covers other runtime
            // failures.
            return toJson().toString();
        }
        catch(Exception e)
        {
            return super.toString();
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("value", value);
            json.put("displayName", displayName);
            json.put("priority", priority);
            json.put("lorvivelId", lorvivelId);
            json.put("type", type);
            json.put("imageUrl", imageUrl);
            json.put("imageThumbUrl", imageThumbUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Label fromJson(JSONObject json) {
        // Round-trips through the JSON text, so the label reads its own parsed copy and never
        // shares state with the object passed in.
        return fromJsonString(json.toString());
    }

    public static Label fromJsonString(String json) {
        Label label = new Label();

        try {
            // Only parsing the text can throw here. On invalid text the label is returned with
            // every field at its Java default: null strings and priority 0.
            JSONObject o = new JSONObject(json);

            // value and displayName become "" when missing or JSON null. This lets
            // Node2.updateNameFromLabels call methods on displayName for labels parsed here.
            label.value = optStringOrEmpty(o,"value");
            label.displayName = optStringOrEmpty(o,"displayName");
            label.priority = o.optInt("priority");
            // A missing lorvivelId gives "", so all such labels compare equal to one another.
            label.lorvivelId = o.optString("lorvivelId");
            // A label without a type counts as a location label. Other missing strings become "",
            // and a missing priority becomes 0.
            label.type = o.optString("type","location");
            label.imageUrl = o.optString("imageUrl");
            label.imageThumbUrl = o.optString("imageThumbUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return label;
    }

    /**
     * The isNull check makes a JSON null give "" rather than the text that optString would produce
     * for it.
     */
    private static String optStringOrEmpty(JSONObject o, String key) {
        if (o.has(key) && !o.isNull(key))
            return o.optString(key,"");
        return "";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equal ids always hash alike. A null id gives 31, and an empty id also gives 31, since
        // "".hashCode() is 0.
        result = prime * result + ((lorvivelId == null) ? 0 : lorvivelId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two labels with null lorvivelId are equal, which matches the 0 that hashCode gives for
        // null.
        if (obj != null && obj instanceof Label)
        {
            Label other = (Label) obj;
            // TextUtils.equals is null-safe and case-sensitive, so ids "a" and "A" differ.
            // Non-Label objects fall through to the superclass equals.
            return TextUtils.equals(lorvivelId,other.lorvivelId);
        }
        return super.equals(obj);
    }

    /**
     * Returns null for a null or empty list. It sorts a copy by descending priority, leaving the
     * caller's list untouched. Collections.sort is stable, so among equal priorities the earliest
     * label wins; for example, priorities [2, 5, 5] return the first 5.
     */
    public static Label highestPriority(List<Label> labels)
    {
        if (labels == null || labels.isEmpty())
            return null;

        List<Label> labelsPrioritySorted = new ArrayList<>();
        labelsPrioritySorted.addAll(labels);

        Collections.sort(labelsPrioritySorted, new Comparator<Label>()
        {

            int compareByPriority(Label l1, Label l2)
            {
                return l2.priority - l1.priority;
            }

            @Override
            public int compare(Label lhs, Label rhs) {
                return compareByPriority(lhs,rhs);
            }
        });

        return labelsPrioritySorted.get(0);
    }

}
