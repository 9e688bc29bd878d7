package com.lorvivel.android.utils;

import android.content.Context;

import com.lorvivel.android.database.RecognitionTableHandler;
import com.lorvivel.android.database.StepsTableHandler;
import com.lorvivel.command.ActivityData;
import com.lorvivel.command.ActivityRecord;
import com.lorvivel.command.AnalyticsEvent;
import com.lorvivel.command.RatatouilleTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The store of the user's recognised activities and steps.
 */
public class ActivityStore {

    private static ActivityStore instance;
    private final Context context;

    private ActivityStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityStore getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityStore(context);
        }
        return instance;
    }

    public void clear() {
        RecognitionTableHandler.getInstance().clearTable(context);
        StepsTableHandler.getInstance().clearTable(context);
    }

    // The minute's activities, handed to the detection engine's activity channel.
    public void save(ArrayList<ActivityData> activities) {
        addActivities(activities);
    }

    // Hands the activities to the detection engine's activity recognition channel, as records
    // read from their JSON.
    public void addActivities(List<ActivityData> activities) {
        ArrayList<ActivityRecord> records = new ArrayList<>();
        for (ActivityData activity : activities) {
            try {
                records.add(new ActivityRecord(context, activity.toJson()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RatatouilleTracker.getInstance(context).updateActivityChannelData2(records);
    }

    // An event the SDK detected itself: the engine tracker notifies the server and syncs, as for
    // every locally detected event.
    public void addEvent(AnalyticsEvent event, boolean detectedLocally, boolean simulation) {
        RatatouilleTracker.getInstance(context).onUpdateOnEvent2(event, simulation);
    }
}
