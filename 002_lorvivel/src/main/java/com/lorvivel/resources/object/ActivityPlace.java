/*
 * Holds one place's activity totals, such as steps, calories, visit count and walking, workout and
 * running counts and times, read from a JSON object, and prints them as indented lines. Only
 * fromJson sets the fields, since they are private and have no setters, so an instance made with
 * new ActivityPlace() keeps default values. DailySummaryData builds its activityPlaces and
 * visitedPlaces lists from these and prints them under its list headings.
 */
package com.lorvivel.resources.object;

import org.json.JSONObject;

public class ActivityPlace {

	private String name;
	private String label;
	private int steps;
	private double calories;
	private int heartRate;
	private int timeSpentAtPlace;
	private int numOfVisits;
	private int activeTime;
	private int numOfWalking;
	private int totalWalkingTime;
	private int numOfWorkouts;
	private int totalWorkoutTime;
	private int numOfRunning;
	private int totalRunningTime;

	/**
	 * A null object gives an empty instance rather than null, so callers get a usable object with
	 * null strings and zero numbers. For a non-null object, missing strings become "" and missing
	 * integers 0.
	 */
	public static ActivityPlace fromJson(JSONObject jsonObject) {

		ActivityPlace activityPlace = new ActivityPlace();
		if (jsonObject == null) {
			return activityPlace;
		}
		activityPlace.name = jsonObject.optString("name");
		activityPlace.label = jsonObject.optString("label");
		activityPlace.steps = jsonObject.optInt("steps");
		// optDouble returns NaN, not 0, when calories is missing, so toString then prints
		// "calories : NaN".
		activityPlace.calories = jsonObject.optDouble("calories");
		activityPlace.heartRate = jsonObject.optInt("heartRate");
		activityPlace.timeSpentAtPlace = jsonObject.optInt("timeSpentAtPlace");
		activityPlace.numOfVisits = jsonObject.optInt("numOfVisits");
		activityPlace.activeTime = jsonObject.optInt("activeTime");
		activityPlace.numOfWalking = jsonObject.optInt("numOfWalking");
		activityPlace.totalWalkingTime = jsonObject.optInt("totalWalkingTime");
		activityPlace.numOfWorkouts = jsonObject.optInt("numOfWorkouts");
		activityPlace.totalWorkoutTime = jsonObject.optInt("totalWorkoutTime");
		activityPlace.numOfRunning = jsonObject.optInt("numOfRunning");
		activityPlace.totalRunningTime = jsonObject.optInt("totalRunningTime");

		return activityPlace;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public int getSteps() {
		return steps;
	}

	public double getCalories() {
		return calories;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public int getTimeSpentAtPlace() {
		return timeSpentAtPlace;
	}

	public int getNumOfVisits() {
		return numOfVisits;
	}

	public int getActiveTime() {
		return activeTime;
	}

	public int getNumOfWalking() {
		return numOfWalking;
	}

	public int getTotalWalkingTime() {
		return totalWalkingTime;
	}

	public int getNumOfWorkouts() {
		return numOfWorkouts;
	}

	public int getTotalWorkoutsTime() {
		return totalWorkoutTime;
	}

	public int getNumOfRunning() {
		return numOfRunning;
	}

	public int getTotalRunningTime() {
		return totalRunningTime;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("    name").append(" : " + getName() + "\n");
		stringBuilder.append("    label").append(" : " + getLabel() + "\n");
		stringBuilder.append("    steps").append(" : " + getSteps() + "\n");
		stringBuilder.append("    calories").append(" : " + getCalories() + "\n");
		stringBuilder.append("    heartRate").append(" : " + getHeartRate() + "\n");
		stringBuilder.append("    timeSpentAtPlace").append(" : " + getTimeSpentAtPlace() + "\n");
		stringBuilder.append("    numOfVisits").append(" : " + getNumOfVisits() + "\n");
		stringBuilder.append("    activeTime").append(" : " + getActiveTime() + "\n");
		stringBuilder.append("    numOfWalking").append(" : " + getNumOfWalking() + "\n");
		stringBuilder.append("    totalWalkingTime").append(" : " + getTotalWalkingTime() + "\n");
		stringBuilder.append("    numOfWorkouts").append(" : " + getNumOfWorkouts() + "\n");
		stringBuilder.append("    totalWorkoutTime").append(" : " + getTotalWorkoutsTime() + "\n");
		stringBuilder.append("    numOfRunning").append(" : " + getNumOfRunning() + "\n");
		stringBuilder.append("    totalRunningTime").append(" : " + getTotalRunningTime() + "\n");

		return stringBuilder.toString();
	}
}
