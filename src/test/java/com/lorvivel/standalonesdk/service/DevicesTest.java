package com.lorvivel.standalonesdk.service;

import static com.lorvivel.testing.SignedInApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.webkit.WebViewClient;

import com.lorvivel.android.service.CommandService;
import com.lorvivel.command.DeviceTableHandler;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.dashboard.activity.PickersActivity;
import com.lorvivel.resources.device.DevicesRequestCallback;
import com.lorvivel.resources.device.DevicesResponseData;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.standalonesdk.R;
import com.lorvivel.testing.SignedInApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capability and device catalogues, the user's devices, the device picker. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    @Test
    public void catalogueSyncsDevicesThePickerAndDeviceSignIn() throws Exception {
        server.addCapability(new JSONObject().put("lorvivelId", "cap-1").put("name", "light_control")
                .put("displayName", "Light control").put("description", "switches lights"));
        server.addKnownDevice(new JSONObject().put("name", "Hue lamp").put("type", "lamp").put("vendor", "Philips")
                .put("image", "http://127.0.0.1/hue.png").put("id", 7).put("capabilities", new JSONArray()
                        .put(new JSONObject().put("lorvivelId", "cap-1").put("name", "light_control")
                                .put("displayName", "Light control").put("description", "switches lights"))));
        server.addKnownDevice(new JSONObject().put("name", "Nest").put("image", "http://127.0.0.1/nest.png").put("need_auth", true));
        server.addKnownDevice(new JSONObject().put("name", "Radiator").put("image", "http://127.0.0.1/radiator.png").put("id", 8)
                .put("capabilities", new JSONArray().put(new JSONObject().put("lorvivelId", "cap-2").put("name", "heating")
                        .put("displayName", "Heating").put("description", "heats rooms"))));
        // The login's own commands 12 and 13 fill the device and capability tables.
        SignedInApp signedIn = SignedInApp.start(app, server, null);
        LorvivelApiClient client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        assertTrue(idleUntil(() -> client.getKnownCapabilities().size() == 1
                && DeviceTableHandler.getDeviceByName(app, "Hue lamp") != null));
        assertEquals("light_control", client.getKnownCapabilities().get(0).getName());

        // A capability counts once the user holds a node of a device that has it (node sync).
        assertFalse(client.hasDeviceWithCapability("light_control"));
        server.addNode(signedIn.userId, new JSONObject().put("node_type", "device").put("name", "Hue lamp"));
        CommandService.startWork(app, new Intent(app, CommandService.class).putExtra("com.lorvivel.android.EXTRA_COMMAND", 3)
                .putExtra("com.lorvivel.android.EXTRA_FORCE_SYNC", true));
        assertTrue(idleUntil(() -> client.hasDeviceWithCapability("light_control")));
        assertFalse(client.hasDeviceWithCapability("heating"));

        client.getKnownDevices(new DevicesRequestCallback() {
            @Override
            public void onSuccess(DevicesResponseData data) {
                results.add(data.getDevices().get(0).getName());
            }

            @Override
            public void onFailure(int errorCode) {
                results.add(errorCode);
            }
        });
        assertTrue(idleUntil(() -> !results.isEmpty()));
        assertEquals("Hue lamp", results.get(0));

        // An unknown device is refused; a known one opens the device picker, which adds it
        // and closes with one result, true.
        assertFalse(client.addDevice("Toaster", result -> { }));
        assertTrue(client.addDevice("Hue lamp", result -> results.add(result)));
        PickersActivity picker = Robolectric.buildActivity(PickersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> server.getNodes(signedIn.userId).length() == 2 && results.size() == 2));
        assertEquals("Hue lamp", server.getNodes(signedIn.userId).getJSONObject(1).getString("name"));
        assertEquals(true, results.get(1));
        assertTrue(picker.isFinishing());

        // A device that needs its vendor's sign-in is connected in a WebView; the host gets one
        // result, true, once the sign-in is done.
        assertTrue(client.addDevice("Nest", result -> results.add(result)));
        PickersActivity oauth = Robolectric.buildActivity(PickersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> oauth.getSupportFragmentManager().findFragmentByTag("DEVICE_AUTHENTICATION_FRAGMENT_TAG") != null));
        Fragment auth = oauth.getSupportFragmentManager().findFragmentByTag("DEVICE_AUTHENTICATION_FRAGMENT_TAG");
        WebView web = auth.getView().findViewById(R.id.node_authentication_fragment_web_view);
        String oauthUrl = server.getNodes(signedIn.userId).getJSONObject(2).getString("oauth_url");
        assertTrue(idleUntil(() -> oauthUrl.equals(shadowOf(web).getLastLoadedUrl())));
        // The vendor redirects back to the API's host: the user's nodes are refreshed (command 3).
        WebViewClient pageClient = shadowOf(web).getWebViewClient();
        pageClient.shouldOverrideUrlLoading(web, server.getBaseUrl() + "oauth/done");
        pageClient.onPageFinished(web, server.getBaseUrl() + "oauth/done");
        boolean refreshed = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            refreshed |= started.getIntExtra("com.lorvivel.android.EXTRA_COMMAND", -1) == 3;
        }
        assertTrue(refreshed);
        // The closed sign-in dialog sends no second result.
        assertTrue(idleUntil(() -> auth.getActivity() == null));
        assertTrue(idleUntil(() -> results.size() >= 3));
        assertEquals(Arrays.<Object>asList("Hue lamp", true, true), results);

        // A capability that the capability catalogue lacks leaves its device out of a picker for it.
        assertTrue(client.addDevice(new ArrayList<>(Arrays.asList("heating")), result -> results.add(result)));
        PickersActivity heating = Robolectric.buildActivity(PickersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> heating.isFinishing() && results.size() == 4));
        assertEquals(false, results.get(3));
    }

    @Test
    public void aStoredDevicesCapabilityWithAnImageIsReadBack() throws Exception {
        JSONObject lights = new JSONObject().put("lorvivelId", "cap-1").put("name", "light_control")
                .put("displayName", "Light control").put("description", "switches lights")
                .put("image", new JSONObject().put("image", new JSONObject().put("url", "http://127.0.0.1/light.png")));
        server.addCapability(lights);
        server.addKnownDevice(new JSONObject().put("name", "Hue lamp").put("image", "http://127.0.0.1/hue.png").put("id", 7)
                .put("capabilities", new JSONArray().put(lights)));
        SignedInApp.start(app, server, null);
        assertTrue(idleUntil(() -> DeviceTableHandler.getDeviceByName(app, "Hue lamp") != null));
        assertEquals("http://127.0.0.1/light.png",
                DeviceTableHandler.getDeviceByName(app, "Hue lamp").getCapabilities().get(0).getImageUrl());
    }

    // A tap on the list's head row leaves the device list open to a tap on a device.
    @Test
    public void aTapOnTheHeadRowLeavesTheDeviceListUsable() throws Exception {
        server.addKnownDevice(new JSONObject().put("name", "Hue lamp").put("image", "http://127.0.0.1/hue.png"));
        SignedInApp.start(app, server, null);
        assertTrue(idleUntil(() -> DeviceTableHandler.getDeviceByName(app, "Hue lamp") != null));
        assertTrue(LorvivelApiClient.getClient(app, "app-uid", "app-secret").addDevice(result -> { }));
        PickersActivity picker = Robolectric.buildActivity(PickersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = picker.findViewById(R.id.picker_list);
        assertTrue(idleUntil(() -> list.getCount() >= 2));
        list.performItemClick(null, 0, 0);
        assertTrue(list.isEnabled());
    }

    // A vendor page whose URL has an encoded '=' is loaded decoded, in place of the original.
    @Test
    public void aSignInPageWithAnEncodedEqualsSignIsLoadedDecoded() throws Exception {
        server.addKnownDevice(new JSONObject().put("name", "Nest").put("image", "http://127.0.0.1/nest.png").put("need_auth", true));
        SignedInApp signedIn = SignedInApp.start(app, server, null);
        assertTrue(idleUntil(() -> DeviceTableHandler.getDeviceByName(app, "Nest") != null));
        assertTrue(LorvivelApiClient.getClient(app, "app-uid", "app-secret").addDevice("Nest", result -> { }));
        PickersActivity oauth = Robolectric.buildActivity(PickersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(idleUntil(() -> oauth.getSupportFragmentManager().findFragmentByTag("DEVICE_AUTHENTICATION_FRAGMENT_TAG") != null));
        WebView web = oauth.getSupportFragmentManager().findFragmentByTag("DEVICE_AUTHENTICATION_FRAGMENT_TAG").getView()
                .findViewById(R.id.node_authentication_fragment_web_view);
        assertTrue(idleUntil(() -> server.getNodes(signedIn.userId).length() == 1
                && server.getNodes(signedIn.userId).getJSONObject(0).getString("oauth_url").equals(shadowOf(web).getLastLoadedUrl())));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/vendor/login?state=a%3D%3D"));
        assertEquals("http://127.0.0.1/vendor/login?state=a==", shadowOf(web).getLastLoadedUrl());
    }
}
