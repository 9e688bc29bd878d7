/*
 * Shows a list of EventDefinition objects, one row per event, where each row's single TextView
 * displays the event's mName. A row handed back for reuse keeps its ViewHolder in the view tag, so
 * the TextView is looked up only when the row is first inflated.
 */
package com.lorvivel.command;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public final class EventSimulationAdapter extends ArrayAdapter<EventDefinition> {

    public static final class ViewHolder {
        public TextView textView;

        protected ViewHolder() {
        }
    }

    public EventSimulationAdapter(Context context, ArrayList<EventDefinition> events) {
        super(context, R.layout.lorvivel_sdk_event_simulation_item, events);
    }

    /**
     * Inflating with attachToRoot false lets the list attach the row itself while still applying
     * the parent's layout params.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lorvivel_sdk_event_simulation_item, parent, false);
            holder.textView = (TextView) convertView.findViewById(R.id.event_simulation_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(((EventDefinition) getItem(position)).mName);
        return convertView;
    }
}
