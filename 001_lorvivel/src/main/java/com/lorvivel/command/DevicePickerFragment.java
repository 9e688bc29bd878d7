/*
 * Lets the user pick a device to add. If the arguments name a device, it is added at once;
 * otherwise the picker starts Wi-Fi and Bluetooth scanning and lists the nodes passed to
 * onNodesLoaded, filtered by any requested capabilities. A click or the preselection goes through
 * addDevice, which shows a progress dialog and runs an AddNodeTask. onNodeSaved then dismisses
 * that dialog and either opens device authentication or closes the picker. The loadTask and
 * addTask fields let a new search or pick cancel the previous task.
 */
package com.lorvivel.command;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.resources.device.Capability;
import com.lorvivel.resources.device.Device;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class DevicePickerFragment extends PrivacyPickerFragment implements NodeSearchListener
{
	/**
	 * Index 0 holds a null placeholder whenever nodes are shown, and onItemClick treats a null
	 * item as a no-op.
	 */
	protected ArrayList<Node2> deviceList = new ArrayList<>(); // list shown in the current view
	private AddNodeTask addTask;
	private DeviceNodeLoadTask loadTask;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getInt yields 0 when the key is missing from an existing bundle; -1 is used only when
		// there are no arguments at all.
		selectionIndex = getArguments() != null ? getArguments().getInt("com.lorvivel.android.EXTRA_MODE") : -1;
		// pickerState is created as an ExtendedSearchTask here, and the cast in loadFiltered
		// relies on that.
		pickerState = new ExtendedSearchTask(getActivity(), this, "", selectionIndex);

		String deviceName = getArguments() != null ? getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME") : null;
		if (!TextUtils.isEmpty(deviceName))
		{
			Device d = DeviceTableHandler.getInstance().getDeviceByName(getContext(), deviceName);
			// An unknown name ends the hosting activity instead of showing the picker.
			if (d == null)
			{
				new StringBuilder("Device ").append(deviceName)
						.append(" can't be found - please check that you've provided the proper device name.");
				getActivity().finish();
			}
			else
			{
				// A found device is added immediately, so in this mode the user never picks from a
				// list.
				addDevice(d.toCommandNode());
			}
		}

		// prepare the wifi scan and BLE monitoring when the picker opens, suggest turning on Bluetooth if needed
		if (TextUtils.isEmpty(deviceName))
		{
			// The scheduler is a lazily created shared instance; its monitor and scanIntent are
			// overwritten each time a picker opens without a preselected device.
			if (BleScanScheduler.instance == null)
			{
				BleScanScheduler.instance = new BleScanScheduler();
			}
			BleScanScheduler scheduler = BleScanScheduler.instance;
			Activity activity = getActivity();
			scheduler.monitor = WifiScanner.getInstance(activity.getApplication());
			// FLAG_UPDATE_CURRENT reuses any existing matching broadcast PendingIntent with
			// request code 0 rather than creating a second one.
			scheduler.scanIntent = PendingIntent.getBroadcast(activity, 0,
					new Intent("com.lorvivel.android.ACTION_WIFI_SCAN_COMPLETE"), PendingIntent.FLAG_UPDATE_CURRENT);
			// With Bluetooth on, a BLE scan starts directly. With it off but LE supported, the
			// user is asked first and the two listeners decide what follows. Otherwise no BLE scan
			// is attempted.
			if (NetworkUtils.isBluetoothEnabled())
			{
				BluetoothScanner.getInstance().startScan(activity.getApplicationContext(), false, null);
			}
			else if (NetworkUtils.isBluetoothLeSupported(activity))
			{
				FragmentActivity fragmentActivity = (FragmentActivity) activity;
				AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
				builder.setMessage(R.string.lorvivel_sdk_message_turn_on_ble_suggestion);
				builder.setPositiveButton("Sure! Thanks.", new BleSuggestionAcceptListener(scheduler, fragmentActivity));
				builder.setNegativeButton("No", new BleSuggestionDeclineListener(scheduler));
				builder.create().show();
			}
			// The Wi-Fi scan starts in every branch, without waiting for an answer to the
			// Bluetooth dialog.
			scheduler.monitor.startScan2(scheduler.scanIntent);
		}

		if (!TextUtils.isEmpty(getAppId()))
		{
			SharedInstance.getInstance();
			getActivity();
		}
	}

	@Override
	protected final void loadItems()
	{
		// The adapter is bound to deviceList itself, so onNodesLoaded edits that list in place and
		// only needs notifyDataSetChanged.
		adapter = new NodeListAdapter2(getActivity(), R.layout.lorvivel_sdk_picker_list_item, deviceList);
	}

	@Override
	public final String getTitle()
	{
		return getString(R.string.lorvivel_sdk_picker_service_title);
	}

	@Override
	public final void setAppId(String id)
	{
		if (TextUtils.isEmpty(id))
		{
			return;
		}

		// A missing app record leaves the name empty rather than failing.
		final AuthorizedAppData app = AuthorizedAppsTableHandler.getInstance().queryByAppId(getActivity(), id);
		final String appName = app != null ? app.mName : "";
		ArrayList<String> displayCapabilities = getArguments().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES");
		if (displayCapabilities != null)
		{
			// replace internal names with user-friendly ones
			CapabilitiesTableHandler handler = CapabilitiesTableHandler.getInstance();
			ArrayList<String> displayNames = new ArrayList<>();
			// Display names come out in the capability table's order, not the requested order, and
			// requested names with no table match are dropped. For example, requesting [light,
			// Temperature] against a table ordered temperature, light yields the two display names
			// in temperature, light order.
			if (!displayCapabilities.isEmpty())
			{
				for (Capability capability : handler.getAll(getContext()))
				{
					for (int i = 0; i < displayCapabilities.size(); i++)
					{
						if (capability.getName().equalsIgnoreCase(displayCapabilities.get(i)))
						{
							displayNames.add(capability.getDisplayName());
							break;
						}
					}
				}
			}
			displayCapabilities = displayNames;
		}

		// An empty requested list still counts as having capabilities, so it selects the
		// capabilities wording with an empty bold middle.
		boolean hasCaps = displayCapabilities != null;
		final String pre = String.format(getString(hasCaps ? R.string.lorvivel_sdk_privacy_text_device_capabilities1
				: R.string.lorvivel_sdk_privacy_text_device), appName); // appname needed both
		final String mid = hasCaps ? TextUtils.join(", ", displayCapabilities) : ""; // caps needed only with caps
		final String post = getString(R.string.lorvivel_sdk_privacy_text_device_capabilities2);
		privacyText.setText(pre + mid + post, TextView.BufferType.SPANNABLE);

		Spannable spn = (Spannable) privacyText.getText();
		// The bold span covers exactly the joined display names: if pre is 40 characters and mid
		// is "Light, Sound", characters 40 to 52 are bolded.
		int startIndex = pre.length();
		int endIndex = startIndex + mid.length();
		spn.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public final void loadFiltered(String searchString)
	{
		if (!TextUtils.isEmpty(getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME")))
		{
			// filter server-side access only if we're not working with a pre-selected device
			return;
		}

		super.loadFiltered(searchString);
		// Only a still-running load is cancelled; a task in any other state is simply replaced.
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			loadTask.cancel(true);
		}
		// Any exception while starting the load is printed and swallowed, leaving the picker
		// without a new load.
		try
		{
			loadTask = new DeviceNodeLoadTask();
			loadTask.execute((ExtendedSearchTask) pickerState);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// After a valid pick the list stays disabled. It is re-enabled here for the placeholder
		// row, or later by the authentication dialog's onDismiss.
		pickerList.setEnabled(false);

		Node2 node = (Node2) pickerList.getItemAtPosition(position);
		if (node == null)
		{
			pickerList.setEnabled(true);
			return;
		}

		// cancel all pending operations
		if (loadTask != null)
		{
			loadTask.cancel(true);
		}
		if (addTask != null)
		{
			addTask.cancel(true);
		}

		// if wifi is connected, use the location of the latest saved place
		PlaceEvent lastPlace = LocationHelper.loadSavedPlace(getActivity());
		// A Wi-Fi-connected node takes the saved place's location; otherwise the node's own
		// location is kept.
		if (node.isWifiConnected() && lastPlace != null)
		{
			node.location = GeoLocation.fromLocation(lastPlace.toLocation());
		}

		addDevice(node);

		SharedInstance.getInstance();
		getActivity();
	}

	private void addDevice(Node2 node)
	{
		// The dialog is kept in progressDialog so that onNodeSaved can dismiss it.
		progressDialog = ProgressDialog.show(getContext(), "Adding device", "Please wait...");
		addTask = new AddNodeTask();
		addTask.execute(new DialogParams(getActivity(), this, node));
	}

	@Override
	public final void onNodesLoaded(ArrayList<Node2> nodes)
	{
		progressBar.setVisibility(View.GONE);

		// The list is rebuilt from scratch on each load. With no nodes it stays empty and only the
		// adapter refresh runs.
		deviceList.clear();
		if (nodes != null && !nodes.isEmpty())
		{
			deviceList.add(null);
			ArrayList<String> capabilities = getArguments().getStringArrayList("com.lorvivel.android.EXTRA_CAPABILITIES");
			if (capabilities != null)
			{
				// Capability names are matched as substrings of this single lowercase string.
				// Requesting [Temperature, Light] gives "temperature, light", so a node with a
				// capability named Light passes.
				String lowercaseFilter = TextUtils.join(", ", capabilities).toLowerCase();
				// Stored device nodes are fetched once, then compared by name so that devices the
				// user already has are hidden.
				ArrayList<Node2> existingNodes = NodeTableHandler.getInstance(getContext()).findByNodeType(getContext(), "device");

				Iterator<Node2> iterator = nodes.iterator();
				while (iterator.hasNext())
				{
					Node2 node = iterator.next();
					ArrayList<Capability> capList  = node.capabilities;
					// A node with no capabilities can never match, so it is dropped up front.
					if (capList.isEmpty())
					{
						iterator.remove();
						continue;
					}

					boolean missingCapabilities = true;
					for (int i = 0; i < capList.size(); i++)
					{
						if (lowercaseFilter.contains(capList.get(i).getName().toLowerCase()))
						{
							missingCapabilities = false;
							break;
						}
					}

					boolean knownDevice = false;
					for (int i = 0; i < existingNodes.size(); i++)
					{
						if (node.name.equals(existingNodes.get(i).name))
						{
							knownDevice = true;
							break;
						}
					}

					if (missingCapabilities || knownDevice)
					{// show only devices that match the requested capabilities and aren't already connected, if caps were requested
						iterator.remove();
					}
				}

				// When filtering leaves nothing, the picker closes before the adapter is
				// refreshed.
				if (nodes.isEmpty())
				{
					getActivity().onBackPressed(); // automatically close the picker if there's nothing it can show you.
					return;
				}

			}
			deviceList.addAll(nodes);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onItemsLoaded(ArrayList<Object> items)
	{
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onNodeSaved(final Node2 node, boolean isSuccess)
	{
		try
		{
			// A failed dismiss is only printed, so the save result is still handled.
			progressDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The fragment may be detached by the time the save finishes; in that case nothing else is
		// done.
		if (getActivity() == null)
		{
			return;
		}

		if (!TextUtils.isEmpty(getAppId()))
		{
			SharedInstance.getInstance();
			getActivity();
		}

		if (node.needAuth)
		{
			// launch the authentication window to add the device
			Intent authIntent = new Intent("com.lorvivel.android.ACTION_NODE_AUTHENTICATION_REQUIRED");
			authIntent.putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", node.lorvivelId);
			authIntent.putExtra("com.lorvivel.android.EXTRA_DEVICE_NAME", node.name);
			// Success marks the picker finished and closes it, and failure only marks it finished.
			// Dismissal re-enables the list and clears finished, closing the picker only when a
			// device was preselected.
			DeviceAuthenticationFragment.show(getActivity(), new DeviceAuthenticationFragment.AuthenticationCallback()
			{
				@Override
				public void onSuccess()
				{
					finished = true;
					getActivity().onBackPressed();
				}

				@Override
				public void onFailure()
				{
					finished = true;
				}

				@Override
				public void onDismiss()
				{
					pickerList.setEnabled(true);
					finished = false;
					// close picker even if auth cancelled, when a device was preselected
					if (!TextUtils.isEmpty(getArguments().getString("com.lorvivel.android.EXTRA_DEVICE_NAME")))
					{
						getActivity().onBackPressed();
					}
				}
			}, authIntent.getExtras(), node);
		}

		// This check is separate from the authentication branch, so a Wi-Fi node that also needs
		// authentication reaches both.
		if (node.isWifiConnected())
		{
			getActivity().onBackPressed(); // exit if it was a wifi node
		}
	}
}
