/*
 * Lists every stored event definition sorted by name and, on a tap, builds an Event from the
 * chosen definition stamped with the current time and hands it to EventTracker as a simulated
 * detection.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.core.Event;
import com.lorvivel.core.EventDefinitionStore;
import com.lorvivel.core.EventSimulationAdapter;
import com.lorvivel.core.EventTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EventSimulationActivity extends Activity {

    protected ListView eventList;
    protected EventSimulationAdapter adapter;
    protected ArrayList<EventDefinition> events;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_activity_event_simulation);
        eventList = (ListView) findViewById(R.id.events_list);
        // The list is sorted after the adapter is built; clicks read this same sorted list by
        // position.
        events = EventDefinitionStore.getInstance().getAllDefinitions(EventSimulationActivity.this);
        adapter = new EventSimulationAdapter(EventSimulationActivity.this, events);
        Collections.sort(events, eventComparator);
        eventList.setAdapter(adapter);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventDefinition eventDefinition = events.get(position);
                Event event = new Event();
                // The definition's code becomes the event name and its name becomes the category.
                event.setName(eventDefinition.mCode);
                event.setCategory(eventDefinition.mName);
                // The timestamp is in whole seconds: 1234567 ms becomes 1234.
                event.setTimestamp((System.currentTimeMillis() / 1000));
                Log.i(getClass().getSimpleName(), "Simulation event : " + eventDefinition.mDisplayName);
                EventTracker.getInstance(EventSimulationActivity.this).onEventDetected(event, true);
            }
        });
    }

    /**
     * Definitions with a non-empty name sort by case-sensitive compareTo ahead of null or unnamed
     * ones, which compare equal to each other; "Walk", null, "Arrive" sorts to "Arrive", "Walk",
     * null.
     */
    private Comparator<EventDefinition> eventComparator = new Comparator<EventDefinition>() {
        @Override
        public int compare(EventDefinition def1, EventDefinition def2) {
            if (def1 != null && !TextUtils.isEmpty(def1.mName)) {
                if (def2 != null && !TextUtils.isEmpty(def2.mName)) {
                    return def1.mName.compareTo(def2.mName);

                }
                return -1;
            }
            return (def2 != null && !TextUtils.isEmpty(def2.mName)) ? 1 : 0;
        }
    };
}
