package com.lorvivel.standalonesdk.service;

import static com.lorvivel.testing.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.ListView;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.LocalFenceApi;
import com.lorvivel.android.consts.Consts;
import com.lorvivel.android.coordinate.LorvivelCoordinator;
import com.lorvivel.android.object.PlaceInfo;
import com.lorvivel.android.service.CommandService;
import com.lorvivel.command.IntentParams;
import com.lorvivel.core.ApiConfig;
import com.lorvivel.core.PickersLauncher;
import com.lorvivel.dashboard.activity.PickersActivity;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.command.LabelTableHandler;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.command.UpdateLabelsCommand;
import com.lorvivel.core.data.collectors.receivers.ConnectivityBroadcastReceiver;
import com.lorvivel.resources.place.AddPlaceListener;
import com.lorvivel.resources.place.PlaceNode;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's places, their labels, fences and the node sync. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<Object> results = new ArrayList<>();
    private SignedInApp signedIn;
    private LorvivelApiClient client;

    private final AddPlaceListener listener = new AddPlaceListener() {
        @Override
        public void onSuccess(PlaceNode node) {
            results.add(node);
        }

        @Override
        public void onFailure(int reason, String description) {
            results.add(reason);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The fences' records are kept in this test's application, where the commands' WorkManager runs.
        SignedInApp.freshDevice(app);
        LorvivelController.logout2(app);
        // The Play services version that play-services-basement's manifest adds on a merged build.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        metaData.putInt("com.google.android.gms.version", 12451000);
        signedIn = SignedInApp.start(app, server, null);
        // UserSession outlives an earlier test's application: the 002/003 bases are given this one's setting too.
        app.getSharedPreferences("lorvivel_preferences", 0).edit().putString("ENV_API_URL", server.getBaseUrl()).commit();
        ApiConfig.load(app);
        client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        // The label catalogue comes down when a network becomes available.
        new ConnectivityBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(idleUntil(() -> LabelTableHandler.findByValue(app, "home") != null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void command(Application app, Intent intent) {
        CommandService.startWork(app, intent);
    }

    @Test
    public void addPlaceStoresTheLabelledNodeOnTheServerAndLocally() throws Exception {
        assertTrue(client.addPlace("Home", 32.0853001, 34.7817676, "Main st 1", "Home", listener));
        assertTrue(idleUntil(() -> !results.isEmpty()));
        PlaceNode place = (PlaceNode) results.get(0);
        JSONObject node = server.getNodes(signedIn.userId).getJSONObject(0);
        assertEquals(node.getString("lorvivel_id"), place.getLorvivelId());
        assertEquals("location", node.getString("node_type"));
        assertEquals("inject_by_developer", node.getString("entity_source"));
        assertEquals("label-home", node.getJSONArray("_labels").getJSONObject(0).getString("lorvivelId"));
        assertEquals(place.getLorvivelId(), client.getUserPlaceByLabelType("home").get(0).getLorvivelId());
    }

    @Test
    public void addPlaceTakesSixDecimalsNearTheEquator() throws Exception {
        assertTrue(client.addPlace("home", 0.000512, 34.7817676, null, "Home", listener));
        assertTrue(idleUntil(() -> !results.isEmpty()));
        assertEquals(1, server.getNodes(signedIn.userId).length());
    }

    @Test
    public void addPlaceRefusesAnUnknownLabelAndShortCoordinates() throws Exception {
        assertFalse(client.addPlace("castle", 32.0853001, 34.7817676, null, null, listener));
        assertFalse(client.addPlace("home", 32.08, 34.7817676, null, null, listener));
        assertFalse(client.addPlace("home", 0, 0, null, null, listener));
        assertEquals(Arrays.<Object>asList(20, 22, 21), results);
        assertEquals(0, server.getNodes(signedIn.userId).length());
    }

    @Test
    public void nodeSyncLabelChangeAndDelete() throws Exception {
        String id = server.addNode(signedIn.userId, new JSONObject().put("node_type", "location").put("name", "Office")
                .put("lat", 32.1).put("lon", 34.8).put("_labels", new JSONArray()));
        // Command 43 attaches "work" and, when done, syncs the nodes; its label sets travel
        // through the WorkManager data of CommandWorker.
        Intent relabel = new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 43)
                .putExtra(UpdateLabelsCommand.PARAM_LORVIVEL_ID, id)
                .putExtra(UpdateLabelsCommand.PARAM_LABELS_ADD, new HashSet<>(Arrays.asList("label-work")))
                .putExtra(UpdateLabelsCommand.PARAM_LABELS_REMOVE, new HashSet<String>());
        command(app, relabel);
        assertTrue(idleUntil(() -> client.getUserPlaceByLabelType("work").size() == 1));
        assertEquals(id, client.getUserPlaceByLabelType("work").get(0).getLorvivelId());
        // Command 4 deletes the node on the server.
        command(app, new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 4)
                .putExtra("com.lorvivel.android.EXTRA_LORVIVEL_ID", id).putExtra("com.lorvivel.android.EXTRA_NAME", "Office"));
        assertTrue(idleUntil(() -> server.getNodes(signedIn.userId).length() == 0));
    }

    @Test
    public void placePickerSearchesAndAddsThePlaceWithItsLabel() throws Exception {
        // The screen as the 002 launcher opens it for a missing "home" (the missing-place form).
        ApiConfig.googlePlacesUrl = server.getBaseUrl() + "maps/api/place/";
        server.addGooglePlace(new JSONObject().put("place_id", "g-1").put("name", "Cafe Noir").put("vicinity", "Ahad Haam 43")
                .put("lat", 32.0636).put("lng", 34.7745));
        PickersLauncher.getInstance().launch(app, Consts.PickersSelection.Places.ordinal(), 2, Consts.PickersCookie.NewPlace, true,
                new IntentParams("app-uid"));
        Intent intent = shadowOf(app).getNextStartedActivity().putExtra("com.lorvivel.android.EXTRA_DEFAULT_LABEL_VALUE", "home");
        PickersActivity picker = Robolectric.buildActivity(PickersActivity.class, intent).setup().get();
        picker.onQueryTextChange("cafe");
        ListView list = picker.findViewById(R.id.picker_list);
        assertTrue(idleUntil(() -> list.getCount() > 1 && list.getItemAtPosition(1) instanceof PlaceInfo));
        list.performItemClick(null, 1, 1);
        assertTrue(idleUntil(() -> server.getNodes(signedIn.userId).length() == 1));
        JSONObject node = server.getNodes(signedIn.userId).getJSONObject(0);
        assertEquals("g-1", node.getString("google_place_id"));
        assertTrue(idleUntil(() -> server.getNodes(signedIn.userId).getJSONObject(0).has("_labels")));
        assertEquals("label-home", server.getNodes(signedIn.userId).getJSONObject(0).getJSONArray("_labels").getJSONObject(0).getString("lorvivelId"));
        // The added place closes the picker (its task ends in this test, not in the next one's set-up).
        assertTrue(idleUntil(picker::isFinishing));
    }

    private String enteringFence(int place) {
        return ((PlaceNode) results.get(place)).getLorvivelId() + "_ENTERING";
    }

    // After a second place and a reboot's node sync fence the places again, an arrival at the first is stored;
    // the logout removes the fences.
    @Test
    public void placeFencesKeepTheirRecordsUntilLogout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocalFenceApi fences = (LocalFenceApi) Awareness.FenceApi;
        assertTrue(client.addPlace("Home", 32.0853001, 34.7817676, null, "Home", listener));
        assertTrue(idleUntil(() -> results.size() == 1));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(idleUntil(() -> fences.getPendingIntent(enteringFence(0)) != null));
        assertTrue(client.addPlace("Work", 32.1090001, 34.8380001, null, "Work", listener));
        assertTrue(idleUntil(() -> results.size() == 2));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(idleUntil(() -> fences.getPendingIntent(enteringFence(1)) != null));
        fences.getPendingIntent(enteringFence(0)).send(app, 0, new Intent().putExtra(FenceState.EXTRA_FENCE_KEY, enteringFence(0))
                .putExtra(FenceState.EXTRA_CURRENT_STATE, FenceState.TRUE).putExtra(FenceState.EXTRA_LAST_UPDATE_TIME_MILLIS, 5000L));
        assertTrue(idleUntil(() -> SignedInApp.rows(app, "geofencing", null, null) == 1));

        // The logout stops the collection through the coordinator, as Android runs it.
        LorvivelController.logout2(app);
        Intent stop;
        while ((stop = SignedInApp.startedService(app, LorvivelCoordinator.class)).getBooleanExtra("com.lorvivel.COORDINATION_ACTION", true)) {
        }
        Robolectric.buildService(LorvivelCoordinator.class, stop).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> fences.getFence(enteringFence(0)) == null && app.getSharedPreferences("com_lorvivel_fence_prefs", 0).getAll().isEmpty()));
    }
}
