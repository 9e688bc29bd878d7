package com.lorvivel.standalonesdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.android.workers.UserDetailsWorker;
import com.lorvivel.command.LorvivelController;
import com.lorvivel.resources.insights.DailySummaryCallbacks;
import com.lorvivel.resources.insights.DailySummaryData;
import com.lorvivel.resources.insights.SleepProfileCallbacks;
import com.lorvivel.resources.insights.SleepProfileData;
import com.lorvivel.resources.situation.SituationCallbacks;
import com.lorvivel.resources.situation.SituationData;
import com.lorvivel.resources.user.UserDetails;
import com.lorvivel.resources.user.UserDetailsCallbacks;
import com.lorvivel.resources.user.UserPhone;
import com.lorvivel.resources.user.UserPhoneCallbacks;
import com.lorvivel.server.LorvivelServer;
import com.lorvivel.testing.SignedInApp;
import com.lorvivel.wtf.BluetoothDeviceStore;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** User details, phone, situation, daily summary, sleep profile, and UserDetailsWorker. */
@RunWith(RobolectricTestRunner.class)
public class UserInsightsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LorvivelServer server = new LorvivelServer();
    private final Object[] got = {null};
    private final int[] failure = {0};
    private LorvivelApiClient client;
    private String userId;
    /** 2026-03-10 00:00, local time, in ms. */
    private long day;

    /** One object answering every callbacks interface of these calls. */
    private class Callbacks implements UserDetailsCallbacks, UserPhoneCallbacks, SituationCallbacks,
            DailySummaryCallbacks, SleepProfileCallbacks {
        public void onSuccess(UserDetails data) { got[0] = data; }
        public void onSuccess(UserPhone data) { got[0] = data; }
        public void onSuccess(SituationData data) { got[0] = data; }
        public void onSuccess(DailySummaryData data) { got[0] = data; }
        public void onSuccess(SleepProfileData data) { got[0] = data; }
        public void onFailure(Bundle bundle, int code) { failure[0] = code; }
    }

    @Before
    public void setUp() throws Exception {
        userId = SignedInApp.start(app, server, null).userId;
        client = LorvivelApiClient.getClient(app, "app-uid", "app-secret");
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, 10);
        day = calendar.getTimeInMillis();
        long s = day / 1000;
        server.addSituation(userId, s + 7 * 3600, s + 8 * 3600, "visit", "still", 100, "Home", "home");
        server.addSituation(userId, s + 8 * 3600, s + 8 * 3600 + 1800, "transit", "walking", 3000, "Main street", "street");
        server.addSituation(userId, s + 8 * 3600 + 1800, s + 17 * 3600, "visit", "still", 900, "Office", "work");
        server.addNight(userId, day - 3600000L, day + 6 * 3600000L, 120, 240);
    }

    @After
    public void tearDown() {
        LorvivelController.logout2(app);
        server.stop();
    }

    private void await() throws Exception {
        assertTrue(SignedInApp.idleUntil(() -> got[0] != null || failure[0] != 0));
    }

    @Test
    public void userDetails() throws Exception {
        client.getUserDetails(new Callbacks());
        await();
        assertEquals(userId, ((UserDetails) got[0]).getData().getLorvivelId());
    }

    @Test
    public void userPhone() throws Exception {
        server.setUserPhone(userId, "+15550100");
        client.getUserPhone(new Callbacks());
        await();
        assertEquals("+15550100", ((UserPhone) got[0]).getPhone());
    }

    @Test
    public void situationAtATimeWithTheOnesAroundIt() throws Exception {
        client.getUserSituation(new Callbacks(), day + 8 * 3600000L + 600000L);
        await();
        SituationData situation = (SituationData) got[0];
        assertEquals(day + 8 * 3600000L + 600000L, situation.getSituationTimestamp());
        assertEquals("walking", situation.getCurrentSituation().getActivity());
        assertEquals("Main street", situation.getCurrentSituation().getPlace().getSemanticName());
        assertEquals("home", situation.getPreviousSituation().getPlace().getSemanticType());
        assertEquals("Office", situation.getFollowingSituation().getPlace().getSemanticName());
    }

    @Test
    public void dailySummaryOfADay() throws Exception {
        client.getDailySummary(day + 12 * 3600000L, new Callbacks());
        await();
        DailySummaryData summary = (DailySummaryData) got[0];
        assertEquals("2026-03-10", summary.getDate());
        assertEquals(4000, summary.getSteps());
        assertEquals(30, summary.getTotalWalkingTime());
        assertEquals(3, summary.getVisitedPlaces().size());
        assertEquals("Main street", summary.getActivityPlaces().get(0).getName());
        assertEquals(420, summary.getSleepData().getLength());
    }

    @Test
    public void sleepProfileOfARange() throws Exception {
        server.addNight(userId, day + 23 * 3600000L, day + 30 * 3600000L, 180, 180);
        client.getSleepProfile(day - 86400000L, day + 86400000L, new Callbacks());
        await();
        SleepProfileData sleep = (SleepProfileData) got[0];
        assertEquals(420.0, sleep.getLength(), 0.01);
        assertEquals(150.0, sleep.getDeepSleep(), 0.01);
        assertTrue(sleep.getWakeUpTime().startsWith("2026-03-11T06:00:00.000"));
    }

    @Test
    public void refusedTimeAndARangeWithNoData() throws Exception {
        client.getUserSituation(new Callbacks(), 0);
        client.getSleepProfile(day + 5 * 86400000L, day + 6 * 86400000L, new Callbacks());
        await();
        assertEquals(2, failure[0]);
        assertNull(got[0]);
        assertFalse(server.getRequests().toString().contains("/situations"));
    }

    @Test
    public void userDetailsWorkerCachesTheDetails() throws Exception {
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(UserDetailsWorker.class));
        BluetoothDeviceStore store = BluetoothDeviceStore.getInstance(app);
        assertTrue(SignedInApp.idleUntil(() -> store.preferences.getString("KEY_USER_DETAILS", null) != null));
        String details = store.encoder.decrypt(store.preferences.getString("KEY_USER_DETAILS", null));
        assertEquals(userId, new JSONObject(details).getJSONObject("data").getString("lorvivelId"));
    }
}
