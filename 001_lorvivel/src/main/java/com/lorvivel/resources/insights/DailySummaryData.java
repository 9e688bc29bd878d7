package com.lorvivel.resources.insights;

import com.lorvivel.resources.object.ActivityPlace;
import com.lorvivel.resources.object.SleepData;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data object which holds all the daily summary insights from a specific day
 * <br><br>
 *
 * <b>Available data:</b>
 * <ul>
 * <li>date</li>
 * <li>createdAt</li>
 * <li>minutesWalk</li>
 * <li>calories</li>
 * <li>steps</li>
 * <li>heartRate</li>
 * <li>weight</li>
 * <li>totalDrivingTime</li>
 * <li>totalActiveTime</li>
 * <li>totalWalkingTime</li>
 * <li>totalRunningTime</li>
 * <li>busynessLevel</li>
 * <li> {@link com.lorvivel.resources.object.SleepData}</li>
 * <li>activityPlaces - a list of {@link ActivityPlace}.</li>
 * <li>visitedPlaces - a list of {@link ActivityPlace}.</li>
 * </ul>
 *
 * <br>
 */
public class DailySummaryData extends BaseResponseData
{
    /**
     * fromJson passes the whole response here, not just its "data" object.
     */
    public DailySummaryData(Object rawData) {
        super(rawData);
    }

    /**
     * Builds the summary from a response whose fields sit under "data". The instance exists before
     * parsing starts, so a missing or non-object "data", or a bad list entry, still returns an
     * object. Fields set before the failure keep their values, and the rest stay at Java defaults:
     * null strings, zero ints and null lists. The argument must not be null, because only
     * JSONException is caught.
     */
    public static DailySummaryData fromJson(JSONObject object){
        DailySummaryData dailySummaryData = new DailySummaryData(object);

        try{
            JSONObject dataObj = object.getJSONObject("data");
            // A missing string key reads as an empty string, not null.
            dailySummaryData.date = dataObj.optString(DATE);
            dailySummaryData.createdAt = dataObj.optString(CREATED_AT);
            // A missing numeric key reads as 0, so an absent value cannot be told apart from a
            // real zero. For busynessLevel, 0 also means no activity was detected.
            dailySummaryData.minutesWalk = dataObj.optInt(MINUTES_WALK);
            dailySummaryData.calories = dataObj.optInt(CALORIES);
            dailySummaryData.steps = dataObj.optInt(STEPS);
            dailySummaryData.heartRate = dataObj.optInt(HEART_RATE);
            dailySummaryData.weight = dataObj.optInt(WEIGHT);
            dailySummaryData.totalDrivingTime = dataObj.optInt(TOTAL_DRIVING_TIME);
            dailySummaryData.totalActiveTime = dataObj.optInt(TOTAL_ACTIVE_TIME);
            dailySummaryData.totalWalkingTime = dataObj.optInt(TOTAL_WALKING_TIME);
            dailySummaryData.totalRunningTime = dataObj.optInt(TOTAL_RUNNING_TIME);
            dailySummaryData.busynessLevel = dataObj.optInt(BUSYNESS_LEVEL);

            // has() is also true for an explicit JSON null. In that case optJSONObject yields null
            // and SleepData.fromJson returns null, so sleepData stays null, just as when the key
            // is absent.
            if(dataObj.has(SLEEP_DATA))
                dailySummaryData.sleepData = SleepData.fromJson(dataObj.optJSONObject(SLEEP_DATA));

            // The list is created only when the key holds an array. Otherwise activityPlaces stays
            // null, while an empty array gives an empty list.
            if(dataObj.has(ACTIVITY_PLACES)){
                JSONArray placesArray = dataObj.optJSONArray(ACTIVITY_PLACES);
                if (placesArray != null) {
                    dailySummaryData.activityPlaces = new ArrayList<ActivityPlace>();
                    for (int i = 0; i < placesArray.length(); i++) {
                        // getJSONObject throws on an element that is not an object, and control
                        // jumps to the catch. The list keeps the entries parsed so far, and
                        // visitedPlaces is never read.
                        JSONObject placeObj = placesArray.getJSONObject(i);
                        dailySummaryData.activityPlaces.add(ActivityPlace.fromJson(placeObj));
                    }
                }
            }

            if(dataObj.has(VISITED_PLACES)){
                JSONArray placesArray = dataObj.optJSONArray(VISITED_PLACES);
                if (placesArray != null) {
                    dailySummaryData.visitedPlaces = new ArrayList<ActivityPlace>();
                    for (int i = 0; i < placesArray.length(); i++) {
                        JSONObject placeObj = placesArray.getJSONObject(i);
                        dailySummaryData.visitedPlaces.add(ActivityPlace.fromJson(placeObj));
                    }
                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
        }
        return dailySummaryData;
    }

    /**
     * Writes a flat object without the "data" wrapper that fromJson expects. A JSONException stops
     * at the failing key, and the keys put before it remain in the result.
     */
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        try{
            result.put(DATE, date);
            result.put(CREATED_AT, createdAt);
            result.put(MINUTES_WALK, minutesWalk);
            result.put(CALORIES, calories);
            result.put(STEPS, steps);
            result.put(HEART_RATE, heartRate);
            result.put(WEIGHT, weight);
            result.put(TOTAL_DRIVING_TIME, totalDrivingTime);
            result.put(TOTAL_ACTIVE_TIME, totalActiveTime);
            result.put(TOTAL_WALKING_TIME, totalWalkingTime);
            result.put(TOTAL_RUNNING_TIME, totalRunningTime);
            result.put(BUSYNESS_LEVEL, busynessLevel);

            // Putting null removes the key. A missing sleepData therefore leaves no "sleepData"
            // entry at all, rather than a JSON null.
            result.put(SLEEP_DATA, sleepData != null ? sleepData.toJson() : null);

            // Both lists are always written, as an empty array when they are null or empty.
            // Readers always find the key, but null and empty lists look the same in the output.
            JSONArray placesArr = new JSONArray();
            if(activityPlaces!=null && !activityPlaces.isEmpty())
                for(ActivityPlace place: activityPlaces)
                    placesArr.put(place.toJson());
            result.put(ACTIVITY_PLACES, placesArr);

            // A fresh array is needed here. Reusing the first one would append the visited places
            // to the activity list already stored under ACTIVITY_PLACES.
            placesArr = new JSONArray();
            if(visitedPlaces!=null && !visitedPlaces.isEmpty())
                for(ActivityPlace place: visitedPlaces)
                    placesArr.put(place.toJson());
            result.put(VISITED_PLACES, placesArr);


        }catch(JSONException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @return returns the date of this report, in the format of -  yyyy-MM-dd
     */
    public String getDate() {
        return date;
    }

    /**
     * @return returns a timestamp ("yyyy-MM-ddTHH:mm:ss.SSSZ") of the day this report was created
     */
    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * @return returns amount of minutes spent walking that day.
     */
    public int getMinutesWalk() {
        return minutesWalk;
    }

    /**
     * @return returns the number of calories that were burnt that day.
     */
    public int getCalories() {
        return calories;
    }

    /**
     * @return returns number of steps taken that day.
     */
    public int getSteps() {
        return steps;
    }

    /**
     * @return returns the average heart rate on that day.
     */
    public int getHeartRate() {
        return heartRate;
    }

    /**
     * @return returns the weight as an Int of kilograms.
     */
    public int getWeight() {
        return weight;
    }

    /**
     * @return returns total time spent driving on that day.
     */
    public int getTotalDrivingTime() {
        return totalDrivingTime;
    }

    /**
     * @return returns total time spent active (walking,running,workout) on that day.
     */
    public int getTotalActiveTime() {
        return totalActiveTime;
    }

    /**
     * @return returns total time spent walking on that day.
     */
    public int getTotalWalkingTime() {
        return totalWalkingTime;
    }

    /**
     * @return returns total time spent running on that day.
     */
    public int getTotalRunningTime() {
        return totalRunningTime;
    }

    /**
     * @return returns an integer number from 0 to 5, representing how busy that day was. The value can be:
     * <ul>
     * <li>0: Means no activity or information were detected this day</li>
     * <li>1: An empty day that didn’t present much activity</li>
     * <li>2: A day that shows some kind of normal/regular activity</li>
     * <li>3: A busy day with good activity</li>
     * <li>4: Very busy!</li>
     * <li>5: Extremely busy day with more than two marathons in it (typically this value wouldn’t be recognized in many cases)</li>
     * </ul>
     */
    public int getBusynessLevel() {
        return busynessLevel;
    }

    /**
     * @return returns a {@link com.lorvivel.resources.object.SleepData} object which describes the sleep that was done the previous night.
     */
    public SleepData getSleepData() {
        return sleepData;
    }

    /**
     * @return returns a list of {@link ActivityPlace} objects which represent the activity that was done in specific places the user came by,
     * based on what activity the user was doing while he was in them.
     */
    public ArrayList<ActivityPlace> getActivityPlaces() {
        return activityPlaces;
    }

    /**
     * @return returns a list of {@link ActivityPlace} objects which represent all the places which the user came by,
     * without regards to what activity the user did over there.
     */
    public ArrayList<ActivityPlace> getVisitedPlaces() {
        return visitedPlaces;
    }

    @Override
    public String toString(){

        // Builds diagnostic text with one "key : value" line per field. Sleep data and places are
        // printed as their JSON, not through their own toString.
        StringBuilder result = new StringBuilder();
        result.append(DATE + new StringBuilder(" : ").append(getDate()).append("\n").toString());
        result.append(CREATED_AT + new StringBuilder(" : ").append(getCreatedAt()).append("\n").toString());
        result.append(MINUTES_WALK +new StringBuilder(" : ").append(getMinutesWalk()).append("\n").toString());
        result.append(CALORIES + new StringBuilder(" : ").append(getCalories()).append("\n").toString());
        result.append(STEPS + new StringBuilder(" : ").append(getSteps()).append("\n").toString());
        result.append(HEART_RATE+ new StringBuilder(" : ").append(getHeartRate()).append("\n").toString());
        result.append(WEIGHT + new StringBuilder(" : ").append(getWeight()).append("\n").toString());
        result.append(TOTAL_DRIVING_TIME + new StringBuilder(" : ").append(getTotalDrivingTime()).append("\n").toString());
        result.append(TOTAL_ACTIVE_TIME+ new StringBuilder(" : ").append(getTotalActiveTime()).append("\n").toString());
        result.append(TOTAL_WALKING_TIME+ new StringBuilder(" : ").append(getTotalWalkingTime()).append("\n").toString());
        result.append(TOTAL_RUNNING_TIME + new StringBuilder(" : ").append(getTotalRunningTime()).append("\n").toString());
        result.append(BUSYNESS_LEVEL + new StringBuilder(" : ").append(getBusynessLevel()).append("\n").toString());

        if(sleepData!=null)
            result.append(SLEEP_DATA+ new StringBuilder("\n").append(getSleepData().toJson()).append("\n").toString());

        if(activityPlaces!=null){
            result.append(ACTIVITY_PLACES+"\n");
            for(int i=0;i<(activityPlaces.size());i++)
                result.append(activityPlaces.get(i).toJson()+"\n");
        }

        if(visitedPlaces!=null){
            result.append(VISITED_PLACES+"\n");
            for(int i=0;i<visitedPlaces.size();i++) {
                // There is no newline after the last visited place, so the text ends without a
                // line break whenever visitedPlaces is set.
                result.append(visitedPlaces.get(i).toJson() + (i < visitedPlaces.size() - 1 ? "\n" : ""));
            }
        }

        return result.toString();
    }

    /*JSON labels*/
    private static final String DATE = "date";
    private static final String CREATED_AT ="createdAt";
    private static final String MINUTES_WALK = "minutesWalk";
    private static final String CALORIES = "calories";
    private static final String STEPS = "steps";
    private static final String HEART_RATE = "heartRate";
    private static final String WEIGHT = "weight";
    private static final String TOTAL_DRIVING_TIME = "totalDrivingTime";
    private static final String TOTAL_ACTIVE_TIME = "totalActiveTime";
    private static final String TOTAL_WALKING_TIME = "totalWalkingTime";
    private static final String TOTAL_RUNNING_TIME = "totalRunningTime";
    private static final String BUSYNESS_LEVEL = "busynessLevel";
    private static final String SLEEP_DATA = "sleepData";
    private static final String ACTIVITY_PLACES = "activityPlaces";
    private static final String VISITED_PLACES = "visitedPlaces";

    /**
     * These fields are assigned only in fromJson; the class has no setters.
     */
    private String date, createdAt;
    private int minutesWalk, calories, steps, heartRate, weight, totalDrivingTime, totalActiveTime, totalWalkingTime, totalRunningTime, busynessLevel;
    private SleepData sleepData;
    private ArrayList<ActivityPlace> activityPlaces, visitedPlaces;
}
