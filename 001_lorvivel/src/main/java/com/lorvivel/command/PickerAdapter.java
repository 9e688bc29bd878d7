/*
 * Base list adapter for picker screens that inflates one shared row layout and caches its views in
 * a ViewHolder stored as the row's tag. Position 0 is drawn as a header with the item views
 * hidden; every other position shows the item views and hands the holder to the subclass's
 * bindItem to fill in.
 */
package com.lorvivel.command;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivel.dashboard.view.CircleImageView;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public abstract class PickerAdapter<T> extends ArrayAdapter<T> {

    protected abstract void bindItem(ViewHolder holder, int position);

    protected abstract String getItemTitle(int position);

    public PickerAdapter(final Context context, final int textViewResourceId, final ArrayList<T> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder as its tag, so findViewById runs only when a
        // new row is inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lorvivel_sdk_picker_list_item, parent, false);
            holder.header = convertView.findViewById(R.id.header);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.textLabel = (TextView) convertView.findViewById(R.id.text_label);
            holder.image = (CircleImageView) convertView.findViewById(R.id.image);
            holder.contextImage = (ImageView) convertView.findViewById(R.id.image_context);
            holder.addButton = (Button) convertView.findViewById(R.id.add);
            holder.divider = convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set on both branches because a recycled row may come from the other kind
        // of position; bindItem runs after it, so visibility changes made in bindItem, such as
        // through setLabelText, take effect.
        if (position == 0) {
            setItemVisibility(holder, false);
        } else {
            setItemVisibility(holder, true);
            bindItem(holder, position);
        }

        return convertView;
    }

    /**
     * A true item shows the item views and hides the header, and false does the reverse; addButton
     * is not touched here, so its visibility is left to the subclass.
     */
    private static void setItemVisibility(ViewHolder holder, boolean item) {
        final int groupVisibility = item ? View.VISIBLE : View.GONE;
        final int headerVisibility = item ? View.GONE : View.VISIBLE;

        holder.text.setVisibility(groupVisibility);
        holder.textLabel.setVisibility(groupVisibility);
        holder.image.setVisibility(groupVisibility);
        holder.contextImage.setVisibility(groupVisibility);
        holder.divider.setVisibility(groupVisibility);
        holder.header.setVisibility(headerVisibility);
    }

    public static final class ViewHolder {
        public View header;
        public TextView text;
        public CircleImageView image;
        public ImageView contextImage;
        public TextView textLabel;
        public Button addButton;
        public View divider;

        protected ViewHolder() {
        }
    }

    public static void setLabelText(ViewHolder holder, String label) {
        holder.textLabel.setText(label);
        // An empty or null label hides the label view rather than showing blank text.
        holder.textLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }
}
