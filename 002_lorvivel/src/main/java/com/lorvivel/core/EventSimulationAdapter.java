/*
 * Shows a list of EventDefinition items, one row per item, with the item's mName in a single
 * TextView. getView reuses recycled rows. A new row is inflated and its TextView is cached in a
 * ViewHolder stored as the row's tag, and a recycled row gets that holder back from its tag.
 */
package com.lorvivel.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorvivel.sdk.object.EventDefinition;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public class EventSimulationAdapter extends ArrayAdapter<EventDefinition>
{
    public EventSimulationAdapter(Context context, ArrayList<EventDefinition> list) {
        super(context ,R .layout.lorvivel_sdk_event_simulation_item,list);

    }

    @Override
    public View getView(int position, View convertView, android.view.ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lorvivel_sdk_event_simulation_item,
                    parent, false);

            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.event_simulation_text);

            convertView.setTag(holder);
        } else {
            // The tag is set only when a row is inflated above, so a convertView must be a row
            // this adapter created, or the cast fails or the holder is null.
            holder = (ViewHolder) convertView.getTag();
        }

        EventDefinition item = (EventDefinition) getItem(position);

        holder.label.setText(item.mName);

        return convertView;
    }

    /**
     * Holding the TextView saves a findViewById lookup each time a row is rebound.
     */
    protected static final class ViewHolder {

        public TextView label;
    }
}
