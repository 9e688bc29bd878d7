package com.lorvivel.resources.object;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepData {

    /**
     * Unlike ActivityPlace.fromJson, null input returns null. DailySummaryData depends on this to
     * leave sleepData unset when the value is a JSON null.
     */
    public static SleepData fromJson(JSONObject object) {
        if (object == null)
            return null;

        SleepData sleepData = new SleepData();
        // Durations are ints here, unlike the doubles in SleepProfileData. optInt truncates, so
        // 431.7 minutes becomes 431. A missing key reads as 0, and a missing efficiency reads as
        // NaN.
        sleepData.length = object.optInt("length");
        sleepData.deepSleep = object.optInt("deepSleep");
        sleepData.lightSleep = object.optInt("lightSleep");
        sleepData.efficiency = object.optDouble("efficiency");
        sleepData.bedTime = object.optString("bedTime");
        sleepData.wakeUpTime = object.optString("wakeUpTime");
        return sleepData;
    }


    /**
     * @return returns the length of the sleep, in minutes
     */
    public int getLength() {
        return length;
    }

    /**
     * @return returns the amount of time spent in deep sleep, in minutes
     */
    public int getDeepSleep() {
        return deepSleep;
    }

    /**
     * @return returns the amount of time spent in light sleep, in minutes
     */
    public int getLightSleep() {
        return lightSleep;
    }

    /**
     * @return returns a grade from 0 to 1 as the efficiency of sleeping. It represent the ratio between the amount of time you slept
     * during the night, and the time that was spent in bed.
     */
    public double getEfficiency() {
        return efficiency;
    }

    /**
     * @return returns the time the user lay down to sleep, in the format of "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     */
    public String getBedTime() {
        return bedTime;
    }

    /**
     * @return returns the last time the user woke up from his night sleep, in the format of "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
     */
    public String getWakeUpTime() {
        return wakeUpTime;
    }

    /**
     * A NaN efficiency is left out of the output, since put would throw on it.
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();
        try{
            object.put("length", length);
            object.put("deepSleep", deepSleep);
            object.put("lightSleep", lightSleep);
            if (!Double.isNaN(efficiency))
                object.put("efficiency", efficiency);
            object.put("bedTime", bedTime);
            object.put("wakeUpTime", wakeUpTime);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString(){

        StringBuilder result = new StringBuilder();

        result.append("    length" + new StringBuilder(" : ").append(getLength()).append("\n").toString());
        result.append("    deepSleep"+ new StringBuilder(" : ").append(getDeepSleep()).append("\n").toString());
        result.append("    lightSleep"+ new StringBuilder(" : ").append(getLightSleep()).append("\n").toString());
        result.append("    efficiency" + new StringBuilder(" : ").append(getEfficiency()).append("\n").toString());
        result.append("    bedTime" + new StringBuilder(" : ").append(getBedTime()).append("\n").toString());
        result.append("    wakeUpTime" + new StringBuilder(" : ").append(getWakeUpTime()).append("\n").toString());

        return result.toString();
    }

    private   int length, deepSleep, lightSleep;
    private   double efficiency;
    private   String bedTime, wakeUpTime;

}
