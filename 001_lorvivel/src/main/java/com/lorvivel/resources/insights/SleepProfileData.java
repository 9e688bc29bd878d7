package com.lorvivel.resources.insights;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sleep profile calculated from historical information.
 */

public class SleepProfileData extends BaseResponseData {

    public SleepProfileData(Object rawData) {
        super(rawData);
    }


    /**
     * This follows the same pattern as DailySummaryData.fromJson. The instance is returned even
     * when "data" is missing or not an object, with every field left at its Java default.
     */
    public static SleepProfileData fromJson(JSONObject object){
        SleepProfileData sleepProfileData = new SleepProfileData(object);
        try{
            JSONObject dataObj = object.getJSONObject("data");
            // These are doubles, so a missing numeric key reads as NaN here, not 0.
            sleepProfileData.length = dataObj.optDouble(LENGTH);
            sleepProfileData.bedTime = dataObj.optString(BED_TIME);
            sleepProfileData.wakeUpTime = dataObj.optString(WAKE_UP_TIME);
            sleepProfileData.deepSleep = dataObj.optDouble(DEEP_SLEEP);
            sleepProfileData.lightSleep = dataObj.optDouble(LIGHT_SLEEP);
            sleepProfileData.efficiency = dataObj.optDouble(EFFICIENCY);

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return sleepProfileData;
    }

    /**
     * org.json rejects NaN with a JSONException. A profile read without "length" therefore yields
     * an empty object, and one missing a later key keeps only the keys put before it.
     */
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        try{
            result.put(LENGTH, length);
            result.put(BED_TIME, bedTime);
            result.put(WAKE_UP_TIME, wakeUpTime);
            result.put(DEEP_SLEEP, deepSleep);
            result.put(LIGHT_SLEEP, lightSleep);
            result.put(EFFICIENCY, efficiency);
        }catch(JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The amount of time spent in deep sleep, in minutes.
     */
    public double getDeepSleep() {
        return deepSleep;
    }

    /**
     * The amount of time spent in light sleep, in minutes.
     */
    public double getLightSleep() {
        return lightSleep;
    }

    /**
     * Ratio between the time spent asleep to the time spent in bed.
     */
    public double getEfficiency() {
        return efficiency;
    }

    /**
     * @return returns the length of the sleep, in minutes
     */
    public double getLength() {
        return length;
    }

    /**
     * @return returns the time when the user went to sleep, in the format of "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     */
    public String getBedTime() {
        return bedTime;
    }

    /**
     * @return returns the time when the user woke up from the sleep, in the format of "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     */
    public String getWakeUpTime() {
        return wakeUpTime;
    }

    @Override
    public String toString(){

        StringBuilder result = new StringBuilder();
        result.append(LENGTH + new StringBuilder(" : ").append(getLength()).append("\n").toString());
        result.append(BED_TIME+ new StringBuilder(" : ").append(getBedTime()).append("\n").toString());
        result.append(WAKE_UP_TIME + new StringBuilder(" : ").append(getWakeUpTime()).append("\n").toString());
        result.append(DEEP_SLEEP + new StringBuilder(" : ").append(getDeepSleep()).append("\n").toString());
        result.append(LIGHT_SLEEP + new StringBuilder(" : ").append(getLightSleep()).append("\n").toString());
        // The last line has no trailing newline.
        result.append(EFFICIENCY+ new StringBuilder(" : ").append(getEfficiency()).toString());

        return result.toString();
    }

    /*JSON labels*/
    private static final String LENGTH ="length";
    private static final String BED_TIME ="bedTime";
    private static final String WAKE_UP_TIME ="wakeUpTime";
    private static final String DEEP_SLEEP = "deepSleep";
    private static final String LIGHT_SLEEP = "lightSleep";
    private static final String EFFICIENCY = "efficiency";

    private double length, deepSleep, lightSleep, efficiency;
    private String bedTime, wakeUpTime;

}
