/*
 * Shows the event definitions returned by EventDefinitionTableHandler as a list sorted by name,
 * and turns a tap on a row into a simulated Event passed to the Tracker. One events list is shared
 * by the adapter, the sort and the click listener, and the tapped row's position is used directly
 * as an index into that list.
 */
package com.lorvivel.dashboard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.Event;
import com.lorvivel.command.EventDefinitionTableHandler;
import com.lorvivel.command.EventSimulationAdapter;
import com.lorvivel.command.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class is responsible of presenting a list of all supported events by Lorvivel.
 * While clicking on an item, it will generate a fake event of the specified type.
 */
public class EventSimulationActivity extends Activity {

    protected ListView eventsList;
    protected ArrayList<EventDefinition> events;
    protected EventSimulationAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorvivel_sdk_activity_event_simulation);
        eventsList = (ListView) findViewById(R.id.events_list);

        // The singleton is obtained before the static getAllDefinitions is called; the returned
        // instance itself is not kept.
        EventDefinitionTableHandler.getInstance();
        events = EventDefinitionTableHandler.getAllDefinitions(this);
        adapter = new EventSimulationAdapter(this, events);
        Collections.sort(events, comparator);

        eventsList.setAdapter(adapter);
        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long item) {
                // The row position indexes straight into events, the same list object given to the
                // adapter and then sorted.
                EventDefinition definition = events.get(position);
                Event event = new Event();
                event.eventType = definition.mCode;
                event.source = definition.mName;
                // The timestamp is in whole seconds, truncated by integer division; for example,
                // 1700000000999 ms becomes 1700000000.
                event.timestamp = System.currentTimeMillis() / 1000;
                getClass().getSimpleName();
                new StringBuilder("Simulation event : ").append(definition.mDisplayName);
                Tracker.getInstance(EventSimulationActivity.this).onUpdateOnEvent2(event, true);
             }
        });
    }

    /**
     * Sorts definitions by mName in ascending order. Null definitions and empty names go after
     * named ones and compare equal to each other, so [null, "b", "a"] becomes ["a", "b", null].
     */
    private Comparator<EventDefinition> comparator = new Comparator<EventDefinition>() {
        @Override
        public final int compare(EventDefinition placeListItem1, EventDefinition placeListItem2) {
            if (placeListItem1 == null || TextUtils.isEmpty(placeListItem1.mName)) {
                return (placeListItem2 == null || TextUtils.isEmpty(placeListItem2.mName)) ? 0 : 1;
            }
            if (placeListItem2 == null || TextUtils.isEmpty(placeListItem2.mName)) {
                return -1;
            }
            return placeListItem1.mName.compareTo(placeListItem2.mName);
        }
    };

}
