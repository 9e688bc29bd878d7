package com.lorvivel.ratatouille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.lorvivel.command.RatatouilleTracker;
import com.lorvivel.core.data.collectors.receivers.PowerBroadcastReceiver;
import com.lorvivel.ratatouille.channels.ChargerChannelData;
import com.lorvivel.ratatouille.channels.RatatouilleChannelName;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;

/** The detection engine wrapper hands config and channel data to the native side (stand-in) and gets its state back. */
@RunWith(RobolectricTestRunner.class)
public class RatatouilleTest {

    @Test
    public void channelDataReachesTheEngineAndItsStateIsPersistedAndRestored() throws Exception {
        final AtomicReference<RatatouillePersistence> persisted = new AtomicReference<>();
        final AtomicReference<RatatouilleResult> executed = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        RatatouilleClientCallback callback = new RatatouilleClientCallback() {
            @Override public void logMessage(String msg) { }
            @Override public void notifyEvent(RatatouilleEvent ratatouilleEvent) { }
            @Override public Node[] getNodes() { return null; }
            @Override public void requestChannels(String[] channelName) { }
            @Override public void persist(RatatouillePersistence persistence) { persisted.set(persistence); }
            @Override public void requestGetExactLocation() { }
            @Override public void notifyStateChanged(RatatouilleResult ratatouilleResult) { }
        };

        Ratatouille engine = new Ratatouille(callback, new RatatouilleConfig(new JSONObject("{\"version\":\"2.4\"}")), null);
        engine.updateChannelData(RatatouilleChannelName.Charger, new ChargerChannelData(true, 0, 0), null);
        engine.executeAsync(new OnRatatouilleFinishedListener() {
            @Override public void onFinish(RatatouilleResult result) { executed.set(result); done.countDown(); }
        });

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("2.4", engine.getVersion());
        assertTrue(persisted.get().toJson().getJSONObject("channels").getJSONObject("Charger").getBoolean("charging"));
        assertEquals("[1, 1.0]", executed.get().toString());
        engine.shutdown();

        // A new engine started from the persisted state holds the channel again.
        final CountDownLatch restored = new CountDownLatch(1);
        new Ratatouille(callback, null, persisted.get()).executeAsync(new OnRatatouilleFinishedListener() {
            @Override public void onFinish(RatatouilleResult result) { executed.set(result); restored.countDown(); }
        });
        assertTrue(restored.await(5, TimeUnit.SECONDS));
        assertEquals("[1, 1.0]", executed.get().toString());
    }

    // An event the engine reports on the charger data the power receiver hands it is posted to the server.
    @Test
    public void eventReportedOnChannelDataIsPostedToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LorvivelServer server = new LorvivelServer();
        SignedInApp.start(app, server, "com.lorvivel.android.receiver.LorvivelReceiver");
        try {
            RatatouilleTracker.getInstance(app).ratatouille.setConfig(new RatatouilleConfig(
                    new JSONObject("{\"version\":\"2.4\",\"events\":{\"Charger\":\"arrived_home\"}}")));
            new PowerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED));
            assertTrue(SignedInApp.idleUntil(() -> server.getEvents().length() == 1)
                    || SignedInApp.idleUntil(() -> server.getEvents().length() == 1));
            assertEquals("arrived_home", server.getEvents().getJSONObject(0).getString("name"));
            assertEquals("Charger", server.getEvents().getJSONObject(0).getJSONObject("metadata").getString("channel"));
        } finally {
            RatatouilleTracker.getInstance(app).ratatouille.shutdown();
            server.stop();
        }
    }
}
