/*
 * Reads one day's summary from the "data" object of a response and writes it back as flat JSON or
 * as readable text. The summary holds counts and durations such as steps, calories and driving
 * time, optional sleep data, and two optional lists of places. The whole response also goes to the
 * BaseResponseData constructor. Only fromJson fills the fields, since they are private and have no
 * setters, so an object made with the constructor alone keeps its defaults: empty strings are not
 * set, numbers are 0 and the optional parts are null.
 */
package com.lorvivel.resources.insights;

import com.lorvivel.resources.object.ActivityPlace;
import com.lorvivel.resources.object.SleepData;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailySummaryData extends BaseResponseData
{
    private String date;
    private String createdAt;
    private int minutesWalk;
    private int calories;
    private int steps;
    private int heartRate;
    private int weight;
    private int totalDrivingTime;
    private int totalActiveTime;
    private int totalWalkingTime;
    private int totalRunningTime;
    private int busynessLevel;
    /**
     * Null when the response has no usable sleep object; toJson and toString both check for this
     * before using it.
     */
    private SleepData sleepData;
    /**
     * Both place lists stay null when the key is absent or not an array, and are empty lists when
     * the array is empty, so callers must tell null from empty.
     */
    private ArrayList<ActivityPlace> activityPlaces;
    private ArrayList<ActivityPlace> visitedPlaces;

    /**
     * fromJson, toJson and toString all use these keys, so renaming one changes the JSON key read
     * and written and the label printed.
     */
    private static final String DATE = "date";
    private static final String CREATED_AT = "createdAt";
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
     * Only hands the raw object to the superclass; field parsing happens in fromJson.
     */
    public DailySummaryData(Object dataObj)
    {
        super(dataObj);
    }

    /**
     * If "data" is missing, getJSONObject throws, the error is printed, and an object holding only
     * the base response is returned. A throw partway through leaves the fields set up to that
     * point. For example, {"data":{"steps":500}} gives steps 500, date and createdAt as empty
     * strings from optString, every other number 0, and sleepData and both lists null.
     */
    public static DailySummaryData fromJson(JSONObject jsonObject)
    {
        DailySummaryData dailySummaryData = new DailySummaryData(jsonObject);
        try
        {
            JSONObject data = jsonObject.getJSONObject("data");
            dailySummaryData.date = data.optString(DATE);
            dailySummaryData.createdAt = data.optString(CREATED_AT);
            dailySummaryData.minutesWalk = data.optInt(MINUTES_WALK);
            dailySummaryData.calories = data.optInt(CALORIES);
            dailySummaryData.steps = data.optInt(STEPS);
            dailySummaryData.heartRate = data.optInt(HEART_RATE);
            dailySummaryData.weight = data.optInt(WEIGHT);
            dailySummaryData.totalDrivingTime = data.optInt(TOTAL_DRIVING_TIME);
            dailySummaryData.totalActiveTime = data.optInt(TOTAL_ACTIVE_TIME);
            dailySummaryData.totalWalkingTime = data.optInt(TOTAL_WALKING_TIME);
            dailySummaryData.totalRunningTime = data.optInt(TOTAL_RUNNING_TIME);
            dailySummaryData.busynessLevel = data.optInt(BUSYNESS_LEVEL);
            // A sleepData value that is not an object makes optJSONObject return null;
            // SleepData.fromJson then returns null, so sleepData stays null.
            if (data.has(SLEEP_DATA))
            {
                dailySummaryData.sleepData = SleepData.fromJson(data.optJSONObject(SLEEP_DATA));
            }
            if (data.has(ACTIVITY_PLACES))
            {
                JSONArray activityPlacesArray = data.optJSONArray(ACTIVITY_PLACES);
                // optJSONArray gives null for a value that is not an array, so that case leaves
                // the list null rather than empty.
                if (activityPlacesArray != null)
                {
                    dailySummaryData.activityPlaces = new ArrayList<ActivityPlace>();
                    for (int i = 0; i < activityPlacesArray.length(); i++)
                    {
                        // getJSONObject throws for an element that is not an object, and the catch
                        // then skips the rest of the parse, visitedPlaces included.
                        dailySummaryData.activityPlaces.add(ActivityPlace.fromJson(activityPlacesArray.getJSONObject
                                (i)));
                    }
                }
            }
            if (data.has(VISITED_PLACES))
            {
                JSONArray visitedPlacesArray = data.optJSONArray(VISITED_PLACES);
                if (visitedPlacesArray != null)
                {
                    dailySummaryData.visitedPlaces = new ArrayList<ActivityPlace>();
                    for (int i = 0; i < visitedPlacesArray.length(); i++)
                    {
                        dailySummaryData.visitedPlaces.add(ActivityPlace.fromJson(visitedPlacesArray.getJSONObject
                                (i)));
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return dailySummaryData;
    }

    /**
     * Writes the fields flat, without the "data" wrapper that fromJson reads, with sleep data as an
     * object and the lists as arrays of objects. With org.json, putting a null value removes the
     * key, so unset strings, sleep data and lists are left out.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Numbers are primitives, so each is written even when it is 0, while a null date or
            // createdAt drops that key.
            jsonObject.put(DATE, date);
            jsonObject.put(CREATED_AT, createdAt);
            jsonObject.put(MINUTES_WALK, minutesWalk);
            jsonObject.put(CALORIES, calories);
            jsonObject.put(STEPS, steps);
            jsonObject.put(HEART_RATE, heartRate);
            jsonObject.put(WEIGHT, weight);
            jsonObject.put(TOTAL_DRIVING_TIME, totalDrivingTime);
            jsonObject.put(TOTAL_ACTIVE_TIME, totalActiveTime);
            jsonObject.put(TOTAL_WALKING_TIME, totalWalkingTime);
            jsonObject.put(TOTAL_RUNNING_TIME, totalRunningTime);
            jsonObject.put(BUSYNESS_LEVEL, busynessLevel);
            jsonObject.put(SLEEP_DATA, sleepData != null ? sleepData.toJson() : null);
            // A non-null list is written even when empty, as [], so an empty list and a missing
            // one stay apart in the output.
            if (activityPlaces != null)
            {
                JSONArray activityPlacesArray = new JSONArray();
                for (ActivityPlace place : activityPlaces)
                {
                    activityPlacesArray.put(place.toJson());
                }
                jsonObject.put(ACTIVITY_PLACES, activityPlacesArray);
            }
            if (visitedPlaces != null)
            {
                JSONArray visitedPlacesArray = new JSONArray();
                for (ActivityPlace place : visitedPlaces)
                {
                    visitedPlacesArray.put(place.toJson());
                }
                jsonObject.put(VISITED_PLACES, visitedPlacesArray);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getDate()
    {
        return date;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public int getMinutesWalk()
    {
        return minutesWalk;
    }

    public int getCalories()
    {
        return calories;
    }

    public int getSteps()
    {
        return steps;
    }

    public int getHeartRate()
    {
        return heartRate;
    }

    public int getWeight()
    {
        return weight;
    }

    public int getTotalDrivingTime()
    {
        return totalDrivingTime;
    }

    public int getTotalActiveTime()
    {
        return totalActiveTime;
    }

    public int getTotalWalkingTime()
    {
        return totalWalkingTime;
    }

    public int getTotalRunningTime()
    {
        return totalRunningTime;
    }

    public int getBusynessLevel()
    {
        return busynessLevel;
    }

    public SleepData getSleepData()
    {
        return sleepData;
    }

    public ArrayList<ActivityPlace> getActivityPlaces()
    {
        return activityPlaces;
    }

    public ArrayList<ActivityPlace> getVisitedPlaces()
    {
        return visitedPlaces;
    }

    /**
     * Prints one "key : value" line per scalar field, then a heading line for sleep data and for
     * each list, with the nested entries indented by their own toString.
     */
    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DATE).append(" : " + getDate() + "\n");
        stringBuilder.append(CREATED_AT).append(" : " + getCreatedAt() + "\n");
        stringBuilder.append(MINUTES_WALK).append(" : " + getMinutesWalk() + "\n");
        stringBuilder.append(CALORIES).append(" : " + getCalories() + "\n");
        stringBuilder.append(STEPS).append(" : " + getSteps() + "\n");
        stringBuilder.append(HEART_RATE).append(" : " + getHeartRate() + "\n");
        stringBuilder.append(WEIGHT).append(" : " + getWeight() + "\n");
        stringBuilder.append(TOTAL_DRIVING_TIME).append(" : " + getTotalDrivingTime() + "\n");
        stringBuilder.append(TOTAL_ACTIVE_TIME).append(" : " + getTotalActiveTime() + "\n");
        stringBuilder.append(TOTAL_WALKING_TIME).append(" : " + getTotalWalkingTime() + "\n");
        stringBuilder.append(TOTAL_RUNNING_TIME).append(" : " + getTotalRunningTime() + "\n");
        stringBuilder.append(BUSYNESS_LEVEL).append(" : " + getBusynessLevel() + "\n");
        if (sleepData != null)
        {
            // SleepData.toString already ends in a newline, so the extra "\n" leaves a blank line
            // after the sleep block.
            stringBuilder.append(SLEEP_DATA).append("\n" + getSleepData().toString() + "\n");
        }
        if (activityPlaces != null)
        {
            stringBuilder.append(ACTIVITY_PLACES).append("\n");
            for (int i = 0; i < activityPlaces.size(); i++)
            {
                // ActivityPlace.toString ends in a newline too, so the added "\n" puts a blank
                // line after each activity place.
                stringBuilder.append(activityPlaces.get(i).toString() + "\n");
            }
        }
        if (visitedPlaces != null)
        {
            stringBuilder.append(VISITED_PLACES).append("\n");
            for (int i = 0; i < visitedPlaces.size(); i++)
            {
                // The newline is left off after the last visited place, so the text ends with that
                // place's own final newline instead of a blank line.
                stringBuilder.append(visitedPlaces.get(i).toString() + (i < visitedPlaces.size() - 1 ? "\n" : ""));
            }
        }
        return stringBuilder.toString();
    }
}
