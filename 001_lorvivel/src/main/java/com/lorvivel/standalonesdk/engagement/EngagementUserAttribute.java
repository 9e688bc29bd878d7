/*
 * Accumulates a JSON object of user attribute values and operations through a nested builder, and
 * EngagementPlatformAdapter hands the result to AttributeUpdater for saving. Every builder call
 * writes into the single mAttribute object of the one instance that the builder's constructor
 * creates. Set and inc calls replace whatever a key held, while add and remove share one object
 * per key that holds an "add" array and a "remove" array.
 */
package com.lorvivel.standalonesdk.engagement;

import com.lorvivel.command.BaseAttribute;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects user attribute values and operations as JSON.
 */
public class EngagementUserAttribute extends BaseAttribute {

    private EngagementUserAttribute(){
        mAttribute = new JSONObject();
    }

    @Override
    public JSONObject toJson() {
        // Returns the live object, not a copy, so later calls on the same Builder still change
        // what toJson returns.
        return mAttribute;
    }

    public static class Builder{

        private EngagementUserAttribute mUserAttr;

        public Builder() {
            mUserAttr = new EngagementUserAttribute();
        }

        public Builder add(String key, String[] value) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();

            // The values array must not be null, because iterating it outside the try would throw
            // a NullPointerException.
            for(String s : value){
                array.put(s);
            }
            try{
                // isNull is true both for an absent key and for one holding JSON null, and then
                // the key gets a fresh object: add("tags", {"a","b"}) gives
                // {"tags":{"add":["a","b"]}}. Otherwise the existing value must be a JSONObject. A
                // later remove("tags", {"c"}) puts "remove":["c"] beside the add array, and a
                // second add replaces the earlier "add" array. A key set by setParam makes
                // getJSONObject throw, and that exception is only printed.
                if(mUserAttr.mAttribute.isNull(key)) {
                    obj.put("add", array);
                    mUserAttr.mAttribute.accumulate(key, obj);
                } else {
                    mUserAttr.mAttribute.getJSONObject(key).put("add", array);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            return this;
        }

        public Builder remove(String key, String[] value) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();

            for(String s : value){
                array.put(s);
            }
            try{
                if(mUserAttr.mAttribute.isNull(key)) {
                    obj.put("remove", array);
                    mUserAttr.mAttribute.accumulate(key, obj);
                } else {
                    mUserAttr.mAttribute.getJSONObject(key).put("remove", array);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            return this;
        }

        public Builder inc(String key, int value) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("inc", value);
                // put replaces any add/remove object or plain value already under the key, so when
                // inc and add target the same key, only the last call survives.
                mUserAttr.mAttribute.put(key, obj);
            }catch (JSONException e){
                e.printStackTrace();
            }

            return this;
        }

        public Builder setParam(String key, int value) {
            try {
                mUserAttr.mAttribute.put(key, value);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, String value) {
            try {
                mUserAttr.mAttribute.put(key, value);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, boolean value) {
            try {
                mUserAttr.mAttribute.put(key, value);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, Date value) {
            try {
                // The date is stored as Date.toString() text, not as a number. A null date throws
                // a NullPointerException, which the JSONException catch does not handle.
                mUserAttr.mAttribute.put(key, value.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
            return this;
        }

        public EngagementUserAttribute build(){
            // Returns the same instance each time, so a Builder reused after build() keeps
            // changing attributes that were already handed out.
            return mUserAttr;
        }
    }
}
