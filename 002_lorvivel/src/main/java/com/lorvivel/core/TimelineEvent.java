/*
 * Base of all timeline events. The JSON constructor reads the shared fields, the insights, a
 * per-minute calorie series and, when asked, nested sub-events built through TimelineEventFactory;
 * toJson writes the same keys back. Times are seconds in JSON and milliseconds in memory.
 * Subclasses call this constructor first and add their own keys to super.toJson(). Identity is the
 * key() string of start, end and type, which equals and hashCode use without regard to case.
 */
package com.lorvivel.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic timeline event
 */
public abstract class TimelineEvent {
    /**
     * startTime, endTime and lastFeedbackTime hold milliseconds; duration keeps the JSON number
     * unscaled.
     */
    public long startTime;
    public long endTime;
    public long duration;
    public int steps;
    public int calories;
    public int[] minuteByMinuteCalories;
    public String type;
    public long lastFeedbackTime = 0;
    public boolean hasPendingFeedback = false;
    public ArrayList<TimelineEvent> subEvents = new ArrayList<TimelineEvent>();
    public String pendingRequestId;
    public List<Insight> insights = new ArrayList<>();
    public String dateInt;
    public Long durationObject;

    public TimelineEvent() {
    }

    /**
     * C'tor. Constructs a new TimelineEvent
     *
     * @param context       the context
     * @param obj           {@link org.json.JSONObject} the received from backend
     * @param loadSubEvents boolean to toggle whether or not to load related sub-events
     */
    public TimelineEvent(Context context, JSONObject obj, boolean loadSubEvents) {
        try {
            // getString throws when "type" is absent, and since it comes first the catch below
            // then skips every other field, leaving the defaults; an insight element that is not
            // an object aborts the rest in the same way.
            this.type = obj.getString("type");

            duration = obj.optLong("duration");
            durationObject = duration;

            // Seconds become milliseconds: a startTime of 1500 is stored as 1500000, and toJson
            // divides by 1000 again.
            this.startTime = obj.optLong("startTime") * 1000;
            this.endTime = obj.optLong("endTime") * 1000;
            this.steps = obj.optInt("steps");
            this.calories = obj.optInt("calories");
            this.lastFeedbackTime = obj.optLong("lastFeedbackTime") * 1000;
            this.hasPendingFeedback = obj.optBoolean("hasPendigFeedback", false);
            this.pendingRequestId = obj.optString("pendingRequestId", null);
            this.dateInt = obj.optString("dateInt", null);

            JSONArray ins = obj.optJSONArray("insights");
            if (ins != null && ins.length() != 0) {
                for (int i = 0; i < ins.length(); i++) {
                    Insight insight = new Insight(ins.getJSONObject(i));
                    insights.add(insight);
                }
            }
            // parse calories
            JSONObject mmCalories = obj.optJSONObject("minuteByMinute");
            if (mmCalories != null && mmCalories.has("calories")) {
                JSONArray cal = mmCalories.getJSONArray("calories");
                // An empty calorie array leaves minuteByMinuteCalories null, the same as an
                // all-zero one.
                if (cal.length() != 0) {
                    this.minuteByMinuteCalories = new int[cal.length()];
                    boolean allZeros = true;
                    for (int i = 0; i < cal.length(); i++) {
                        int val = cal.getInt(i);
                        if (val != 0) {
                            allZeros = false;
                        }
                        this.minuteByMinuteCalories[i] = val;
                    }
                    // drop the array if it holds only zeros
                    if (allZeros) {
                        this.minuteByMinuteCalories = null;
                    }
                }
            }

            // With loadSubEvents false the list stays empty, so toJson then omits "subEvents".
            if (!loadSubEvents)
                return;

            JSONArray subs = obj.optJSONArray("subEvents");
            if (subs != null) {

                for (int i = 0; i < subs.length(); i++) {
                    // Nested events go through the one-argument factory method, which always loads
                    // their own sub-events whatever loadSubEvents was; null results for unmapped
                    // types are skipped.
                    TimelineEvent evt = TimelineEventFactory.create(context, subs.getJSONObject(i));
                    // Inserting at index 0 reverses the JSON order: [A, B, C] becomes [C, B, A],
                    // and toJson walks the list backwards to emit [A, B, C] again.
                    if (evt != null)
                        this.subEvents.add(0, evt);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Round-trips through toJson and the factory to get a fresh object of the class that its type
     * maps to, or null when the factory maps no class.
     */
    public TimelineEvent reconstruct(Context ctx) {
        return TimelineEventFactory.create(ctx, this.toJson());
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", this.type);
            // Integer division drops any sub-second part of the stored times.
            obj.put("startTime", this.startTime / 1000);
            obj.put("endTime", this.endTime / 1000);
            obj.put("duration", this.duration);
            obj.put("steps", this.steps);
            obj.put("calories", this.calories);
            obj.put("lastFeedbackTime", this.lastFeedbackTime / 1000);
            obj.put("hasPendigFeedback", this.hasPendingFeedback);
            // A null value makes org.json's put remove the key, so null type, pendingRequestId or
            // dateInt are absent from the output.
            obj.put("pendingRequestId", this.pendingRequestId);
            obj.put("dateInt", this.dateInt);
            if (insights != null && !insights.isEmpty()) {
                JSONArray ins = new JSONArray();
                for (Insight insight : insights) {
                    ins.put(insight.toJson());
                }
                obj.put("insights", ins);
            }

                if (minuteByMinuteCalories != null && minuteByMinuteCalories.length != 0) {
                    JSONArray calories = new JSONArray();
                    for (int i = 0; i < minuteByMinuteCalories.length; i++) {
                        calories.put(minuteByMinuteCalories[i]);
                    }
                    JSONObject mbmC = new JSONObject();
                    mbmC.put("calories", calories);
                    obj.put("minuteByMinute", mbmC);
                }

            if (subEvents != null && !subEvents.isEmpty()) {
                JSONArray array = new JSONArray();
                for (int i = subEvents.size() - 1; i >= 0; i--) {
                    TimelineEvent tle = subEvents.get(i);
                    array.put(tle.toJson());
                }
                obj.put("subEvents", array);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * There is no separator between the two second counts: start 1000 s, end 1060 s and type walk
     * give "10001060_walk".
     */
    public String key() {
        return String.valueOf(startTime / 1000) + String.valueOf(endTime / 1000) + "_" + type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TimelineEvent))
            return false;

        // Keys are compared ignoring case, so events of different subclasses with equal times and
        // type are equal.
        return ((TimelineEvent) o).key().equalsIgnoreCase(key());
    }

    @Override
    public int hashCode() {
        String k = key();
        int h = 0;
        for (int i = 0; i < k.length(); i++) {
            // Hashes the case-folded key with String's multiplier of 31, so keys that match under
            // equalsIgnoreCase hash alike, as equals requires.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(k.charAt(i)));
        }
        return h;
    }
}
