package com.lorvivel.resources.object;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * provides several statistics on the time spent in this place
 */

public class ActivityPlace {

    /**
     * Null input gives an empty place rather than null, so entries added by DailySummaryData are
     * never null. Because no opt call runs, the empty place has null strings, zero ints and a
     * calories value of 0.0.
     */
    public static ActivityPlace fromJson(JSONObject json){
        ActivityPlace activityPlace = new ActivityPlace();
        if(json==null)
            return activityPlace;

        // A missing key reads as an empty string, 0 for ints and NaN for calories. optInt
        // truncates fractional numbers, so 12.9 steps becomes 12.
        activityPlace.name = json.optString("name");
        activityPlace.label = json.optString("label");
        activityPlace.steps = json.optInt("steps");
        activityPlace.calories = json.optDouble("calories");
        activityPlace.heartRate = json.optInt("heartRate");
        activityPlace.timeSpentAtPlace = json.optInt("timeSpentAtPlace");
        activityPlace.numOfVisits = json.optInt("numOfVisits");
        activityPlace.activeTime = json.optInt("activeTime");
        activityPlace.numOfWalking = json.optInt("numOfWalking");
        activityPlace.totalWalkingTime = json.optInt("totalWalkingTime");
        activityPlace.numOfWorkouts = json.optInt("numOfWorkouts");
        // The JSON key is "totalWorkoutTime" although its getter is getTotalWorkoutsTime. toJson
        // and toString use the same key.
        activityPlace.totalWorkoutTime = json.optInt("totalWorkoutTime");
        activityPlace.numOfRunning = json.optInt("numOfRunning");
        activityPlace.totalRunningTime = json.optInt("totalRunningTime");

        return activityPlace;
    }

    /**
     * a user's label to this place
     */
    public String getName() {
        return name;
    }

    /**
     * a system's label for this place
     */
    public String getLabel() {
        return label;
    }

    /**
     * Number of steps made in this place
     */
    public int getSteps() {
        return steps;
    }

    /**
     * Calories consumed in this place
     */
    public double getCalories() {
        return calories;
    }

    /**
     * Average heart rate measured in this place
     */
    public int getHeartRate() {
        return heartRate;
    }

    /**
     * total time spent in the current place
     */
    public int getTimeSpentAtPlace() {
        return timeSpentAtPlace;
    }

    /**
     * the number of visits in the current place
     */
    public int getNumOfVisits() {
        return numOfVisits;
    }

    /**
     * total active time (walking, workout, running) measured in the current place
     */
    public int getActiveTime() {
        return activeTime;
    }


    /**
     * number of walking actions measured in the current place
     */
    public int getNumOfWalking() {
        return numOfWalking;
    }

    /**
     * total walking time (sum of all walking actions) measured in the current place
     */
    public int getTotalWalkingTime() {
        return totalWalkingTime;
    }

    /**
     * number of workout actions measured in the current place
     */
    public int getNumOfWorkouts() {
        return numOfWorkouts;
    }

    /**
     * total workout time (sum of all workout actions) measured in the current place
     */
    public int getTotalWorkoutsTime() {
        return totalWorkoutTime;
    }

    /**
     * number of running actions measured in the current place
     */
    public int getNumOfRunning() {
        return numOfRunning;
    }

    /**
     * total running time (sum of all running actions) measured in the current place
     */
    public int getTotalRunningTime() {
        return totalRunningTime;
    }

    /**
     * Writes the same keys that fromJson reads. A null name or label is omitted by put, so reading
     * the output back gives an empty string. A NaN calories value makes put throw, and output
     * stops before "calories".
     */
    public JSONObject toJson(){
        JSONObject object = new JSONObject();
        try{
            object.put("name", name);
            object.put("label", label);
            object.put("steps", steps);
            object.put("calories", calories);
            object.put("heartRate", heartRate);
            object.put("timeSpentAtPlace", timeSpentAtPlace);
            object.put("numOfVisits", numOfVisits);
            object.put("activeTime", activeTime);
            object.put("numOfWalking", numOfWalking);
            object.put("totalWalkingTime", totalWalkingTime);
            object.put("numOfWorkouts", numOfWorkouts);
            object.put("totalWorkoutTime", totalWorkoutTime);
            object.put("numOfRunning", numOfRunning);
            object.put("totalRunningTime", totalRunningTime);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public String toString(){

        StringBuilder result = new StringBuilder();

        // Every line, including the last, ends with a newline and is indented by four spaces.
        result.append("    name" + new StringBuilder(" : ").append(getName()).append("\n").toString());
        result.append("    label" + new StringBuilder(" : ").append(getLabel()).append("\n").toString());
        result.append("    steps" + new StringBuilder(" : ").append(getSteps()).append("\n").toString());
        result.append("    calories"+ new StringBuilder(" : ").append(getCalories()).append("\n").toString());
        result.append("    heartRate" + new StringBuilder(" : ").append(getHeartRate()).append("\n").toString());
        result.append("    timeSpentAtPlace" + new StringBuilder(" : ").append(getTimeSpentAtPlace()).append("\n").toString());
        result.append("    numOfVisits" + new StringBuilder(" : ").append(getNumOfVisits()).append("\n").toString());
        result.append("    activeTime" + new StringBuilder(" : ").append(getActiveTime()).append("\n").toString());
        result.append("    numOfWalking" + new StringBuilder(" : ").append(getNumOfWalking()).append("\n").toString());
        result.append("    totalWalkingTime" + new StringBuilder(" : ").append(getTotalWalkingTime()).append("\n").toString());
        result.append("    numOfWorkouts" + new StringBuilder(" : ").append(getNumOfWorkouts()).append("\n").toString());
        result.append("    totalWorkoutTime"+ new StringBuilder(" : ").append(getTotalWorkoutsTime()).append("\n").toString());
        result.append("    numOfRunning" + new StringBuilder(" : ").append(getNumOfRunning()).append("\n").toString());
        result.append("    totalRunningTime"+ new StringBuilder(" : ").append(getTotalRunningTime()).append("\n").toString());

        return result.toString();
    }

    private String name ,label;
    private int steps, timeSpentAtPlace, activeTime, numOfVisits, numOfWalking, totalWalkingTime, numOfWorkouts, totalWorkoutTime, numOfRunning, totalRunningTime, heartRate;
    private double calories;

}
