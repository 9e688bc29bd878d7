/*
 * Holds one night's sleep figures read from a JSON object: length, deep and light sleep,
 * efficiency, and bed and wake-up times. It prints them as four-space-indented lines for
 * DailySummaryData.toString. Only fromJson fills the fields.
 */
package com.lorvivel.resources.object;

import org.json.JSONObject;

public class SleepData {

	private int length;
	private int deepSleep;
	private int lightSleep;
	private double efficiency;
	private String bedTime;
	private String wakeUpTime;

	/**
	 * Returns null for a null object, unlike ActivityPlace.fromJson, so DailySummaryData leaves
	 * sleepData null and skips it when printing. Missing integers become 0 and missing strings "".
	 */
	public static SleepData fromJson(JSONObject jsonObject) {

		if (jsonObject == null) {
			return null;
		}
		SleepData sleepData = new SleepData();
		sleepData.length = jsonObject.optInt("length");
		sleepData.deepSleep = jsonObject.optInt("deepSleep");
		sleepData.lightSleep = jsonObject.optInt("lightSleep");
		// A missing efficiency becomes NaN through optDouble, not 0.
		sleepData.efficiency = jsonObject.optDouble("efficiency");
		sleepData.bedTime = jsonObject.optString("bedTime");
		sleepData.wakeUpTime = jsonObject.optString("wakeUpTime");

		return sleepData;
	}

	public int getLength() {
		return length;
	}

	public int getDeepSleep() {
		return deepSleep;
	}

	public int getLightSleep() {
		return lightSleep;
	}

	public double getEfficiency() {
		return efficiency;
	}

	public String getBedTime() {
		return bedTime;
	}

	public String getWakeUpTime() {
		return wakeUpTime;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("    length").append(" : " + getLength() + "\n");
		stringBuilder.append("    deepSleep").append(" : " + getDeepSleep() + "\n");
		stringBuilder.append("    lightSleep").append(" : " + getLightSleep() + "\n");
		stringBuilder.append("    efficiency").append(" : " + getEfficiency() + "\n");
		stringBuilder.append("    bedTime").append(" : " + getBedTime() + "\n");
		stringBuilder.append("    wakeUpTime").append(" : " + getWakeUpTime() + "\n");

		return stringBuilder.toString();
	}
}
