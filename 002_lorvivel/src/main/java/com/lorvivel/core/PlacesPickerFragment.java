/*
 * Picker for places. loadData runs a PlaceSearchTask with the loader. Results arrive through
 * onItemsLoaded, which replaces the list, and onNodesUpdated, which appends to it. A tap on an
 * existing node runs UpdateNodeTask. A tap on a new place builds a PlaceInfo and runs
 * CreateNodeTask. Both tasks report back through NodeCallback to onNodeSelected. showPrivacy
 * writes a sentence naming the label in bold, with the requesting app's reason added when known.
 */
package com.lorvivel.core;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorvivel.networkproxy.data.response.AuthorizedAppData;
import com.lorvivel.sdk.object.Permission;
import com.lorvivel.standalonesdk.R;

import java.util.ArrayList;

public class PlacesPickerFragment extends LoadingPickerFragment {
	
	/**
	 * Backs the adapter. It may hold a leading null entry, Node2, PlaceInfo and PlaceEvent
	 * objects, and onItemClick branches on their type.
	 */
	private ArrayList<Object> items = new ArrayList<>();
	private PlaceSearchTask lookupTask;
    private CreateNodeTask addTask;
	private UpdateNodeTask loadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 without arguments. With arguments but no mode key, Bundle.getInt yields 0.
		mode = getArguments() != null ? getArguments().getInt("com.lorvivel.android.EXTRA_MODE") : -1;
		// Must exist before LoadingPickerFragment.onViewCreated calls loadData.
		loader = new BaseSearchParams(getActivity(), this, "", mode);
	}

    @Override
    protected void setupAdapter() {
        adapter = new MixedItemAdapter(getActivity(), R.layout.lorvivel_sdk_picker_list_item, items);
    }
	@Override
	public String getTitle() {
		return getString(R.string.lorvivel_sdk_picker_places_title);
	}

    @Override
    public void showPrivacy(String appId) {
        if(TextUtils.isEmpty(appId)){
            return;
        }
        // Stays empty unless the app is known, has permissions and one permission name equals the
        // event name. The first match wins.
        String eventDescription = "";
        String eventName = getArguments().getString("com.lorvivel.android.EXTRA_EVENT_NAME", null);
        AuthorizedAppData app = AuthorizedAppStore.getInstance().getByAppId(getActivity(), appId);
        if(app != null && app.mPermissions != null && !TextUtils.isEmpty(eventName)){
            for (Permission permission : app.mPermissions) {
                if (eventName.equals(permission.getName())) {
                    eventDescription = NetworkUtils.uncapitalize(permission.getReason());
                    break;
                }
            }
        }
            String placeAccess = getString(R.string.lorvivel_sdk_privacy_text_place);
            // Lowercased display name of the default label, or "location" when there is none.
            String labelName = node != null ? node.getDisplayName().toLowerCase() : "location";
            // app.getName() runs only when eventDescription is non-empty, which requires app to
            // be non-null.
            privacyText.setText(placeAccess + labelName + (TextUtils.isEmpty(eventDescription) ? "": " so " + app.getName() + " can " + eventDescription ), TextView.BufferType.SPANNABLE);

            Spannable sp = (Spannable) privacyText.getText();
            // The bold span covers exactly the label name, because it follows placeAccess with no
            // separator. If placeAccess has 20 characters and the label is "home", the span is 20
            // to 24.
            int start = placeAccess.length();
            int end = start + labelName.length();
            sp.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
	public void loadData(String query) {
        super.loadData(query);
        // Only a running search is cancelled before the new one starts. Exceptions from execute
        // are logged and dropped.
        if(lookupTask != null && lookupTask.getStatus() == AsyncTask.Status.RUNNING){
            lookupTask.cancel(true);
        }
        try {
            lookupTask = new PlaceSearchTask();
            lookupTask.execute(loader);
        } catch (Exception e){
            e.printStackTrace();
        }

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Disabled to block repeated taps. Only the branches that do nothing re-enable it here.
        listView.setEnabled(false);
		Object item = listView.getItemAtPosition(position);
		if (item == null) {
			listView.setEnabled(true);
			return;
		}
		if (item instanceof com.lorvivel.android.object.Node2) {
			final com.lorvivel.android.object.Node2 fav = (com.lorvivel.android.object.Node2) item;
			// A positive createdAt marks a node that is already stored.
			if (fav.createdAt > 0){ // Exists node

                progressDialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...");
                loadTask = new UpdateNodeTask();
                loadTask.execute(new UpdateNodeArgs(getActivity(), this.node, this, fav));
			} else { // Node not created yet

                // New places get the current time in milliseconds as their second field and an
                // empty address.
                com.lorvivel.android.object.PlaceInfo b =  new com.lorvivel.android.object.PlaceInfo(fav.getName(), String.valueOf(System.currentTimeMillis()), "");
                b.latitude = fav.location.getLatitude();
                b.longitude = fav.location.getLongitude();
                addPlace(b);
			}
		} else if (item instanceof com.lorvivel.android.object.PlaceInfo) {
            addPlace(item);

		} else if (item instanceof PlaceEvent){

            // This dialog is shown for both cases. The new-place branch dismisses it before
            // addPlace shows its own.
            progressDialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...");
            PlaceEvent event = (PlaceEvent) item;
            if(event.locationNode != null) { // The event has existing node

                loadTask = new UpdateNodeTask();
                loadTask.execute(new UpdateNodeArgs[]{new UpdateNodeArgs(getActivity(), this.node, this, ((PlaceEvent) item).locationNode)});

            } else { // This isn't an existing node

                com.lorvivel.android.object.PlaceInfo b =  new com.lorvivel.android.object.PlaceInfo(event.placeSubtype, String.valueOf(System.currentTimeMillis()), event.placeAddress);
                b.latitude = event.latitude;
                b.longitude = event.longitude;
                progressDialog.dismiss();
                addPlace(b);
            }
        } else {
            listView.setEnabled(true);
            return;
        }

		// Sent for every handled item type, including taps that update an existing node.
		AnalyticsTracker.getInstance().sendEvent(getActivity(), "Node Cards", "Tap on Submit button", "Complete a New Place Node");

	}

    /**
     * Replaces progressDialog and cancels any create task still running. Every caller passes a
     * PlaceInfo, which the cast requires.
     */
    private void addPlace(Object item) {
        progressDialog = ProgressDialog.show(getActivity(), "Adding to your places", "Please wait...");
        if(addTask != null && addTask.getStatus() == AsyncTask.Status.RUNNING){
            addTask.cancel(true);
        }

        addTask = new CreateNodeTask();
        addTask.execute(new CreateNodeArgs(getActivity(), node, PlacesPickerFragment.this, (com.lorvivel.android.object.PlaceInfo) item));
    }

    /**
     * Only hides the progress bar; the loaded nodes are ignored.
     */
    @Override
	public void onNodesLoaded(ArrayList<com.lorvivel.android.object.Node2> nodes) {

		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onNodesUpdated(ArrayList<com.lorvivel.android.object.Node2> nodes) {
		progressBar.setVisibility(View.GONE);
        if(nodes != null && !nodes.isEmpty()) {
            // Appends without removing duplicates.
            items.addAll(nodes);
            adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onItemsLoaded(ArrayList<Object> items) {
		progressBar.setVisibility(View.GONE);
		// Replaces the whole list. A non-empty result gets a null first entry, and an empty or
		// null result leaves the list empty.
		this.items.clear();
		if (items != null && !items.isEmpty()) {
			this.items.add(null);
			this.items.addAll(items);
		}
		adapter.notifyDataSetChanged();
	}

    @Override
    public void onNodeSelected(com.lorvivel.android.object.Node2 node2, boolean isEdited) {
        // The event is logged only when the picker was opened for an app. Base handling follows in
        // every case.
        if(!TextUtils.isEmpty(getAppId())){
           AnalyticsTracker.getInstance().sendEvent(getActivity(), "SA SDK Missing Data Flow", "Suggested Nodes", "Label Added to Suggested Node");
        }
        super.onNodeSelected(node2, isEdited);
    }
}
