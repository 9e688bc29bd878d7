/*
 * Displays each Permission as a row with an event text and a capitalized reason. Row views are
 * reused through a holder stored in the view's tag. The event text prefers the second-person
 * display text and falls back to the display name. In packages whose name contains "ui.bosco",
 * both texts can be replaced by string resources.
 */
package com.lorvivel.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivel.sdk.object.DisplayTextVariations;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public class PermissionListAdapter extends ArrayAdapter<Permission> {

    /**
     * Caches a row's child views, so findViewById runs only when a row is first inflated.
     */
    private static final class PermissionViewHolder {
        ImageView icon;
        TextView event;
        TextView reason;
    }

    public PermissionListAdapter(Context context, int resource, ArrayList<Permission> items){
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Permission permission = getItem(position);
        PermissionViewHolder holder;

        if (convertView == null) {
            holder = new PermissionViewHolder();

            // The row is inflated with attachToRoot false because the list adds the returned view
            // to its parent itself.
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.lorvivel_sdk_permission_description_item, parent, false);

            holder.icon = (ImageView) convertView.findViewById(R.id.permission_icon);
            holder.event = (TextView) convertView.findViewById(R.id.permission_event);
            holder.reason = (TextView) convertView.findViewById(R.id.permission_reason);

            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder that was set when it was inflated.
            holder = (PermissionViewHolder) convertView.getTag();
        }

        DisplayTextVariations textVariations = permission.getDisplayTextVariations();
        // The second-person text is used only when it is non-empty; otherwise the display name is
        // shown.
        if (textVariations != null && !TextUtils.isEmpty(textVariations.secondPerson)) {

            String localizedString = null;
            // Only in packages whose name contains "ui.bosco", a string resource named
            // "lorvivel_sdk_permission_" + name overrides the server text. getIdentifier returns 0
            // when there is no such resource, and then the server text is used.
            if(getContext().getPackageName().contains("ui.bosco")) {
                int resId = getContext().getResources().getIdentifier("lorvivel_sdk_permission_"+permission.getName(), "string", getContext().getPackageName());
                localizedString = resId <= 0 ? null : getContext().getString(resId);
            }

            holder.event.setText(TextUtils.isEmpty(localizedString) ? textVariations.secondPerson : localizedString);
        } else {
            holder.event.setText(permission.getDisplayName());
        }

        String localizedString = null;
        // The reason is overridden the same way, using "lorvivel_sdk_reason_" + name.
        if(getContext().getPackageName().contains("ui.bosco")) {
            int resId = getContext().getResources().getIdentifier("lorvivel_sdk_reason_"+permission.getName(), "string", getContext().getPackageName());
            localizedString = resId <= 0 ? null : getContext().getString(resId);
        }

        // Whichever reason text wins is passed through NetworkUtils.capitalize before it is shown.
        holder.reason.setText(NetworkUtils.capitalize(TextUtils.isEmpty(localizedString) ? permission.getReason() : localizedString));

        return convertView;
    }
}
