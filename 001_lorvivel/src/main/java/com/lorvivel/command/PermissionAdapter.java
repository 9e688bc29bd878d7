/*
 * Renders each Permission as a list row with an event line and a reason line, reusing row views
 * through a ViewHolder stored as the view's tag. When the app's package name contains "ui.bosco",
 * each text prefers a string resource named after the permission. Otherwise, or when no such
 * resource exists, the permission's own text is used.
 */
package com.lorvivel.command;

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

public final class PermissionAdapter extends ArrayAdapter<Permission>
{

	/**
	 * Holds the row's child views so that a recycled row skips findViewById.
	 */
	static final class ViewHolder
	{
		ImageView icon;
		TextView eventText;
		TextView reasonText;
	}

	public PermissionAdapter(Context context, int resourceId, ArrayList<Permission> permissions)
	{
		super(context, resourceId, permissions);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		final Permission permission = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.lorvivel_sdk_permission_description_item, parent, false);

			viewHolder.icon = (ImageView) convertView.findViewById(R.id.permission_icon);
			viewHolder.eventText = (TextView) convertView.findViewById(R.id.permission_event);
			viewHolder.reasonText = (TextView) convertView.findViewById(R.id.permission_reason);
			convertView.setTag(viewHolder);
		}
		else
		{
			// A recycled row always carries its holder, since every row inflated here gets one set
			// as its tag.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		DisplayTextVariations displayText = permission.getDisplayTextVariations();
		// The second-person variant is used only when it is non-empty; otherwise the display name
		// is shown.
		if (displayText != null && !TextUtils.isEmpty(displayText.secondPerson))
		{
			String eventText = null;
			if (getContext().getPackageName().contains("ui.bosco"))
			{
				// getIdentifier returns 0 when no resource of that name exists, and the id check
				// then falls back to secondPerson.
				int id = getContext().getResources().getIdentifier("lorvivel_sdk_permission_" + permission.getName(), "string", getContext().getPackageName());
				eventText = id > 0 ? getContext().getString(id) : null;
			}

			viewHolder.eventText.setText(TextUtils.isEmpty(eventText) ? displayText.secondPerson : eventText);
		}
		else
		{
			viewHolder.eventText.setText(permission.getDisplayName());
		}

		// If there is a reason string available in the resources - use this, otherwise use the permission's reason text
		String reasonText = null;
		if (getContext().getPackageName().contains("ui.bosco"))
		{
			// The resource name is "lorvivel_sdk_reason_" followed by the permission name.
			int id = getContext().getResources().getIdentifier("lorvivel_sdk_reason_" + permission.getName(), "string", getContext().getPackageName());
			reasonText = (id > 0 ? getContext().getString(id) : null);
		}

		if (TextUtils.isEmpty(reasonText))
		{
			reasonText = permission.getReason();
		}

		// Only the first character is uppercased, so "track your trips" becomes "Track your
		// trips". Null or empty text is set unchanged.
		reasonText = (TextUtils.isEmpty(reasonText)) ? reasonText : ( Character.toUpperCase(reasonText.charAt(0)) + reasonText.substring(1, reasonText.length()));
		viewHolder.reasonText.setText(reasonText);

		return convertView;
	}
}
