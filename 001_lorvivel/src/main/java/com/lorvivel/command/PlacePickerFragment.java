/*
 * Lets the user pick a place. It lists search results from a NodeSearchTask and writes a privacy
 * sentence naming the requesting app and its reason for this event. A click either loads full
 * details of an existing place node with UpdateNodeLabelsTask, or turns the item into a
 * PlaceRequest that addPlace saves with CreateNodeTask. Search results replace the list in
 * onItemsLoaded, detail results are appended in onNodesUpdated, and saving ends in the base
 * class's onNodeSaved.
 */
package com.lorvivel.command;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public final class PlacePickerFragment extends PrivacyPickerFragment
{
	/**
	 * The list mixes item types: a null placeholder at index 0, then Node2, PlaceRequest or
	 * PlaceEvent items, which onItemClick branches on.
	 */
	private ArrayList<Object> placeList = new ArrayList<>(); // list shown in the current view
	private CreateNodeTask placeAddTask;
	private NodeSearchTask placesLoadTask;
	private UpdateNodeLabelsTask placeDetailTask;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		selectionIndex = getArguments() != null ? getArguments().getInt("com.lorvivel.android.EXTRA_MODE") : -1;
		pickerState = new BaseSearchTask(getActivity(), this, "", selectionIndex);
	}

	@Override
	protected final void loadItems()
	{
		adapter = new SearchResultAdapter(getActivity(), R.layout.lorvivel_sdk_picker_list_item, placeList);
	}

	@Override
	public final String getTitle()
	{
		return getString(R.string.lorvivel_sdk_picker_places_title);
	}

	@Override
	public final void setAppId(final String id)
	{
		if (TextUtils.isEmpty(id))
		{
			return;
		}

		String reason = "";
		final String eventName = getArguments() != null ? getArguments().getString("com.lorvivel.android.EXTRA_EVENT_NAME", null) : null;
		final AuthorizedAppData app = AuthorizedAppsTableHandler.getInstance().queryByAppId(getActivity(), id);
		// The reason comes from the app's permission whose name equals the requested event name;
		// any lookup miss leaves it empty.
		if (app != null && app.mPermissions != null && !TextUtils.isEmpty(eventName))
		{
			for (final Permission p : app.mPermissions)
			{
				if (eventName.equals(p.getName()))
				{
					reason = p.getReason();
					if (!TextUtils.isEmpty(reason))
					{
						// Lowercasing the first letter lets the reason continue the sentence, so
						// "Send alerts" becomes "send alerts".
						reason = Character.toLowerCase(reason.charAt(0)) + reason.substring(1, reason.length());
					}
					break;
				}
			}
		}

		final String pre = getString(R.string.lorvivel_sdk_privacy_text_place);
		// Without a picker, the bolded middle word falls back to "location".
		final String mid = picker != null ? picker.displayName.toLowerCase() : "location";
		// post is non-empty only when a reason was found, which also needs app to be non-null, so
		// app.mName is read only then. A result reads like pre + "home" + " so App can send
		// alerts".
		final String post = TextUtils.isEmpty(reason) ? "" : " so " + app.mName + " can " + reason;
		privacyText.setText(pre + mid + post, TextView.BufferType.SPANNABLE);

		final Spannable spn = (Spannable) privacyText.getText();
		// The bold span covers only mid and starts right after pre.
		final int startIndex = pre.length();
		final int endIndex = startIndex + mid.length();
		spn.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public final void loadFiltered(String searchString)
	{
		super.loadFiltered(searchString);

		// Only a still-running search is cancelled before a new one replaces it.
		if (placesLoadTask != null && placesLoadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			placesLoadTask.cancel(true);
		}
		try
		{
			placesLoadTask = new NodeSearchTask();
			placesLoadTask.execute(pickerState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The list is disabled before any branch runs, so the early returns below enable it
		// again.
		pickerList.setEnabled(false);

		Object item = pickerList.getItemAtPosition(position);
		if (item == null)
		{
			pickerList.setEnabled(true);
			return;
		}
		else if (item instanceof Node2)
		{
			Node2 node = (Node2) item;
			// A createdAt above 0 marks a node that already exists, so only its details are
			// fetched. Otherwise a new place is created at the node's coordinates, with the
			// current time in milliseconds as the second PlaceRequest value.
			if (node.createdAt > 0) // if created, load full details
			{
				progressDialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...");
				placeDetailTask = new UpdateNodeLabelsTask();
				placeDetailTask.execute(new NodeActionParams(getActivity(), picker, this, node));
			}
			else
			{
				PlaceRequest request = new PlaceRequest(node.name, String.valueOf(System.currentTimeMillis()), "");
				request.latitude = node.location.latitude;
				request.longitude = node.location.longitude;
				addPlace(request);
			}
		}
		else if (item instanceof PlaceRequest)
		{
			addPlace(item);
		}
		else if (item instanceof PlaceEvent)
		{
			// This dialog is shown in both branches; before addPlace shows its own, it is dismissed.
			progressDialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...");
			PlaceEvent event = (PlaceEvent) item;
			// A PlaceEvent tied to a node fetches that node's details; otherwise its address,
			// googleId and coordinates become a new PlaceRequest.
			if (event.node != null) // if created, load full details
			{
				placeDetailTask = new UpdateNodeLabelsTask();
				placeDetailTask.execute(new NodeActionParams(getActivity(), picker, this, ((PlaceEvent) item).node));
			}
			else
			{
				PlaceRequest request = new PlaceRequest(event.formattedAddress, String.valueOf(System.currentTimeMillis()), event.googleId);
				request.latitude = event.latitude;
				request.longitude = event.longitude;
				progressDialog.dismiss();
				addPlace(request);
			}
		}
		else
		{
			pickerList.setEnabled(true);
			return;
		}

		SharedInstance.getInstance();
		getActivity();
	}

	private void addPlace(Object item)
	{
		// A running add is cancelled before the new one starts. The cast needs a PlaceRequest,
		// which every onItemClick path that calls this method passes.
		progressDialog = ProgressDialog.show(getActivity(), "Adding to your places", "Please wait...");
		if (placeAddTask != null && placeAddTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			placeAddTask.cancel(true);
		}
		placeAddTask = new CreateNodeTask();
		placeAddTask.execute(new PlaceActionParams(getActivity(), picker, this, (PlaceRequest) item));
	}

	@Override
	public final void onNodesLoaded(ArrayList<Node2> nodes)
	{
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onNodesUpdated(ArrayList<Node2> nodes)
	{
		progressBar.setVisibility(View.GONE);
		// Detail results are appended to the current list rather than replacing it; a null or
		// empty result changes nothing.
		if (nodes != null && !nodes.isEmpty())
		{
			placeList.addAll(nodes);
			adapter.notifyDataSetChanged(); // refresh list
		}
	}

	@Override
	public final void onItemsLoaded(ArrayList<Object> items)
	{
		progressBar.setVisibility(View.GONE);

		// Each search result set replaces the list, with a null placeholder first whenever there
		// are items.
		placeList.clear();
		if (items != null && !items.isEmpty())
		{
			placeList.add(null);
			placeList.addAll(items);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onNodeSaved(Node2 node, boolean isSuccess)
	{
		if (!TextUtils.isEmpty(getAppId()))
		{
			SharedInstance.getInstance();
			getActivity();
		}

		// The base class handles the rest of the save result.
		super.onNodeSaved(node, isSuccess);
	}
}
