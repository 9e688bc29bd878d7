package com.lorvivel.command;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a JSON attribute document. toJson returns the live mAttribute, so changes made through it
 * affect this object.
 */
public abstract class BaseAttribute implements JsonSerializable {

    public JSONObject mAttribute;
    protected final static String KEY_ADD = "add";
    protected final static String KEY_INC = "inc";
    protected final static String KEY_REMOVE = "remove";

    @Override
    public JSONObject toJson() {
        return mAttribute;
    }

    /**
     * Update the new attribute by the old attribute stored in the cache
     *
     * @param oldAttribute
     */
    protected void updateAttribute(final JsonSerializable oldAttribute) {
        // mAttribute must be non-null. For each key, a missing or null new value takes the old
        // one, and old objects merge their add and remove arrays. Any other old value gives way to
        // the new one.
        final JSONObject oldJson = oldAttribute.toJson();
        Iterator<String> keys = oldJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // New JSON doesn't have this key - Insert entire block
                if (mAttribute.isNull(key)) {
                    mAttribute.put(key, oldJson.get(key));
                }
                // Both have the key and the old value is an object
                else if (oldJson.optJSONObject(key) != null) {
                    JSONObject oldObject = oldJson.getJSONObject(key);
                    // Merge the old add list into the new one
                    if (!oldObject.isNull(KEY_ADD)) {
                        JSONObject merged = updateArray(KEY_ADD, oldObject, mAttribute.getJSONObject(key));
                        mAttribute.put(key, merged);
                    }
                    // Merge the old remove list into the new one
                    if (!oldObject.isNull(KEY_REMOVE)) {
                        JSONObject merged = updateArray(KEY_REMOVE, oldObject, mAttribute.getJSONObject(key));
                        mAttribute.put(key, merged);
                    }
                }
            } catch (JSONException e) {
                // A key whose new value or arrays are missing or of another type throws before the
                // put and keeps its new value.
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends old items missing from the new array, keeping the new order first, and changes
     * newObject in place. Example: old add [1,2] and new add [2,3] give [2,3,1].
     */
    private JSONObject updateArray(String key, JSONObject oldObject, JSONObject newObject) throws JSONException {
        boolean alreadyExist;
        JSONArray newArray = newObject.getJSONArray(key);
        JSONArray oldArray = oldObject.getJSONArray(key);
        for (int i = 0; i < oldArray.length(); i++) {
            alreadyExist = false;
            Object addVal = oldArray.get(i);
            for (int j = 0; j < newArray.length(); j++) {
                if (newArray.get(j).equals(addVal)) {
                    alreadyExist = true;
                }
            }
            if (!alreadyExist) {
                newArray.put(addVal);
            }
        }
        newObject.put(key, newArray);
        return newObject;
    }

    /**
     * @return an empty JsonAttributes
     */
    protected JsonSerializable empty() {
        return new JsonAttributes();
    }
}
